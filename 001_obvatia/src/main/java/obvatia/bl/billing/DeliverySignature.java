/*
 * Persistent record of a signature taken at a Stop: the scanned barcode, GPS texts, a person
 * identification, the scan timestamp, a scanned flag and the signature image. It only holds
 * values; nothing here parses, checks or links them beyond the Stop reference.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.util.InternalImage;

/**
 * DeliverySignature entity.
 */
public class DeliverySignature extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String barcode;
    /**
     * The GPS values are kept as strings exactly as received, so no number format or range is
     * enforced here.
     */
    private String gpsLength;
    private String gpsTime;
    private String gpsWidth;
    private String personIdentification;
    /**
     * Null until set; it is independent of gpsTime and nothing keeps the two consistent.
     */
    private Timestamp scanTimestamp;
    /**
     * Primitive flag that defaults to false, so a new record reads as not scanned until
     * setScannedYN(true).
     */
    private boolean scannedYN;
    private InternalImage signature;
    private Stop stop;

    public DeliverySignature() {
        super();
    }

    public DeliverySignature(long id) {
        super(id);
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getGpsLength() {
        return gpsLength;
    }

    public void setGpsLength(String gpsLength) {
        this.gpsLength = gpsLength;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getGpsWidth() {
        return gpsWidth;
    }

    public void setGpsWidth(String gpsWidth) {
        this.gpsWidth = gpsWidth;
    }

    public String getPersonIdentification() {
        return personIdentification;
    }

    public void setPersonIdentification(String personIdentification) {
        this.personIdentification = personIdentification;
    }

    public Timestamp getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public boolean isScannedYN() {
        return scannedYN;
    }

    public void setScannedYN(boolean scannedYN) {
        this.scannedYN = scannedYN;
    }

    public InternalImage getSignature() {
        return signature;
    }

    public void setSignature(InternalImage signature) {
        this.signature = signature;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
