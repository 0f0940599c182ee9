/*
 * Builds a right-aligned text-field editor whose document filters typing, then checks the finished
 * value. The factory sets up the field and the maxValue limit, getCellEditorValue turns the text
 * into an Integer, and stopCellEditing refuses a value above maxValue or one the validator
 * rejects, which keeps the table editing. Unlike the other editors here, it sets no click count,
 * so the DefaultCellEditor default for text fields applies.
 */
package obvatia.swing.table;

import obvatia.swing.ABSValidator;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Cell editor for whole numbers of at most the given number of digits. An empty cell gives null when
 * null is allowed, else 0. A validator may refuse the value, which keeps the editor open.
 */
public class NumberCellEditor extends DefaultCellEditor {

	protected ABSValidator validator;

	protected boolean nullAllowed;

	protected NumberCellEditor(JTextField textField, boolean nullAllowed) {
		super(textField);
		this.nullAllowed = nullAllowed;
	}

	public static NumberCellEditor createNumberCellEditor(int digits) {
		// Passes false for nullAllowed, so an empty cell gives 0.
		return createNumberCellEditor(digits, false);
	}

	public static NumberCellEditor createNumberCellEditor(final int digits, boolean nullAllowed) {
		return createNumberCellEditor(digits, nullAllowed, null, null, true);
	}

	/**
	 * A number editor of up to the digits; with a background colour for the field (none: the
	 * default), a highest value (none: no limit) and whether a negative number can be typed.
	 */
	public static NumberCellEditor createNumberCellEditor(final int digits, boolean nullAllowed, java.awt.Color background, final Long maxValue,
			final boolean allowNegative) {
		JTextField textField = new JTextField();
		if (background != null) {
			textField.setBackground(background);
		}
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		textField.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) {
					return;
				}
				StringBuffer accepted = new StringBuffer();
				for (int i = 0; i < str.length(); i++) {
					char ch = str.charAt(i);
					// Non-digits are dropped rather than refusing the whole insert; a minus is
					// kept only as the first character of an insert at the start.
					if (Character.isDigit(ch) || (allowNegative && ch == '-' && offs == 0 && i == 0)) {
						accepted.append(ch);
					}
				}
				// A leading minus gets one extra place: with 3 digits, 3 typed after -12 gives
				// -123. The check looks at the text before the insert, so a minus typed before 123
				// is refused.
				if (this.getLength() + accepted.length() > digits + (this.getLength() > 0 && this.getText(0, 1).equals("-") ? 1 : 0)) {
					return;
				}
				super.insertString(offs, accepted.toString(), a);
			}
		});
		NumberCellEditor editor = new NumberCellEditor(textField, nullAllowed);
		editor.maxValue = maxValue;
		return editor;
	}

	/** the highest value that can be typed, null for no limit */
	protected Long maxValue;

	public void setValidator(ABSValidator validator) {
		this.validator = validator;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// Replaces the text the superclass set with the value's own text, empty for null, and
		// selects it so typing overwrites it.
		field.setText(value == null ? "" : value.toString());
		field.selectAll();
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

	@Override
	public Object getCellEditorValue() {
		String text = ((JTextField) this.getComponent()).getText().trim();
		if (text.length() == 0 || text.equals("-")) {
			return this.nullAllowed ? null : Integer.valueOf(0);
		}
		try {
			// Integer.valueOf fails beyond the int range, for example with ten digits allowed, and
			// such text gives 0.
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return Integer.valueOf(0);
		}
	}

	@Override
	public boolean stopCellEditing() {
		Object value = this.getCellEditorValue();
		// Values are compared as long; a null from an empty cell passes this check.
		if (this.maxValue != null && value instanceof Number && ((Number) value).longValue() > this.maxValue.longValue()) {
			return false;
		}
		// The validator gets a fresh conversion of the same text.
		if (this.validator != null && !this.validator.validateObject(this.getCellEditorValue())) {
			return false;
		}
		return super.stopCellEditing();
	}
}
