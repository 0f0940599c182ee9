/*
 * Binds a field to one flexible characteristic. setFlexObject may reject an object with
 * IllegalArgumentException, and isForCharacteristic tells whether this field handles a given
 * characteristic.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.garment.Characteristic;

/**
 * A field that edits the value of a flexible characteristic.
 */
public interface IFlexField {

	public void setFlexObject(FlexObject flexObject) throws IllegalArgumentException;

	public FlexObject getFlexObject();

	public boolean isForCharacteristic(Characteristic c);

	public Characteristic getCharacteristic();
}
