/*
 * Editable real-number field that filters typing, then parses and reformats the entry. isAccepted
 * checks every proposed text against the digit limits, and getValue parses the current text with
 * the field's NumberFormat. On focus loss, checkAndFormat checks the range and rewrites the value
 * through setValue. lastValidValue is updated only by setValue and is what an out-of-range or
 * unparsable entry falls back to.
 */
package obvatia.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.SwingConstants;

/**
 * Text field for a real number with a number of digits before and after the decimal separator of the
 * locale (right aligned). An empty field has the value 0. The value is shown formatted once the field
 * loses focus; a value outside the minimum and maximum is refused and the last valid value comes back.
 */
public class JABSRealTextField extends JABSTextField {

	protected NumberFormat format;
	protected int digits = 0;
	protected int fractionDigits = 2;
	protected boolean fixedFractionDigits = true;
	protected boolean positive = false;
	protected Double minValue;
	protected Double maxValue;
	protected double lastValidValue = 0;

	public JABSRealTextField() {
		this(0, 2);
	}

	public JABSRealTextField(int digits) {
		this(digits, 2);
	}

	public JABSRealTextField(double value, int digits) {
		this(digits, 2);
		this.setValue(value);
	}

	public JABSRealTextField(double value, int digits, int fractionDigits) {
		this(digits, fractionDigits);
		this.setValue(value);
	}

	/**
	 * new JABSRealTextField(5, 2) picks this (int, int) constructor over the (double, int) one, so
	 * two int literals are read as digit limits, not as a value.
	 */
	public JABSRealTextField(int digits, int fractionDigits) {
		this(0.0, digits, NumberFormat.getNumberInstance());
		this.setFractionDigits(fractionDigits);
		this.clearField();
	}

	public JABSRealTextField(double value, int digits, NumberFormat f) {
		super();
		this.digits = digits;
		this.format = f;
		// Grouping is switched off because isAccepted rejects any grouping separator, so formatted
		// text must never contain one.
		this.format.setGroupingUsed(false);
		this.fractionDigits = f.getMaximumFractionDigits();
		this.setHorizontalAlignment(SwingConstants.RIGHT);
		this.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				JABSRealTextField.this.handleFocusLostEvent();
			}
		});
		this.setValue(value);
	}

	/**
	 * The field was left: the value is checked and shown in its format.
	 */
	protected void handleFocusLostEvent() {
		this.checkAndFormat();
	}

	public double getValue() {
		String text = this.getText() == null ? "" : this.getText().trim();
		// A lone minus sign, which isAccepted lets through while typing, counts as 0.
		if (text.length() == 0 || text.equals("-")) {
			return 0.0;
		}
		try {
			return this.format.parse(text).doubleValue();
		} catch (ParseException e) {
			return this.lastValidValue;
		}
	}

	public void setValue(double value) {
		this.lastValidValue = value;
		this.setText(this.format.format(value));
	}

	public void setFractionDigits(int fractionDigits) {
		this.fractionDigits = fractionDigits;
		this.format.setMaximumFractionDigits(fractionDigits);
		this.format.setMinimumFractionDigits(this.fixedFractionDigits ? fractionDigits : 0);
		// An existing entry is re-parsed and reformatted so it follows the new digits; for
		// example, "1.5" becomes "1.50" with two fixed digits.
		if (this.isFilled()) {
			this.setValue(this.getValue());
		}
	}

	public int getFractionDigits() {
		return this.fractionDigits;
	}

	/**
	 * With fixed fraction digits every value shows all of them (1.50), else only those needed (1.5).
	 */
	public void useFixedFractionDigits(boolean fixed) {
		this.fixedFractionDigits = fixed;
		this.setFractionDigits(this.fractionDigits);
	}

	public void setPositive(boolean positive) {
		this.positive = positive;
	}

	public void setMinValue(double minValue) {
		this.minValue = Double.valueOf(minValue);
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = Double.valueOf(maxValue);
	}

	protected void checkAndFormat() {
		if (!this.isFilled()) {
			return;
		}
		double value = this.getValue();
		// With min 0, max 100 and last valid value 20, a typed 150 beeps and the field goes back
		// to 20.00. An in-range value is only reformatted and becomes the new last valid value.
		if ((this.minValue != null && value < this.minValue.doubleValue()) || (this.maxValue != null && value > this.maxValue.doubleValue())) {
			java.awt.Toolkit.getDefaultToolkit().beep();
			value = this.lastValidValue;
		}
		this.setValue(value);
	}

	/**
	 * Digits, one decimal separator, a leading minus unless positive; at most the digits before and the
	 * fraction digits after the separator.
	 */
	@Override
	protected boolean isAccepted(String newText) {
		// The separator comes from the default locale's symbols, and any separator is refused when
		// fractionDigits is 0.
		char separator = new DecimalFormatSymbols().getDecimalSeparator();
		int beforeSeparator = 0;
		int afterSeparator = 0;
		boolean separatorSeen = false;
		for (int i = 0; i < newText.length(); i++) {
			char ch = newText.charAt(i);
			if (Character.isDigit(ch)) {
				if (separatorSeen) {
					afterSeparator++;
				} else {
					beforeSeparator++;
				}
			} else if (ch == separator && !separatorSeen && this.fractionDigits > 0) {
				separatorSeen = true;
			} else if (!(ch == '-' && i == 0 && !this.positive)) {
				return false;
			}
		}
		if (afterSeparator > this.fractionDigits) {
			return false;
		}
		// digits of 0 or less means no limit before the separator. With digits 3 and
		// fractionDigits 2 in a locale using '.', "-12.34" passes, while "1234" and "1.234" fail.
		return this.digits <= 0 || beforeSeparator <= this.digits;
	}
}
