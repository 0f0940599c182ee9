/*
 * A text field that limits the text it accepts by a character filter and an optional regular
 * expression, checked in isAccepted after the parent's own check. It also carries a hidden
 * companion value that is kept with the field but never shown.
 */
package obvatia.swing;

/**
 * Text field for free text.
 */
public class JABSStringTextField extends JABSTextField {

	/**
	 * Kept with the field but never displayed or checked by the filters.
	 */
	protected String savedSecretValue;

	/** The characters the field takes. */
	public enum StrFilter {
		/** any text (limited by the regular expression when one is set) */
		STRING_FILTER,
		/** digits only */
		NUMBER_FILTER,
		/** letters and digits, kept as typed */
		ALPHANUM_FILTER_CASE_SENSITIVE
	}

	protected StrFilter filter = StrFilter.STRING_FILTER;

	/** regular expression the whole text must match, null for none */
	protected String regularExpression;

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
		// The character count is handed to setNoOfChars of the parent field.
		this.setNoOfChars(noOfChars);
	}

	public void setFilter(StrFilter filter) {
		// A null filter means STRING_FILTER. Changing the filter drops any regular expression, so
		// the expression must be set after the filter.
		this.filter = filter == null ? StrFilter.STRING_FILTER : filter;
		this.regularExpression = null;
	}

	public StrFilter getFilter() {
		return this.filter;
	}

	public void setRegularExpression(String regularExpression) {
		this.regularExpression = regularExpression;
	}

	@Override
	protected boolean isAccepted(String newText) {
		if (!super.isAccepted(newText)) {
			return false;
		}
		// Every character of the whole proposed text is checked. Example: with NUMBER_FILTER,
		// "12a" is refused at 'a'. Empty text passes the filters, because the loop does not run.
		for (int i = 0; i < newText.length(); i++) {
			char c = newText.charAt(i);
			if (this.filter == StrFilter.NUMBER_FILTER && !Character.isDigit(c)) {
				return false;
			}
			if (this.filter == StrFilter.ALPHANUM_FILTER_CASE_SENSITIVE && !Character.isLetterOrDigit(c)) {
				return false;
			}
		}
		// An empty expression counts as none. String.matches requires the whole text to match; for
		// example "[0-9]{0,3}" accepts "12" but refuses "1234".
		return this.regularExpression == null || this.regularExpression.length() == 0 || newText.matches(this.regularExpression);
	}
}
