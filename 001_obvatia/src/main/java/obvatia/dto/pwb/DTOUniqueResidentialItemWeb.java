/*
 * Carries a unique residential item's details for web display: its client, customer and stay,
 * product, color, size and finishing, flag and status, wash counts, price, scan dates and room
 * number. The ID goes to PersistentObject. Every other field is filled through a setter, and only
 * the assign date can be read back. Nothing is derived inside the class.
 */
package obvatia.dto.pwb;

import java.sql.Timestamp;
import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOUniqueResidentialItemWeb extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The assign date is a java.util.Date, while the three scan times are Timestamps.
     */
    private Date assignDate;
    /**
     * The client's ID, number and name are stored separately, with no check that they belong
     * together.
     */
    private long clientID;
    private String clientName;
    private long clientNumber;
    private String colorDesc;
    private long customerID;
    private String finishingMethodDesc;
    /**
     * The flag code and flag description are stored separately.
     */
    private String flagCode;
    private String flagDesc;
    /**
     * The last client delivery note number is a long, while elsewhere delivery note numbers are
     * held as text.
     */
    private long lastClientDelNoteNumber;
    private Timestamp lastInScanDate;
    private Timestamp lastOutScanDate;
    /**
     * Wash and rewash counts are ints and are not checked against each other.
     */
    private int numberOfRewashes;
    private int numberOfWashes;
    /**
     * The price is a binary double, and its currency is a separate string. Nothing here ties the
     * two together or converts between currencies.
     */
    private double price;
    /**
     * The primary ID is text and is separate from the numeric ID held by PersistentObject.
     */
    private String primaryID;
    private String productCode;
    private String productDesc;
    private String remark;
    private String roomNumber;
    private Timestamp scanDate;
    private String sizeDefinitionDesc;
    private String statusDesc;
    private String stayDesc;
    /**
     * The stay is given both as an ID and as a description, and the two are set independently.
     */
    private long stayID;
    private long uriProductID;
    private String washingProcessDesc;
    private String currency;
    /**
     * Weeks in use is stored as given. It is not worked out from the assign date.
     */
    private long weeksInUse;

    public DTOUniqueResidentialItemWeb(long id) {
        super(id);
    }

    public Date getAssignDate() {
        return assignDate;
    }

    public void setAssignDate(Date assignDate) {
        this.assignDate = assignDate;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public void setColorDesc(String colorDesc) {
        this.colorDesc = colorDesc;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setFinishingMethodDesc(String finishingMethodDesc) {
        this.finishingMethodDesc = finishingMethodDesc;
    }

    public void setFlagCode(String flagCode) {
        this.flagCode = flagCode;
    }

    public void setFlagDesc(String flagDesc) {
        this.flagDesc = flagDesc;
    }

    public void setLastClientDelNoteNumber(long lastClientDelNoteNumber) {
        this.lastClientDelNoteNumber = lastClientDelNoteNumber;
    }

    public void setLastInScanDate(Timestamp lastInScanDate) {
        this.lastInScanDate = lastInScanDate;
    }

    public void setLastOutScanDate(Timestamp lastOutScanDate) {
        this.lastOutScanDate = lastOutScanDate;
    }

    public void setNumberOfRewashes(int numberOfRewashes) {
        this.numberOfRewashes = numberOfRewashes;
    }

    public void setNumberOfWashes(int numberOfWashes) {
        this.numberOfWashes = numberOfWashes;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public void setScanDate(Timestamp scanDate) {
        this.scanDate = scanDate;
    }

    public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
        this.sizeDefinitionDesc = sizeDefinitionDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public void setStayDesc(String stayDesc) {
        this.stayDesc = stayDesc;
    }

    public void setStayID(long stayID) {
        this.stayID = stayID;
    }

    public void setUriProductID(long uriProductID) {
        this.uriProductID = uriProductID;
    }

    public void setWashingProcessDesc(String washingProcessDesc) {
        this.washingProcessDesc = washingProcessDesc;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setWeeksInUse(long weeksInUse) {
        this.weeksInUse = weeksInUse;
    }

}
