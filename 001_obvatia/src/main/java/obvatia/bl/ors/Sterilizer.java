package obvatia.bl.ors;

import obvatia.bl.DescriptionObject;

public class Sterilizer extends DescriptionObject {

	private static final long serialVersionUID = 1L;

	public Sterilizer() {
		super();
	}

	public Sterilizer(long id) {
		this();
		setID(id);
	}

	private Object chargeNumberCounter;
	private String code;
	private Object businessUnit;

	public Object getChargeNumberCounter() {
		return chargeNumberCounter;
	}

	public void setChargeNumberCounter(Object chargeNumberCounter) {
		this.chargeNumberCounter = chargeNumberCounter;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Object getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(Object businessUnit) {
		this.businessUnit = businessUnit;
	}

}
