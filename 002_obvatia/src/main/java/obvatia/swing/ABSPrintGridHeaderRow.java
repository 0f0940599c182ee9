/*
 * Holds one labelled header line for ABSPrintGrid, with one or two values kept as objects.
 * getValueText joins them into a single text for output.
 */
package obvatia.swing;

import java.text.DateFormat;
import java.util.Date;

/**
 * A line of the header printed above a grid: a label and one or two values (for example a customer's
 * number and name).
 */
public class ABSPrintGridHeaderRow {

	protected String label;

	protected Object[] values;

	public ABSPrintGridHeaderRow(String label, Object value) {
		this.label = label;
		this.values = new Object[] { value };
	}

	public ABSPrintGridHeaderRow(String label, Object value1, Object value2) {
		this.label = label;
		this.values = new Object[] { value1, value2 };
	}

	public String getLabel() {
		return this.label;
	}

	public Object[] getValues() {
		return this.values;
	}

	/**
	 * The values as text, separated by blanks (dates in the short format of the locale).
	 */
	public String getValueText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.values.length; i++) {
			Object v = this.values[i];
			// Null values are skipped without leaving a blank, so ("1001", null) gives "1001" and
			// ("1001", "North") gives "1001 North".
			if (v == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Dates use the short format of the default locale; every other object uses toString.
			sb.append(v instanceof Date ? DateFormat.getDateInstance(DateFormat.SHORT).format((Date) v) : v.toString());
		}
		return sb.toString();
	}
}
