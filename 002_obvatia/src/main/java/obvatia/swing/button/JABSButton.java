/*
 * Base button of the screens that narrows its enabled and visible state by rules set on it. Every
 * setEnabled and setVisible call goes through the overrides, including the ones the setters make
 * to re-apply the current state. The access right, the compliance rule and the allows-enabled flag
 * can each only turn the button off. The three-argument constructor builds the standard buttons of
 * the subclasses from a resource key and an icon file.
 */
package obvatia.swing.button;

import obvatia.bl.customer.ComplianceRuleDTO;

import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Button of the screens. A tool bar button shows its text under the icon; a button that is not TAB
 * traverseable is skipped by the keyboard focus. The standard buttons (OK, Cancel, ...) take their text
 * from StandardButtons_Res and their icon from /obvatia/icons; setABSText() makes the text a screen gave
 * the button its standard text.
 */
public class JABSButton extends JButton {

	/**
	 * Standard text of the button. The standard-button constructor also uses it as the tooltip.
	 */
	protected String absText;

	protected boolean withinToolBar = false;

	public JABSButton() {
		super();
	}

	public JABSButton(boolean withinToolBar) {
		super();
		this.setWithinToolBar(withinToolBar);
	}

	public JABSButton(String text) {
		super(text);
		this.absText = text;
		// as one of a JOptionPane's options (MainFrame's message at log-on) the button is the pane's answer
		this.addActionListener(e -> {
			// getAncestorOfClass yields null outside a JOptionPane. The contains check limits this
			// to buttons passed as the pane's options, so a button merely placed in a pane's
			// message never becomes the pane's value.
			JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, this);
			if (pane != null && pane.getOptions() != null && Arrays.asList(pane.getOptions()).contains(this))
				pane.setValue(this);
		});
	}

	/**
	 * A standard button: text from StandardButtons_Res (key), icon from /obvatia/icons (iconName, may be null).
	 */
	public JABSButton(boolean withinToolBar, String key, String iconName) {
		// Calls the one-argument constructor first, so the tool-bar layout is set before the text
		// and icon are.
		this(withinToolBar);
		// The resource text is both label and tooltip. The tooltip can later be cleared by
		// setEnabled once a compliance rule is set.
		this.absText = ABSResourceBundle.getBundle("StandardButtons_Res").getString(key);
		this.setText(this.absText);
		this.setToolTipText(this.absText);
		if (iconName != null) {
			this.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/" + iconName));
		}
	}

	/**
	 * In a tool bar the text sits centred under the icon, with a 1-pixel margin and no focus ring;
	 * elsewhere it follows the icon. Switching back to false does not undo the margin or the focus
	 * painting.
	 */
	public void setWithinToolBar(boolean withinToolBar) {
		this.withinToolBar = withinToolBar;
		if (withinToolBar) {
			this.setHorizontalTextPosition(SwingConstants.CENTER);
			this.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.setMargin(new Insets(1, 1, 1, 1));
			this.setFocusPainted(false);
		} else {
			this.setHorizontalTextPosition(SwingConstants.TRAILING);
			this.setVerticalTextPosition(SwingConstants.CENTER);
		}
	}

	/**
	 * With focusability off the button leaves TAB traversal and cannot take the keyboard focus at
	 * all.
	 */
	public void setTABTraverseable(boolean traverseable) {
		this.setFocusable(traverseable);
	}

	/**
	 * The text the button has now (set by the screen) becomes its standard text; without one, the
	 * standard text is put back.
	 */
	public void setABSText() {
		// Example: a screen calls setText("Apply") and then setABSText(), and "Apply" becomes the
		// standard text. Only after setText(null) does the stored standard text come back.
		if (this.getText() != null) {
			this.absText = this.getText();
		}
		this.setText(this.absText);
	}

	public String getABSText() {
		return this.absText;
	}

	protected Integer accessRight;

	protected ComplianceRuleDTO complianceRuleDTO;

	/**
	 * Access right of the user for the field: 0 may change it, 1 only sees it, 2 does not see it.
	 */
	public void setAccessRight(Integer accessRight) {
		// Re-applying the current state through the overrides can only keep it or narrow it.
		// isEnabled() already returns the filtered value, so a button turned off by right 1 stays
		// off after a change to right 0 until setEnabled(true) is called again.
		this.accessRight = accessRight;
		this.setEnabled(this.isEnabled());
		this.setVisible(this.isVisible());
	}

	/**
	 * The rule of the contract for the field: 0 may be changed, 1 only by the contract's maintenance
	 * group; otherwise not (the tooltip of the rule tells why).
	 */
	public void setComplianceRuleDTO(ComplianceRuleDTO complianceRuleDTO) {
		// Like setAccessRight, this re-applies the current state, which can only stay the same or
		// be lowered.
		this.complianceRuleDTO = complianceRuleDTO;
		this.setEnabled(this.isEnabled());
	}

	/** true: the button stays disabled whatever it is set to, until allowed again */
	protected boolean enabledNotAllowed;

	/** Whether the button may be enabled; a button not allowed stays disabled. */
	public void setAllowsEnabled(boolean allowsEnabled) {
		// Allowing again only clears the flag. The button stays disabled until setEnabled(true) is
		// called.
		this.enabledNotAllowed = !allowsEnabled;
		if (!allowsEnabled) {
			super.setEnabled(false);
		}
	}

	public boolean isAllowsEnabled() {
		return !this.enabledNotAllowed;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only access right 0 lets the button be enabled; rights 1 and 2 turn it off.
		if (this.accessRight != null) {
			enabled = enabled && this.accessRight.intValue() == 0;
		}
		if (this.complianceRuleDTO != null && this.complianceRuleDTO.getComplianceRule() != null) {
			int rule = this.complianceRuleDTO.getComplianceRule().intValue();
			// Example: rule 1 with a user of another group, or any rule other than 0 and 1, gives
			// allowed false. If enabling was asked for, the tooltip becomes the rule's explanation
			// and the button is disabled. Otherwise the tooltip is set to null, which drops the
			// standard tooltip from the constructor.
			boolean allowed = rule == 0 || (rule == 1 && this.complianceRuleDTO.isSameUserGroup());
			this.setToolTipText(enabled && !allowed ? this.complianceRuleDTO.getComplianceRuleToolTip() : null);
			enabled = enabled && allowed;
		}
		// The allows-enabled flag is applied last, after the tooltip choice, so a button blocked
		// by it still carries the rule's tooltip.
		super.setEnabled(enabled && !this.enabledNotAllowed);
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.accessRight != null) {
			// Only right 2 hides the button; rights 0 and 1 leave visibility to the caller.
			visible = visible && this.accessRight.intValue() != 2;
		}
		super.setVisible(visible);
	}

	/**
	 * The access right set on the button; -1 when none was set.
	 */
	public int getAccessLevel() {
		return this.accessRight == null ? -1 : this.accessRight.intValue();
	}
}
