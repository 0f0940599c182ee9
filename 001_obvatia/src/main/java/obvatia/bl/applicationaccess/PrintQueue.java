/*
 * A persistent queued label job. It records the LabelPrinter and LabelLayout to use, how many
 * labels, the label type, the status and the processed flag. It also links the item data involved:
 * unique item, product, size, customer, wearer, reason code, sterilization run and finishing
 * method. Price, amount and invoice number are kept with an invoiced business unit that is
 * separate from the job's own business unit. Through IPrintQueue it exposes the printer, buffer,
 * station and business unit in the same shape as PrintQueueResidentialItem.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.scan.UniqueORPack;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;

import obvatia.bl.PersistentObject;

public class PrintQueue extends PersistentObject implements IPrintQueue {

	private static final long serialVersionUID = 1L;

	public PrintQueue() {
		super();
	}

	public PrintQueue(long id) {
		this();
		setID(id);
	}

	private LabelPrinter labelPrinter;
	private Timestamp creationDate;
	private LabelLayout labelLayout;
	/**
	 * A plain int code; LabelPrintersManagerCommon.getLabelsFileName takes a label type as one of
	 * its name parts.
	 */
	private int labelType;
	/**
	 * A plain int; nothing in this class checks that it is positive.
	 */
	private int quantity;
	/**
	 * Kept beside status as a flag of its own; nothing in this class ties the two together.
	 */
	private boolean processed;
	/**
	 * Zero until an invoice number is set.
	 */
	private long invoiceNumber;
	/**
	 * A java.sql.Date, unlike creationDate, which is a Timestamp.
	 */
	private Date issueDate;
	private int garmentSequenceNumber;
	/**
	 * A plain int code with no constants in this class.
	 */
	private int printQueueType;
	private int status;
	private UniqueItem uniqueItem;
	private ReasonCode reasonCode;
	private Product product;
	private SizeDefinition sizeDefinition;
	private Customer customer;
	private WearerEmployment wearerEmployment;
	/**
	 * Holds the label text. The getter and setter pass the same StringBuffer object, so appends by
	 * any holder show up in this queue entry.
	 */
	private StringBuffer stringBufferToPrint;
	private BusinessUnit businessUnit;
	private SterilizationRun sterilizationRun;
	private FinishingMethod finishingMethod;
	/**
	 * A String, so it can be null or blank; getLabelsFileName treats both as no station.
	 */
	private String stationNumber;
	/**
	 * These are primitive doubles, so an unset price or amount reads 0.0.
	 * PrintQueueResidentialItem instead keeps a nullable Double price.
	 */
	private double price;
	private double amount;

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

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public int getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public void setPrintQueueType(int printQueueType) {
		this.printQueueType = printQueueType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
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

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * Separate from businessUnit, so the unit that is invoiced can differ from the unit the job
	 * belongs to.
	 */
	private BusinessUnit invoicedBusinessUnit;

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}


	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public int getPrintQueueType() {
		return printQueueType;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

}
