/*
 * Records one scan of a residential item: delivery note number, flag and stay descriptions, scan
 * time and transaction type, under the ID passed to PersistentObject. Every field is write-only
 * here, through a setter.
 */
package obvatia.dto.pwb;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class DTOResidentialItemScan extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The delivery note number is held as text and is not parsed.
     */
    private String deliveryNoteNumber;
    private String flagDescription;
    private Timestamp scanTimestamp;
    private String stayDescription;
    /**
     * The transaction type text and its ID are set separately, and nothing checks that they match.
     */
    private String transactionType;
    private long transactionTypeId;

    public DTOResidentialItemScan(long id) {
        super(id);
    }

    public void setDeliveryNoteNumber(String deliveryNoteNumber) {
        this.deliveryNoteNumber = deliveryNoteNumber;
    }

    public void setFlagDescription(String flagDescription) {
        this.flagDescription = flagDescription;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public void setStayDescription(String stayDescription) {
        this.stayDescription = stayDescription;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTransactionTypeId(long transactionTypeId) {
        this.transactionTypeId = transactionTypeId;
    }

}
