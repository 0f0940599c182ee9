/*
 * Links a quality grade to a stock definition item and a stock reservation per grade row, and
 * keeps the valuation method, all as plain properties with no checks or derivation.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Product Size Quality, a persistent object of the garment area.
 */
public class ProductSizeQuality extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long qualityGradeId;
	private long stockDefinitionPerItem_ID;
	private long stockReservationPerGrade_ID;
	/**
	 * An int code stored as given; no valid range is enforced here.
	 */
	private int valuationMethod;

	public ProductSizeQuality() {
		super();
	}

	public ProductSizeQuality(long id) {
		super(id);
	}

	public long getQualityGradeId() {
		return qualityGradeId;
	}

	public long getStockDefinitionPerItem_ID() {
		return stockDefinitionPerItem_ID;
	}

	/**
	 * Stores the link ID as given; it is zero until set.
	 */
	public void setStockDefinitionPerItem_ID(long stockDefinitionPerItem_ID) {
		this.stockDefinitionPerItem_ID = stockDefinitionPerItem_ID;
	}

	public long getStockReservationPerGrade_ID() {
		return stockReservationPerGrade_ID;
	}

	public void setStockReservationPerGrade_ID(long stockReservationPerGrade_ID) {
		this.stockReservationPerGrade_ID = stockReservationPerGrade_ID;
	}

	public int getValuationMethod() {
		return valuationMethod;
	}

	public void setValuationMethod(int valuationMethod) {
		this.valuationMethod = valuationMethod;
	}

}
