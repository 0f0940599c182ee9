package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOWearerSmall extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String remark;
    private Date dateInactive;
    private long number;
    private String fullName;
    private String lastName;
    private String firstName;
    private String initials;
    private char gender;
    private boolean active;
    private Date dateActive;
    private DTOCode flag;
    private String externalNumber;

    public DTOWearerSmall(long id, String remark, Date dateInactive, long number, String fullName, String lastName, String firstName, String initials, char gender, boolean active, Date dateActive, DTOCode flag, String externalNumber) {
        super(id);
        this.remark = remark;
        this.dateInactive = dateInactive;
        this.number = number;
        this.fullName = fullName;
        this.lastName = lastName;
        this.firstName = firstName;
        this.initials = initials;
        this.gender = gender;
        this.active = active;
        this.dateActive = dateActive;
        this.flag = flag;
        this.externalNumber = externalNumber;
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

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public char getGender() {
        return gender;
    }

    public void setGender(char gender) {
        this.gender = gender;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public DTOCode getFlag() {
        return flag;
    }

    public void setFlag(DTOCode flag) {
        this.flag = flag;
    }

    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalNumber(String externalNumber) {
        this.externalNumber = externalNumber;
    }

}
