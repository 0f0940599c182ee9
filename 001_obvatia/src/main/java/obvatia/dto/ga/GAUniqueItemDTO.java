/*
 * Holds the unique items of one customer product both as a String and as a StringBuilder, next to
 * the customerProductID. Each form is set on its own.
 */
package obvatia.dto.ga;

import java.io.Serializable;

public class GAUniqueItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueItems;

    /**
     * The getter returns the stored StringBuilder itself, so appending to it changes this object's
     * content. The builder is not kept in step with uniqueItems.
     */
    private StringBuilder uniqueItemsSB;
    private long customerProductID;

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
