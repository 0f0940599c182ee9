/*
 * Holds a contact cause's ID, code, description and a default flag. It has the same shape as
 * ContactCategoryDTO: it is Serializable, has no base class and uses plain setters.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContactCauseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long contactCause_ID;
    private String code;
    /**
     * The field is named defaultValue because default is reserved in Java, and it is read through
     * getDefault and set through setDefault.
     */
    private boolean defaultValue;
    private String description;

    public long getContactCause_ID() {
        return contactCause_ID;
    }

    public void setContactCause_ID(long contactCause_ID) {
        this.contactCause_ID = contactCause_ID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean getDefault() {
        return defaultValue;
    }

    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
