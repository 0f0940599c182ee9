/*
 * Adds to a Swing check box the data-entry field contract: name, mandatory flag and help text. It
 * also adds two restrictions, an access right and a compliance rule, which the overridden
 * setEnabled and setVisible apply on every call. Once a default value is set, an item listener
 * keeps the text bold while the selection differs from it. actionDestroy removes all action and
 * item listeners, including that one.
 */
package obvatia.swing;

import obvatia.bl.customer.ComplianceRuleDTO;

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
		// Modes 4 and 5 keep the current selection; any value outside 0 to 5 changes nothing.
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
		// So a mandatory check box always passes a filled check, whether ticked or not.
		return true;
	}

	public void clearField() {
		// When the box was ticked, this fires the item listeners, so with a default of true the
		// text turns bold.
		this.setSelected(false);
	}

	public void actionDestroy() {
		// This also removes the default-value listener, so after it the bolding no longer follows
		// the selection.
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

	protected Integer accessRight;

	protected ComplianceRuleDTO complianceRuleDTO;

	/**
	 * Access right of the user for the field: 0 may change it, 1 only sees it, 2 does not see it.
	 */
	public void setAccessRight(Integer accessRight) {
		this.accessRight = accessRight;
		// Feeds the current state back through the overridden setters, so a new restriction
		// applies at once. Because the current state is passed in, lifting a restriction does not
		// turn the box back on by itself; a later setEnabled(true) or setVisible(true) does. Null
		// means no restriction.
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
			// Example: right 1 or 2 disables the box whatever the caller asks.
			enabled = enabled && this.accessRight.intValue() == 0;
		}
		if (this.complianceRuleDTO != null && this.complianceRuleDTO.getComplianceRule() != null) {
			int rule = this.complianceRuleDTO.getComplianceRule().intValue();
			// Example: rule 1 with a user outside the contract's group disables the box and, if it
			// would otherwise be enabled, shows the rule's tooltip. Rule 0 or a same-group user
			// leaves it enabled and clears any tooltip. Any other rule value disables it.
			boolean allowed = rule == 0 || (rule == 1 && this.complianceRuleDTO.isSameUserGroup());
			this.setToolTipText(enabled && !allowed ? this.complianceRuleDTO.getComplianceRuleToolTip() : null);
			enabled = enabled && allowed;
		}
		super.setEnabled(enabled);
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.accessRight != null) {
			visible = visible && this.accessRight.intValue() != 2;
		}
		super.setVisible(visible);
	}

	protected Boolean defaultValue;

	/**
	 * The default of the field (a system setting): while the box differs from it, its text is bold.
	 */
	public void setDefaultValue(boolean defaultValue) {
		// The listener is added only on the first call, so repeated calls change the default
		// without stacking listeners.
		if (this.defaultValue == null) {
			this.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					JABSCheckBox.this.showDifferenceFromDefault();
				}
			});
		}
		this.defaultValue = Boolean.valueOf(defaultValue);
		this.showDifferenceFromDefault();
	}

	private void showDifferenceFromDefault() {
		if (this.defaultValue == null || this.getFont() == null) {
			return;
		}
		// Example: with a default of true and the box unticked the text is bold; ticking it again
		// makes it plain.
		boolean differs = this.isSelected() != this.defaultValue.booleanValue();
		this.setFont(this.getFont().deriveFont(differs ? java.awt.Font.BOLD : java.awt.Font.PLAIN));
	}
}
