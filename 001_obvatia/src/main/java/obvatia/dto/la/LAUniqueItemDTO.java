/*
 * Ties a customer product ID to its unique items, which are kept both as a mutable StringBuilder
 * and as a String. The two are set separately, and nothing here keeps them in step.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAUniqueItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private StringBuilder uniqueItemsSB;
    private long customerProductID;
    private String uniqueItems;

    /**
     * Returns the stored builder itself, so appending to the result changes this object.
     */
    public StringBuilder getUniqueItemsSB() {
        return uniqueItemsSB;
    }

    public void setUniqueItemsSB(StringBuilder uniqueItemsSB) {
        this.uniqueItemsSB = uniqueItemsSB;
    }

    public long getCustomerProductID() {
        return customerProductID;
    }

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
    }

    public String getUniqueItems() {
        return uniqueItems;
    }

    public void setUniqueItems(String uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

}
