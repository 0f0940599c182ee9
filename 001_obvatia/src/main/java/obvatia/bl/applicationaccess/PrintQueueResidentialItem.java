/*
 * A persistent queued label job for a UniqueResidentialItem of a Client, sharing the IPrintQueue
 * view with PrintQueue. Besides the printer, layout, station and text buffer, it carries the
 * charge data. That covers quantity, price and amount, the chargeable and preprinted flags, the
 * patching value and patch price, the cost center, the client delivery note ID, an invoice line
 * and the invoiced business unit.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;

import obvatia.bl.PersistentObject;

public class PrintQueueResidentialItem extends PersistentObject implements IPrintQueue {

	private static final long serialVersionUID = 1L;

	public PrintQueueResidentialItem() {
		super();
	}

	public PrintQueueResidentialItem(long id) {
		this();
		setID(id);
	}

	private LabelPrinter labelPrinter;
	private Timestamp creationDate;
	private LabelLayout labelLayout;
	private boolean processed;
	private UniqueResidentialItem uniqueResidentialItem;
	private Client client;
	/**
	 * A null or blank value counts as no station in getLabelsFileName.
	 */
	private String stationNumber;
	private int quantity;
	/**
	 * Typed as Object, so readers must cast it to the type that was stored.
	 */
	private Object invoiceLine;
	/**
	 * A boxed Double, so null means no price; unboxing a null into a double, as arithmetic does,
	 * throws NullPointerException.
	 */
	private Double price;
	/**
	 * Primitive, so it reads 0.0 when unset, even when price is null.
	 */
	private double amount;
	/**
	 * Only the delivery note's ID is kept, not the object; it is zero until set.
	 */
	private long clientDeliveryNoteID;
	private boolean chargeable;
	private boolean preprinted;
	/**
	 * An int rather than a boolean like chargeable and preprinted, so it can hold more than two
	 * values.
	 */
	private int patching;
	/**
	 * The getter returns the stored StringBuffer itself, so appends by any holder change this
	 * entry's text.
	 */
	private StringBuffer stringBufferToPrint;
	private BusinessUnit businessUnit;
	private CostCenter costCenter;
	/**
	 * Nullable like price, so a null check is needed before unboxing it.
	 */
	private Double patchPrice;

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setInvoiceLine(Object invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
		this.clientDeliveryNoteID = clientDeliveryNoteID;
	}

	public boolean isChargeable() {
		return chargeable;
	}

	public void setChargeable(boolean chargeable) {
		this.chargeable = chargeable;
	}

	public boolean isPreprinted() {
		return preprinted;
	}

	public void setPreprinted(boolean preprinted) {
		this.preprinted = preprinted;
	}

	public int getPatching() {
		return patching;
	}

	public void setPatching(int patching) {
		this.patching = patching;
	}

	public StringBuffer getStringBufferToPrint() {
		return stringBufferToPrint;
	}

	public void setStringBufferToPrint(StringBuffer stringBufferToPrint) {
		this.stringBufferToPrint = stringBufferToPrint;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Double getPatchPrice() {
		return patchPrice;
	}

	public void setPatchPrice(Double patchPrice) {
		this.patchPrice = patchPrice;
	}

	/**
	 * Kept apart from businessUnit, so the invoice can go to a different unit.
	 */
	private BusinessUnit invoicedBusinessUnit;

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public Object getInvoiceLine() {
		return invoiceLine;
	}

	public double getAmount() {
		return amount;
	}

	public long getClientDeliveryNoteID() {
		return clientDeliveryNoteID;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

}
