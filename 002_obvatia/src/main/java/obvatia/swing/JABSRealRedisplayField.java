/*
 * Read-only number display that keeps the value as a Double beside its text, where null means
 * empty. setValue formats through one NumberFormat whose minimum and maximum fraction digits are
 * equal. setFractionDigits reformats the kept value, so the text always has exactly that many
 * digits.
 */
package obvatia.swing;

import java.text.NumberFormat;

import javax.swing.SwingConstants;

/**
 * Read-only field that shows a real number (right aligned) with a fixed number of fraction digits.
 */
public class JABSRealRedisplayField extends JABSRedisplayField {

	/**
	 * Default-locale format with grouping on, so in an English locale 1234.5 with two digits shows
	 * "1,234.50".
	 */
	protected NumberFormat format = NumberFormat.getNumberInstance();

	protected Double value;

	public JABSRealRedisplayField() {
		this(10, 2);
	}

	public JABSRealRedisplayField(int columns, int fractionDigits) {
		super();
		this.setColumns(columns);
		this.setHorizontalAlignment(SwingConstants.RIGHT);
		this.setFractionDigits(fractionDigits);
	}

	public void setFractionDigits(int fractionDigits) {
		this.format.setMinimumFractionDigits(fractionDigits);
		this.format.setMaximumFractionDigits(fractionDigits);
		if (this.value != null) {
			this.setValue(this.value.doubleValue());
		}
	}

	public void setValue(double value) {
		this.value = Double.valueOf(value);
		this.setText(this.format.format(value));
	}

	/**
	 * The value shown, 0 when empty.
	 */
	public double getValue() {
		return this.value == null ? 0.0 : this.value.doubleValue();
	}

	public boolean isFilled() {
		return this.value != null;
	}

	@Override
	public void clearField() {
		super.clearField();
		this.value = null;
	}
}
