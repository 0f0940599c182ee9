/*
 * A password field that also acts as a data-entry field: it keeps a field name, a mandatory flag
 * with its colour and text, a help text and a length limit. The length limit is enforced inside
 * the document it creates, so typed and pasted text alike is cut. getText and isFilled read the
 * hidden characters through getPassword.
 */
package obvatia.swing;

import java.awt.Color;

import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Password field of the data-entry screens (hidden characters, limited length).
 */
public class JABSPasswordField extends JPasswordField implements ABSDataEntryField {

	protected String fieldName;
	protected boolean notNull = false;
	protected Color notNullColor;
	protected String notNullText;
	protected String helpText;
	/**
	 * 0 or less means no limit on the number of characters.
	 */
	protected int noOfChars = 0;

	public JABSPasswordField() {
		super();
		// The mandatory colour and text come from UIManager defaults, and each is null if that key
		// is not set.
		this.setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
		this.setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));
	}

	@Override
	protected Document createDefaultModel() {
		// JPasswordField calls this from its constructor, so every document of this field
		// truncates inserts.
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				// A null insert is ignored rather than passed to the superclass.
				if (str == null) {
					return;
				}
				// An insert that would pass the limit is cut to the room left. For example, with a
				// limit of 8 and 6 characters present, pasting "abcd" inserts "ab".
				if (JABSPasswordField.this.noOfChars > 0 && this.getLength() + str.length() > JABSPasswordField.this.noOfChars) {
					// Math.max keeps the cut at zero when the text is already longer than a limit
					// lowered later, so nothing is inserted.
					str = str.substring(0, Math.max(0, JABSPasswordField.this.noOfChars - this.getLength()));
				}
				super.insertString(offs, str, a);
			}
		};
	}

	public void setNoOfChars(int noOfChars) {
		// Only later inserts are limited; text already in the field is not shortened.
		this.noOfChars = noOfChars;
	}

	/**
	 * The password typed.
	 */
	@Override
	public String getText() {
		// The password is copied from the char array into a String.
		return new String(this.getPassword());
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isNotNull() {
		return this.notNull;
	}

	public void setNotNullColor(Color notNullColor) {
		this.notNullColor = notNullColor;
	}

	public Color getNotNullColor() {
		return this.notNullColor;
	}

	public void setNotNullText(String notNullText) {
		this.notNullText = notNullText;
	}

	public String getNotNullText() {
		return this.notNullText;
	}

	public boolean isFilled() {
		// Counts the characters without making a String, so any character, even a space, counts as
		// filled.
		return this.getPassword().length > 0;
	}

	public void clearField() {
		// Goes through the document, so it empties the field and fires the document's removal
		// event.
		this.setText("");
	}

	public void actionDestroy() {
		// Only action listeners are removed; other listeners stay on the field.
		java.awt.event.ActionListener[] al = this.getActionListeners();
		for (int i = 0; i < al.length; i++) {
			this.removeActionListener(al[i]);
		}
	}

	public void setABSToolTipText(String toolTip) {
		this.helpText = toolTip;
	}

	public String getABSToolTipText() {
		return this.helpText;
	}
}
