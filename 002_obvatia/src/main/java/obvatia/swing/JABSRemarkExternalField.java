/*
 * Remark field built on JABSExternalField: its editor is made editable, and an optional character
 * limit is kept by a document that truncates insertions. openDialog offers the same text in a
 * wrapped text area. The dialog's text reaches the field only through editedText and actionOk, and
 * only when the field is enabled and the remark is not read-only.
 */
package obvatia.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Field for a remark: it can be typed in the field, or in a larger text area that the button opens.
 */
public class JABSRemarkExternalField extends JABSExternalField {

	protected Component parent;

	protected int noOfCharsMax = 0;

	/** the remark may be read in the dialog but not changed */
	protected boolean remarkReadOnly = false;

	public JABSRemarkExternalField(Component parent) {
		this(parent, 0, null);
	}

	/**
	 * @param fieldName the name of the field (for its help text)
	 */
	public JABSRemarkExternalField(Component parent, int noOfCharsMax, String fieldName) {
		super();
		this.parent = parent;
		this.setFieldName(fieldName);
		this.editor.setEditable(true);
		this.editor.setFocusable(true);
		this.setNoOfCharsMax(noOfCharsMax);
	}

	public void setNoOfCharsMax(int noOfCharsMax) {
		this.noOfCharsMax = noOfCharsMax;
		if (noOfCharsMax > 0) {
			// Replacing the document drops whatever text the editor held, so the limit is set
			// before any text. A limit of 0 or less leaves the current document in place.
			this.editor.setDocument(new javax.swing.text.PlainDocument() {
				@Override
				public void insertString(int offs, String str, javax.swing.text.AttributeSet a) throws javax.swing.text.BadLocationException {
					if (str != null && this.getLength() + str.length() > JABSRemarkExternalField.this.noOfCharsMax) {
						// For example, with a limit of 10 and 8 characters present, pasting
						// "abcde" inserts only "ab".
						str = str.substring(0, Math.max(0, JABSRemarkExternalField.this.noOfCharsMax - this.getLength()));
					}
					super.insertString(offs, str, a);
				}
			});
		}
	}

	/**
	 * Edits the remark in a text area.
	 */
	@Override
	public void openDialog() {
		JABSTextArea area = new JABSTextArea(8, 40);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setNoOfChars(this.noOfCharsMax);
		area.setText(this.getText());
		area.setEditable(this.isEnabled() && !this.remarkReadOnly);
		JScrollPane sp = new JScrollPane(area);
		sp.setPreferredSize(new Dimension(400, 200));
		// Cancel, or a disabled or read-only field, discards whatever was typed in the area.
		if (JOptionPane.showConfirmDialog(this.parent, sp, null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
				&& this.isEnabled() && !this.remarkReadOnly) {
			this.editedText = area.getText();
			this.actionOk();
		}
	}

	/** the remark typed in the dialog, taken over by actionOk */
	protected String editedText;

	/**
	 * The remark dialog was accepted: the remark typed becomes the text of the field.
	 */
	public void actionOk() {
		this.setText(this.editedText);
	}

	public void setRemarkReadOnly(boolean remarkReadOnly) {
		this.remarkReadOnly = remarkReadOnly;
	}

	public boolean isRemarkReadOnly() {
		return this.remarkReadOnly;
	}

	/**
	 * Puts the caret of the field at the position (0 shows the start of a long remark).
	 */
	public void setCaretPosition(int position) {
		// Clamped to the document length, because a position past the end makes setCaretPosition
		// throw.
		this.getEditor().setCaretPosition(Math.min(position, this.getEditor().getDocument().getLength()));
	}
}
