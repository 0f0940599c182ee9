/*
 * Multi-line entry field whose document checks every insertion against three optional limits:
 * total characters, number of lines and characters per line, each switched off at 0. The document
 * built in createDefaultModel rebuilds the text as it would be after the insertion and asks
 * isAccepted, which drops the whole insertion if any limit is exceeded. Leaving the field runs
 * validateText, which paints a required empty field in the not-null colour taken from the
 * look-and-feel defaults.
 */
package obvatia.swing;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text area of the data-entry screens; it can limit the number of characters, of lines and of
 * characters per line.
 */
public class JABSTextArea extends JTextArea implements ABSDataEntryField {

	protected String fieldName;
	protected boolean notNull = false;
	protected Color notNullColor;
	protected String notNullText;
	protected String helpText;

	/**
	 * The limits start at 0, which isAccepted treats as no limit; a setter applies only to later
	 * insertions and never trims text already present.
	 */
	protected int noOfChars = 0;
	protected int maxLines = 0;
	protected int maxCharsPerLine = 0;

	public JABSTextArea() {
		this(0, 0);
	}

	public JABSTextArea(int rows, int columns) {
		super(rows, columns);
		this.setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
		this.setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));
		this.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent e) {
				// Focus loss is the only trigger of the colour check, so setText or clearField
				// alone do not recolour the field.
				JABSTextArea.this.validateText();
			}
		});
	}

	/**
	 * Checks the text when the field is left: a required field without text gets the not-null
	 * colour.
	 */
	protected void validateText() {
		if (this.notNull && !this.isFilled() && this.notNullColor != null) {
			this.setBackground(this.notNullColor);
		} else {
			// Every other case, including a required field that has text, gets the look-and-feel
			// text-area background back, so a custom background set earlier is replaced on each
			// focus loss.
			this.setBackground(UIManager.getColor("TextArea.background"));
		}
	}

	@Override
	protected Document createDefaultModel() {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) {
					return;
				}
				// The candidate text is the present text with str spliced in at offs, e.g. "ab"
				// with "X" at 1 gives "aXb"; an insertion that fails is discarded whole rather
				// than cut down.
				String current = this.getText(0, this.getLength());
				String newText = current.substring(0, offs) + str + current.substring(offs);
				if (!JABSTextArea.this.isAccepted(newText)) {
					return;
				}
				super.insertString(offs, str, a);
			}
		};
	}

	protected boolean isAccepted(String newText) {
		if (this.noOfChars > 0 && newText.length() > this.noOfChars) {
			return false;
		}
		// The limit -1 keeps trailing empty pieces, so a final newline counts as a line: "a\nb\n"
		// gives 3 lines and fails maxLines 2.
		String[] lines = newText.split("\n", -1);
		if (this.maxLines > 0 && lines.length > this.maxLines) {
			return false;
		}
		if (this.maxCharsPerLine > 0) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() > this.maxCharsPerLine) {
					return false;
				}
			}
		}
		return true;
	}

	public void setNoOfChars(int noOfChars) {
		this.noOfChars = noOfChars;
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public void setMaxCharsPerLine(int maxCharsPerLine) {
		this.maxCharsPerLine = maxCharsPerLine;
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
		return this.getText() != null && this.getText().trim().length() > 0;
	}

	public void clearField() {
		this.setText("");
	}

	public void actionDestroy() {
		// Removes every focus listener, including the one added by the constructor, so
		// validateText no longer runs afterwards.
		java.awt.event.FocusListener[] fl = this.getFocusListeners();
		for (int i = 0; i < fl.length; i++) {
			this.removeFocusListener(fl[i]);
		}
	}

	public void setABSToolTipText(String toolTip) {
		this.helpText = toolTip;
	}

	public String getABSToolTipText() {
		return this.helpText;
	}
}
