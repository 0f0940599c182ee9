/*
 * Adds six wearer attributes to DTOWearer, all filled once by the constructor and then only
 * readable, since this class declares getters but no setters for them.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.util.Date;
import obvatia.dto.DTOCode;

public class DTOWearerSmall extends DTOWearer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String emblemName;
    private String customerEmployeeNumber;
    private char sex;
    private boolean dummyForPool;
    /**
     * Stored as the given reference and may be null.
     */
    private DTOCode flag;
    private String firstName;

    /**
     * Hands id, remark, dateInactive, number, fullName, searchName and dateActive to DTOWearer and
     * keeps the rest here; dateActive is the eleventh argument here but the last one in the super
     * call, so callers must follow this signature's order.
     */
    public DTOWearerSmall(long id, String remark, Date dateInactive, long number, String fullName, String searchName, String emblemName, String customerEmployeeNumber, char sex, boolean dummyForPool, Date dateActive, DTOCode flag, String firstName) {
        super(id, remark, dateInactive, number, fullName, searchName, dateActive);
        this.emblemName = emblemName;
        this.customerEmployeeNumber = customerEmployeeNumber;
        this.sex = sex;
        this.dummyForPool = dummyForPool;
        this.flag = flag;
        this.firstName = firstName;
    }

    public String getEmblemName() {
        return emblemName;
    }

    public String getCustomerEmployeeNumber() {
        return customerEmployeeNumber;
    }

    public char getSex() {
        return sex;
    }

    public boolean getDummyForPool() {
        return dummyForPool;
    }

    public DTOCode getFlag() {
        return flag;
    }

    public String getFirstName() {
        return firstName;
    }

}
