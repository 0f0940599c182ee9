/*
 * Serializable workstation entry: a numeric ID, a code and a description with plain getters and
 * setters. The ID is a primitive long, so it reads 0 until it is set.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

public class MonitorWorkstationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long workstationID;
    private String code;
    private String description;

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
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
