/*
 * Serializable holder for one contact person function: a numeric ID, a code and a description, set
 * and read through plain accessors with no checks.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContactPersonFunctionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an object never given an ID reads back 0, not null.
     */
    private long contactPersonFunction_ID;
    private String code;
    private String description;

    public long getContactPersonFunction_ID() {
        return contactPersonFunction_ID;
    }

    public void setContactPersonFunction_ID(long contactPersonFunction_ID) {
        this.contactPersonFunction_ID = contactPersonFunction_ID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
