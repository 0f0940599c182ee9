/*
 * Holds one unique item as needed to undo an out-scan: its primary id, batch number, expiration
 * date, packing note line and the product, size, finishing method and treatment type references.
 * It extends PersistentObject, takes its id at construction, and every other value is filled in
 * afterwards through setters.
 */
package obvatia.dto.scan;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;

public class DTOUniqueItemForUndoOutScan extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String batchNumber;
    private Date expirationDate;
    /**
     * DTONumber and DTOCode objects are kept as the references passed in, so later changes to them
     * show through this item.
     */
    private DTONumber packingNoteLine;
    private String uiPrimaryID;
    private DTOCode product;
    private DTOCode size;
    private DTOCode finishingMethod;
    private DTOCode treatmentType;

    /**
     * The id goes straight to PersistentObject; there is no no-arg constructor.
     */
    public DTOUniqueItemForUndoOutScan(long id) {
        super(id);
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setPackingNoteLine(DTONumber packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }

    public void setUiPrimaryID(String uiPrimaryID) {
        this.uiPrimaryID = uiPrimaryID;
    }

    public void setProduct(DTOCode product) {
        this.product = product;
    }

    public void setSize(DTOCode size) {
        this.size = size;
    }

    public void setFinishingMethod(DTOCode finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public void setTreatmentType(DTOCode treatmentType) {
        this.treatmentType = treatmentType;
    }

}
