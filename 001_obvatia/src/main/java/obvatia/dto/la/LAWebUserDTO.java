/*
 * Carries the profile of one web user: login name and password, ID, active and read-only flags,
 * feature access flags, customer service contact details, plant and laundry codes, tag reader
 * configurations, linked customers and departments, and several settings. It is a serializable
 * bean with one getter and setter per field and no behaviour, so every field is null, zero or
 * false until set. Nested lists are stored and returned as the same instances the caller passed
 * in.
 */
package obvatia.dto.la;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LAWebUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String password;
    /**
     * uhfTagReaderConfiguration is typed as ArrayList, while webUserDepartments is typed as List.
     * Both start null, not empty.
     */
    private ArrayList<LAUhfTagReaderConfigurationDTO> uhfTagReaderConfiguration;
    private long webUserID;
    /**
     * active and readOnly use is-prefixed getters, while the other booleans use get-prefixed ones.
     * Code that looks up accessors by name must follow each form as written.
     */
    private boolean active;
    private boolean readOnly;
    /**
     * absSoluteVersion is a free String, and nothing here parses or compares it.
     */
    private String absSoluteVersion;
    private boolean accessGarments;
    private boolean accessNonGarments;
    private boolean accessSalesItems;
    private boolean allowRememberCredentials;
    private String customerServiceEmail;
    private String customerServicePhone;
    private ArrayList<LACustomerDTO> customers;
    /**
     * idCodeLengths is stored as one String rather than as numbers, so any parsing happens
     * wherever it is read.
     */
    private String idCodeLengths;
    private String laundryCode;
    /**
     * noOfCustomers is a separate int, and setCustomers does not update it. If the two are meant
     * to agree, callers that change the list must set the count themselves.
     */
    private int noOfCustomers;
    /**
     * orderAppGraceTime is a long with no unit given here, and it defaults to zero.
     */
    private long orderAppGraceTime;
    private String pdaSettingsPassword;
    private String plantCode;
    /**
     * plantID and plantCode are set independently, so nothing keeps the ID and the code referring
     * to the same plant.
     */
    private long plantID;
    private boolean shipmentScanCheckModule;
    private String username;
    /**
     * Each entry in webUserDepartments carries its own webUserID. Nothing here checks that it
     * equals this user's webUserID.
     */
    private List<LAWebUserDepartmentDTO> webUserDepartments;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ArrayList<LAUhfTagReaderConfigurationDTO> getUhfTagReaderConfiguration() {
        return uhfTagReaderConfiguration;
    }

    public void setUhfTagReaderConfiguration(ArrayList<LAUhfTagReaderConfigurationDTO> uhfTagReaderConfiguration) {
        this.uhfTagReaderConfiguration = uhfTagReaderConfiguration;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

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

    /**
     * Returns the stored list itself. Adding to it changes this user without going through
     * setCustomers, and it leaves noOfCustomers unchanged.
     */
    public ArrayList<LACustomerDTO> getCustomers() {
        return customers;
    }

    public void setCustomers(ArrayList<LACustomerDTO> customers) {
        this.customers = customers;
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

    public long getOrderAppGraceTime() {
        return orderAppGraceTime;
    }

    public void setOrderAppGraceTime(long orderAppGraceTime) {
        this.orderAppGraceTime = orderAppGraceTime;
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

    public boolean getShipmentScanCheckModule() {
        return shipmentScanCheckModule;
    }

    public void setShipmentScanCheckModule(boolean shipmentScanCheckModule) {
        this.shipmentScanCheckModule = shipmentScanCheckModule;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<LAWebUserDepartmentDTO> getWebUserDepartments() {
        return webUserDepartments;
    }

    public void setWebUserDepartments(List<LAWebUserDepartmentDTO> webUserDepartments) {
        this.webUserDepartments = webUserDepartments;
    }

}
