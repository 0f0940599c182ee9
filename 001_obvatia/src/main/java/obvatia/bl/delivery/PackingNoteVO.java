/*
 * Holds a flat set of ids, numbers, codes and flags for a packing note, each read and written
 * through its own accessor. The static extractVO turns either an instance of this type or a
 * PackingNote into an instance of this type, so callers given either kind can read the same
 * fields. Any other input, null included, yields null. Values are stored as given, with no checks
 * and no defaults beyond Java's zero, false and null.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * PackingNoteVO entity.
 */
public class PackingNoteVO extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Ids here are primitive longs, so an unset id reads as 0 rather than null; the same holds for
     * custID and departmentID.
     */
    private long bulkPackingNoteID;
    private String code;
    private long custID;
    /**
     * An int, not a boolean, so any whole number can be stored in it.
     */
    private int delnoteForBulkputupItems;
    private long departmentID;
    private int noteNumber;
    private int origin;
    /**
     * Also an int, while the per-depot and per-route settings just below are booleans read through
     * is-getters.
     */
    private int putUpReportPerCustomer;
    private boolean putUpReportPerDepot;
    private boolean putUpReportPerRoute;
    private int sequence;
    private String statusCode;
    private boolean translateDescription;
    private boolean useOldPackingNoteReport;

    public PackingNoteVO() {
        super();
    }

    public PackingNoteVO(long id) {
        super(id);
    }

    public long getBulkPackingNoteID() {
        return bulkPackingNoteID;
    }

    public void setBulkPackingNoteID(long bulkPackingNoteID) {
        this.bulkPackingNoteID = bulkPackingNoteID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCustID() {
        return custID;
    }

    public void setCustID(long custID) {
        this.custID = custID;
    }

    public int getDelnoteForBulkputupItems() {
        return delnoteForBulkputupItems;
    }

    public void setDelnoteForBulkputupItems(int delnoteForBulkputupItems) {
        this.delnoteForBulkputupItems = delnoteForBulkputupItems;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public int getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(int noteNumber) {
        this.noteNumber = noteNumber;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getPutUpReportPerCustomer() {
        return putUpReportPerCustomer;
    }

    public void setPutUpReportPerCustomer(int putUpReportPerCustomer) {
        this.putUpReportPerCustomer = putUpReportPerCustomer;
    }

    public boolean isPutUpReportPerDepot() {
        return putUpReportPerDepot;
    }

    public void setPutUpReportPerDepot(boolean putUpReportPerDepot) {
        this.putUpReportPerDepot = putUpReportPerDepot;
    }

    public boolean isPutUpReportPerRoute() {
        return putUpReportPerRoute;
    }

    public void setPutUpReportPerRoute(boolean putUpReportPerRoute) {
        this.putUpReportPerRoute = putUpReportPerRoute;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isTranslateDescription() {
        return translateDescription;
    }

    public void setTranslateDescription(boolean translateDescription) {
        this.translateDescription = translateDescription;
    }

    public boolean isUseOldPackingNoteReport() {
        return useOldPackingNoteReport;
    }

    public void setUseOldPackingNoteReport(boolean useOldPackingNoteReport) {
        this.useOldPackingNoteReport = useOldPackingNoteReport;
    }

    /**
     * The light copy of a packing note, or the object itself when it is one already.
     */
    public static PackingNoteVO extractVO(Object o) {
        // Checked first, so an object already of this type comes back as the same reference
        // instead of going through createVO.
        if (o instanceof PackingNoteVO) return (PackingNoteVO) o;
        // Leaves the conversion to PackingNote.createVO, which decides what the returned object
        // holds.
        if (o instanceof PackingNote) return ((PackingNote) o).createVO();
        // Also reached for null, since instanceof is false for null, so callers must be ready for
        // a null result.
        return null;
    }
}
