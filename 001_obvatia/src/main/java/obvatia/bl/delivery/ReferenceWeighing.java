/*
 * Persistent head record of a reference weighing: the customer, the weighing category and the
 * weighing date, with plain accessors. ReferenceWeighingDetails lines point back to it; this class
 * holds no list of them.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.customer.Customer;
import java.sql.Date;

/**
 * ReferenceWeighing entity.
 */
public class ReferenceWeighing extends PersistentObject {
    /**
     * A fixed value, so the serialized form does not depend on an identifier generated from the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private Customer customer;
    private WeighingCategory weighingCategory;
    /**
     * Kept as java.sql.Date, the JDBC date type.
     */
    private Date weighingDate;

    public ReferenceWeighing() {
        super();
    }

    /**
     * For an existing record; PersistentObject takes the key.
     */
    public ReferenceWeighing(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public Date getWeighingDate() {
        return weighingDate;
    }

    public void setWeighingDate(Date weighingDate) {
        this.weighingDate = weighingDate;
    }
}
