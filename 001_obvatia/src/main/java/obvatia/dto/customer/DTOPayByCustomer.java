/*
 * Holds a pay-by customer's active flag, active and inactive dates, name, number, phone number and
 * search name. The object is built from an id and then filled field by field through setters. The
 * constructor sets only the id, so every other field keeps its Java default (false, null or 0)
 * until its setter runs.
 */
package obvatia.dto.customer;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOPayByCustomer extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private boolean active;
    private Date dateActive;
    private Date dateInactive;
    private String name;
    private long number;
    private String phoneNo;
    private String searchName;

    public DTOPayByCustomer(long id) {
        super(id);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

}
