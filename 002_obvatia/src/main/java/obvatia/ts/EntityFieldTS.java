/*
 * Holds one text field and the screen it reports to: setText and the subclass's processText lead
 * to fireStateChanged, which calls the screen's stateChanged. setParent must come before any text
 * is processed, or the changes go unreported. The display methods place the field in a grid panel
 * and return the next free row, so calls can be chained.
 */
package obvatia.ts;

import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

import obvatia.swing.ABSGridBagPanel;

/**
 * A field of a ScreenEntityFieldsTS: a text field (given by the subclass) whose text (typed, scanned or
 * confirmed on the keypad) is turned into an entity by processText; the screen is told through stateChanged, with the
 * field as source.
 */
public abstract class EntityFieldTS {

	private final JTextField textField;
	private ScreenEntityFieldsTS parent;
	private boolean focused;

	protected EntityFieldTS(JTextField textField) {
		this.textField = textField;
	}

	public void setParent(ScreenEntityFieldsTS parent) {
		this.parent = parent;
	}

	public ScreenEntityFieldsTS getParent() {
		return parent;
	}

	public JTextField getTextField() {
		return textField;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
		// Only gaining focus moves the keyboard focus; losing it just records the flag.
		if (focused) {
			textField.requestFocusInWindow();
		}
	}

	public boolean isFocused() {
		return focused;
	}

	public void setEnabled(boolean enabled) {
		textField.setEnabled(enabled);
	}

	/**
	 * Shows the text and processes it as if it were scanned.
	 */
	public void setText(String text) {
		textField.setText(text);
		processText(text);
	}

	/**
	 * Turns the text into the field's entity and tells the screen (fireStateChanged).
	 */
	protected abstract void processText(String text);

	public void clear() {
		// Clearing does not call processText, so the screen is not told.
		textField.setText("");
	}

	/**
	 * Places the text field at the row and column given.
	 *
	 * @return the next free row
	 */
	public int display(int row, int column, ABSGridBagPanel panel) {
		panel.addComponent(textField, row, column, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		return row + 1;
	}

	/**
	 * Places the label on a row and the text field below it, over the width given.
	 *
	 * @return the next free row
	 */
	public int displayWithLabel(int row, int column, int width, int height, ABSGridBagPanel panel, Component label) {
		panel.addComponent(label, row, column, width, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		// The label takes one row and the field the rest, at least one: height 3 gives the field 2
		// rows and returns row+3, while height 1 still returns row+2.
		panel.addComponent(textField, row + 1, column, width, height - 1 > 0 ? height - 1 : 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		return row + Math.max(height, 2);
	}

	protected void fireStateChanged() {
		// Without a parent the change goes nowhere.
		if (parent != null) {
			parent.stateChanged(new ChangeEvent(this));
		}
	}
}
