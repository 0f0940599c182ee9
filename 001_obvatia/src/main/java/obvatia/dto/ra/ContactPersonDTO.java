/*
 * Holds a contact person for a customer: number, name, phone, mobile and email, a function ID, an
 * original ID and an active flag. It is Serializable, has no base class, and every field has a
 * plain getter and setter.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContactPersonDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The number is an int here, while ContactDTO holds its number as a long.
     */
    private int number;
    private long customerID;
    private String name;
    /**
     * Phone and mobile numbers are strings, so leading zeros and plus signs are kept and no format
     * is checked.
     */
    private String phoneNumber;
    private String mobileNumber;
    private String email;
    private long contactPersonFunctionID;
    /**
     * originalID is set and returned as given, separate from number and customerID.
     */
    private long originalID;
    /**
     * The active flag starts false, so a new instance reads as inactive until setActive(true) is
     * called.
     */
    private boolean active;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getContactPersonFunctionID() {
        return contactPersonFunctionID;
    }

    public void setContactPersonFunctionID(long contactPersonFunctionID) {
        this.contactPersonFunctionID = contactPersonFunctionID;
    }

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
