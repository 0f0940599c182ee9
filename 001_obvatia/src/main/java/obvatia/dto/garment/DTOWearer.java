/*
 * Holds a wearer's name, number, remark, and active and inactive dates on a PersistentObject, with
 * three constructors for different amounts of known data; most fields also have setters.
 */
package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOWearer extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String firstName;
    private String remark;
    /**
     * Both dates are stored by reference; nothing checks that dateInactive falls after dateActive.
     */
    private Date dateInactive;
    private long number;
    private String fullName;
    private Date dateActive;
    private String searchName;

    public DTOWearer(long id) {
        super(id);
    }

    /**
     * Sets every field except firstName, which only setFirstName fills; this constructor is the
     * only way searchName gets a value.
     */
    public DTOWearer(long id, String remark, Date dateInactive, long number, String fullName, String searchName, Date dateActive) {
        super(id);
        this.remark = remark;
        this.dateInactive = dateInactive;
        this.number = number;
        this.fullName = fullName;
        this.searchName = searchName;
        this.dateActive = dateActive;
    }

    /**
     * Takes no identifier, so the implicit superclass no-argument constructor runs; dateActive,
     * searchName and firstName stay null.
     */
    public DTOWearer(String remark, Date dateInactive, long number, String fullName) {
        this.remark = remark;
        this.dateInactive = dateInactive;
        this.number = number;
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    /**
     * Returns whatever the seven-argument constructor stored, or null when one of the other
     * constructors was used.
     */
    public String getSearchName() {
        return searchName;
    }

}
