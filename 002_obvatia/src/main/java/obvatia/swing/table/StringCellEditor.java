/*
 * Caps the text through the field's document; one click starts editing, and the value is the text
 * itself.
 */
package obvatia.swing.table;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Cell editor for texts of at most the given number of characters.
 */
public class StringCellEditor extends DefaultCellEditor {

	protected StringCellEditor(JTextField textField) {
		super(textField);
		this.setClickCountToStart(1);
	}

	public static StringCellEditor createStringCellEditor(final int maxChars) {
		JTextField textField = new JTextField();
		textField.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) {
					return;
				}
				int room = maxChars - this.getLength();
				// Once the field is full, further inserts are ignored.
				if (room <= 0) {
					return;
				}
				// An insert longer than the room left is cut, not refused: with 5 allowed and 3
				// typed, pasting abcd adds ab.
				super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
			}
		});
		return new StringCellEditor(textField);
	}
}
