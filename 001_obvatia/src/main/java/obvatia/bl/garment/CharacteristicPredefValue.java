/*
 * One predefined value for a characteristic, held both as a Double and as a String, plus an empty
 * flag. Nothing here ties either form to a datatype, so the caller decides which one applies.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Characteristic Predef Value, a persistent object of the garment area.
 */
public class CharacteristicPredefValue extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Double numberValue;
	private String stringValue;
	/**
	 * A stored flag read by isEmpty(). It is not derived from numberValue or stringValue being
	 * null, so it can disagree with them.
	 */
	private boolean empty;

	public CharacteristicPredefValue() {
		super();
	}

	public CharacteristicPredefValue(long id) {
		super(id);
	}

	public Double getNumberValue() {
		return numberValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setNumberValue(Double numberValue) {
		this.numberValue = numberValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

}
