/*
 * One row of a treatment check scheme: a check percentage, flag and treatment type that hold for a
 * band of wash counts, with a reference back to the scheme. isValidForNumberOfWashes tests a wash
 * count against that band. Nothing checks that the percentage lies in 0 to 100 or that the band's
 * start is below its end.
 */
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
	/** The washes of an item the detail applies to: from this number on, up to the other (0: no limit). */
	private int numberOfWashesFrom;
	private int numberOfWashesTo;
	/** The scheme the detail belongs to. */
	private TreatmentCheckScheme treatmentCheckScheme;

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

	public int getNumberOfWashesFrom() {
		return numberOfWashesFrom;
	}

	public void setNumberOfWashesFrom(int numberOfWashesFrom) {
		this.numberOfWashesFrom = numberOfWashesFrom;
	}

	public int getNumberOfWashesTo() {
		return numberOfWashesTo;
	}

	public void setNumberOfWashesTo(int numberOfWashesTo) {
		this.numberOfWashesTo = numberOfWashesTo;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme() {
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	/**
	 * Whether the detail applies to an item washed this many times.
	 */
	public boolean isValidForNumberOfWashes(int numberOfWashes) {
		// Both ends are inclusive, and an upper end of 0 or less, negatives included, means no
		// upper limit. E.g. with from 5 and to 10, counts 4 and 11 fail while 5 and 10 pass; with
		// from 5 and to 0, every count from 5 up passes. A start above a positive end fails every
		// count.
		return numberOfWashes >= numberOfWashesFrom && (numberOfWashesTo <= 0 || numberOfWashes <= numberOfWashesTo);
	}

}
