/*
 * Holds a contact category's ID, code, description and a default flag. It is Serializable, has no
 * base class, and every field is filled through a setter.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContactCategoryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long contactCategory_ID;
    private String code;
    /**
     * The field is named defaultValue because default is a Java keyword, and it is exposed as
     * getDefault and setDefault. It reads false until set.
     */
    private boolean defaultValue;
    private String description;

    public long getContactCategory_ID() {
        return contactCategory_ID;
    }

    public void setContactCategory_ID(long contactCategory_ID) {
        this.contactCategory_ID = contactCategory_ID;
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
