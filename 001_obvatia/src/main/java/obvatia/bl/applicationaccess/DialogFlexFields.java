/*
 * Binds one flexible field value to a dialog and an entity: the Dialogs it belongs to, the
 * entity's ID, the Characteristic that describes the field, and the FlexObject that holds the
 * value with its data type.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.garment.Characteristic;

import obvatia.bl.PersistentObject;

public class DialogFlexFields extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public DialogFlexFields() {
		super();
	}

	public DialogFlexFields(long id) {
		this();
		setID(id);
	}

	private Dialogs dialog;
	/**
	 * Stored as a bare long rather than an object reference, so nothing here checks that it names
	 * an existing row.
	 */
	private long entityID;
	private Characteristic characteristic;
	private FlexObject flexObject;

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public long getEntityID() {
		return entityID;
	}

	public void setEntityID(long entityID) {
		this.entityID = entityID;
	}

	public Characteristic getCharacteristic() {
		return characteristic;
	}

	public void setCharacteristic(Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public FlexObject getFlexObject() {
		return flexObject;
	}

	public void setFlexObject(FlexObject flexObject) {
		this.flexObject = flexObject;
	}

}
