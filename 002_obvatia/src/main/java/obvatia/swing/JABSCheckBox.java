package obvatia.swing;

import java.awt.Color;

import javax.swing.JCheckBox;

/**
 * Check box of the data-entry screens.
 */
public class JABSCheckBox extends JCheckBox implements ABSDataEntryField {

	protected String fieldName;
	protected boolean notNull = false;
	protected Color notNullColor;
	protected String notNullText;
	protected String helpText;

	public JABSCheckBox() {
		super();
	}

	public JABSCheckBox(String text) {
		super(text);
	}

	/**
	 * Sets selection and lock from a mode: 0 not selected and locked, 1 selected and locked, 2 not
	 * selected and free, 3 selected and free, 4 locked as it is, 5 free as it is.
	 */
	public void setEnabledSelected(int mode) {
		switch (mode) {
		case 0:
			this.setSelected(false);
			this.setEnabled(false);
			break;
		case 1:
			this.setSelected(true);
			this.setEnabled(false);
			break;
		case 2:
			this.setSelected(false);
			this.setEnabled(true);
			break;
		case 3:
			this.setSelected(true);
			this.setEnabled(true);
			break;
		case 4:
			this.setEnabled(false);
			break;
		case 5:
			this.setEnabled(true);
			break;
		default:
			break;
		}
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

	/**
	 * A check box always holds a value (selected or not).
	 */
	public boolean isFilled() {
		return true;
	}

	public void clearField() {
		this.setSelected(false);
	}

	public void actionDestroy() {
		java.awt.event.ActionListener[] al = this.getActionListeners();
		for (int i = 0; i < al.length; i++) {
			this.removeActionListener(al[i]);
		}
		java.awt.event.ItemListener[] il = this.getItemListeners();
		for (int i = 0; i < il.length; i++) {
			this.removeItemListener(il[i]);
		}
	}

	public void setABSToolTipText(String toolTip) {
		this.helpText = toolTip;
	}

	public String getABSToolTipText() {
		return this.helpText;
	}
}
