package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * ContainerType entity.
 */
public class ContainerType extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String code;
    private double defaultTareWeight;
    private String description;
    private boolean disinfectBeforeDelivery;

    public ContainerType() {
        super();
    }

    public ContainerType(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getDefaultTareWeight() {
        return defaultTareWeight;
    }

    public void setDefaultTareWeight(double defaultTareWeight) {
        this.defaultTareWeight = defaultTareWeight;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDisinfectBeforeDelivery() {
        return disinfectBeforeDelivery;
    }

    public void setDisinfectBeforeDelivery(boolean disinfectBeforeDelivery) {
        this.disinfectBeforeDelivery = disinfectBeforeDelivery;
    }
}
