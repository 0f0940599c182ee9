/*
 * Binds a text field to one DescriptionObject: setting an object shows its description, and
 * getDescriptionObject writes the text back and marks the object for the database.
 */
package obvatia.swing;

import obvatia.bl.DescriptionObject;

/**
 * Text field for the description of an object in one language: it keeps the description object, and
 * the text typed becomes its description.
 */
public class JABSDescriptionField extends JABSStringTextField {

	protected DescriptionObject descriptionObject;

	public JABSDescriptionField() {
		super();
	}

	public void setDescriptionObject(DescriptionObject descriptionObject) {
		this.descriptionObject = descriptionObject;
		this.setText(descriptionObject == null ? "" : descriptionObject.getDescription());
	}

	/**
	 * The description object with the text of the field (a new one, flagged for insert, if none was set).
	 */
	public DescriptionObject getDescriptionObject() {
		if (this.descriptionObject == null) {
			// No object and no text gives null; with text, a new object flagged 'I' in the current
			// language is made and kept, so later calls update it rather than make another.
			if (!this.isFilled()) {
				return null;
			}
			this.descriptionObject = new DescriptionObject('I', ABSSettings.getCurrentLanguage(), this.getText());
			return this.descriptionObject;
		}
		if (this.descriptionObject.getDescription() == null || !this.descriptionObject.getDescription().equals(this.getText())) {
			this.descriptionObject.setDescription(this.getText());
			// An object never stored stays flagged for insert.
			if (this.descriptionObject.getDbFlag() != 'I') {
				this.descriptionObject.setDbFlag('U');
			}
		}
		return this.descriptionObject;
	}
}
