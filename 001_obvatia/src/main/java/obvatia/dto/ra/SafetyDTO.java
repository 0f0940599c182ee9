/*
 * Holds one safety check entry: a code, its description and two independent flags, maintenance and
 * ok, all passed through plain accessors.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class SafetyDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both flags start false and are set separately, so any of the four true and false
     * combinations can occur.
     */
    private boolean maintenance;
    private boolean ok;
    private String safetycode;
    private String description;

    /**
     * Boolean getters use the get prefix rather than is; JavaBeans introspection accepts either
     * for a primitive boolean.
     */
    public boolean getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public boolean getOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getSafetycode() {
        return safetycode;
    }

    public void setSafetycode(String safetycode) {
        this.safetycode = safetycode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
