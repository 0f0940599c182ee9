/*
 * Single-line entry field whose ABSDocument filters each insertion: it upper-cases when asked,
 * cuts the string to what fits under the character limit, then lets isAccepted reject the
 * resulting text, which here means any non-digit when digits only is set. Every change of the
 * document recolours a required, enabled, editable empty field through updateNotNullBackground and
 * is passed on as a "text" property change. Whether the field may be enabled combines the caller's
 * wish, an access right and a contract compliance rule, all checked again in setEnabled so every
 * later enable request keeps those limits.
 */
package obvatia.swing;

import obvatia.bl.customer.ComplianceRuleDTO;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field of the data-entry screens: it can limit the number of characters, turn what is typed to
 * upper case or accept digits only, and shows a mandatory field that is still empty in the not-null colour.
 */
public class JABSTextField extends JTextField implements ABSDataEntryField {

	protected String fieldName;
	protected boolean notNull = false;
	protected Color notNullColor;
	protected String notNullText;
	protected String helpText;

	protected int noOfChars = 0;
	protected boolean uppercase = false;
	protected boolean allowOnlyDigits = false;

	/**
	 * Null means no access restriction, 0 allows enabling, and any other value keeps setEnabled
	 * from turning the field on.
	 */
	protected Integer accessRights;

	/** whether text can be typed in the field (as set with setEditable) */
	protected boolean editable = true;

	public JABSTextField() {
		this(0);
	}

