/*
 * Links a web user ID to a department ID within a customer ID. It is a serializable bean of three
 * longs that default to zero and are stored exactly as their setters receive them.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAWebUserDepartmentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long customerID;
    private long departmentID;
    private long webUserID;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

}
