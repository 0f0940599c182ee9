/*
 * Turns cell values into locale-formatted numbers in a right-aligned label:
 * DefaultTableCellRenderer calls setValue for each cell to pick the text, and one shared
 * NumberFormat fixes the fraction digits.
 */
package obvatia.swing.table;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a number right aligned with a fixed number of fraction digits (2 unless given). A nullable
 * renderer shows an empty cell for null, the others show zero.
 */
public class AmountCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Uses the default locale with grouping, so 1234.5 shows as 1,234.50 in an English locale.
	 */
	protected NumberFormat format = NumberFormat.getNumberInstance();

	protected boolean nullable = true;

	public AmountCellRenderer() {
		this(2);
	}

	public AmountCellRenderer(boolean nullable) {
		this(2, nullable);
	}

	public AmountCellRenderer(int fractionDigits) {
		this(fractionDigits, true);
	}

	public AmountCellRenderer(int fractionDigits, boolean nullable) {
		this.nullable = nullable;
		this.setFractionDigits(fractionDigits);
		this.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public void setFractionDigits(int fractionDigits) {
		// Minimum and maximum are equal, so with two digits 3 becomes 3.00 and 2.345 is rounded to
		// two places.
		this.format.setMinimumFractionDigits(fractionDigits);
		this.format.setMaximumFractionDigits(fractionDigits);
	}

	@Override
	protected void setValue(Object value) {
		if (value == null) {
			this.setText(this.nullable ? "" : this.format.format(0));
		} else if (value instanceof Number) {
			this.setText(this.format.format(((Number) value).doubleValue()));
		} else {
			// Other values are tried as text, so the string 12.5 is formatted too; text that is no
			// number is shown as it stands.
			try {
				this.setText(this.format.format(Double.parseDouble(value.toString())));
			} catch (NumberFormatException e) {
				this.setText(value.toString());
			}
		}
	}
}
