/*
 * Carries a master account as its persistent id and its own number, plus both the id and the
 * number of its customer. All four are set by the constructor, and each can be replaced through a
 * setter.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOMasterAccount extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long number;
    /**
     * Holds the customer's persistent id, while customerNumber holds the customer's number. The
     * two are set independently, so nothing here keeps them matching.
     */
    private long customerID;
    private long customerNumber;

    public DTOMasterAccount(long id, long number, long customerID, long customerNumber) {
        super(id);
        this.number = number;
        this.customerID = customerID;
        this.customerNumber = customerNumber;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

}
