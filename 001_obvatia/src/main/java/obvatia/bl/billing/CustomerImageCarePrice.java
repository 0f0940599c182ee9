package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

/**
 * CustomerImageCarePrice entity.
 */
public class CustomerImageCarePrice extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private double price;
    private SizeDefinition sizeDefinition;
    private Date startDate;

    public CustomerImageCarePrice() {
        super();
    }

    public CustomerImageCarePrice(long id) {
        super(id);
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
