package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.Transaction;

/**
 * SQCommission entity.
 */
public class SQCommission extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private ARTransaction arTransaction;
    private Transaction arTransaction;
    private StatusQuoHeader statusQuoHeader;

    public SQCommission() {
        super();
    }

    public SQCommission(long id) {
        super(id);
    }

    public ARTransaction getARTransaction() {
        return arTransaction;
    }

    public void setARTransaction(ARTransaction arTransaction) {
        this.arTransaction = arTransaction;
    }

    public Transaction getArTransaction() {
        return arTransaction;
    }

    public void setArTransaction(Transaction arTransaction) {
        this.arTransaction = arTransaction;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }
}
