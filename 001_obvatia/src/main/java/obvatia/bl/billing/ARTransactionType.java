/*
 * Describes a kind of AR transaction by number, a debit or credit marker and a description; the AR
 * transaction row of a customer's financial details shows that description.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * ARTransactionType entity.
 */
public class ARTransactionType extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * A free String; no value set here is checked.
     */
    private String debitCredit;
    private String factoryDescription;
    private int typeNumber;

    public ARTransactionType() {
        super();
    }

    public ARTransactionType(long id) {
        super(id);
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public int getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(int typeNumber) {
        this.typeNumber = typeNumber;
    }
}
