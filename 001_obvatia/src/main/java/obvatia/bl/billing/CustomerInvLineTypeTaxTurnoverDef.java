/*
 * Persistent entity linking a customer and an invoice line type to a CustomerInvLineTypeTaxDef,
 * plus a list of turnover groups. All fields are plain references with getters and setters; no
 * method here validates or fills them.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;

/**
 * CustomerInvLineTypeTaxTurnoverDef entity.
 */
public class CustomerInvLineTypeTaxTurnoverDef extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Customer customer;
    private InvoiceLineType invLineType;
    private CustomerInvLineTypeTaxDef tax;
    /**
     * Raw list that starts empty rather than null; getTurnovergroups returns this same list, so
     * adding to the result changes the entity, while setTurnovergroups swaps the whole list, null
     * included.
     */
    private ArrayList turnovergroups = new ArrayList();

    public CustomerInvLineTypeTaxTurnoverDef() {
        super();
    }

    public CustomerInvLineTypeTaxTurnoverDef(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public InvoiceLineType getInvLineType() {
        return invLineType;
    }

    public void setInvLineType(InvoiceLineType invLineType) {
        this.invLineType = invLineType;
    }

    public CustomerInvLineTypeTaxDef getTax() {
        return tax;
    }

    public void setTax(CustomerInvLineTypeTaxDef tax) {
        this.tax = tax;
    }

    public ArrayList getTurnovergroups() {
        return turnovergroups;
    }

    public void setTurnovergroups(ArrayList turnovergroups) {
        this.turnovergroups = turnovergroups;
    }
}
