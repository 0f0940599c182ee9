package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;

public class DTOWearerInventorySmall implements Serializable {

    private static final long serialVersionUID = 1L;

    private int issuedQuit;
    private String lockerBank;
    private String lockerLocker;
    private boolean productDefined;
    private boolean productSizeDefined;
    private boolean productSizeFmDefined;
    private long systemUserID;
    private Timestamp timestamp;

    public void setIssuedQuit(int issuedQuit) {
        this.issuedQuit = issuedQuit;
    }

    public void setLockerBank(String lockerBank) {
        this.lockerBank = lockerBank;
    }

    public void setLockerLocker(String lockerLocker) {
        this.lockerLocker = lockerLocker;
    }

    public void setProductDefined(boolean productDefined) {
        this.productDefined = productDefined;
    }

    public void setProductSizeDefined(boolean productSizeDefined) {
        this.productSizeDefined = productSizeDefined;
    }

    public void setProductSizeFmDefined(boolean productSizeFmDefined) {
        this.productSizeFmDefined = productSizeFmDefined;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

}
