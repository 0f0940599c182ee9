/*
 * Pairs a document filter that keeps the text within the digit limits with a NumberFormat that
 * shows and parses the same shape: no grouping and the default locale's decimal separator, so a
 * formatted value fits back through the filter. getCellEditorValue returns null only when parsing
 * fails, and stopCellEditing uses that null to refuse to close.
 */
package obvatia.swing.table;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Cell editor for real numbers with at most the given digits before and after the decimal separator
 * (of the default locale). The value edited is a Double (0 for an empty cell); a text that is no number
 * keeps the editor open.
 */
public class RealCellEditor extends DefaultCellEditor {

	protected final NumberFormat format;

	protected RealCellEditor(JTextField textField, NumberFormat format) {
		super(textField);
		this.format = format;
		this.setClickCountToStart(1);
	}

	public static RealCellEditor createRealCellEditor(final int digits, final int fractionDigits) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(fractionDigits);
		// The filter uses the default-locale separator, the same one the number format parses.
		final char separator = new java.text.DecimalFormatSymbols().getDecimalSeparator();
		JTextField textField = new JTextField();
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		textField.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) {
					return;
				}
				String now = this.getText(0, this.getLength());
				String next = now.substring(0, offs) + str + now.substring(offs);
				// A single leading minus is split off; any other minus fails the digit patterns
				// below.
				String unsigned = next.startsWith("-") ? next.substring(1) : next;
				int sep = unsigned.indexOf(separator);
				String whole = sep < 0 ? unsigned : unsigned.substring(0, sep);
				String fraction = sep < 0 ? "" : unsigned.substring(sep + 1);
				// With 5 digits and 2 fraction digits and a comma separator, 123,45 passes while
				// 123,456 and 123456 fail. A separator is refused outright when no fraction digits
				// are allowed, and a second separator lands in the fraction and fails its pattern.
				if (!whole.matches("[0-9]*") || !fraction.matches("[0-9]*") || whole.length() > digits
						|| fraction.length() > fractionDigits || (sep >= 0 && fractionDigits == 0)) {
					return;
				}
				super.insertString(offs, str, a);
			}
		});
		return new RealCellEditor(textField, format);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// A value that is no Number, null included, starts as an empty field.
		field.setText(value instanceof Number ? this.format.format(((Number) value).doubleValue()) : "");
		return field;
	}

	/**
	 * Called by the table after a mouse press that started editing was passed on to the field, which put
	 * the caret where it was clicked: the value is selected again, so typing replaces it.
	 */
	@Override
	public boolean shouldSelectCell(java.util.EventObject anEvent) {
		((JTextField) this.getComponent()).selectAll();
		return super.shouldSelectCell(anEvent);
	}

	public Object getCellEditorValue() {
		String text = ((JTextField) this.getComponent()).getText().trim();
		if (text.length() == 0 || text.equals("-")) {
			// A lone minus also counts as 0, since nothing can be parsed from it.
			return Double.valueOf(0);
		}
		try {
			return Double.valueOf(this.format.parse(text).doubleValue());
		} catch (ParseException e) {
			// A lone separator passes the filter but cannot be parsed, so it ends here.
			return null;
		}
	}

	public boolean stopCellEditing() {
		if (this.getCellEditorValue() == null) {
			return false;
		}
		return super.stopCellEditing();
	}
}
