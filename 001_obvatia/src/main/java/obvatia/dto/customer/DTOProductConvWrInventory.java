/*
 * Holds a wearer inventory record that is tied to a customer. It carries the customer's id, name
 * and number, and the wearer's name, number and employment sequence number, next to the persistent
 * id given to the constructor. Every field other than the id starts at its Java default and is
 * filled by its setter.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOProductConvWrInventory extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long customerId;
    private String customerName;
    private long customerNumber;
    /**
     * Held as an int, while wearerNumber and customerNumber are longs, so this field only takes
     * values up to Integer.MAX_VALUE.
     */
    private int wearerEmploymentSequenceNumber;
    private String wearerName;
    private long wearerNumber;

    public DTOProductConvWrInventory(long id) {
        super(id);
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public int getWearerEmploymentSequenceNumber() {
        return wearerEmploymentSequenceNumber;
    }

    public void setWearerEmploymentSequenceNumber(int wearerEmploymentSequenceNumber) {
        this.wearerEmploymentSequenceNumber = wearerEmploymentSequenceNumber;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

}
