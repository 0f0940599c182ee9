/*
 * Holds one non-pool unique item for the web side: its primary and secondary ids, product, size
 * and finishing texts, the wearer and locker it belongs to, its garment sequence number, last scan
 * time, flag count and flag description. It can be built with or without an id and is filled
 * through setters.
 */
package obvatia.dto.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class WebUniqueItemNonPool extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The flag count is the only value that can be read back through a getter here.
     */
    private int numberOfFlags;
    private String adminNumber;
    private String finishingMethodDesc;
    private int garmentSequenceNumber;
    private Timestamp lastScanDate;
    private String locker;
    private String primaryID;
    private String productCode;
    private String productCodeDesc;
    private String productDesc;
    private String secondaryID;
    private String sizeCode;
    private String sizeDesc;
    /**
     * A single flag description sits next to a flag count, so one text is carried even when the
     * count is above 1.
     */
    private String uniqueItemFlagDescription;
    private String wearerFullName;
    private long wearerNumber;

    /**
     * The no-arg constructor relies on PersistentObject's no-arg constructor, leaving the id to
     * whatever that sets.
     */
    public WebUniqueItemNonPool() {
    }

    /**
     * The id is passed straight to PersistentObject.
     */
    public WebUniqueItemNonPool(long id) {
        super(id);
    }

    public int getNumberOfFlags() {
        return numberOfFlags;
    }

    public void setNumberOfFlags(int numberOfFlags) {
        this.numberOfFlags = numberOfFlags;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public void setFinishingMethodDesc(String finishingMethodDesc) {
        this.finishingMethodDesc = finishingMethodDesc;
    }

    public void setGarmentSequenceNumber(int garmentSequenceNumber) {
        this.garmentSequenceNumber = garmentSequenceNumber;
    }

    public void setLastScanDate(Timestamp lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    public void setLocker(String locker) {
        this.locker = locker;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductCodeDesc(String productCodeDesc) {
        this.productCodeDesc = productCodeDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setSizeDesc(String sizeDesc) {
        this.sizeDesc = sizeDesc;
    }

    public void setUniqueItemFlagDescription(String uniqueItemFlagDescription) {
        this.uniqueItemFlagDescription = uniqueItemFlagDescription;
    }

    public void setWearerFullName(String wearerFullName) {
        this.wearerFullName = wearerFullName;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

}
