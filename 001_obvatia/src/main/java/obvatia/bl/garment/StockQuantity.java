/*
 * Holds the quantities of one grade reservation at one stock room location. Unique,
 * unique-with-modifications and non-unique quantities are primitive longs, while counted, scanned
 * and difference are Long objects. The boxed fields can hold null, so a missing value stays
 * distinct from 0, while the primitive fields always read a number.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stock Quantity, a persistent object of the garment area.
 */
public class StockQuantity extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Long qtyCounted;
	private long qtyNonUnique;
	private Long qtyScanned;
	private long qtyUnique;
	private long qtyUniqueWithModifications;
	/**
	 * Stored, not computed: nothing here derives it from qtyCounted and the other quantities, so
	 * it must be set along with them.
	 */
	private Long stockDifference;
	private StockReservationPerGrade stockReservationPerGrade;
	private StockRoomLocation stockRoomLocation;

	public StockQuantity() {
		super();
	}

	public StockQuantity(long id) {
		super(id);
	}

	/**
	 * May return null; unboxing it into a long without a check throws NullPointerException.
	 */
	public Long getQtyCounted() {
		return qtyCounted;
	}

	public long getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public Long getQtyScanned() {
		return qtyScanned;
	}

	public void setQtyScanned(Long qtyScanned) {
		this.qtyScanned = qtyScanned;
	}

	public long getQtyUnique() {
		return qtyUnique;
	}

	public void setQtyUnique(long qtyUnique) {
		this.qtyUnique = qtyUnique;
	}

	public long getQtyUniqueWithModifications() {
		return qtyUniqueWithModifications;
	}

	public void setQtyUniqueWithModifications(long qtyUniqueWithModifications) {
		this.qtyUniqueWithModifications = qtyUniqueWithModifications;
	}

	public Long getStockDifference() {
		return stockDifference;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public void setQtyCounted(Long qtyCounted) {
		this.qtyCounted = qtyCounted;
	}

	public void setStockDifference(Long stockDifference) {
		this.stockDifference = stockDifference;
	}
}
