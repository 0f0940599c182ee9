/*
 * Links one ARTransaction to one StatusQuoHeader as a persistent record. Both references start
 * null and are set independently, with no check that they belong together.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StatusQuoHeader;

/**
 * SQCommission entity.
 */
public class SQCommission extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private ARTransaction arTransaction;
    private StatusQuoHeader statusQuoHeader;

    public SQCommission() {
        super();
    }

    public SQCommission(long id) {
        super(id);
    }

    /**
     * getARTransaction and getArTransaction, and their two setters, all read and write the same
     * field, so a value set through either spelling is returned by both getters.
     */
    public ARTransaction getARTransaction() {
        return arTransaction;
    }

    public void setARTransaction(ARTransaction arTransaction) {
        this.arTransaction = arTransaction;
    }

    public ARTransaction getArTransaction() {
        return arTransaction;
    }

    public void setArTransaction(ARTransaction arTransaction) {
        this.arTransaction = arTransaction;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }
}
