/*
 * Persistent record that links a credit AR transaction and a debit AR transaction with an amount,
 * and records who applied it, on which day and at what moment, with the same three facts for an
 * unapply. It holds no logic; storing and loading go through PersistentObject. The no-argument
 * constructor is for a new record, the long one for a record with a known ID.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * CashApplication entity.
 */
public class CashApplication extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * applyDate is a day-only java.sql.Date, while applyTimestamp holds the exact moment.
     */
    private Date applyDate;
    private long applySystemUserID;
    private Timestamp applyTimestamp;
    /**
     * The credit and debit AR transactions the application links.
     */
    private ARTransaction creditARTransaction;
    private ARTransaction debitARTransaction;
    /**
     * A byte origin code, 0 until set.
     */
    private byte origin;
    /**
     * Defaults to false; the unapply date, user and timestamp stay null or 0 until they are set.
     */
    private boolean unapplied_YN;
    private Date unapplyDate;
    /**
     * A long user ID, 0 until set, like applySystemUserID.
     */
    private long unapplySystemUserID;
    private Timestamp unapplyTimestamp;

    public CashApplication() {
        super();
    }

    public CashApplication(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public long getApplySystemUserID() {
        return applySystemUserID;
    }

    public void setApplySystemUserID(long applySystemUserID) {
        this.applySystemUserID = applySystemUserID;
    }

    public Timestamp getApplyTimestamp() {
        return applyTimestamp;
    }

    public void setApplyTimestamp(Timestamp applyTimestamp) {
        this.applyTimestamp = applyTimestamp;
    }

    public ARTransaction getCreditARTransaction() {
        return creditARTransaction;
    }

    public void setCreditARTransaction(ARTransaction creditARTransaction) {
        this.creditARTransaction = creditARTransaction;
    }

    public ARTransaction getDebitARTransaction() {
        return debitARTransaction;
    }

    public void setDebitARTransaction(ARTransaction debitARTransaction) {
        this.debitARTransaction = debitARTransaction;
    }

    public byte getOrigin() {
        return origin;
    }

    public void setOrigin(byte origin) {
        this.origin = origin;
    }

    public boolean isUnapplied_YN() {
        return unapplied_YN;
    }

    public void setUnapplied_YN(boolean unapplied_YN) {
        this.unapplied_YN = unapplied_YN;
    }

    public Date getUnapplyDate() {
        return unapplyDate;
    }

    public void setUnapplyDate(Date unapplyDate) {
        this.unapplyDate = unapplyDate;
    }

    public long getUnapplySystemUserID() {
        return unapplySystemUserID;
    }

    public void setUnapplySystemUserID(long unapplySystemUserID) {
        this.unapplySystemUserID = unapplySystemUserID;
    }

    public Timestamp getUnapplyTimestamp() {
        return unapplyTimestamp;
    }

    public void setUnapplyTimestamp(Timestamp unapplyTimestamp) {
        this.unapplyTimestamp = unapplyTimestamp;
    }
}
