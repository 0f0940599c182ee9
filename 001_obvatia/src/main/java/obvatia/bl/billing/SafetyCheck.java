/*
 * Persistent described record of one safety check, identified by a code string and carrying its
 * frequency as a plain int.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

/**
 * A safety check that the drivers make on their trucks, with the frequency it is due in (0 daily,
 * 1 weekly, 2 monthly).
 */
public class SafetyCheck extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * Starts at 0 on a new instance. setFrequency stores any int without checking it against the
     * three values listed above.
     */
    private int frequency;

    public SafetyCheck() {
        super();
    }

    public SafetyCheck(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
