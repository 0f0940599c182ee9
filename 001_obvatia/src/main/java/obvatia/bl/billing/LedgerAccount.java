/*
 * Plain persistent record of a ledger account, holding its number, description, export code and
 * tax group with no logic beyond reading and writing them.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A ledger account of the bookkeeping, to which accounts-receivable transaction amounts are booked.
 */
public class LedgerAccount extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * A String, so leading zeros and any separators in the number are kept exactly as entered.
     */
    private String accountNumber;
    private String description;
    private String exportCode;
    /**
     * May be null; nothing here requires a tax group.
     */
    private TaxGroup taxGroup;

    public LedgerAccount() {
        super();
    }

    public LedgerAccount(long id) {
        super(id);
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExportCode() {
        return exportCode;
    }

    public void setExportCode(String exportCode) {
        this.exportCode = exportCode;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }
}
