/*
 * Carries one residential item for the SI side: its own id and id code, the client and customer it
 * belongs to, the department, room number and gender, and the product description. Every field is
 * a plain value set and read through accessors.
 */
package obvatia.dto.si;

import java.io.Serializable;

public class SIUniqueResidentialItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clientName;
    private String customerName;
    private String departmentDescription;
    /**
     * Gender is free text; no set of allowed values is enforced here.
     */
    private String gender;
    /**
     * The numeric id and the textual idCode are separate values, and nothing here ties one to the
     * other.
     */
    private long id;
    private String idCode;
    private String productDescription;
    /**
     * Room number is a String, so values with letters or leading zeros are kept as given.
     */
    private String roomNumber;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

}
