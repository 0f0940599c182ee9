/*
 * Free-form number field whose text is written in scientific notation with US symbols and read
 * back leniently. isAccepted allows only number characters, and getDoubleValue parses with a comma
 * taken as a dot, so "1,5E3" reads as 1500.
 */
package obvatia.swing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Text field for a real number in scientific notation ("1.25E-3"); plain numbers are accepted too.
 */
public class JABSScientificNumberTextField extends JABSTextField {

	/**
	 * One integer digit, up to three fraction digits, then the exponent, so 1500 gives "1.5E3".
	 */
	private static final String PATTERN = "0.###E0";

	public JABSScientificNumberTextField() {
		super();
	}

	/**
	 * The number in the notation of the field ("" for null).
	 */
	public static String formatNumberIntoScientificNotation(Double value) {
		if (value == null) {
			return "";
		}
		return new DecimalFormat(PATTERN, DecimalFormatSymbols.getInstance(Locale.US)).format(value.doubleValue());
	}

	/**
	 * The value typed, 0 when empty or not a number.
	 */
	public double getDoubleValue() {
		String text = this.getText() == null ? "" : this.getText().trim();
		if (text.length() == 0) {
			return 0.0;
		}
		try {
			return Double.parseDouble(text.replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * The value typed, null when the field is empty.
	 */
	public Double getValue() {
		String text = this.getText() == null ? "" : this.getText().trim();
		// A non-empty text that does not parse gives 0.0 here, not null.
		return text.length() == 0 ? null : Double.valueOf(this.getDoubleValue());
	}

	/**
	 * Shows the value (an empty field for null).
	 */
	public void setValue(Double value) {
		this.setText(formatNumberIntoScientificNotation(value));
	}

	@Override
	protected boolean isAccepted(String newText) {
		for (int i = 0; i < newText.length(); i++) {
			char ch = newText.charAt(i);
			if (!Character.isDigit(ch) && ch != '.' && ch != ',' && ch != 'E' && ch != 'e' && ch != '-' && ch != '+') {
				return false;
			}
		}
		// Only the characters are checked, not their order, so "1-2" is accepted while typing and
		// later reads as 0.
		return true;
	}
}
