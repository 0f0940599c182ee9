/*
 * Flattens a packing note for the packing note screens. It holds the note's id, number, delivery
 * date, origin, remark, status code and flags, and the customer, route, stop, distribution point
 * and process BU values taken from related objects, along with the note's containers.
 * DTOPackingNoteAssembler fills it from a PackingNote. The constructor sets only the id, so every
 * other field keeps its Java default until set. Each boolean has both a get-prefixed and an
 * is-prefixed accessor, and both return the same field.
 */
package obvatia.dto.delivery;

import java.util.ArrayList;
import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteContainer;

public class DTOPackingNote extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the same list instance that PackingNote.getAllPNContainers returns in the assembler,
     * because the setter and getter pass the reference through without copying.
     */
    private ArrayList<PackingNoteContainer> allPNContainers;
    /**
     * customerID, customerNumber and customerName are set together from the note's customer, so
     * all three keep their defaults (0, null and 0) when there is no customer.
     */
    private long customerID;
    private String customerName;
    private long customerNumber;
    /**
     * Declared with its full name because the simple name Date in this file refers to the imported
     * java.util.Date. The assembler copies PackingNote's delivery date into it.
     */
    private java.sql.Date deliveryDate;
    /**
     * The assembler stores -999 here in every case, so any other value must come from another
     * caller of setMaxInvoiceNumber.
     */
    private long maxInvoiceNumber;
    /**
     * Copied as a count from PackingNote.getNoOfInvoiceHeaderIds. It is independent of
     * maxInvoiceNumber, so a note built by the assembler can report, for example, 2 headers while
     * maxInvoiceNumber still holds -999.
     */
    private int noOfInvoiceHeaderIds;
    private long noteNumber;
    private int origin;
    /**
     * Stays 0 when the packing note has no process BU, because the assembler sets it only for a
     * non-null one.
     */
    private long processBUId;
    private String remark;
    /**
     * Holds only the status's code, not the status object, and stays null when the packing note
     * has no status.
     */
    private String statusCode;
    private boolean cleanroomBatch;
    private boolean customerPNWithProcessedLinkedNotes;
    private boolean emailMayBeSent;
    private boolean linkedNote;
    /**
     * The assembler fills this from PackingNote.isSigned, so it reports whether the note is
     * signed.
     */
    private boolean proofOfDelivery;
    // the route, stop and distribution point columns of the delivery notes grid
    private int routeNumber;
    /**
     * The assembler copies stopNumber whatever the route is, while routeNumber and
     * distributionPointNumber stay 0 when the note lacks a route or a distribution point.
     */
    private int stopNumber;
    private long distributionPointNumber;

    public DTOPackingNote(long id) {
        super(id);
    }

    public ArrayList<PackingNoteContainer> getAllPNContainers() {
        return allPNContainers;
    }

    public void setAllPNContainers(ArrayList<PackingNoteContainer> allPNContainers) {
        this.allPNContainers = allPNContainers;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public java.sql.Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(java.sql.Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public long getMaxInvoiceNumber() {
        return maxInvoiceNumber;
    }

    public void setMaxInvoiceNumber(long maxInvoiceNumber) {
        this.maxInvoiceNumber = maxInvoiceNumber;
    }

    public int getNoOfInvoiceHeaderIds() {
        return noOfInvoiceHeaderIds;
    }

    public void setNoOfInvoiceHeaderIds(int noOfInvoiceHeaderIds) {
        this.noOfInvoiceHeaderIds = noOfInvoiceHeaderIds;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public long getProcessBUId() {
        return processBUId;
    }

    public void setProcessBUId(long processBUId) {
        this.processBUId = processBUId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public long getDistributionPointNumber() {
        return distributionPointNumber;
    }

    public void setDistributionPointNumber(long distributionPointNumber) {
        this.distributionPointNumber = distributionPointNumber;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public boolean getCleanroomBatch() {
        return cleanroomBatch;
    }

    public boolean isCleanroomBatch() {
        return cleanroomBatch;
    }

    public void setCleanroomBatch(boolean cleanroomBatch) {
        this.cleanroomBatch = cleanroomBatch;
    }

    public boolean getCustomerPNWithProcessedLinkedNotes() {
        return customerPNWithProcessedLinkedNotes;
    }

    public boolean isCustomerPNWithProcessedLinkedNotes() {
        return customerPNWithProcessedLinkedNotes;
    }

    public void setCustomerPNWithProcessedLinkedNotes(boolean customerPNWithProcessedLinkedNotes) {
        this.customerPNWithProcessedLinkedNotes = customerPNWithProcessedLinkedNotes;
    }

    public boolean getEmailMayBeSent() {
        return emailMayBeSent;
    }

    public boolean isEmailMayBeSent() {
        return emailMayBeSent;
    }

    public void setEmailMayBeSent(boolean emailMayBeSent) {
        this.emailMayBeSent = emailMayBeSent;
    }

    public boolean getLinkedNote() {
        return linkedNote;
    }

    public boolean isLinkedNote() {
        return linkedNote;
    }

    public void setLinkedNote(boolean linkedNote) {
        this.linkedNote = linkedNote;
    }

    public boolean getProofOfDelivery() {
        return proofOfDelivery;
    }

    public boolean isProofOfDelivery() {
        return proofOfDelivery;
    }

    public void setProofOfDelivery(boolean proofOfDelivery) {
        this.proofOfDelivery = proofOfDelivery;
    }

}
