package obvatia.dto.id;

import java.io.Serializable;

/**
 * Links a flag id to a unique item id with a raised date and an optional closed date; both
 * ItemDispenseWebUserDTO and the synchronize request carry lists of it.
 */
public class ItemDispenseUIFlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it can be null, unlike raisedDate, which is a primitive and reads 0 when never
     * set.
     */
    private Long closedDate;
    private long flagId;
    private long raisedDate;
    private long uniqueItemId;

    public Long getClosedDate() {
        return closedDate;
    }

    public void setClosedDate(Long closedDate) {
        this.closedDate = closedDate;
    }

    public long getFlagId() {
        return flagId;
    }

    public void setFlagId(long flagId) {
        this.flagId = flagId;
    }

    public long getRaisedDate() {
        return raisedDate;
    }

    public void setRaisedDate(long raisedDate) {
        this.raisedDate = raisedDate;
    }

    public long getUniqueItemId() {
        return uniqueItemId;
    }

    public void setUniqueItemId(long uniqueItemId) {
        this.uniqueItemId = uniqueItemId;
    }

}
