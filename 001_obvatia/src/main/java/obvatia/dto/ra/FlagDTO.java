/*
 * Serializable holder for one flag: a numeric ID, an int flag type and a description.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class FlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String flagDescription;
    /**
     * The type is a bare int whose values are not defined here; unset it reads 0.
     */
    private int flagType;
    private long id;

    public String getFlagDescription() {
        return flagDescription;
    }

    public void setFlagDescription(String flagDescription) {
        this.flagDescription = flagDescription;
    }

    public int getFlagType() {
        return flagType;
    }

    public void setFlagType(int flagType) {
        this.flagType = flagType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
