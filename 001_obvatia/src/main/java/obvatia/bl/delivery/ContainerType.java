package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * ContainerType entity.
 */
public class ContainerType extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private double defaultTareWeight;
    private String description;

    public ContainerType() {
        super();
    }

    public ContainerType(long id) {
        super(id);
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
}
