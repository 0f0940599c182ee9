/*
 * Holds one garment sales record as a plain data holder: amount, price, quantity and discount
 * figures, a sale timestamp alongside separate day, week and year numbers, and references to
 * customer, product, invoice, work order, stock and item objects. It has no behaviour beyond two
 * constructors and accessors; each setter stores its argument unchanged and each getter returns
 * it, so keeping the fields consistent is left to whatever code fills the record. Identity comes
 * from PersistentObject through the constructors.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;

/**
 * Garment Sales History, a persistent object of the garment area.
 */
public class GarmentSalesHistory extends PersistentObject {

	/**
	 * Java serialization compares this value when reading a stored instance; it stays fixed at 1,
	 * so adding or removing fields does not by itself make older serialized records unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here derives amount from quantity, salesPrice or discountPercentage; each is set on
	 * its own, so a caller that changes one must update the others itself.
	 */
	private double amount;
	private Currency currency;
	private Customer customer;
	private boolean customerRelated;
	/**
	 * The day, week and year fields are independent of salesdate: setting the timestamp never
	 * updates them, and they may disagree with it if callers do not set both.
	 */
	private int day;
	private Department department;
	/**
	 * No range is enforced on percentages; negative values or values above 100 are stored as
	 * given.
	 */
	private double discountPercentage;
	private DistributionPoint distributionPoint;
	private BusinessUnit invoiceBusinessUnit;
	private InvoiceHeader invoiceHeader;
	private String primaryID;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private QualityGrade qualityGrade;
	private int quantity;
	private ReasonCode reasonCode;
	private double resValPercentage;
	private double salesPrice;
	private Timestamp salesdate;
	private SizeDefinition sizeDefinition;
	/**
	 * Status is a raw int with no check, so any number a caller passes is kept.
	 */
	private int status;
	private StockRoom stockRoom;
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private int week;
	private WorkOrderLine workOrderLine;
	private WorkOrderLineEmblem workOrderLineEmblem;
	private int year;

	/**
	 * Leaves every field at its Java default: 0 for the numbers, false for customerRelated and
	 * null for all object references, including salesdate and primaryID.
	 */
	public GarmentSalesHistory() {
		super();
	}

	/**
	 * Passes the id straight to PersistentObject; no field of this class is filled, so they start
	 * at the same defaults as the no-argument constructor.
	 */
	public GarmentSalesHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setResValPercentage(double resValPercentage) {
		this.resValPercentage = resValPercentage;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Timestamp getSalesdate() {
		return salesdate;
	}

	/**
	 * The Timestamp is stored by reference, not copied, and the getter returns that same object,
	 * so a caller changing it later also changes this record.
	 */
	public void setSalesdate(Timestamp salesdate) {
		this.salesdate = salesdate;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public WorkOrderLineEmblem getWorkOrderLineEmblem() {
		return workOrderLineEmblem;
	}

	public void setWorkOrderLineEmblem(WorkOrderLineEmblem workOrderLineEmblem) {
		this.workOrderLineEmblem = workOrderLineEmblem;
	}

	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * These getters return the fields whose setters appear above; any reference may be null if its
	 * setter was never called.
	 */
	public Currency getCurrency() {
		return currency;
	}

	public Customer getCustomer() {
		return customer;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public int getDay() {
		return day;
	}

	public Department getDepartment() {
		return department;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	/**
	 * Returned exactly as set; like discountPercentage, no range or unit is enforced.
	 */
	public double getResValPercentage() {
		return resValPercentage;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public int getWeek() {
		return week;
	}

	/**
	 * Returns only what setYear stored, not a value read from salesdate.
	 */
	public int getYear() {
		return year;
	}

}
