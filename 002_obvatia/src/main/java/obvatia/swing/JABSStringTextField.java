package obvatia.swing;

/**
 * Text field for free text.
 */
public class JABSStringTextField extends JABSTextField {

	protected String savedSecretValue;

	public JABSStringTextField() {
		super();
	}

	/**
	 * A value kept with the field that it does not show (for example the number of the object whose
	 * name it shows).
	 */
	public void setSavedSecretValue(String savedSecretValue) {
		this.savedSecretValue = savedSecretValue;
	}

	public String getSavedSecretValue() {
		return this.savedSecretValue;
	}

	public JABSStringTextField(int noOfChars) {
		super();
		this.setNoOfChars(noOfChars);
	}
}
