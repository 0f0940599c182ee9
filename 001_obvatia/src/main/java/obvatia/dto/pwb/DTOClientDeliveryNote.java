/*
 * Carries a client delivery note's header: batch, delivery and closing dates, client and customer
 * IDs, weights, the business units for invoicing and processing, the packing note and weighing
 * category, and its lines. The ID is passed to PersistentObject, and every other field is filled
 * through a matching setter and read through a getter. The values are held independently, and
 * nothing here derives one from another.
 */
package obvatia.dto.pwb;

import java.util.ArrayList;
import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.ClientDeliveryNoteLine;

public class DTOClientDeliveryNote extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * java.sql.Date is written out in full because java.util.Date is imported. The batch and
     * delivery dates use the SQL type, while the closing date uses the general one.
     */
    private java.sql.Date batchDate;
    private long clientID;
    private Date closingDate;
    private long customerID;
    private java.sql.Date deliveryDate;
    /**
     * Gross and tare weights are stored as given. No net weight is worked out here, and neither
     * value is checked against the other.
     */
    private double grossWeight;
    /**
     * Invoicing and processing can name different business units, and the two IDs are kept apart.
     */
    private long invoiceBussinesUnitID;
    /**
     * The note lines are null until setNoteLines is called.
     */
    private ArrayList<ClientDeliveryNoteLine> noteLines;
    private long packingNoteID;
    private long processBussinesUnitID;
    private double tareWeight;
    private long weighingCategoryID;

    public DTOClientDeliveryNote(long id) {
        super(id);
    }

    public java.sql.Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(java.sql.Date batchDate) {
        this.batchDate = batchDate;
    }

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date closingDate) {
        this.closingDate = closingDate;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public java.sql.Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(java.sql.Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public long getInvoiceBussinesUnitID() {
        return invoiceBussinesUnitID;
    }

    public void setInvoiceBussinesUnitID(long invoiceBussinesUnitID) {
        this.invoiceBussinesUnitID = invoiceBussinesUnitID;
    }

    public ArrayList<ClientDeliveryNoteLine> getNoteLines() {
        // The list itself is returned, so changes a caller makes to it also change this DTO.
        return noteLines;
    }

    public void setNoteLines(ArrayList<ClientDeliveryNoteLine> noteLines) {
        // The given list is stored by reference, not copied, so the caller and this DTO share it
        // afterwards.
        this.noteLines = noteLines;
    }

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public long getProcessBussinesUnitID() {
        return processBussinesUnitID;
    }

    public void setProcessBussinesUnitID(long processBussinesUnitID) {
        this.processBussinesUnitID = processBussinesUnitID;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public long getWeighingCategoryID() {
        return weighingCategoryID;
    }

    public void setWeighingCategoryID(long weighingCategoryID) {
        this.weighingCategoryID = weighingCategoryID;
    }

}
