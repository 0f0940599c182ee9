/*
 * Carries one inventory line of a wearer employment to the route assistant: the product and size
 * it covers, how many pieces are kept and changed, its validity dates in milliseconds and an
 * optional price. Instances sit in WearerDTO's inventory list and serialize with it.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * One inventory line of a wearer employment, for the route assistant. Dates as milliseconds.
 */
public class WearerInventoryDTO implements Serializable {

    /**
     * Fixed serialization id; it must stay in step with the serialized form shared with
     * WearerDTO's inventory list.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Holds the id of the owning employment, the same id WearerDTO exposes through
     * getWearerEmploymentID, so a line can be matched to its wearer without its parent object.
     */
    private long wearerEmploymentID;
    private long productID;
    private long sizeID;
    /**
     * Size code and description are carried next to sizeID, so a reader can show the size without
     * looking it up.
     */
    private String sizeCode;
    private String sizeDescription;
    private long finishingMethodID;
    private long emblemTemplateID;
    /**
     * The three counts are plain ints with no range or order enforced here: nothing stops
     * circInventory from exceeding maxInventory, or any of them from being negative.
     */
    private int maxInventory;
    private int circInventory;
    private int changesPerWeek;
    /**
     * Milliseconds; 0 when unset.
     */
    private long dateActive;
    private long dateInactive;
    /**
     * A boxed Double, unlike the primitive fields, so it can be null; auto-unboxing a null price
     * (for example price * 2) throws NullPointerException.
     */
    private Double price;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public long getEmblemTemplateID() {
        return emblemTemplateID;
    }

    public void setEmblemTemplateID(long emblemTemplateID) {
        this.emblemTemplateID = emblemTemplateID;
    }

    public int getMaxInventory() {
        return maxInventory;
    }

    public void setMaxInventory(int maxInventory) {
        this.maxInventory = maxInventory;
    }

    public int getCircInventory() {
        return circInventory;
    }

    public void setCircInventory(int circInventory) {
        this.circInventory = circInventory;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

}
