package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.bl.garment.Flag;

public class DTOWearerEmploymentSmall implements Serializable {

    private static final long serialVersionUID = 1L;

    private long systemUserID;
    private Timestamp timestamp;
    private Flag flag;

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

}
