/*
 * Persistent pairing of a sterilizer with a treatment type, with plain setters and getters. Either
 * may be null, and nothing checks that the sterilizer supports the type.
 */
package obvatia.bl.ors;

import obvatia.bl.product.TreatmentType;

import obvatia.bl.PersistentObject;

public class SterilizerProcess extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SterilizerProcess() {
		super();
	}

	public SterilizerProcess(long id) {
		this();
		setID(id);
	}

	private Sterilizer sterilizer;

	public void setSterilizer(Sterilizer sterilizer) {
		this.sterilizer = sterilizer;
	}

	private TreatmentType treatmentType;

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}


	public Sterilizer getSterilizer() {
		return sterilizer;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

}
