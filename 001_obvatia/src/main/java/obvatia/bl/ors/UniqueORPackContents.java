/*
 * Holds one line of pack contents: a unique item or a non-unique quantity, its place in the pack
 * by sequence, row and position, a remark, a lot number and the product, size and finishing method
 * it stands for. Every value is stored and returned as given by its setter. Nothing here validates
 * the values or relates them to one another, so callers decide which fields apply to a given line.
 */
package obvatia.bl.ors;

import obvatia.bl.scan.UniqueORPack;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;

import obvatia.bl.PersistentObject;

public class UniqueORPackContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueORPackContents() {
		super();
	}

	/**
	 * Chains to the no-argument constructor before setting the id, so any setup done there also
	 * runs for records created by id.
	 */
	public UniqueORPackContents(long id) {
		this();
		setID(id);
	}

	private UniqueItem uniqueItem;
	/**
	 * Primitive int, so an unset quantity reads as 0, the same as an explicit zero.
	 */
	private int qtyNonUnique;
	private int packSequence;
	/**
	 * packSequence, rowNumber and positionNumber are plain ints with no range check; negative
	 * values are kept as given.
	 */
	private int rowNumber;
	private int positionNumber;
	private String remark;
	private String lotNumber;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public int getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(int qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public void setPackSequence(int packSequence) {
		this.packSequence = packSequence;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public void setPositionNumber(int positionNumber) {
		this.positionNumber = positionNumber;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getPackSequence() {
		return packSequence;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public String getRemark() {
		return remark;
	}

	public String getLotNumber() {
		return lotNumber;
	}

}
