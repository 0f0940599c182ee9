/*
 * Persistent credit card transaction of a business unit, linked to an AR transaction and an
 * invoice header. It holds a creation date, merchant ID, profile number, status and origin codes
 * and the moment of its last export, through getters and setters only.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * CreditCardTransaction entity.
 */
public class CreditCardTransaction extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private ARTransaction artransaction;
    private BusinessUnit businessUnit;
    private Date creationDate;
    private InvoiceHeader invoiceHeader;
    /**
     * A full Timestamp, unlike the day-only creationDate; null until set.
     */
    private Timestamp lastExportTimestamp;
    private long merchantID;
    private int origin;
    /**
     * profileNumber is a String, while merchantID is a long.
     */
    private String profileNumber;
    /**
     * status and origin are plain int codes, 0 until set.
     */
    private int status;

    public CreditCardTransaction() {
        super();
    }

    public CreditCardTransaction(long id) {
        super(id);
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public Timestamp getLastExportTimestamp() {
        return lastExportTimestamp;
    }

    public void setLastExportTimestamp(Timestamp lastExportTimestamp) {
        this.lastExportTimestamp = lastExportTimestamp;
    }

    public long getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(long merchantID) {
        this.merchantID = merchantID;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public String getProfileNumber() {
        return profileNumber;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
