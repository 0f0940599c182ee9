/*
 * Holds one scan event of a unique item for the web side: the delivery date and note number it
 * belongs to, the scan time, and the transaction type as both id and description. It extends
 * PersistentObject, requires an id at construction and is filled through setters.
 */
package obvatia.dto.scan;

import java.sql.Timestamp;
import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOUniqueItemScanForWeb extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Date deliveryDate;
    private long deliveryNoteNumber;
    /**
     * A Timestamp keeps the scan time down to nanoseconds, while the delivery date is a plain
     * Date.
     */
    private Timestamp scanTimestamp;
    private String transactionTypeDescription;
    /**
     * The transaction type is carried as both id and description, so the row can be shown without
     * a lookup.
     */
    private long transactionTypeId;

    public DTOUniqueItemScanForWeb(long id) {
        super(id);
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setDeliveryNoteNumber(long deliveryNoteNumber) {
        this.deliveryNoteNumber = deliveryNoteNumber;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public void setTransactionTypeDescription(String transactionTypeDescription) {
        this.transactionTypeDescription = transactionTypeDescription;
    }

    public void setTransactionTypeId(long transactionTypeId) {
        this.transactionTypeId = transactionTypeId;
    }

}
