/*
 * Plain serializable holder, not a PersistentObject, so it has no id. It ties the answer to a
 * check only through the code string, not through a SafetyCheck reference.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * The answer of the driver to one safety check of the truck.
 */
public class SafetyXML implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * ok and needsMaintenance are separate flags, both false until set, and nothing stops both
     * from being true at once.
     */
    private boolean ok;
    private boolean needsMaintenance;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isNeedsMaintenance() {
        return needsMaintenance;
    }

    public void setNeedsMaintenance(boolean needsMaintenance) {
        this.needsMaintenance = needsMaintenance;
    }
}
