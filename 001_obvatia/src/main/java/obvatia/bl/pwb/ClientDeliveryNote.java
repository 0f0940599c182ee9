/*
 * Holds the state of one client delivery note: who it is for, which covers the customer, client,
 * delivery point and the address text on the note, and how it travels by route, stop, route
 * control and packing note. It also holds how the note is weighed and priced, and its creation and
 * closing times and users. Nearly every member is a plain field whose getter and setter store and
 * return it unchanged. The lines sit in an untyped list that stays null until a list is set or
 * addClientDeliveryNoteLine first runs, and the getter hands out that same list. Other notes can
 * be linked through self-references for a correction note and a note this one is additional to.
 */
package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.billing.Stop;

import obvatia.bl.billing.RouteControl;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.WeighingCategory;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNote extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientDeliveryNote() {
		super();
	}

	/**
	 * Builds a note with only its persistent key filled in; every other field keeps its default.
	 */
	public ClientDeliveryNote(long id) {
		this();
		setID(id);
	}

	private int boxNumber;
	private Route route;
	private Customer customer;
	/**
	 * The note number is separate from the persistent ID, and the search row shows both side by
	 * side.
	 */
	private long noteNumber;
	/**
	 * A java.sql.Date holds a day without a time, whereas creation and closing are Timestamps that
	 * keep the time of day.
	 */
	private Date deliveryDate;
	private Client client;
	private int origin;
	/**
	 * A link to another note of the same type; it stays null unless set.
	 */
	private ClientDeliveryNote correctionClientDelNote;
	/**
	 * The address parts and the name are plain text on the note itself, separate from the customer
	 * and delivery point objects, so they can differ from them.
	 */
	private String street;
	private String zipCode;
	private String city;
	private String name;
	private Timestamp closingDate;
	/**
	 * There are two separate business units, and the search row shows only the code of processBU.
	 */
	private BusinessUnit processBU;
	private BusinessUnit invoiceBU;
	private WeighingCategory weighingCategory;
	/**
	 * Gross, tare, invoice weight and weight price are each set on their own, and no value in this
	 * class is derived from the others.
	 */
	private double grossWeight;
	private double tareWeight;
	private double weightPrice;
	private double invoiceWeight;
	private PackingNote packingNote;
	private DeliveryPoint deliveryPoint;
	/**
	 * A boxed Integer, so the stop number can be null, unlike the int fields, which default to 0.
	 */
	private Integer stopNumber;
	private RouteControl routeControl;
	private Stop stop;
	/**
	 * Held next to the weights, but nothing in this class applies it when they are stored or
	 * returned.
	 */
	private int weightDecimals;
	private String weightSequenceNumber;
	private Timestamp weighingTimestamp;
	private int sequenceNumber;
	private Batch batch;
	/**
	 * Nullable and passed to the search row as it is, so a missing presort number gives a null
	 * cell.
	 */
	private Integer presortNumber;
	/**
	 * A raw list that is null until set or until the first line is added; the setter accepts any
	 * list, so element types are not checked.
	 */
	private ArrayList clientDeliveryNoteLines;
	private InvoiceLine invoiceLine;
	/**
	 * Kept as a ClientLink, which carries a client number and name rather than a full Client;
	 * movedDate goes with it.
	 */
	private ClientLink movedFromClient;
	private Date movedDate;
	/**
	 * The state text and the int status are held independently, and nothing keeps the two in step.
	 */
	private String state;
	private Double taxAmount;
	private String roomNumber;
	private Timestamp startInscan;
	private Timestamp startOutscan;
	private Timestamp creationDate;
	private long creationUserID;
	/**
	 * A nullable Long, while creationUserID is a primitive long that reads 0 when never set, so
	 * only the closing user can be absent.
	 */
	private Long closingUserID;
	private String remark;
	private ClientDeliveryNote additionalToNote;
	private int status;
	private int emptied;
	private BusinessUnit internalProcessingBU;
	/**
	 * Kept beside deliveryDate, and nothing here copies one into the other.
	 */
	private Date originalDeliveryDate;
	private long numberOfLabels;
	private String invoiceNumbers;

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public ClientDeliveryNote getCorrectionClientDelNote() {
		return correctionClientDelNote;
	}

	public void setCorrectionClientDelNote(ClientDeliveryNote correctionClientDelNote) {
		this.correctionClientDelNote = correctionClientDelNote;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Timestamp getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Timestamp closingDate) {
		this.closingDate = closingDate;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public double getWeightPrice() {
		return weightPrice;
	}

	public void setWeightPrice(double weightPrice) {
		this.weightPrice = weightPrice;
	}

	public double getInvoiceWeight() {
		return invoiceWeight;
	}

	public void setInvoiceWeight(double invoiceWeight) {
		this.invoiceWeight = invoiceWeight;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Integer getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(Integer stopNumber) {
		this.stopNumber = stopNumber;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public String getWeightSequenceNumber() {
		return weightSequenceNumber;
	}

	public void setWeightSequenceNumber(String weightSequenceNumber) {
		this.weightSequenceNumber = weightSequenceNumber;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public Integer getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(Integer presortNumber) {
		this.presortNumber = presortNumber;
	}

	/**
	 * Returns the live list, or null if no list was ever set or line added, so callers must check
	 * for null before iterating.
	 */
	public ArrayList getClientDeliveryNoteLines() {
		return clientDeliveryNoteLines;
	}

	/**
	 * Stores the reference without copying, so later changes to the passed list show up in the
	 * note.
	 */
	public void setClientDeliveryNoteLines(ArrayList clientDeliveryNoteLines) {
		this.clientDeliveryNoteLines = clientDeliveryNoteLines;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public ClientLink getMovedFromClient() {
		return movedFromClient;
	}

	public void setMovedFromClient(ClientLink movedFromClient) {
		this.movedFromClient = movedFromClient;
	}

	public Date getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(Date movedDate) {
		this.movedDate = movedDate;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTaxAmount(Double taxAmount) {
		this.taxAmount = taxAmount;
	}

	/** The zip code as the note is read from the database: an empty text for none. */
	public void setZipCodeNotNull(String zipCode) {
		// Unlike setZipCode, this never stores null, so getZipCode returns non-null after this
		// call.
		this.zipCode = zipCode == null ? "" : zipCode;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public Timestamp getStartInscan() {
		return startInscan;
	}

	public void setStartInscan(Timestamp startInscan) {
		this.startInscan = startInscan;
	}

	public Timestamp getStartOutscan() {
		return startOutscan;
	}

	public void setStartOutscan(Timestamp startOutscan) {
		this.startOutscan = startOutscan;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public Long getClosingUserID() {
		return closingUserID;
	}

	public void setClosingUserID(Long closingUserID) {
		this.closingUserID = closingUserID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public ClientDeliveryNote getAdditionalToNote() {
		return additionalToNote;
	}

	public void setAdditionalToNote(ClientDeliveryNote additionalToNote) {
		this.additionalToNote = additionalToNote;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getEmptied() {
		return emptied;
	}

	public void setEmptied(int emptied) {
		this.emptied = emptied;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public Date getOriginalDeliveryDate() {
		return originalDeliveryDate;
	}

	public void setOriginalDeliveryDate(Date originalDeliveryDate) {
		this.originalDeliveryDate = originalDeliveryDate;
	}

	public void setNumberOfLabels(long numberOfLabels) {
		this.numberOfLabels = numberOfLabels;
	}

	public void setInvoiceNumbers(String invoiceNumbers) {
		this.invoiceNumbers = invoiceNumbers;
	}

	/**
	 * Does not set the line's back reference to this note; callers that need the line's
	 * getClientDeliveryNote to return this note must set it on the line themselves.
	 */
	public void addClientDeliveryNoteLine(ClientDeliveryNoteLine line) {
		// The list is created lazily on the first add, so a note with no lines keeps a null list
		// rather than an empty one.
		if (clientDeliveryNoteLines == null) {
			clientDeliveryNoteLines = new ArrayList();
		}
		// There is no check for null or duplicates, so the same line added twice appears twice.
		clientDeliveryNoteLines.add(line);
	}

}
