package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/**
 * CustomerSpecialCharge entity.
 */
public class CustomerSpecialCharge extends SpecialCharge {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private Customer customer;
    private Date startDate;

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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
