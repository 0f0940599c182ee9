/*
 * A persistent turnover group with a code, legacy code, active flag, sales journal group, tax
 * group and a list of ledger accounts. It extends PersistentObjectDesc rather than
 * PersistentObject, and each accessor stores or returns its value as given.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * TurnoverGroup entity.
 */
public class TurnoverGroup extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private boolean active;
    private String code;
    /**
     * A raw list that starts empty. The getter returns the live list, and the setter stores the
     * caller's list itself, null included.
     */
    private ArrayList ledgerAccounts = new ArrayList();
    private String legacyCode;
    private SalesJournalGroup salesJournalGroup;
    private TaxGroup taxGroup;

    public TurnoverGroup() {
        super();
    }

    public TurnoverGroup(long id) {
        super(id);
    }

    /**
     * A boolean getter named get rather than is; the default is false until set.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList getLedgerAccounts() {
        return ledgerAccounts;
    }

    public void setLedgerAccounts(ArrayList ledgerAccounts) {
        this.ledgerAccounts = ledgerAccounts;
    }

    public String getLegacyCode() {
        return legacyCode;
    }

    public void setLegacyCode(String legacyCode) {
        this.legacyCode = legacyCode;
    }

    public SalesJournalGroup getSalesJournalGroup() {
        return salesJournalGroup;
    }

    public void setSalesJournalGroup(SalesJournalGroup salesJournalGroup) {
        this.salesJournalGroup = salesJournalGroup;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }
}
