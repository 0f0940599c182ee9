/*
 * Carries one correction candidate for the check-in monitor on a PersistentObject: the checked-in
 * and prepared quantities, the quantity to correct, and receipt details that identify the
 * check-in. The quantities and the supplier reference can be read back; the date, lot, order and
 * receipt numbers have setters only.
 */
package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOCheckinMonitorCorrections extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int qtyCheckedIn;
    private int qtyPrepared;
    /**
     * Not tied to the other two quantities; nothing here limits it to qtyCheckedIn or qtyPrepared,
     * or rejects a negative value.
     */
    private int qtyToCorrect;
    private String supplierReferenceNumber;
    /**
     * Stored by reference, so a caller that reuses the Date shares it with this object.
     */
    private Date checkinDate;
    private String lotNumber;
    private long purchaseOrderNumber;
    private long receiptNumber;
    private DTOCode putAwayGrade;
    private DTOCode size;

    public int getQTYCheckedIn() {
        return qtyCheckedIn;
    }

    public void setQTYCheckedIn(int qtyCheckedIn) {
        this.qtyCheckedIn = qtyCheckedIn;
    }

    public int getQTYPrepared() {
        return qtyPrepared;
    }

    public void setQTYPrepared(int qtyPrepared) {
        this.qtyPrepared = qtyPrepared;
    }

    public int getQTYToCorrect() {
        return qtyToCorrect;
    }

    public void setQTYToCorrect(int qtyToCorrect) {
        this.qtyToCorrect = qtyToCorrect;
    }

    public String getSupplierReferenceNumber() {
        return supplierReferenceNumber;
    }

    public void setSupplierReferenceNumber(String supplierReferenceNumber) {
        this.supplierReferenceNumber = supplierReferenceNumber;
    }

    public void setCheckinDate(Date checkinDate) {
        this.checkinDate = checkinDate;
    }

    public void setLotNumber(String lotNumber) {
        this.lotNumber = lotNumber;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public void setReceiptNumber(long receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

}
