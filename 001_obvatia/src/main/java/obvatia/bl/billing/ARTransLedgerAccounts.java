/*
 * Persistent line tying an amount to one ARTransaction and one LedgerAccount within a business
 * unit, tagged with an int turnover group code. Each reference is stored as given, with no null
 * check.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * ARTransLedgerAccounts entity.
 */
public class ARTransLedgerAccounts extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0.0; no sign convention or rounding is applied here.
     */
    private double amount;
    private ARTransaction artransaction;
    private BusinessUnit businessUnit;
    private LedgerAccount ledgerAccount;
    /**
     * Plain int code defaulting to 0; the class defines no allowed values for it.
     */
    private int turnoverGroupCode;

    public ARTransLedgerAccounts() {
        super();
    }

    /**
     * Hands the id to the PersistentObject constructor directly.
     */
    public ARTransLedgerAccounts(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public LedgerAccount getLedgerAccount() {
        return ledgerAccount;
    }

    public void setLedgerAccount(LedgerAccount ledgerAccount) {
        this.ledgerAccount = ledgerAccount;
    }

    public int getTurnoverGroupCode() {
        return turnoverGroupCode;
    }

    public void setTurnoverGroupCode(int turnoverGroupCode) {
        this.turnoverGroupCode = turnoverGroupCode;
    }
}
