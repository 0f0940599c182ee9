/*
 * Persistent template for a sort batch of a plant on a Day, holding a batch number, a description,
 * colour text and two routing flags, each with a plain accessor and no derived values.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Plant;

/**
 * SortBatchDefinition entity.
 */
public class SortBatchDefinition extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * An int here, while SortBatch.batchNumber is a long.
     */
    private int batchNumber;
    private boolean byPasssorting;
    /**
     * Colour is kept as a String whose format is not checked here; SortBatch holds the matching
     * value as a java.awt.Color.
     */
    private String color;
    private Day day;
    private String description;
    private Plant plant;
    private boolean sharedBufferRail;

    public SortBatchDefinition() {
        super();
    }

    public SortBatchDefinition(long id) {
        super(id);
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(int batchNumber) {
        this.batchNumber = batchNumber;
    }

    /**
     * Boolean getters here use the is prefix, while SortBatch uses get for the same flags.
     */
    public boolean isByPasssorting() {
        return byPasssorting;
    }

    public void setByPasssorting(boolean byPasssorting) {
        this.byPasssorting = byPasssorting;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public boolean isSharedBufferRail() {
        return sharedBufferRail;
    }

    public void setSharedBufferRail(boolean sharedBufferRail) {
        this.sharedBufferRail = sharedBufferRail;
    }
}
