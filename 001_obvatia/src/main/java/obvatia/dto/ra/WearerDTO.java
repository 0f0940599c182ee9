package obvatia.dto.ra;

import java.io.Serializable;

public class WearerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long wearerEmploymentID;
    private long wearerID;

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

}