	public JABSTextField(int columns) {
		super(columns);
		this.setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
		this.setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));
		// each change of the text is told to the screens as a "text" property change
		this.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				// The old value is always null, so the event is never suppressed as unchanged and
				// listeners get the full new text.
				JABSTextField.this.firePropertyChange("text", null, JABSTextField.this.getText());
			}

			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				JABSTextField.this.firePropertyChange("text", null, JABSTextField.this.getText());
			}

			public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
		});
	}

	/**
	 * A field keeps the width the screen gave it (its preferred size or its columns) when its panel is
	 * narrower than the layout would like, rather than shrinking to a caret's width.
	 */
	@Override
	public Dimension getMinimumSize() {
		// Example: a field built with 10 columns and no minimum set reports its preferred size as
		// its minimum; with no columns and no preferred size, or with an explicit minimum, the
		// normal minimum applies.
		if (!this.isMinimumSizeSet() && (this.isPreferredSizeSet() || this.getColumns() > 0)) {
			return this.getPreferredSize();
		}
		return super.getMinimumSize();
	}

	@Override
	protected Document createDefaultModel() {
		return new ABSDocument();
	}

	/**
	 * Limits the text to the number of characters (0: no limit).
	 */
	public void setNoOfChars(int noOfChars) {
		this.noOfChars = noOfChars;
	}

	public int getNoOfChars() {
		return this.noOfChars;
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		super.setEditable(editable);
	}

	/**
	 * Enables or disables the label that names this field (JLabel.setLabelFor), as the field.
	 */
	public void enableOrDisableLabel(boolean enabled) {
		Object label = this.getClientProperty("labeledBy");
		if (label instanceof javax.swing.JLabel) {
			((javax.swing.JLabel) label).setEnabled(enabled);
		}
	}

	public void setUppercase(boolean uppercase) {
		this.uppercase = uppercase;
	}

	public void setAllowOnlyDigits(boolean allowOnlyDigits) {
		this.allowOnlyDigits = allowOnlyDigits;
	}

	/**
	 * Access right 0 allows editing; any other value keeps the field disabled.
	 */
	public void setAccessRights(Integer accessRights) {
		this.accessRights = accessRights;
		// Only disables: passing 0 or null leaves the enabled state as it was, while later
		// setEnabled calls apply the stored right.
		if (accessRights != null && accessRights.intValue() != 0) {
			super.setEnabled(false);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (this.accessRights != null) {
			// A nonzero right forces false whatever the caller asked.
			enabled = enabled && this.accessRights.intValue() == 0;
		}
		enabled = enabled && this.isAllowedByComplianceRule(enabled);
		super.setEnabled(enabled);
		// Refreshed here because a field that becomes disabled loses the not-null colour and one
		// enabled again may need it.
		this.updateNotNullBackground();
	}

	@Override
	public void setText(String t) {
		super.setText(t);
		// The document already refreshes the colour on each remove and insert, but this call
		// covers the final state after the whole replacement.
		this.updateNotNullBackground();
	}

	/**
	 * The background shows the not-null colour while a mandatory enabled field is empty.
	 */
	protected void updateNotNullBackground() {
		// Without a not-null colour from the look and feel the background is never touched.
		if (this.notNullColor == null) {
			return;
		}
		Color normal = UIManager.getColor("TextField.background");
		if (this.notNull && this.isEnabled() && this.isEditable() && !this.isFilled()) {
			super.setBackground(this.notNullColor);
		} else if (this.getBackground() == null || this.getBackground().equals(this.notNullColor)) {
			super.setBackground(normal);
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
		this.updateNotNullBackground();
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
		// Strips every action and focus listener the field has, whoever added them; the document
		// listener added by the constructor stays.
		java.awt.event.ActionListener[] al = this.getActionListeners();
		for (int i = 0; i < al.length; i++) {
			this.removeActionListener(al[i]);
		}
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

	/**
	 * Decides whether the text may take the string inserted (after upper-casing when asked); the
	 * number fields narrow this further.
	 */
	protected boolean isAccepted(String newText) {
		if (this.allowOnlyDigits) {
			for (int i = 0; i < newText.length(); i++) {
				if (!Character.isDigit(newText.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Document that applies the rules of the field to every insertion.
	 */
	protected class ABSDocument extends PlainDocument {

		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null) {
				return;
			}
			if (JABSTextField.this.uppercase) {
				// Upper-casing comes before the length check, so the limit is applied to the
				// string that is really stored.
				str = str.toUpperCase();
			}
			if (JABSTextField.this.noOfChars > 0 && this.getLength() + str.length() > JABSTextField.this.noOfChars) {
				// Example: limit 5 with 3 characters present and "abcd" pasted keeps "ab"; with 5
				// present Math.max yields 0 and nothing is inserted.
				str = str.substring(0, Math.max(0, JABSTextField.this.noOfChars - this.getLength()));
				if (str.length() == 0) {
					return;
				}
			}
			String current = this.getText(0, this.getLength());
			String newText = current.substring(0, offs) + str + current.substring(offs);
			// The check sees the truncated string, and a failed check discards it whole: with
			// digits only, pasting "4x" into "12" inserts nothing.
			if (!JABSTextField.this.isAccepted(newText)) {
				return;
			}
			super.insertString(offs, str, a);
			JABSTextField.this.updateNotNullBackground();
		}

		@Override
		public void remove(int offs, int len) throws BadLocationException {
			super.remove(offs, len);
			// Removal needs no rules but can empty a required field, so the colour is checked
			// again.
			JABSTextField.this.updateNotNullBackground();
		}
	}

	protected ComplianceRuleDTO complianceRuleDTO;

	/**
	 * The same as setAccessRights.
	 */
	public void setAccessRight(Integer accessRight) {
		this.setAccessRights(accessRight);
	}

	/**
	 * The rule of the contract for the field: 0 may be changed, 1 only by the contract's maintenance
	 * group; otherwise not (the tooltip of the rule tells why).
	 */
	public void setComplianceRuleDTO(ComplianceRuleDTO complianceRuleDTO) {
		this.complianceRuleDTO = complianceRuleDTO;
		// Running setEnabled again with the present state applies the new rule at once, including
		// its tooltip.
		this.setEnabled(this.isEnabled());
	}

	/**
	 * Whether the compliance rule lets the field be changed; it gives the tooltip of the rule when not.
	 */
	protected boolean isAllowedByComplianceRule(boolean enabled) {
		if (this.complianceRuleDTO == null || this.complianceRuleDTO.getComplianceRule() == null) {
			return true;
		}
		int rule = this.complianceRuleDTO.getComplianceRule().intValue();
		// Example: rule 1 passes only when isSameUserGroup is true, and a rule of 2 never passes.
		boolean allowed = rule == 0 || (rule == 1 && this.complianceRuleDTO.isSameUserGroup());
		// The rule's tooltip is shown only when the field would otherwise be enabled; every other
		// call clears the tooltip, replacing any tooltip set before.
		this.setToolTipText(enabled && !allowed ? this.complianceRuleDTO.getComplianceRuleToolTip() : null);
		return allowed;
	}
}
