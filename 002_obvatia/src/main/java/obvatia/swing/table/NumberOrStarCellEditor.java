/*
 * Filters typing in a right-aligned text field so that it only holds digits or a lone star; the
 * value stays the text, as DefaultCellEditor returns it for a text field.
 */
package obvatia.swing.table;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Cell editor for a whole number of at most the given number of digits, or "*" (every value). The
 * value edited is the text typed.
 */
public class NumberOrStarCellEditor extends DefaultCellEditor {

	protected NumberOrStarCellEditor(JTextField textField) {
		super(textField);
		this.setClickCountToStart(1);
	}

	public static NumberOrStarCellEditor createStringCellEditor(final int digits) {
		JTextField textField = new JTextField();
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		textField.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) {
					return;
				}
				String now = this.getText(0, this.getLength());
				// The check runs on the text as it would be after the insert: with 3 digits, 3
				// typed after 12 is accepted, while 1234 and *1 are refused, and a refused insert
				// is dropped whole.
				String next = now.substring(0, offs) + str + now.substring(offs);
				if (next.equals("*") || (next.matches("[0-9]+") && next.length() <= digits)) {
					super.insertString(offs, str, a);
				}
			}
		});
		return new NumberOrStarCellEditor(textField);
	}
}
