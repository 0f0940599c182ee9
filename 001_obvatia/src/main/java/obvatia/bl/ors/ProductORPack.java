/*
 * Extends Product with the data of an OR pack, so it can stand wherever a Product does. makePacks
 * of PrintLabelsExecutor builds one from a product ID and loads it twice, once for the pack fields
 * and once for the product info, before generating items and packs from it.
 */
package obvatia.bl.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.TreatmentType;

import obvatia.bl.product.Product;

public class ProductORPack extends Product {

	private static final long serialVersionUID = 1L;

	public ProductORPack() {
		super();
	}

	public ProductORPack(long id) {
		this();
		setID(id);
	}

	/**
	 * Held as an int rather than a boolean, so no value is rejected; its coding is not fixed here.
	 */
	private int sterile;
	private TreatmentType treatmentType;
	private ExpirationCode expirationCode;
	private LabelLayout assemlyLabelLayout;
	/**
	 * Plain int with no check; a negative value is stored as given.
	 */
	private int minActiveStockLevel;

	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public ExpirationCode getExpirationCode() {
		return expirationCode;
	}

	public void setExpirationCode(ExpirationCode expirationCode) {
		this.expirationCode = expirationCode;
	}

	public LabelLayout getAssemlyLabelLayout() {
		return assemlyLabelLayout;
	}

	public void setAssemlyLabelLayout(LabelLayout assemlyLabelLayout) {
		this.assemlyLabelLayout = assemlyLabelLayout;
	}

	public int getMinActiveStockLevel() {
		return minActiveStockLevel;
	}

	public void setMinActiveStockLevel(int minActiveStockLevel) {
		this.minActiveStockLevel = minActiveStockLevel;
	}

}
