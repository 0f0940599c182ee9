/*
 * Holds the stock figures of one size and grade of a product in a stock definition item, with its
 * minimum, maximum and economic quantities and the details of an out-of-stock registration, all as
 * plain properties. Nothing is computed: available, in stock, reserved, picked and the transit
 * counts each hold what the caller set, so they need not add up.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Product Size Per Stock, a persistent object of the garment area.
 */
public class ProductSizePerStock extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The quantity fields are longs that accept any value, negatives included; no setter checks a
	 * range.
	 */
	private long allocations;
	private long available;
	private long blocked;
	private boolean defectItem;
	private long economicQty;
	/**
	 * gradeCode and qualityGradeID are stored side by side, with no check that the code belongs to
	 * the ID.
	 */
	private String gradeCode;
	private long inStock;
	/**
	 * Minimum and maximum are not checked against each other, so minQty may exceed maxQty.
	 */
	private long maxQty;
	private long minQty;
	private boolean newGarment;
	/**
	 * The oOS fields describe one out-of-stock registration (date, user, remark, sequence number,
	 * status and the stock reservation per grade row it concerns); each is set on its own and
	 * stays zero or null until set.
	 */
	private Date oOSDate;
	private long oOSSystemUserID;
	private String oOSremark;
	private int oOSsequencenumber;
	private int oOSstatus;
	private long oOSstockReservationPerGradeID;
	private long picked;
	/**
	 * A ranking stored as an int; no ordering or comparison happens here.
	 */
	private int productConsumptionRanking;
	private long productID;
	private long qualityGradeID;
	private long reservedQty;
	private String sizeCode;
	private String sizeDescription;
	private long sizeID;
	private long stockDefinitionPerItemID;
	/**
	 * An int code stored as given; this class gives it no meaning.
	 */
	private int stockValMethod;
	private long transitIn;
	private long transitOut;
	private long truck;

	/**
	 * Leaves the ID to PersistentObject; the other constructor passes the ID of an existing row.
	 */
	public ProductSizePerStock() {
		super();
	}

	public ProductSizePerStock(long id) {
		super(id);
	}

	public long getAllocations() {
		return allocations;
	}

	public void setAllocations(long allocations) {
		this.allocations = allocations;
	}

	public long getAvailable() {
		return available;
	}

	public void setAvailable(long available) {
		this.available = available;
	}

	public long getBlocked() {
		return blocked;
	}

	public void setBlocked(long blocked) {
		this.blocked = blocked;
	}

	public boolean isDefectItem() {
		return defectItem;
	}

	public void setDefectItem(boolean defectItem) {
		this.defectItem = defectItem;
	}

	public long getEconomicQty() {
		return economicQty;
	}

	public void setEconomicQty(long economicQty) {
		this.economicQty = economicQty;
	}

	public void setGradeCode(String gradeCode) {
		this.gradeCode = gradeCode;
	}

	public long getInStock() {
		return inStock;
	}

	public void setInStock(long inStock) {
		this.inStock = inStock;
	}

	public long getMaxQty() {
		return maxQty;
	}

	public void setMaxQty(long maxQty) {
		this.maxQty = maxQty;
	}

	public long getMinQty() {
		return minQty;
	}

	public void setMinQty(long minQty) {
		this.minQty = minQty;
	}

	public boolean isNewGarment() {
		return newGarment;
	}

	public void setNewGarment(boolean newGarment) {
		this.newGarment = newGarment;
	}

	/**
	 * Returns the stored Date object itself, so changes made to it show in this object.
	 */
	public Date getOOSDate() {
		return oOSDate;
	}

	public void setOOSDate(Date oOSDate) {
		this.oOSDate = oOSDate;
	}

	public long getOOSSystemUserID() {
		return oOSSystemUserID;
	}

	public void setOOSSystemUserID(long oOSSystemUserID) {
		this.oOSSystemUserID = oOSSystemUserID;
	}

	public String getOOSremark() {
		return oOSremark;
	}

	public void setOOSremark(String oOSremark) {
		this.oOSremark = oOSremark;
	}

	public int getOOSsequencenumber() {
		return oOSsequencenumber;
	}

	public void setOOSsequencenumber(int oOSsequencenumber) {
		this.oOSsequencenumber = oOSsequencenumber;
	}

	public int getOOSstatus() {
		return oOSstatus;
	}

	public void setOOSstatus(int oOSstatus) {
		this.oOSstatus = oOSstatus;
	}

	public long getOOSstockReservationPerGradeID() {
		return oOSstockReservationPerGradeID;
	}

	public void setOOSstockReservationPerGradeID(long oOSstockReservationPerGradeID) {
		this.oOSstockReservationPerGradeID = oOSstockReservationPerGradeID;
	}

	public long getPicked() {
		return picked;
	}

	public void setPicked(long picked) {
		this.picked = picked;
	}

	public int getProductConsumptionRanking() {
		return productConsumptionRanking;
	}

	public void setProductConsumptionRanking(int productConsumptionRanking) {
		this.productConsumptionRanking = productConsumptionRanking;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setQualityGradeID(long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
	}

	public long getReservedQty() {
		return reservedQty;
	}

	public void setReservedQty(long reservedQty) {
		this.reservedQty = reservedQty;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getStockDefinitionPerItemID() {
		return stockDefinitionPerItemID;
	}

	public void setStockDefinitionPerItemID(long stockDefinitionPerItemID) {
		this.stockDefinitionPerItemID = stockDefinitionPerItemID;
	}

	public int getStockValMethod() {
		return stockValMethod;
	}

	public void setStockValMethod(int stockValMethod) {
		this.stockValMethod = stockValMethod;
	}

	public long getTransitIn() {
		return transitIn;
	}

	public void setTransitIn(long transitIn) {
		this.transitIn = transitIn;
	}

	public long getTransitOut() {
		return transitOut;
	}

	public void setTransitOut(long transitOut) {
		this.transitOut = transitOut;
	}

	public long getTruck() {
		return truck;
	}

	public void setTruck(long truck) {
		this.truck = truck;
	}

}
