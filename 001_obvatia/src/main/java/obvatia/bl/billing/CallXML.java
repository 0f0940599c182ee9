/*
 * Serializable holder for one registered call: its number, status, contact category and person,
 * notes, follow-up notes and a recorded voice message, with plain getters and setters and no
 * checks.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * A call (contact) the driver registered at a stop.
 */
public class CallXML implements Serializable {
    private static final long serialVersionUID = 1L;

    private String callNumber;
    /**
     * Plain ints, so an unset status or contact person reads as 0.
     */
    private int status;
    private String contactCategory;
    private int contactPerson;
    private String notes;
    private String followUpNotes;
    private byte[] voiceMessage;

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContactCategory() {
        return contactCategory;
    }

    public void setContactCategory(String contactCategory) {
        this.contactCategory = contactCategory;
    }

    public int getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(int contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getFollowUpNotes() {
        return followUpNotes;
    }

    public void setFollowUpNotes(String followUpNotes) {
        this.followUpNotes = followUpNotes;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in this object;
     * setVoiceMessage keeps the caller's array the same way.
     */
    public byte[] getVoiceMessage() {
        return voiceMessage;
    }

    public void setVoiceMessage(byte[] voiceMessage) {
        this.voiceMessage = voiceMessage;
    }
}
