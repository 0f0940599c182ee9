/*
 * A real-number text field tied to a Characteristic, so its value can be read and written as a
 * FlexObject. Each constructor passes its layout or format arguments to JABSRealTextField and
 * stores the characteristic. setFlexObject accepts only a characteristic of datatype 1.
 * getFlexObject wraps the current value with the characteristic's datatype, and returns null when
 * there is no characteristic.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.garment.Characteristic;

import java.text.NumberFormat;

/**
 * @see obvatia.swing.JABSRealTextField
 */
public class JFlexRealTextField extends JABSRealTextField implements IFlexField {

	/**
	 * May be null. Then getFlexObject and getCharacteristic return null, isForCharacteristic
	 * returns false, and setFlexObject throws IllegalArgumentException.
	 */
	private Characteristic characteristic;
	
	public JFlexRealTextField(Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public JFlexRealTextField(Characteristic characteristic, int columns) {
		super(columns);
		this.characteristic = characteristic;
	}

	public JFlexRealTextField(Characteristic characteristic, double value, int columns) {
		super(value, columns);
		this.characteristic = characteristic;
	}

	public JFlexRealTextField(Characteristic characteristic, double value, int columns, int decimals) {
		super(value, columns, decimals);
		this.characteristic = characteristic;
	}

	public JFlexRealTextField(Characteristic characteristic, int columns, int decimals) {
		super(columns, decimals);
		this.characteristic = characteristic;
	}

	public JFlexRealTextField(Characteristic characteristic, double value, int columns, NumberFormat f) {
		super(value, columns, f);
		this.characteristic = characteristic;
	}

	/**
	 * @see obvatia.swing.IFlexField#setFlexObject(obvatia.bl.applicationaccess.FlexObject)
	 */
	public void setFlexObject(FlexObject flexObject)
			throws IllegalArgumentException {
		// Datatype 1: valore reale
		if (characteristic == null || characteristic.getDatatype() != 1) {
			throw new IllegalArgumentException("Invalid data type found!");
		}
		
		// The FlexObject value must be a Double or null; any other type raises ClassCastException.
		setValue((Double) flexObject.getValue());
	}

	/**
	 * @see obvatia.swing.IFlexField#getFlexObject()
	 */
	public FlexObject getFlexObject() {
		if (characteristic == null) {
			return null;
		}
		
		FlexObject flexObject = new FlexObject();
		// The datatype is copied from the characteristic, not fixed to 1.
		flexObject.setDatatype(characteristic.getDatatype());
		flexObject.setValue(getValue());
		return flexObject;
	}

	/**
	 * @see obvatia.swing.IFlexField#isForCharacteristic(obvatia.bl.garment.Characteristic)
	 */
	public boolean isForCharacteristic(Characteristic c) {
		// Equality is Characteristic.equals, so a null argument matches only if that equals method
		// treats null as equal.
		return characteristic != null &&
			   characteristic.equals(c);
	}

	/**
	 * @see obvatia.swing.IFlexField#getCharacteristic()
	 */
	public Characteristic getCharacteristic() {
		if (characteristic == null) {
			return null;
		}
		return characteristic;
	}

}
