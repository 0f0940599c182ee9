/*
 * Persistent record giving a numbered tag and a status, tied to one SoilTicket. The tag number is
 * a long kept apart from the inherited id, so the two need not match.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * SoilBagTag entity.
 */
public class SoilBagTag extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private long soilBagTagNumber;
    private SoilTicket soilTicket;
    /**
     * Any int is accepted here; a new tag holds 0 until setStatus is called.
     */
    private int status;

    public SoilBagTag() {
        super();
    }

    public SoilBagTag(long id) {
        super(id);
    }

    public long getSoilBagTagNumber() {
        return soilBagTagNumber;
    }

    public void setSoilBagTagNumber(long soilBagTagNumber) {
        this.soilBagTagNumber = soilBagTagNumber;
    }

    public SoilTicket getSoilTicket() {
        return soilTicket;
    }

    public void setSoilTicket(SoilTicket soilTicket) {
        this.soilTicket = soilTicket;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
