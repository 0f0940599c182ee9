package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Characteristic Predef Value, a persistent object of the garment area.
 */
public class CharacteristicPredefValue extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double numberValue;
	private double stringValue;
	private boolean empty;

	public CharacteristicPredefValue() {
		super();
	}

	public CharacteristicPredefValue(long id) {
		super(id);
	}

	public double getNumberValue() {
		return numberValue;
	}

	public double getStringValue() {
		return stringValue;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setNumberValue(double numberValue) {
		this.numberValue = numberValue;
	}

	public void setStringValue(double stringValue) {
		this.stringValue = stringValue;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

}
