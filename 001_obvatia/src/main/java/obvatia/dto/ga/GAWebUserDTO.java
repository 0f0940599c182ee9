/*
 * Holds a GA web user's account and settings. These are the user id, username, password and PDA
 * settings password, the active and read-only flags, and access flags for garments, non-garments
 * and sales items. They also include the plant id and code, the laundry code, customer service
 * email and phone, id code lengths and absSoluteVersion, plus lists of the user's departments and
 * customers. Every field starts at its Java default and is filled through a setter, and the
 * boolean fields are read through get-prefixed accessors.
 */
package obvatia.dto.ga;

import java.util.ArrayList;
import java.io.Serializable;

public class GAWebUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * webUserDepartments and customers are stored and returned as the same list instances that
     * were passed in, with no copy made.
     */
    private ArrayList<GAWebUserDepartmentDTO> webUserDepartments;
    private ArrayList<GACustomerDTO> customers;

    private String absSoluteVersion;
    /**
     * The three access flags are independent and default to false, so a user built without setting
     * them has all three false.
     */
    private boolean accessGarments;
    private boolean accessNonGarments;
    private boolean accessSalesItems;
    /**
     * A plain boolean read through getActive; nothing in this class acts on it.
     */
    private boolean active;
    private boolean allowRememberCredentials;
    /**
     * Customer service email and phone are plain Strings that stay null until set.
     */
    private String customerServiceEmail;
    private String customerServicePhone;
    /**
     * Held as one String rather than a list of numbers, so its layout is decided by the code that
     * sets it and the code that reads it.
     */
    private String idCodeLengths;
    private String laundryCode;
    /**
     * Set on its own and not computed from the customers list, so the count and customers.size()
     * can differ when only one of them is set.
     */
    private int noOfCustomers;
    private String password;
    private String pdaSettingsPassword;
    private String plantCode;
    /**
     * plantID and plantCode are set separately, and this class does not keep them consistent.
     */
    private long plantID;
    /**
     * readOnly sits beside the three access flags as another independent boolean that is false
     * until set.
     */
    private boolean readOnly;
    private String username;
    /**
     * webUserID is the numeric key and username the text one; the two are set separately.
     */
    private long webUserID;

    public String getAbsSoluteVersion() {
        return absSoluteVersion;
    }

    public void setAbsSoluteVersion(String absSoluteVersion) {
        this.absSoluteVersion = absSoluteVersion;
    }

    public boolean getAccessGarments() {
        return accessGarments;
    }

    public void setAccessGarments(boolean accessGarments) {
        this.accessGarments = accessGarments;
    }

    public boolean getAccessNonGarments() {
        return accessNonGarments;
    }

    public void setAccessNonGarments(boolean accessNonGarments) {
        this.accessNonGarments = accessNonGarments;
    }

    public boolean getAccessSalesItems() {
        return accessSalesItems;
    }

    public void setAccessSalesItems(boolean accessSalesItems) {
        this.accessSalesItems = accessSalesItems;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getAllowRememberCredentials() {
        return allowRememberCredentials;
    }

    public void setAllowRememberCredentials(boolean allowRememberCredentials) {
        this.allowRememberCredentials = allowRememberCredentials;
    }

    public String getCustomerServiceEmail() {
        return customerServiceEmail;
    }

    public void setCustomerServiceEmail(String customerServiceEmail) {
        this.customerServiceEmail = customerServiceEmail;
    }

    public String getCustomerServicePhone() {
        return customerServicePhone;
    }

    public void setCustomerServicePhone(String customerServicePhone) {
        this.customerServicePhone = customerServicePhone;
    }

    public String getIdCodeLengths() {
        return idCodeLengths;
    }

    public void setIdCodeLengths(String idCodeLengths) {
        this.idCodeLengths = idCodeLengths;
    }

    public String getLaundryCode() {
        return laundryCode;
    }

    public void setLaundryCode(String laundryCode) {
        this.laundryCode = laundryCode;
    }

    public int getNoOfCustomers() {
        return noOfCustomers;
    }

    public void setNoOfCustomers(int noOfCustomers) {
        this.noOfCustomers = noOfCustomers;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPdaSettingsPassword() {
        return pdaSettingsPassword;
    }

    public void setPdaSettingsPassword(String pdaSettingsPassword) {
        this.pdaSettingsPassword = pdaSettingsPassword;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public long getPlantID() {
        return plantID;
    }

    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public ArrayList<GAWebUserDepartmentDTO> getWebUserDepartments() {
        return webUserDepartments;
    }

    public void setWebUserDepartments(ArrayList<GAWebUserDepartmentDTO> webUserDepartments) {
        this.webUserDepartments = webUserDepartments;
    }

    public ArrayList<GACustomerDTO> getCustomers() {
        return customers;
    }

    public void setCustomers(ArrayList<GACustomerDTO> customers) {
        this.customers = customers;
    }
}
