/*
 * A right-aligned field for a long value. isAccepted lets through only digits and, unless positive
 * is set, a leading minus; getValue parses the text. On focus loss, checkRange compares the value
 * with the optional minimum and maximum and either keeps it as lastValidValue or beeps and
 * restores lastValidValue.
 */
package obvatia.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingConstants;

/**
 * Text field for a whole number (right aligned). An empty field has the value 0. A positive field
 * takes no minus sign; a value outside the minimum and maximum is refused when the field loses focus
 * and the last valid value comes back.
 */
public class JABSNumberTextField extends JABSTextField {

	protected boolean positive = false;
	protected Long minValue;
	protected Long maxValue;
	/**
	 * The value put back when a typed value is out of range or cannot be parsed; setValue sets it
	 * without any range check.
	 */
	protected long lastValidValue = 0;

	public JABSNumberTextField() {
		this(0);
	}

	public JABSNumberTextField(int noOfChars) {
		super();
		this.setNoOfChars(noOfChars);
		this.setHorizontalAlignment(SwingConstants.RIGHT);
		this.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				JABSNumberTextField.this.checkRange();
			}
		});
	}

	public JABSNumberTextField(int value, int noOfChars) {
		this(noOfChars);
		this.setValue(value);
	}

	public long getValue() {
		String text = this.getText() == null ? "" : this.getText().trim();
		// A lone "-", as seen while a negative number is being typed, reads as 0.
		if (text.length() == 0 || text.equals("-")) {
			return 0;
		}
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return this.lastValidValue;
		}
	}

	public void setValue(long value) {
		this.lastValidValue = value;
		this.setText(String.valueOf(value));
	}

	public void setPositive(boolean positive) {
		this.positive = positive;
	}

	public boolean isPositive() {
		return this.positive;
	}

	public void setMinValue(long minValue) {
		this.minValue = Long.valueOf(minValue);
	}

	public void setMaxValue(long maxValue) {
		this.maxValue = Long.valueOf(maxValue);
	}

	/**
	 * Puts back the last valid value when the value entered is outside the range.
	 */
	protected void checkRange() {
		if (!this.isFilled()) {
			return;
		}
		long value = this.getValue();
		// For example, with a minimum of 1 and a maximum of 10, typing 15 and leaving the field
		// beeps and puts back the last valid value, while typing 7 makes 7 the last valid value. A
		// bound that was never set is null and limits nothing.
		if ((this.minValue != null && value < this.minValue.longValue()) || (this.maxValue != null && value > this.maxValue.longValue())) {
			java.awt.Toolkit.getDefaultToolkit().beep();
			this.setValue(this.lastValidValue);
		} else {
			this.lastValidValue = value;
		}
	}

	@Override
	protected boolean isAccepted(String newText) {
		for (int i = 0; i < newText.length(); i++) {
			char ch = newText.charAt(i);
			// Each character must be a digit, and a minus is allowed only as the first character
			// and only when positive is false: "-5" passes, but "5-" and "--" do not.
			if (!Character.isDigit(ch) && !(ch == '-' && i == 0 && !this.positive)) {
				return false;
			}
		}
		return true;
	}
}
