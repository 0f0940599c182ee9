/*
 * Holds the stock of one quality grade under a StockDefinitionPerItem: on-stock, ordered,
 * direct-issue ordered and reserved quantities, split into unique, unique with modifications and
 * non-unique. It also keeps two summed quantities, a first location with location and row codes, a
 * priority and the oOS date, remark, status and user ID. fromDTOStockReservationPerGrade fills its
 * core from a row object and builds light StockDefinitionPerItem and QualityGrade objects holding
 * only what the row gives, while every other field keeps its value. All other methods only store
 * or return fields.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * Stock Reservation Per Grade, a persistent object of the garment area.
 */
public class StockReservationPerGrade extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw list, null until set and returned as the same object; StockQuantity objects point back
	 * through their stockReservationPerGrade, and no code here keeps the two sides in step.
	 */
	private ArrayList allStockQuantities;
	private boolean alternativeSize;
	private StockRoomLocation firstLocation;
	private String locationCode;
	/**
	 * locationID, locationCode and rowCode are plain values beside firstLocation; setting one does
	 * not update the others, so they match only if the caller sets them together.
	 */
	private long locationID;
	private Date oOSDate;
	private String oOSRemark;
	private int oOSStatus;
	private long oOSSystemUserID;
	private int priority;
	private long qtyNonUnique;
	private long qtyNonUniqueOrdered;
	private long qtyNonUniqueOrderedDirectIssue;
	private long qtyNonUniqueReserved;
	private long qtyOnStock;
	private long qtyUniqueOrdered;
	private long qtyUniqueOrderedDirectIssue;
	private long qtyUniqueReserved;
	private long qtyUniqueWithModifReserved;
	private QualityGrade qualityGrade;
	private String rowCode;
	private boolean standardLength;
	private StockDefinitionPerItem stockDefinitionPerItem;
	/**
	 * Sums are ints while the single quantities are longs, so a sum above Integer.MAX_VALUE cannot
	 * be held.
	 */
	private int sumQtyNonUnique;
	private int sumQtyUnique;

	public StockReservationPerGrade() {
		super();
	}

	public StockReservationPerGrade(long id) {
		super(id);
	}

	public ArrayList getAllStockQuantities() {
		return allStockQuantities;
	}

	public void setAllStockQuantities(ArrayList allStockQuantities) {
		this.allStockQuantities = allStockQuantities;
	}

	public void setAlternativeSize(boolean alternativeSize) {
		this.alternativeSize = alternativeSize;
	}

	public StockRoomLocation getFirstLocation() {
		return firstLocation;
	}

	public void setFirstLocation(StockRoomLocation firstLocation) {
		this.firstLocation = firstLocation;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setLocationID(long locationID) {
		this.locationID = locationID;
	}

	public void setOOSDate(Date oOSDate) {
		this.oOSDate = oOSDate;
	}

	public void setOOSRemark(String oOSRemark) {
		this.oOSRemark = oOSRemark;
	}

	public void setOOSStatus(int oOSStatus) {
		this.oOSStatus = oOSStatus;
	}

	public void setOOSSystemUserID(long oOSSystemUserID) {
		this.oOSSystemUserID = oOSSystemUserID;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public long getQtyNonUniqueOrdered() {
		return qtyNonUniqueOrdered;
	}

	public void setQtyNonUniqueOrdered(long qtyNonUniqueOrdered) {
		this.qtyNonUniqueOrdered = qtyNonUniqueOrdered;
	}

	public long getQtyNonUniqueOrderedDirectIssue() {
		return qtyNonUniqueOrderedDirectIssue;
	}

	public void setQtyNonUniqueOrderedDirectIssue(long qtyNonUniqueOrderedDirectIssue) {
		this.qtyNonUniqueOrderedDirectIssue = qtyNonUniqueOrderedDirectIssue;
	}

	public long getQtyNonUniqueReserved() {
		return qtyNonUniqueReserved;
	}

	public void setQtyNonUniqueReserved(long qtyNonUniqueReserved) {
		this.qtyNonUniqueReserved = qtyNonUniqueReserved;
	}

	public long getQtyOnStock() {
		return qtyOnStock;
	}

	public void setQtyOnStock(long qtyOnStock) {
		this.qtyOnStock = qtyOnStock;
	}

	public long getQtyUniqueOrdered() {
		return qtyUniqueOrdered;
	}

	public void setQtyUniqueOrdered(long qtyUniqueOrdered) {
		this.qtyUniqueOrdered = qtyUniqueOrdered;
	}

	public long getQtyUniqueOrderedDirectIssue() {
		return qtyUniqueOrderedDirectIssue;
	}

	public void setQtyUniqueOrderedDirectIssue(long qtyUniqueOrderedDirectIssue) {
		this.qtyUniqueOrderedDirectIssue = qtyUniqueOrderedDirectIssue;
	}

	public long getQtyUniqueReserved() {
		return qtyUniqueReserved;
	}

	public void setQtyUniqueReserved(long qtyUniqueReserved) {
		this.qtyUniqueReserved = qtyUniqueReserved;
	}

	public long getQtyUniqueWithModifReserved() {
		return qtyUniqueWithModifReserved;
	}

	public void setQtyUniqueWithModifReserved(long qtyUniqueWithModifReserved) {
		this.qtyUniqueWithModifReserved = qtyUniqueWithModifReserved;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public void setStandardLength(boolean standardLength) {
		this.standardLength = standardLength;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem() {
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
		this.stockDefinitionPerItem = stockDefinitionPerItem;
	}

	public int getSumQtyNonUnique() {
		return sumQtyNonUnique;
	}

	public void setSumQtyNonUnique(int sumQtyNonUnique) {
		this.sumQtyNonUnique = sumQtyNonUnique;
	}

	public int getSumQtyUnique() {
		return sumQtyUnique;
	}

	public void setSumQtyUnique(int sumQtyUnique) {
		this.sumQtyUnique = sumQtyUnique;
	}

	/**
	 * Takes over the ID, the stock definition, the grade and the quantities of the row object.
	 */
	public void fromDTOStockReservationPerGrade(DTOStockReservationPerGrade dto) {
		// setID belongs to PersistentObject, so the ID goes wherever the superclass keeps it.
		setID(dto.getID());
		// Replaces any definition held before with a new object that carries only the DTO's ID;
		// its product, size and quantities are not filled from the DTO.
		stockDefinitionPerItem = new StockDefinitionPerItem(dto.getStockDefinitionPerItemID());
		// The new grade gets the DTO's ID, code and priority; nothing else of it comes from the
		// DTO.
		qualityGrade = new QualityGrade(dto.getQualityGradeID());
		qualityGrade.setCode(dto.getQualityCode());
		qualityGrade.setPriority(dto.getQualityPriority());
		// Copies ten quantities one by one. qtyOnStock, priority, alternativeSize, standardLength,
		// firstLocation, locationID, the location and row codes, the oOS fields and
		// allStockQuantities are not touched, so on a reused object an earlier qtyOnStock of 12
		// still reads 12 after the call.
		qtyNonUnique = dto.getQtyNonUnique();
		qtyNonUniqueOrdered = dto.getQtyNonUniqueOrdered();
		qtyNonUniqueOrderedDirectIssue = dto.getQtyNonUniqueOrderedDirectIssue();
		qtyNonUniqueReserved = dto.getQtyNonUniqueReserved();
		qtyUniqueOrdered = dto.getQtyUniqueOrdered();
		qtyUniqueOrderedDirectIssue = dto.getQtyUniqueOrderedDirectIssue();
		qtyUniqueReserved = dto.getQtyUniqueReserved();
		qtyUniqueWithModifReserved = dto.getQtyUniqueWithModifReserved();
		sumQtyNonUnique = dto.getSumQtyNonUnique();
		sumQtyUnique = dto.getSumQtyUnique();
	}
}
