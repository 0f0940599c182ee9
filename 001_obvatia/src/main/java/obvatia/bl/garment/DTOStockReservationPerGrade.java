/*
 * Aggregated stock-reservation figures for one stock definition per item and one quality grade.
 * Counts are split into unique and non-unique items, each as ordered, ordered for direct issue and
 * reserved, alongside summed quantities and the grade's code, priority, defect flag and valuation
 * method. It extends PersistentObject, yet it stores its links as plain long ids (quality grade,
 * stock definition, supplier) rather than object references. No setter checks ranges or keeps the
 * counts consistent with each other or with the sums, so any totals must be computed before they
 * are set.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * DTOStock Reservation Per Grade, a persistent object of the garment area.
 */
public class DTOStockReservationPerGrade extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, so elements need a cast; it is null until setIncludedSRG is called.
	 */
	private ArrayList includedSRG;
	private boolean newGarment;
	/**
	 * These quantities are longs, so they do not overflow where the int sums below would.
	 */
	private long qtyNonUnique;
	private long qtyNonUniqueOrdered;
	private long qtyNonUniqueOrderedDirectIssue;
	private long qtyNonUniqueReserved;
	private long qtyUniqueOrdered;
	private long qtyUniqueOrderedDirectIssue;
	private long qtyUniqueReserved;
	/**
	 * Only the unique side has a with-modifications reserved count; there is no non-unique
	 * counterpart.
	 */
	private long qtyUniqueWithModifReserved;
	private String qualityCode;
	private boolean qualityDefectItem;
	/**
	 * The grade is held as an id plus copied code, priority, defect flag and valuation method, so
	 * these values do not follow later changes to the grade itself.
	 */
	private long qualityGradeID;
	private int qualityPriority;
	/**
	 * An int method code that this class stores without interpreting.
	 */
	private int qualityStockValuationMethod;
	private long stockDefinitionPerItemID;
	/**
	 * The sums are ints beside long quantities, so assigning a long total needs a cast and wraps
	 * past 2,147,483,647; for example, 2,147,483,648 becomes -2,147,483,648.
	 */
	private int sumQtyNonUnique;
	private int sumQtyUnique;
	/**
	 * The supplier is held as an id and an int type code, both 0 when never set.
	 */
	private long supplierID;
	private int supplierType;

	public DTOStockReservationPerGrade() {
		super();
	}

	public DTOStockReservationPerGrade(long id) {
		super(id);
	}

	public ArrayList getIncludedSRG() {
		return includedSRG;
	}

	public void setIncludedSRG(ArrayList includedSRG) {
		this.includedSRG = includedSRG;
	}

	public boolean isNewGarment() {
		return newGarment;
	}

	public void setNewGarment(boolean newGarment) {
		this.newGarment = newGarment;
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

	public void setQualityCode(String qualityCode) {
		this.qualityCode = qualityCode;
	}

	public void setQualityDefectItem(boolean qualityDefectItem) {
		this.qualityDefectItem = qualityDefectItem;
	}

	public void setQualityGradeID(long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
	}

	public void setQualityPriority(int qualityPriority) {
		this.qualityPriority = qualityPriority;
	}

	public void setQualityStockValuationMethod(int qualityStockValuationMethod) {
		this.qualityStockValuationMethod = qualityStockValuationMethod;
	}

	public long getStockDefinitionPerItemID() {
		return stockDefinitionPerItemID;
	}

	public void setStockDefinitionPerItemID(long stockDefinitionPerItemID) {
		this.stockDefinitionPerItemID = stockDefinitionPerItemID;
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

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(long supplierID) {
		this.supplierID = supplierID;
	}

	public int getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(int supplierType) {
		this.supplierType = supplierType;
	}

	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public String getQualityCode() {
		return qualityCode;
	}

	public int getQualityPriority() {
		return qualityPriority;
	}
}
