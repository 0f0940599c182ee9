/*
 * Describes a kind of container with a code, a default tare weight and a flag for disinfection
 * before delivery, on top of what PersistentObjectDesc holds.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

/**
 * ContainerType entity.
 */
public class ContainerType extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * A default weight only. Container keeps its own tareWeight, and nothing here copies this
     * value into it.
     */
    private double defaultTareWeight;
    /**
     * Starts false, so a new type does not ask for disinfection until it is set.
     */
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

    public boolean isDisinfectBeforeDelivery() {
        return disinfectBeforeDelivery;
    }

    public void setDisinfectBeforeDelivery(boolean disinfectBeforeDelivery) {
        this.disinfectBeforeDelivery = disinfectBeforeDelivery;
    }
}
