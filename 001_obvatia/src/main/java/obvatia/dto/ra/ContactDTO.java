/*
 * Holds one contact record: customer, contact number and date, the IDs of its contact person,
 * category, cause and resolution, its notes, status, priority and a replied flag. It is
 * Serializable and has no base class. Every field has a plain getter and setter, and the class
 * does no checks between fields.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContactDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * originalID is kept apart from number, and the two are set independently.
     */
    private long originalID;
    /**
     * The replied flag reads false until set, and its getter is named getReplied.
     */
    private boolean replied;
    private long customerID;
    private long number;
    /**
     * The date is kept as a long, not a Date, so converting it is left to callers.
     */
    private long newDate;
    /**
     * The person, category, cause and resolution links are plain IDs that read 0 until set.
     * Nothing here looks up or checks the records they point to.
     */
    private long contactPerson_ID;
    private long category_ID;
    private long cause_ID;
    private long resolution_ID;
    private String contactNotes;
    private String followUpNotes;
    /**
     * Status and prioriy are int codes that are stored as given, with no range check.
     */
    private int status;
    private int prioriy;

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public boolean getReplied() {
        return replied;
    }

    public void setReplied(boolean replied) {
        this.replied = replied;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public long getNewDate() {
        return newDate;
    }

    public void setNewDate(long newDate) {
        this.newDate = newDate;
    }

    public long getContactPerson_ID() {
        return contactPerson_ID;
    }

    public void setContactPerson_ID(long contactPerson_ID) {
        this.contactPerson_ID = contactPerson_ID;
    }

    public long getCategory_ID() {
        return category_ID;
    }

    public void setCategory_ID(long category_ID) {
        this.category_ID = category_ID;
    }

    public long getCause_ID() {
        return cause_ID;
    }

    public void setCause_ID(long cause_ID) {
        this.cause_ID = cause_ID;
    }

    public long getResolution_ID() {
        return resolution_ID;
    }

    public void setResolution_ID(long resolution_ID) {
        this.resolution_ID = resolution_ID;
    }

    public String getContactNotes() {
        return contactNotes;
    }

    public void setContactNotes(String contactNotes) {
        this.contactNotes = contactNotes;
    }

    public String getFollowUpNotes() {
        return followUpNotes;
    }

    public void setFollowUpNotes(String followUpNotes) {
        this.followUpNotes = followUpNotes;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPrioriy() {
        return prioriy;
    }

    public void setPrioriy(int prioriy) {
        this.prioriy = prioriy;
    }

}
