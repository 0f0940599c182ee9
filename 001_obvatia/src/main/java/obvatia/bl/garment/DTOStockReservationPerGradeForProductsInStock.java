/*
 * One row of stock availability for a product in a given size and quality grade, at a plant and
 * stock room, with a flag for customer ownership. It pairs display codes, names and
 * DescriptionObject values with on-stock and available quantities, split into unique, non-unique
 * and unique-with-modifications. Like DTOStockReservationPerGrade it extends PersistentObject but
 * holds ids and codes rather than references, except for the OutOfServiceProduct object. Values
 * are copied in through setters without checks.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.OutOfServiceProduct;

/**
 * DTOStock Reservation Per Grade For Products In Stock, a persistent object of the garment area.
 */
public class DTOStockReservationPerGradeForProductsInStock extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String customerName;
	/**
	 * The customer is held as a number and a name, set independently.
	 */
	private long customerNumber;
	private boolean customerOwned;
	/**
	 * The only object reference in the row; null until set.
	 */
	private OutOfServiceProduct outOfServiceProduct;
	private String plantCode;
	private String plantName;
	private String productCode;
	/**
	 * The product, product group and size descriptions are DescriptionObject values, while their
	 * codes are plain strings.
	 */
	private DescriptionObject productDescription;
	private String productGroupCode;
	private DescriptionObject productGroupDescription;
	/**
	 * All quantities are longs set independently. For example, qtyAvailableOnStock is not computed
	 * here from qtyAvailableUnique plus qtyAvailableNonUnique, so setting one leaves the others
	 * unchanged.
	 */
	private long qtyAvailableNonUnique;
	private long qtyAvailableOnStock;
	private long qtyAvailableUnique;
	private long qtyAvailableUniqueWithModifications;
	/**
	 * On-stock and available quantities are separate fields, and nothing enforces that available
	 * stays at or below on-stock.
	 */
	private long qtyOnStock;
	/**
	 * The grade is held only by its code here, not by the id that DTOStockReservationPerGrade
	 * uses.
	 */
	private String qualityGradeCode;
	private String sizeCode;
	private DescriptionObject sizeDescription;
	/**
	 * The size is held as an id, a code and a description that are set separately.
	 */
	private long sizeID;
	/**
	 * Spelled with "Id", unlike stockDefinitionPerItemID in DTOStockReservationPerGrade, so
	 * accessor names differ between the two classes.
	 */
	private long stockDefinitionPerItemId;
	/**
	 * The stock room and plant are held only as code and name strings.
	 */
	private String stockRoomCode;
	private String stockRoomName;

	public DTOStockReservationPerGradeForProductsInStock() {
		super();
	}

	public DTOStockReservationPerGradeForProductsInStock(long id) {
		super(id);
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public OutOfServiceProduct getOutOfServiceProduct() {
		return outOfServiceProduct;
	}

	public void setOutOfServiceProduct(OutOfServiceProduct outOfServiceProduct) {
		this.outOfServiceProduct = outOfServiceProduct;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(DescriptionObject productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductGroupCode(String productGroupCode) {
		this.productGroupCode = productGroupCode;
	}

	public void setProductGroupDescription(DescriptionObject productGroupDescription) {
		this.productGroupDescription = productGroupDescription;
	}

	public long getQtyAvailableNonUnique() {
		return qtyAvailableNonUnique;
	}

	public void setQtyAvailableNonUnique(long qtyAvailableNonUnique) {
		this.qtyAvailableNonUnique = qtyAvailableNonUnique;
	}

	public long getQtyAvailableOnStock() {
		return qtyAvailableOnStock;
	}

	public void setQtyAvailableOnStock(long qtyAvailableOnStock) {
		this.qtyAvailableOnStock = qtyAvailableOnStock;
	}

	public long getQtyAvailableUnique() {
		return qtyAvailableUnique;
	}

	public void setQtyAvailableUnique(long qtyAvailableUnique) {
		this.qtyAvailableUnique = qtyAvailableUnique;
	}

	public void setQtyAvailableUniqueWithModifications(long qtyAvailableUniqueWithModifications) {
		this.qtyAvailableUniqueWithModifications = qtyAvailableUniqueWithModifications;
	}

	public long getQtyOnStock() {
		return qtyOnStock;
	}

	public void setQtyOnStock(long qtyOnStock) {
		this.qtyOnStock = qtyOnStock;
	}

	public void setQualityGradeCode(String qualityGradeCode) {
		this.qualityGradeCode = qualityGradeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(DescriptionObject sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public void setStockDefinitionPerItemId(long stockDefinitionPerItemId) {
		this.stockDefinitionPerItemId = stockDefinitionPerItemId;
	}

	public void setStockRoomCode(String stockRoomCode) {
		this.stockRoomCode = stockRoomCode;
	}

	public void setStockRoomName(String stockRoomName) {
		this.stockRoomName = stockRoomName;
	}

}
