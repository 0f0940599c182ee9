/*
 * A JSpinner on a SpinnerNumberModel for int values that also serves as an ABSDataEntryField,
 * carrying a field name, a mandatory flag with its colour and text from UIManager, and a help
 * text. setValue normalises every value: null becomes the minimum, and other Number types become
 * Integer. The enabled and visible states pass through the access right and the compliance rule,
 * and their setters apply the current state again so a new right takes effect. An optional default
 * value makes the text bold while the value differs from it.
 */
package obvatia.swing;

import obvatia.bl.customer.ComplianceRuleDTO;

import java.awt.Color;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

/**
 * Spinner for a whole number between a minimum and a maximum. The label names the field (its
 * accessible name).
 */
public class JABSSpinField extends JSpinner implements ABSDataEntryField {

	protected String fieldName;
	protected boolean notNull = false;
	protected Color notNullColor;
	protected String notNullText;
	protected String helpText;
	protected String label;

	protected SpinnerNumberModel numberModel;

	public JABSSpinField() {
		// The model starts at value 0, with range 0 to Integer.MAX_VALUE and step 1.
		super(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		// The cast holds because the constructor passes a SpinnerNumberModel; the field gives
		// direct access to minimum, maximum and step.
		this.numberModel = (SpinnerNumberModel) this.getModel();
		this.setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
		this.setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));
	}

	public void setMinMaxValues(int min, int max) {
		// The bounds are set first and the current value is clamped after, since the model does
		// not move the value itself. Example: value 50 with setMinMaxValues(0, 10) becomes 10.
		this.numberModel.setMinimum(Integer.valueOf(min));
		this.numberModel.setMaximum(Integer.valueOf(max));
		int value = this.getIntValue();
		if (value < min) {
			this.setIntValue(min);
		} else if (value > max) {
			this.setIntValue(max);
		}
	}

	public int getMinValue() {
		return ((Number) this.numberModel.getMinimum()).intValue();
	}

	public int getMaxValue() {
		return ((Number) this.numberModel.getMaximum()).intValue();
	}

	/**
	 * The value as shown in the field.
	 */
	public String getText() {
		JFormattedTextField tf = this.getTextField();
		// Without a DefaultEditor text field, the int value is shown as text instead.
		return tf == null ? String.valueOf(this.getIntValue()) : tf.getText();
	}

	public void setSpinStep(int step) {
		this.numberModel.setStepSize(Integer.valueOf(step));
	}

	public int getIntValue() {
		// a number typed but not yet committed (the field still has the focus) counts
		try {
			// commitEdit pushes the typed text into the model, so a number typed but not yet
			// committed is the one returned.
			this.commitEdit();
		} catch (java.text.ParseException e) {
			// no number typed: the last value stays
		}
		Object value = this.getValue();
		// A value that is not a Number reads as 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** Sets the number typed as text (the minimum when it is empty or no number). */
	public void setNumber(String number) {
		try {
			// Surrounding spaces are trimmed. Any failure, including a null argument, sets null,
			// which setValue turns into the minimum. Example: " 12 " gives 12, and "abc" gives the
			// minimum.
			this.setIntValue(Integer.parseInt(number.trim()));
		} catch (Exception e) {
			this.setValue(null);
		}
	}

	/** Sets the number (as setIntValue). */
	public void setNumberValue(int numberValue) {
		this.setIntValue(numberValue);
	}

	public void setIntValue(int value) {
		this.setValue(Integer.valueOf(value));
	}

	/**
	 * A null value sets the minimum.
	 */
	@Override
	public void setValue(Object value) {
		if (value == null) {
			// A null value becomes the minimum, so clearing the field shows the lower bound.
			value = this.numberModel.getMinimum();
		}
		// Non-Integer numbers are turned into Integer so the model holds values of the same type
		// as its bounds. intValue truncates fractions and wraps values beyond the int range; for
		// example Long 5 becomes Integer 5.
		if (value instanceof Number && !(value instanceof Integer)) {
			value = Integer.valueOf(((Number) value).intValue());
		}
		// SpinnerNumberModel stores the value without checking it against the bounds; only
		// setMinMaxValues clamps.
		super.setValue(value);
	}

	public void setLabel(String label) {
		this.label = label;
		// The label becomes the accessible name that assistive technologies read out.
		this.getAccessibleContext().setAccessibleName(label);
	}

	public void setEditable(boolean editable) {
		JFormattedTextField tf = this.getTextField();
		if (tf != null) {
			tf.setEditable(editable);
		}
	}

	protected JFormattedTextField getTextField() {
		// Only a DefaultEditor exposes a text field; a custom editor gives null, and setEditable
		// and getText then fall back.
		if (this.getEditor() instanceof JSpinner.DefaultEditor) {
			return ((JSpinner.DefaultEditor) this.getEditor()).getTextField();
		}
		return null;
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
		// setValue replaces null by the minimum, so this stays true as long as the model has a
		// minimum.
		return this.getValue() != null;
	}

	public void clearField() {
		// Clearing sets the minimum; the field does not become empty.
		this.setValue(null);
	}

	public void actionDestroy() {
		// Removes every change listener of the spinner, including the editor's own listener and
		// the default-value listener added by setDefaultIntValue.
		javax.swing.event.ChangeListener[] cl = this.getChangeListeners();
		for (int i = 0; i < cl.length; i++) {
			this.removeChangeListener(cl[i]);
		}
	}

	public void setABSToolTipText(String toolTip) {
		this.helpText = toolTip;
	}

	public String getABSToolTipText() {
		return this.helpText;
	}

	/**
	 * Null means no restriction from the access right.
	 */
	protected Integer accessRight;

	protected ComplianceRuleDTO complianceRuleDTO;

	/**
	 * Access right of the user for the field: 0 may change it, 1 only sees it, 2 does not see it.
	 */
	public void setAccessRight(Integer accessRight) {
		this.accessRight = accessRight;
		// Passing the current states through the overrides again makes the new right take effect
		// at once.
		this.setEnabled(this.isEnabled());
		this.setVisible(this.isVisible());
	}

	/**
	 * The rule of the contract for the field: 0 may be changed, 1 only by the contract's maintenance
	 * group; otherwise not (the tooltip of the rule tells why).
	 */
	public void setComplianceRuleDTO(ComplianceRuleDTO complianceRuleDTO) {
		this.complianceRuleDTO = complianceRuleDTO;
		this.setEnabled(this.isEnabled());
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (this.accessRight != null) {
			// Only right 0 keeps the field enabled; rights 1 and 2 disable it.
			enabled = enabled && this.accessRight.intValue() == 0;
		}
		if (this.complianceRuleDTO != null && this.complianceRuleDTO.getComplianceRule() != null) {
			int rule = this.complianceRuleDTO.getComplianceRule().intValue();
			// Example: rule 1 in the same user group is allowed, rule 1 in another group is not,
			// and rule 2 never is.
			boolean allowed = rule == 0 || (rule == 1 && this.complianceRuleDTO.isSameUserGroup());
			// The rule's tooltip explains the refusal only when the field would otherwise be
			// enabled; in every other case the tooltip is cleared.
			this.setToolTipText(enabled && !allowed ? this.complianceRuleDTO.getComplianceRuleToolTip() : null);
			enabled = enabled && allowed;
		}
		super.setEnabled(enabled);
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.accessRight != null) {
			// Right 2 hides the field; rights 0 and 1 keep the visibility asked for.
			visible = visible && this.accessRight.intValue() != 2;
		}
		super.setVisible(visible);
	}

	protected Integer defaultIntValue;

	/**
	 * The default of the field (a system setting): while the value differs from it, it is shown in bold.
	 */
	public void setDefaultIntValue(int defaultIntValue) {
		// The listener is added only on the first call, while no default exists yet; later calls
		// only change the default.
		if (this.defaultIntValue == null) {
			this.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					JABSSpinField.this.showDifferenceFromDefault();
				}
			});
		}
		this.defaultIntValue = Integer.valueOf(defaultIntValue);
		this.showDifferenceFromDefault();
	}

	private void showDifferenceFromDefault() {
		java.awt.Component editor = this.getEditor();
		if (this.defaultIntValue == null || !(editor instanceof javax.swing.JSpinner.DefaultEditor)) {
			return;
		}
		javax.swing.JFormattedTextField text = ((javax.swing.JSpinner.DefaultEditor) editor).getTextField();
		// getIntValue commits typed text first. Example: with default 10, a value of 12 is shown
		// bold and 10 is shown plain.
		boolean differs = this.getIntValue() != this.defaultIntValue.intValue();
		// deriveFont with a style keeps the font's family and size.
		text.setFont(text.getFont().deriveFont(differs ? java.awt.Font.BOLD : java.awt.Font.PLAIN));
	}
}
