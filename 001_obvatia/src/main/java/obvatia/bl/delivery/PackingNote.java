/*
 * Persistent packing note: a large bean of numbers, flags, dates and references to customer,
 * route, billing and plant objects, plus lists holding its lines, containers and delivery scans.
 * Most accessors store and return fields unchanged. Only getCustomer and getDepartment derive a
 * value, falling back to the distribution point when their own field is null. The add methods
 * append to the lists and re-create a list if a setter put null there. createVO copies a few of
 * these values, including the derived customer, into a PackingNoteVO.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;

/**
 * PackingNote entity.
 */
public class PackingNote extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * A raw list that starts empty. addPackingNoteContainer puts PackingNoteContainer objects in
     * it, but the setter takes any ArrayList, so readers must cast each element.
     */
    private ArrayList allPNContainers = new ArrayList();
    /**
     * A typed list of the note's lines that starts empty. Adding a line here does not set that
     * line's packingNote back reference.
     */
    private ArrayList<PackingNoteLine> allPackingNoteLines = new ArrayList<PackingNoteLine>();
    /**
     * A plain long id that is 0 until set; no object reference to that note is kept.
     */
    private long bulkPackingNoteID;
    private boolean calculateTransportCosts;
    private Workstation cgpWorkstation;
    private boolean cleanReturn;
    private boolean cleanroomBatch;
    private int combinedTransportationNr;
    /**
     * The consignment note is kept both as an id and as an int number, each set on its own;
     * neither setter updates the other.
     */
    private long consignmentNoteID;
    private int consignmentNoteNr;
    private boolean correctConsignmentNote;
    /**
     * Corrections are kept as plain numbers: correctionForNoteID refers to another note by id and
     * correctedNoteNumber by number, each 0 when unset.
     */
    private long correctedNoteNumber;
    private long correctionForNoteID;
    private ReasonCode correctionReasonCode;
    /**
     * Null until set; nothing in this class fills it at construction.
     */
    private Timestamp creationTimestamp;
    /**
     * May stay null when the note only knows its distribution point, which getCustomer then falls
     * back on.
     */
    private Customer customer;
    private boolean customerPNWithProcessedLinkedNotes;
    private int dayNumber;
    /**
     * A java.sql.Time, a time of day with no date; null until set.
     */
    private Time deadline;
    private Date deliveryDate;
    private DeliveryNoteRemark deliveryNoteRemark;
    private DeliveryPoint deliveryPoint;
    private boolean deliveryRemark;
    /**
     * A raw list that starts empty; addDeliveryScans appends DeliveryScan objects to it.
     */
    private ArrayList deliveryScans = new ArrayList();
    /**
     * Own department; getDepartment falls back to the distribution point's department when this is
     * null.
     */
    private Department department;
    /**
     * The source for both fallbacks, so changing it changes what getCustomer and getDepartment
     * return while their own fields stay null.
     */
    private DistributionPoint distributionPoint;
    private boolean emailMayBeSent;
    private Employee employee;
    private boolean emptyPackingNote;
    private Date endDateForUse;
    /**
     * An int rather than a boolean, so it can hold more than two values; 0 until set.
     */
    private int finishedPacking;
    private ReasonCode freeOfChargeReason;
    private boolean hasLinesWithPutUp;
    private BusinessUnit internalProcessingBU;
    private BusinessUnit invoiceBU;
    private InvoiceHeader invoiceHeaderShortCut;
    private int invoiceStatus;
    private boolean linkedNote;
    private int loadSequenceNr;
    private int noOfGarmentsInLocker;
    /**
     * A stored count. Nothing here keeps it in step with any list of invoice headers.
     */
    private int noOfInvoiceHeaderIds;
    private int noOfLockers;
    private long noteNumber;
    private long numberOfColli;
    /**
     * A short, so values run from -32768 to 32767.
     */
    private short occupancy;
    private int origin;
    private Date originalDate;
    /**
     * A raw list of ids that starts empty. It is kept apart from allPackingNoteLines, and the two
     * are not synchronised by this class.
     */
    private ArrayList packingNoteLinesIds = new ArrayList();
    private short packingNoteReportType;
    private String parcelTraceCode;
    private PlantDepartment plantDepartment;
    /**
     * pnRemark, remark, the deliveryRemark flag and deliveryNoteRemark are four separate fields,
     * each set on its own.
     */
    private String pnRemark;
    private boolean pricesCalculated;
    private boolean printConsignmentNote;
    private BusinessUnit processBU;
    private boolean processed;
    private Date productionDate;
    private int reduceFactor;
    private String referenceNumber;
    private String remark;
    /**
     * Held as a String rather than a date type, so no parsing or format check happens here.
     */
    private String returnDateLoan;
    private Route route;
    private RouteControl routeControl;
    private WorkOrder salesNote;
    /**
     * A byte, so values run from -128 to 127; createVO passes it on as the VO sequence.
     */
    private byte sequenceNumber;
    private boolean showOnInvoiceAppendix;
    private boolean signed;
    /**
     * Money values here are doubles and carry binary rounding: 0.1 + 0.2 gives
     * 0.30000000000000004, so compare sums with a tolerance.
     */
    private double specialChargeAmount;
    /**
     * Null until set; createVO copies its code only when it is present.
     */
    private Status status;
    /**
     * The Stop object and stopNumber are separate fields; setStop does not update stopNumber.
     */
    private Stop stop;
    private int stopNumber;
    private boolean store;
    private boolean straightEvenReturn;
    private double totalAmount;
    private double totalAmountExcludingVat;
    private TransportArticle transportArticle;
    private int week;
    private WeighingTicket weighingTicket;
    /**
     * week and year are plain ints with no range check here.
     */
    private int year;

    public PackingNote() {
        super();
    }

    public PackingNote(long id) {
        super(id);
    }

    public ArrayList getAllPNContainers() {
        return allPNContainers;
    }

    /**
     * List setters store the caller's list itself with no copy, so later changes to that list show
     * through the getter.
     */
    public void setAllPNContainers(ArrayList allPNContainers) {
        this.allPNContainers = allPNContainers;
    }

    public ArrayList<PackingNoteLine> getAllPackingNoteLines() {
        return allPackingNoteLines;
    }

    public void setAllPackingNoteLines(ArrayList<PackingNoteLine> allPackingNoteLines) {
        this.allPackingNoteLines = allPackingNoteLines;
    }

    public long getBulkPackingNoteID() {
        return bulkPackingNoteID;
    }

    public void setBulkPackingNoteID(long bulkPackingNoteID) {
        this.bulkPackingNoteID = bulkPackingNoteID;
    }

    /**
     * A boolean accessor with a get prefix. JavaBeans introspection accepts get as well as is for
     * booleans, so the property name stays calculateTransportCosts.
     */
    public boolean getCalculateTransportCosts() {
        return calculateTransportCosts;
    }

    public void setCalculateTransportCosts(boolean calculateTransportCosts) {
        this.calculateTransportCosts = calculateTransportCosts;
    }

    public Workstation getCgpWorkstation() {
        return cgpWorkstation;
    }

    public void setCgpWorkstation(Workstation cgpWorkstation) {
        this.cgpWorkstation = cgpWorkstation;
    }

    public boolean isCleanReturn() {
        return cleanReturn;
    }

    public void setCleanReturn(boolean cleanReturn) {
        this.cleanReturn = cleanReturn;
    }

    public boolean isCleanroomBatch() {
        return cleanroomBatch;
    }

    public void setCleanroomBatch(boolean cleanroomBatch) {
        this.cleanroomBatch = cleanroomBatch;
    }

    public int getCombinedTransportationNr() {
        return combinedTransportationNr;
    }

    public void setCombinedTransportationNr(int combinedTransportationNr) {
        this.combinedTransportationNr = combinedTransportationNr;
    }

    public long getConsignmentNoteID() {
        return consignmentNoteID;
    }

    public void setConsignmentNoteID(long consignmentNoteID) {
        this.consignmentNoteID = consignmentNoteID;
    }

    public int getConsignmentNoteNr() {
        return consignmentNoteNr;
    }

    public void setConsignmentNoteNr(int consignmentNoteNr) {
        this.consignmentNoteNr = consignmentNoteNr;
    }

    public boolean isCorrectConsignmentNote() {
        return correctConsignmentNote;
    }

    public void setCorrectConsignmentNote(boolean correctConsignmentNote) {
        this.correctConsignmentNote = correctConsignmentNote;
    }

    public long getCorrectedNoteNumber() {
        return correctedNoteNumber;
    }

    public void setCorrectedNoteNumber(long correctedNoteNumber) {
        this.correctedNoteNumber = correctedNoteNumber;
    }

    public long getCorrectionForNoteID() {
        return correctionForNoteID;
    }

    public void setCorrectionForNoteID(long correctionForNoteID) {
        this.correctionForNoteID = correctionForNoteID;
    }

    public ReasonCode getCorrectionReasonCode() {
        return correctionReasonCode;
    }

    public void setCorrectionReasonCode(ReasonCode correctionReasonCode) {
        this.correctionReasonCode = correctionReasonCode;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /** The customer of the note; a note made on a screen knows it through its distribution point's department. */
    public Customer getCustomer() {
        // The fallback is computed on each call and never written back. For example, with customer
        // null and a distribution point whose department has customer C, this returns C; after
        // setDistributionPoint(null) it returns null again.
        if (customer == null && distributionPoint != null && distributionPoint.getDepartment() != null) {
            return distributionPoint.getDepartment().getCustomer();
        }
        // A customer that was set explicitly wins over the distribution point, even when the two
        // differ.
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isCustomerPNWithProcessedLinkedNotes() {
        return customerPNWithProcessedLinkedNotes;
    }

    public void setCustomerPNWithProcessedLinkedNotes(boolean customerPNWithProcessedLinkedNotes) {
        this.customerPNWithProcessedLinkedNotes = customerPNWithProcessedLinkedNotes;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public Time getDeadline() {
        return deadline;
    }

    public void setDeadline(Time deadline) {
        this.deadline = deadline;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public DeliveryNoteRemark getDeliveryNoteRemark() {
        return deliveryNoteRemark;
    }

    public void setDeliveryNoteRemark(DeliveryNoteRemark deliveryNoteRemark) {
        this.deliveryNoteRemark = deliveryNoteRemark;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public boolean isDeliveryRemark() {
        return deliveryRemark;
    }

    public void setDeliveryRemark(boolean deliveryRemark) {
        this.deliveryRemark = deliveryRemark;
    }

    public ArrayList getDeliveryScans() {
        return deliveryScans;
    }

    public void setDeliveryScans(ArrayList deliveryScans) {
        this.deliveryScans = deliveryScans;
    }

    /** The department of the note; a note made on a screen knows it through its distribution point. */
    public Department getDepartment() {
        // The fallback applies whenever the own field is null and returns whatever the
        // distribution point holds, which may itself be null.
        if (department == null && distributionPoint != null) {
            return distributionPoint.getDepartment();
        }
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public boolean getEmailMayBeSent() {
        return emailMayBeSent;
    }

    public void setEmailMayBeSent(boolean emailMayBeSent) {
        this.emailMayBeSent = emailMayBeSent;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean isEmptyPackingNote() {
        return emptyPackingNote;
    }

    public void setEmptyPackingNote(boolean emptyPackingNote) {
        this.emptyPackingNote = emptyPackingNote;
    }

    public Date getEndDateForUse() {
        return endDateForUse;
    }

    public void setEndDateForUse(Date endDateForUse) {
        this.endDateForUse = endDateForUse;
    }

    public int getFinishedPacking() {
        return finishedPacking;
    }

    public void setFinishedPacking(int finishedPacking) {
        this.finishedPacking = finishedPacking;
    }

    public ReasonCode getFreeOfChargeReason() {
        return freeOfChargeReason;
    }

    public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
        this.freeOfChargeReason = freeOfChargeReason;
    }

    public boolean isHasLinesWithPutUp() {
        return hasLinesWithPutUp;
    }

    public void setHasLinesWithPutUp(boolean hasLinesWithPutUp) {
        this.hasLinesWithPutUp = hasLinesWithPutUp;
    }

    public BusinessUnit getInternalProcessingBU() {
        return internalProcessingBU;
    }

    public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
        this.internalProcessingBU = internalProcessingBU;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public InvoiceHeader getInvoiceHeaderShortCut() {
        return invoiceHeaderShortCut;
    }

    public void setInvoiceHeaderShortCut(InvoiceHeader invoiceHeaderShortCut) {
        this.invoiceHeaderShortCut = invoiceHeaderShortCut;
    }

    public int getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public boolean isLinkedNote() {
        return linkedNote;
    }

    public void setLinkedNote(boolean linkedNote) {
        this.linkedNote = linkedNote;
    }

    public int getLoadSequenceNr() {
        return loadSequenceNr;
    }

    public void setLoadSequenceNr(int loadSequenceNr) {
        this.loadSequenceNr = loadSequenceNr;
    }

    public int getNoOfGarmentsInLocker() {
        return noOfGarmentsInLocker;
    }

    public void setNoOfGarmentsInLocker(int noOfGarmentsInLocker) {
        this.noOfGarmentsInLocker = noOfGarmentsInLocker;
    }

    public int getNoOfInvoiceHeaderIds() {
        return noOfInvoiceHeaderIds;
    }

    public void setNoOfInvoiceHeaderIds(int noOfInvoiceHeaderIds) {
        this.noOfInvoiceHeaderIds = noOfInvoiceHeaderIds;
    }

    public int getNoOfLockers() {
        return noOfLockers;
    }

    public void setNoOfLockers(int noOfLockers) {
        this.noOfLockers = noOfLockers;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public long getNumberOfColli() {
        return numberOfColli;
    }

    public void setNumberOfColli(long numberOfColli) {
        this.numberOfColli = numberOfColli;
    }

    public short getOccupancy() {
        return occupancy;
    }

    public void setOccupancy(short occupancy) {
        this.occupancy = occupancy;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public Date getOriginalDate() {
        return originalDate;
    }

    public void setOriginalDate(Date originalDate) {
        this.originalDate = originalDate;
    }

    public ArrayList getPackingNoteLinesIds() {
        return packingNoteLinesIds;
    }

    public void setPackingNoteLinesIds(ArrayList packingNoteLinesIds) {
        this.packingNoteLinesIds = packingNoteLinesIds;
    }

    public short getPackingNoteReportType() {
        return packingNoteReportType;
    }

    public void setPackingNoteReportType(short packingNoteReportType) {
        this.packingNoteReportType = packingNoteReportType;
    }

    public String getParcelTraceCode() {
        return parcelTraceCode;
    }

    public void setParcelTraceCode(String parcelTraceCode) {
        this.parcelTraceCode = parcelTraceCode;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public String getPnRemark() {
        return pnRemark;
    }

    public void setPnRemark(String pnRemark) {
        this.pnRemark = pnRemark;
    }

    public boolean getPricesCalculated() {
        return pricesCalculated;
    }

    public void setPricesCalculated(boolean pricesCalculated) {
        this.pricesCalculated = pricesCalculated;
    }

    public boolean isPrintConsignmentNote() {
        return printConsignmentNote;
    }

    public void setPrintConsignmentNote(boolean printConsignmentNote) {
        this.printConsignmentNote = printConsignmentNote;
    }

    public BusinessUnit getProcessBU() {
        return processBU;
    }

    public void setProcessBU(BusinessUnit processBU) {
        this.processBU = processBU;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public Date getProductionDate() {
        return productionDate;
    }

    public void setProductionDate(Date productionDate) {
        this.productionDate = productionDate;
    }

    public int getReduceFactor() {
        return reduceFactor;
    }

    public void setReduceFactor(int reduceFactor) {
        this.reduceFactor = reduceFactor;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getReturnDateLoan() {
        return returnDateLoan;
    }

    public void setReturnDateLoan(String returnDateLoan) {
        this.returnDateLoan = returnDateLoan;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public WorkOrder getSalesNote() {
        return salesNote;
    }

    public void setSalesNote(WorkOrder salesNote) {
        this.salesNote = salesNote;
    }

    public byte getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(byte sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean getShowOnInvoiceAppendix() {
        return showOnInvoiceAppendix;
    }

    public void setShowOnInvoiceAppendix(boolean showOnInvoiceAppendix) {
        this.showOnInvoiceAppendix = showOnInvoiceAppendix;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public double getSpecialChargeAmount() {
        return specialChargeAmount;
    }

    public void setSpecialChargeAmount(double specialChargeAmount) {
        this.specialChargeAmount = specialChargeAmount;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public boolean getStore() {
        return store;
    }

    public void setStore(boolean store) {
        this.store = store;
    }

    public boolean isStraightEvenReturn() {
        return straightEvenReturn;
    }

    public void setStraightEvenReturn(boolean straightEvenReturn) {
        this.straightEvenReturn = straightEvenReturn;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getTotalAmountExcludingVat() {
        return totalAmountExcludingVat;
    }

    public void setTotalAmountExcludingVat(double totalAmountExcludingVat) {
        this.totalAmountExcludingVat = totalAmountExcludingVat;
    }

    public TransportArticle getTransportArticle() {
        return transportArticle;
    }

    public void setTransportArticle(TransportArticle transportArticle) {
        this.transportArticle = transportArticle;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public WeighingTicket getWeighingTicket() {
        return weighingTicket;
    }

    public void setWeighingTicket(WeighingTicket weighingTicket) {
        this.weighingTicket = weighingTicket;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void addPackingNoteLine(PackingNoteLine line) {
        // The list starts non-null, but the setter can store null; the list is re-created then, so
        // adding after setAllPackingNoteLines(null) still works.
        if (getAllPackingNoteLines() == null) setAllPackingNoteLines(new java.util.ArrayList());
        getAllPackingNoteLines().add(line);
    }

    public void addPackingNoteContainer(PackingNoteContainer container) {
        // Same null guard as addPackingNoteLine, for the raw container list.
        if (getAllPNContainers() == null) setAllPNContainers(new java.util.ArrayList());
        getAllPNContainers().add(container);
    }

    public void addDeliveryScans(obvatia.bl.scan.DeliveryScan scan) {
        // Same null guard again, for the delivery scan list.
        if (getDeliveryScans() == null) setDeliveryScans(new java.util.ArrayList());
        getDeliveryScans().add(scan);
    }

    /**
     * The light copy of this note that goes back to the client in progress lists.
     */
    public PackingNoteVO createVO() {
        // The VO is built on this note's own id from PersistentObject.
        PackingNoteVO vo = new PackingNoteVO(getID());
        // A narrowing cast: a note number of 2147483648 arrives in the VO as -2147483648, and
        // values up to 2147483647 carry over unchanged.
        vo.setNoteNumber((int) getNoteNumber());
        vo.setSequence(getSequenceNumber());
        vo.setOrigin(getOrigin());
        // Passed as is, so it is 0 when unset.
        vo.setBulkPackingNoteID(getBulkPackingNoteID());
        // Uses getCustomer, so a customer known only through the distribution point's department
        // still fills custID. With no customer, custID keeps whatever the VO starts with.
        if (getCustomer() != null) vo.setCustID(getCustomer().getID());
        // With no status the VO keeps its own default status code.
        if (getStatus() != null) vo.setStatusCode(getStatus().getCode());
        return vo;
    }
}
