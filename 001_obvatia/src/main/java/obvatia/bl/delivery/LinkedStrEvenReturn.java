/*
 * A serializable value holder with getters and setters and no logic. Every field except the
 * packing note line is 0 or null until set.
 */
package obvatia.bl.delivery;

import java.io.Serializable;
import java.sql.Date;

/**
 * A straight even return record linked to a delivery or pick-up: its key, pick-up date, expected
 * and returned quantities and the packing note line it came from (-1: none).
 */
public class LinkedStrEvenReturn implements Serializable {
    /**
     * A fixed serial version, so the default computed from the class shape is not used.
     */
    private static final long serialVersionUID = 1L;

    private long straightEvenReturnID;
    private Date pickUpDate;
    private int qtyExpected;
    /**
     * Not checked against qtyExpected; any int is stored.
     */
    private int qtyReturned;
    private long packingNoteLineID = -1;

    public long getStraightEvenReturnID() {
        return straightEvenReturnID;
    }

    public void setStraightEvenReturnID(long straightEvenReturnID) {
        this.straightEvenReturnID = straightEvenReturnID;
    }

    public Date getPickUpDate() {
        return pickUpDate;
    }

    public void setPickUpDate(Date pickUpDate) {
        this.pickUpDate = pickUpDate;
    }

    public int getQtyExpected() {
        return qtyExpected;
    }

    public void setQtyExpected(int qtyExpected) {
        this.qtyExpected = qtyExpected;
    }

    public int getQtyReturned() {
        return qtyReturned;
    }

    public void setQtyReturned(int qtyReturned) {
        this.qtyReturned = qtyReturned;
    }

    public long getPackingNoteLineID() {
        return packingNoteLineID;
    }

    public void setPackingNoteLineID(long packingNoteLineID) {
        this.packingNoteLineID = packingNoteLineID;
    }
}
