package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dto.DTOCodeDesc;

public class DTORoute extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private DeliveryScheme deliveryScheme;
    private String description;
    private DTOCodeDesc drivingDay;
    private int number;

    public DTORoute(long id) {
        super(id);
    }

    public DTORoute(long id, int number, String description, DTOCodeDesc drivingDay) {
        super(id);
        this.number = number;
        this.description = description;
        this.drivingDay = drivingDay;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DTOCodeDesc getDrivingDay() {
        return drivingDay;
    }

    public void setDrivingDay(DTOCodeDesc drivingDay) {
        this.drivingDay = drivingDay;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

}
