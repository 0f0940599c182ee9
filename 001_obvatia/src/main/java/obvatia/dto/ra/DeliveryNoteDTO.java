/*
 * Serializable holder for one delivery note: its own ID, the stop and distribution point it
 * belongs to by ID, a note number and an origin code, with plain accessors and no checks.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class DeliveryNoteDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long deliveryNoteID;
    private long stopID;
    private long noteNumber;
    private long distributionPointID;
    /**
     * An int code whose values are not defined here; the setter accepts any int and an unset
     * origin reads 0.
     */
    private int origin;

    public long getDeliveryNoteID() {
        return deliveryNoteID;
    }

    public void setDeliveryNoteID(long deliveryNoteID) {
        this.deliveryNoteID = deliveryNoteID;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

}
