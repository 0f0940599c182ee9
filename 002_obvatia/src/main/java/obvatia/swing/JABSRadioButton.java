/*
 * Radio button whose enabled and visible state is limited by a user access right and a contract
 * compliance rule. Each setter stores its restriction and then calls setEnabled or setVisible with
 * the current state. The overrides then combine what the screen asks for with the restrictions,
 * and a null right or rule leaves the request unchanged.
 */
package obvatia.swing;

import obvatia.bl.customer.ComplianceRuleDTO;

import javax.swing.JRadioButton;

/**
 * Radio button of the data-entry screens.
 */
public class JABSRadioButton extends JRadioButton {

	public JABSRadioButton() {
		super();
	}

	public JABSRadioButton(String text) {
		super(text);
	}

	protected Integer accessRight;

	protected ComplianceRuleDTO complianceRuleDTO;

	/**
	 * Access right of the user for the field: 0 may change it, 1 only sees it, 2 does not see it.
	 */
	public void setAccessRight(Integer accessRight) {
		this.accessRight = accessRight;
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
			enabled = enabled && this.accessRight.intValue() == 0;
		}
		if (this.complianceRuleDTO != null && this.complianceRuleDTO.getComplianceRule() != null) {
			int rule = this.complianceRuleDTO.getComplianceRule().intValue();
			boolean allowed = rule == 0 || (rule == 1 && this.complianceRuleDTO.isSameUserGroup());
			// The rule's tooltip is shown only when the rule alone disables the button, and is
			// cleared otherwise. For example, rule 1 with isSameUserGroup false disables the
			// button and shows why, and rule 2 always disables it.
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
}
