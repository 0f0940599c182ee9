package obvatia.swing;

/**
 * Text field for free text.
 */
public class JABSStringTextField extends JABSTextField {

	public JABSStringTextField() {
		super();
	}

	public JABSStringTextField(int noOfChars) {
		super();
		this.setNoOfChars(noOfChars);
	}
}
