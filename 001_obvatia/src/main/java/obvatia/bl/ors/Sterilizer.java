/*
 * Persistent, described sterilizer with a code, an owning business unit and an int charge number
 * counter. It has getters and setters only, so nothing here increments the counter or checks that
 * the code is unique.
 */
package obvatia.bl.ors;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.PersistentObjectDesc;

public class Sterilizer extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public Sterilizer() {
		super();
	}

	public Sterilizer(long id) {
		this();
		setID(id);
	}

	private int chargeNumberCounter;
	private String code;
	private BusinessUnit businessUnit;

	public int getChargeNumberCounter() {
		return chargeNumberCounter;
	}

	public void setChargeNumberCounter(int chargeNumberCounter) {
		this.chargeNumberCounter = chargeNumberCounter;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

}
