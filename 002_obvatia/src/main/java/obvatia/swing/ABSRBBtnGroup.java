/*
 * Builds one radio button per option of the model and keeps them in a ButtonGroup, together with a
 * hidden button that stands for no choice. Two states exist side by side. The buttons' own
 * selection is what getSelectedValue reads. The field selectedValue is updated by select and
 * supplies the old value of the BUTTON_SELECT property change. Clicks arrive through the
 * per-button listeners with their ActionEvent, so they also reach the group's action listeners.
 * setSelectedValue and setSelectedValueNone pass null and only fire the property change.
 */
package obvatia.swing;

import obvatia.bl.customer.ComplianceRuleDTO;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A group of radio buttons made from an ABSRBBtnGroupModel; one button per option, found by the option
 * value. A choice that changes the value (the user's or setSelectedValue's; the first one always does)
 * fires the property BUTTON_SELECT (old and new value); one the user makes also fires the action
 * listeners. The buttons are laid out in this panel, or by the screen one by one (getRBButton).
 */
public class ABSRBBtnGroup extends JPanel {

	/** the name the screens listen for (JIssueGarments, JDeliveryVariationsChild compare it) */
	public static final String BUTTON_SELECT = "selectedValue";

	/** the value of no selection */
	public static final int NONE = -1;

	protected ABSRBBtnGroupModel model;

	protected ButtonGroup buttonGroup = new ButtonGroup();

	/**
	 * Same index order as the model's optionValues; getRBButton and getSelectedValue rely on that.
	 */
	protected JABSRadioButton[] buttons;

	/** hidden button selected to show no selection */
	protected JRadioButton noneButton = new JRadioButton();

	/**
	 * Last value passed to select; it can differ from the button shown, for example right after
	 * construction or after a screen selects a button directly.
	 */
	protected int selectedValue = NONE;

	protected ArrayList actionListeners = new ArrayList();

	public ABSRBBtnGroup(ABSRBBtnGroupModel model) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		this.model = model;
		int n = model.getNoOfOptions();
		this.buttons = new JABSRadioButton[n];
		for (int i = 0; i < n; i++) {
			// The final copy lets each listener report its own option value.
			final int value = model.optionValues[i];
			JABSRadioButton rb = new JABSRadioButton(model.optionText[i]);
			rb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ABSRBBtnGroup.this.select(value, e);
				}
			});
			this.buttons[i] = rb;
			this.buttonGroup.add(rb);
			this.add(rb);
		}
		// The hidden button is in the group but never added to the panel; a ButtonGroup keeps only
		// one button selected, so selecting it deselects every visible button.
		this.buttonGroup.add(this.noneButton);
		this.noneButton.setSelected(true);
		// a group shows its first option chosen (setSelectedValueNone clears the choice); no value is set yet
		if (n > 0) {
			// The first button shows as chosen while selectedValue stays NONE, so the first select
			// call fires BUTTON_SELECT from -1, even for the first option's value.
			this.buttons[0].setSelected(true);
		}
	}

	public ABSRBBtnGroupModel getModel() {
		return this.model;
	}

	/**
	 * The button of the option with the value, null if none.
	 */
	public JABSRadioButton getRBButton(int value) {
		for (int i = 0; i < this.buttons.length; i++) {
			// Linear search; with duplicate values the first matching button is returned.
			if (this.model.optionValues[i] == value) {
				return this.buttons[i];
			}
		}
		return null;
	}

	public int getNoOfOptions() {
		return this.buttons.length;
	}

	public int getSelectedValue() {
		// the selected button tells (screens also select a button directly: getRBButton(n).setSelected(true))
		for (int i = 0; i < this.buttons.length; i++) {
			if (this.buttons[i].isSelected()) {
				return this.model.optionValues[i];
			}
		}
		// No visible button is selected, as after setSelectedValueNone.
		return NONE;
	}

	public void setSelectedValue(int value) {
		JRadioButton rb = this.getRBButton(value);
		// An unknown value clears the choice rather than keeping the old one.
		if (rb == null) {
			this.setSelectedValueNone();
			return;
		}
		rb.setSelected(true);
		this.select(value, null);
	}

	public void setSelectedValueNone() {
		this.noneButton.setSelected(true);
		this.select(NONE, null);
	}

	public boolean isSelectedValueNone() {
		return this.getSelectedValue() == NONE;
	}

	public void deselectAll() {
		this.setSelectedValueNone();
	}

	public void setOptionEnabled(int value, boolean enabled) {
		JRadioButton rb = this.getRBButton(value);
		if (rb != null) {
			rb.setEnabled(enabled);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling the group also re-enables options switched off by setOptionEnabled.
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].setEnabled(enabled);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// buttons is assigned only after the JPanel constructor has run, so a call before that
		// finds it null.
		if (this.buttons != null) {
			for (int i = 0; i < this.buttons.length; i++) {
				this.buttons[i].setVisible(visible);
			}
		}
	}

	public void addActionListener(ActionListener l) {
		this.actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		this.actionListeners.remove(l);
	}

	protected void select(int value, ActionEvent e) {
		int old = this.selectedValue;
		this.selectedValue = value;
		// Equal values fire nothing: choosing value 3 twice fires once.
		if (old != value) {
			this.firePropertyChange(BUTTON_SELECT, old, value);
		}
		if (e != null) {
			// The action command is the value as text, such as "3", and the source is the group,
			// not the button.
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(value));
			// Listeners are called on a copy, so one of them may add or remove listeners while
			// being notified.
			for (Iterator it = new ArrayList(this.actionListeners).iterator(); it.hasNext();) {
				((ActionListener) it.next()).actionPerformed(ae);
			}
		}
	}

	/**
	 * Access right of the user for the options: 0 may change them, 1 only sees them, 2 does not see them.
	 */
	public void setAccessRights(Integer accessRight) {
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].setAccessRight(accessRight);
		}
		// super.setVisible hides the panel without touching the buttons' own visibility; any other
		// right leaves the panel's visibility as it was.
		if (accessRight != null && accessRight.intValue() == 2) {
			super.setVisible(false);
		}
	}

	/**
	 * The rule of the contract for the options (see JABSRadioButton).
	 */
	public void setComplianceRuleDTO(ComplianceRuleDTO complianceRuleDTO) {
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].setComplianceRuleDTO(complianceRuleDTO);
		}
	}
}
