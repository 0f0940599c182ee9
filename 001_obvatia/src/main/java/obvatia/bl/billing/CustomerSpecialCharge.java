/*
 * A SpecialCharge bound to a customer and a business unit that also refers to a separate
 * SpecialCharge through its own field. The inherited data and the referenced charge are
 * independent objects; setting one never changes the other.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/**
 * CustomerSpecialCharge entity.
 */
public class CustomerSpecialCharge extends SpecialCharge {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setSpecialCharge runs; both constructors leave it unset.
     */
    private SpecialCharge specialCharge;

    private BusinessUnit businessUnit;
    private Customer customer;

    public CustomerSpecialCharge() {
        super();
    }

    public CustomerSpecialCharge(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /** The special charge the customer has. */
    public SpecialCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(SpecialCharge specialCharge) {
        this.specialCharge = specialCharge;
    }
}
