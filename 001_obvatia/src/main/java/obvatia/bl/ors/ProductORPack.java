package obvatia.bl.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.TreatmentType;

import obvatia.bl.PersistentObject;

public class ProductORPack extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ProductORPack() {
		super();
	}

	public ProductORPack(long id) {
		this();
		setID(id);
	}

	private int sterile;
	private TreatmentType treatmentType;
	private ExpirationCode expirationCode;
	private LabelLayout assemlyLabelLayout;
	private Object minActiveStockLevel;
	private int supplier;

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

	public Object getMinActiveStockLevel() {
		return minActiveStockLevel;
	}

	public void setMinActiveStockLevel(Object minActiveStockLevel) {
		this.minActiveStockLevel = minActiveStockLevel;
	}

	public int getSupplier() {
		return supplier;
	}

	public void setSupplier(int supplier) {
		this.supplier = supplier;
	}

}
