package obvatia.bl.ors;

import obvatia.bl.product.TreatmentType;

import obvatia.bl.garment.Flag;

import obvatia.bl.PersistentObject;

public class TreatmentCheckSchemeDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public TreatmentCheckSchemeDetail() {
		super();
	}

	public TreatmentCheckSchemeDetail(long id) {
		this();
		setID(id);
	}

	private int checkPercentage;
	private Flag flag;
	private TreatmentType treatmentType;

	public int getCheckPercentage() {
		return checkPercentage;
	}

	public void setCheckPercentage(int checkPercentage) {
		this.checkPercentage = checkPercentage;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

}
