/*
 * Holds ids for batch delivery notes as plain fields: an internal and a processing pair, each a
 * business unit and a plant department, plus a selection number. Nothing is checked or derived.
 * Every id is 0 until its setter runs.
 */
package obvatia.dto;

import java.io.Serializable;

public class DTOBatchDeliveryNote implements Serializable {

    private static final long serialVersionUID = 1L;

    private long internalBusinessUnitId;
    private long internalPlantDepartmentId;
    /**
     * An int whose values are not interpreted in this class.
     */
    private int plantDepartmentSelection;
    /**
     * Pairs with processingPlantDepartmentId, just as the internal fields pair with each other.
     */
    private long processingBusinessUnitId;
    private long processingPlantDepartmentId;

    public long getInternalBusinessUnitId() {
        return internalBusinessUnitId;
    }

    public long getInternalPlantDepartmentId() {
        return internalPlantDepartmentId;
    }

    public int getPlantDepartmentSelection() {
        return plantDepartmentSelection;
    }

    public long getProcessingBusinessUnitId() {
        return processingBusinessUnitId;
    }

    public long getProcessingPlantDepartmentId() {
        return processingPlantDepartmentId;
    }

    public void setInternalBusinessUnitId(long internalBusinessUnitId) {
        this.internalBusinessUnitId = internalBusinessUnitId;
    }

    public void setInternalPlantDepartmentId(long internalPlantDepartmentId) {
        this.internalPlantDepartmentId = internalPlantDepartmentId;
    }

    public void setPlantDepartmentSelection(int plantDepartmentSelection) {
        this.plantDepartmentSelection = plantDepartmentSelection;
    }

    public void setProcessingBusinessUnitId(long processingBusinessUnitId) {
        this.processingBusinessUnitId = processingBusinessUnitId;
    }

    public void setProcessingPlantDepartmentId(long processingPlantDepartmentId) {
        this.processingPlantDepartmentId = processingPlantDepartmentId;
    }

}
