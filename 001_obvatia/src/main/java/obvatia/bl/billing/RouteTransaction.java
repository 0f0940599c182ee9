/*
 * Carries one transaction recorded on a route: links to the route control, stop, device, customer
 * products, wearer and invoice, its approval and processing state, ten generic number, text and
 * decimal slots each, and five date and time slots. It is a plain holder with a getter and setter
 * per field and no checks, so every rule on its values lives in the code that reads it. Settlement
 * processing reads the approval status and product link, then writes the process status, message,
 * time and user back before saving it.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;

/**
 * RouteTransaction entity.
 */
public class RouteTransaction extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Approval status drives settlement processing: 1 marks the order for processing, 2 marks it
     * rejected, and any other value, including the default 0, leaves it untouched.
     */
    private int approvalStatus;
    /**
     * Approval time and approving user are set independently of the status, and nothing here keeps
     * the three in step.
     */
    private Timestamp approvalTimestamp;
    /**
     * Kept as an ID, not a linked user object, so it reads as 0 when no approver was set.
     */
    private long approvedBySystemUserID;
    private long creationSystemUserID;
    /**
     * dateValue1 to dateValue3 hold dates, while dateValue4 and dateValue5 are typed as Time
     * despite the shared name, so callers must use the matching type.
     */
    private Date dateValue1;
    private Date dateValue2;
    private Date dateValue3;
    private Time dateValue4;
    private Time dateValue5;
    /**
     * A plain long rather than a linked object, so an unset device transaction reads as 0.
     */
    private long deviceTransaction_ID;
    /**
     * Generic decimal slots to which the class gives no meaning; unset ones read as 0.0, which
     * cannot be told apart from an explicit zero.
     */
    private double doubleValue1;
    /**
     * Declared between doubleValue1 and doubleValue2 because the members follow name order, in
     * which 10 sorts before 2; the same holds for the number and text slots.
     */
    private double doubleValue10;
    private double doubleValue2;
    private double doubleValue3;
    private double doubleValue4;
    private double doubleValue5;
    private double doubleValue6;
    private double doubleValue7;
    private double doubleValue8;
    private double doubleValue9;
    private int frequency;
    private Timestamp importedTimestamp;
    private InvoiceHeader invoiceHeader;
    private InvoiceLine invoiceLine;
    /**
     * Links to another instance of this class; the link is stored as given and may be null.
     */
    private RouteTransaction masterRouteTransaction;
    private MobileDevice mobileDevice;
    /**
     * Old and new product prices sit alongside oldPlpc and plpc, and no value is derived between
     * them here; for example, a change from 10.0 to 12.5 keeps both numbers as set.
     */
    private double newProductPrice;
    /**
     * Generic whole-number slots numberValue1 to numberValue10 follow the same pattern as the
     * decimal and text slots, and unset ones read as 0.
     */
    private long numberValue1;
    private long numberValue10;
    private long numberValue2;
    private long numberValue3;
    private long numberValue4;
    private long numberValue5;
    private long numberValue6;
    private long numberValue7;
    private long numberValue8;
    private long numberValue9;
    /**
     * oldPlpc is separate from plpc, and settlement processing checks only plpc, so a set oldPlpc
     * does not keep an approved order from the error status.
     */
    private ProductListPerCustomer oldPlpc;
    private double oldProductPrice;
    private Timestamp pdaCreationTimestamp;
    /**
     * Settlement processing treats a null plpc on an approved order as an error and sets process
     * status 3 with a message instead of 1.
     */
    private ProductListPerCustomer plpc;
    /**
     * Settlement processing sets this only together with process status 3 and does not clear it
     * for other statuses.
     */
    private String processErrorMessage;
    /**
     * 0 means not yet processed; settlement processing picks up only orders at 0 and moves them to
     * 1 (processed), 2 (rejected) or 3 (error), so any nonzero value is final for it.
     */
    private int processStatus;
    /**
     * Set in the same step as the processed timestamp, and 0 when the settling session had no user
     * profile.
     */
    private long processedBySystemUserID;
    private Timestamp processedTimestamp;
    private ReasonCode reasonCode;
    /**
     * Settlement processing selects transactions with a condition named routeControl compared with
     * the control's ID.
     */
    private RouteControl routeControl;
    private RouteTransactionType routeTransactionType;
    /**
     * Raw bytes of the signature; the getter returns this same array, so writing into it changes
     * the stored image.
     */
    private byte[] signatureImage;
    private Stop stop;
    /**
     * Generic text slots stringValue1 to stringValue10; unset ones read as null, unlike the number
     * slots, which read as 0.
     */
    private String stringValue1;
    private String stringValue10;
    private String stringValue2;
    private String stringValue3;
    private String stringValue4;
    private String stringValue5;
    private String stringValue6;
    private String stringValue7;
    private String stringValue8;
    private String stringValue9;
    private Wearer wearer;
    private WearerInventory wearerInventory;
    /**
     * Kept as a number rather than a link, so an unset work order reads as 0.
     */
    private long workOrderNumber;

    public RouteTransaction() {
        super();
    }

    /**
     * Hands the id to the PersistentObject constructor, while all other fields keep their
     * defaults.
     */
    public RouteTransaction(long id) {
        super(id);
    }

    /**
     * Settlement processing reads this once per order, only after the process status check has
     * passed.
     */
    public int getApprovalStatus() {
        return approvalStatus;
    }

    /**
     * Any int is accepted, but only 1 and 2 have an effect in settlement processing.
     */
    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public Timestamp getApprovalTimestamp() {
        return approvalTimestamp;
    }

    public void setApprovalTimestamp(Timestamp approvalTimestamp) {
        this.approvalTimestamp = approvalTimestamp;
    }

    public long getApprovedBySystemUserID() {
        return approvedBySystemUserID;
    }

    public void setApprovedBySystemUserID(long approvedBySystemUserID) {
        this.approvedBySystemUserID = approvedBySystemUserID;
    }

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public Date getDateValue1() {
        return dateValue1;
    }

    public void setDateValue1(Date dateValue1) {
        this.dateValue1 = dateValue1;
    }

    public Date getDateValue2() {
        return dateValue2;
    }

    public void setDateValue2(Date dateValue2) {
        this.dateValue2 = dateValue2;
    }

    public Date getDateValue3() {
        return dateValue3;
    }

    public void setDateValue3(Date dateValue3) {
        this.dateValue3 = dateValue3;
    }

    public Time getDateValue4() {
        return dateValue4;
    }

    public void setDateValue4(Time dateValue4) {
        this.dateValue4 = dateValue4;
    }

    public Time getDateValue5() {
        return dateValue5;
    }

    public void setDateValue5(Time dateValue5) {
        this.dateValue5 = dateValue5;
    }

    public long getDeviceTransaction_ID() {
        return deviceTransaction_ID;
    }

    public void setDeviceTransaction_ID(long deviceTransaction_ID) {
        this.deviceTransaction_ID = deviceTransaction_ID;
    }

    public double getDoubleValue1() {
        return doubleValue1;
    }

    public void setDoubleValue1(double doubleValue1) {
        this.doubleValue1 = doubleValue1;
    }

    public double getDoubleValue10() {
        return doubleValue10;
    }

    public void setDoubleValue10(double doubleValue10) {
        this.doubleValue10 = doubleValue10;
    }

    public double getDoubleValue2() {
        return doubleValue2;
    }

    public void setDoubleValue2(double doubleValue2) {
        this.doubleValue2 = doubleValue2;
    }

    public double getDoubleValue3() {
        return doubleValue3;
    }

    public void setDoubleValue3(double doubleValue3) {
        this.doubleValue3 = doubleValue3;
    }

    public double getDoubleValue4() {
        return doubleValue4;
    }

    public void setDoubleValue4(double doubleValue4) {
        this.doubleValue4 = doubleValue4;
    }

    public double getDoubleValue5() {
        return doubleValue5;
    }

    public void setDoubleValue5(double doubleValue5) {
        this.doubleValue5 = doubleValue5;
    }

    public double getDoubleValue6() {
        return doubleValue6;
    }

    public void setDoubleValue6(double doubleValue6) {
        this.doubleValue6 = doubleValue6;
    }

    public double getDoubleValue7() {
        return doubleValue7;
    }

    public void setDoubleValue7(double doubleValue7) {
        this.doubleValue7 = doubleValue7;
    }

    public double getDoubleValue8() {
        return doubleValue8;
    }

    public void setDoubleValue8(double doubleValue8) {
        this.doubleValue8 = doubleValue8;
    }

    public double getDoubleValue9() {
        return doubleValue9;
    }

    public void setDoubleValue9(double doubleValue9) {
        this.doubleValue9 = doubleValue9;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public Timestamp getImportedTimestamp() {
        return importedTimestamp;
    }

    public void setImportedTimestamp(Timestamp importedTimestamp) {
        this.importedTimestamp = importedTimestamp;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    /**
     * Returns the linked instance itself, so edits made through it change that object for every
     * holder of the reference.
     */
    public RouteTransaction getMasterRouteTransaction() {
        return masterRouteTransaction;
    }

    public void setMasterRouteTransaction(RouteTransaction masterRouteTransaction) {
        this.masterRouteTransaction = masterRouteTransaction;
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public double getNewProductPrice() {
        return newProductPrice;
    }

    public void setNewProductPrice(double newProductPrice) {
        this.newProductPrice = newProductPrice;
    }

    public long getNumberValue1() {
        return numberValue1;
    }

    public void setNumberValue1(long numberValue1) {
        this.numberValue1 = numberValue1;
    }

    public long getNumberValue10() {
        return numberValue10;
    }

    public void setNumberValue10(long numberValue10) {
        this.numberValue10 = numberValue10;
    }

    public long getNumberValue2() {
        return numberValue2;
    }

    public void setNumberValue2(long numberValue2) {
        this.numberValue2 = numberValue2;
    }

    public long getNumberValue3() {
        return numberValue3;
    }

    public void setNumberValue3(long numberValue3) {
        this.numberValue3 = numberValue3;
    }

    public long getNumberValue4() {
        return numberValue4;
    }

    public void setNumberValue4(long numberValue4) {
        this.numberValue4 = numberValue4;
    }

    public long getNumberValue5() {
        return numberValue5;
    }

    public void setNumberValue5(long numberValue5) {
        this.numberValue5 = numberValue5;
    }

    public long getNumberValue6() {
        return numberValue6;
    }

    public void setNumberValue6(long numberValue6) {
        this.numberValue6 = numberValue6;
    }

    public long getNumberValue7() {
        return numberValue7;
    }

    public void setNumberValue7(long numberValue7) {
        this.numberValue7 = numberValue7;
    }

    public long getNumberValue8() {
        return numberValue8;
    }

    public void setNumberValue8(long numberValue8) {
        this.numberValue8 = numberValue8;
    }

    public long getNumberValue9() {
        return numberValue9;
    }

    public void setNumberValue9(long numberValue9) {
        this.numberValue9 = numberValue9;
    }

    public ProductListPerCustomer getOldPlpc() {
        return oldPlpc;
    }

    public void setOldPlpc(ProductListPerCustomer oldPlpc) {
        this.oldPlpc = oldPlpc;
    }

    public double getOldProductPrice() {
        return oldProductPrice;
    }

    public void setOldProductPrice(double oldProductPrice) {
        this.oldProductPrice = oldProductPrice;
    }

    public Timestamp getPdaCreationTimestamp() {
        return pdaCreationTimestamp;
    }

    public void setPdaCreationTimestamp(Timestamp pdaCreationTimestamp) {
        this.pdaCreationTimestamp = pdaCreationTimestamp;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public String getProcessErrorMessage() {
        return processErrorMessage;
    }

    public void setProcessErrorMessage(String processErrorMessage) {
        this.processErrorMessage = processErrorMessage;
    }

    /**
     * Settlement processing checks this first: any value but 0 makes it skip the order before
     * approval is looked at.
     */
    public int getProcessStatus() {
        return processStatus;
    }

    /**
     * There is no range check, so values other than 0 to 3 are stored as given.
     */
    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    public long getProcessedBySystemUserID() {
        return processedBySystemUserID;
    }

    public void setProcessedBySystemUserID(long processedBySystemUserID) {
        this.processedBySystemUserID = processedBySystemUserID;
    }

    public Timestamp getProcessedTimestamp() {
        return processedTimestamp;
    }

    /**
     * Settlement processing passes the same Timestamp object to every order of one run.
     */
    public void setProcessedTimestamp(Timestamp processedTimestamp) {
        this.processedTimestamp = processedTimestamp;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public RouteTransactionType getRouteTransactionType() {
        return routeTransactionType;
    }

    public void setRouteTransactionType(RouteTransactionType routeTransactionType) {
        this.routeTransactionType = routeTransactionType;
    }

    public byte[] getSignatureImage() {
        return signatureImage;
    }

    /**
     * Stores the given array itself rather than a copy.
     */
    public void setSignatureImage(byte[] signatureImage) {
        this.signatureImage = signatureImage;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public String getStringValue1() {
        return stringValue1;
    }

    public void setStringValue1(String stringValue1) {
        this.stringValue1 = stringValue1;
    }

    public String getStringValue10() {
        return stringValue10;
    }

    public void setStringValue10(String stringValue10) {
        this.stringValue10 = stringValue10;
    }

    public String getStringValue2() {
        return stringValue2;
    }

    public void setStringValue2(String stringValue2) {
        this.stringValue2 = stringValue2;
    }

    public String getStringValue3() {
        return stringValue3;
    }

    public void setStringValue3(String stringValue3) {
        this.stringValue3 = stringValue3;
    }

    public String getStringValue4() {
        return stringValue4;
    }

    public void setStringValue4(String stringValue4) {
        this.stringValue4 = stringValue4;
    }

    public String getStringValue5() {
        return stringValue5;
    }

    public void setStringValue5(String stringValue5) {
        this.stringValue5 = stringValue5;
    }

    public String getStringValue6() {
        return stringValue6;
    }

    public void setStringValue6(String stringValue6) {
        this.stringValue6 = stringValue6;
    }

    public String getStringValue7() {
        return stringValue7;
    }

    public void setStringValue7(String stringValue7) {
        this.stringValue7 = stringValue7;
    }

    public String getStringValue8() {
        return stringValue8;
    }

    public void setStringValue8(String stringValue8) {
        this.stringValue8 = stringValue8;
    }

    public String getStringValue9() {
        return stringValue9;
    }

    public void setStringValue9(String stringValue9) {
        this.stringValue9 = stringValue9;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }
}
