/*
 * Serializable holder for one contact resolution: ID, code, description and a flag marking it as
 * the default choice, exposed through plain accessors.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ContactResolutionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long contactResolution_ID;
    private String code;
    /**
     * Named defaultValue because default is a Java keyword; the accessors getDefault and
     * setDefault give a bean property named default, and an unset flag reads false.
     */
    private boolean defaultValue;
    private String description;

    public long getContactResolution_ID() {
        return contactResolution_ID;
    }

    public void setContactResolution_ID(long contactResolution_ID) {
        this.contactResolution_ID = contactResolution_ID;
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
