package obvatia.dto.id;

import java.io.Serializable;
import java.util.Date;

public class ItemDispenseUIFlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date closedDate;
    private long flagId;
    private Date raisedDate;
    private long uniqueItemId;

    public Date getClosedDate() {
        return closedDate;
    }

    public void setClosedDate(Date closedDate) {
        this.closedDate = closedDate;
    }

    public long getFlagId() {
        return flagId;
    }

    public void setFlagId(long flagId) {
        this.flagId = flagId;
    }

    public Date getRaisedDate() {
        return raisedDate;
    }

    public void setRaisedDate(Date raisedDate) {
        this.raisedDate = raisedDate;
    }

    public long getUniqueItemId() {
        return uniqueItemId;
    }

    public void setUniqueItemId(long uniqueItemId) {
        this.uniqueItemId = uniqueItemId;
    }

}
