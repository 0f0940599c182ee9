/*
 * Yes and No toggle buttons that act as one choice. Each click sets the value of the whole group
 * and then tells the quit batch dialog: the close batch group re-checks all the dialog's buttons,
 * any other group only OK. The value is read back from the selected states of the buttons list, so
 * any button that addButton adds, such as the third of ButtonGroupThree, takes part in the same
 * rules.
 */
package obvatia.ts.pwb;

import obvatia.ts.TSSettings;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A Yes / No choice of the close batch dialog, as two toggle buttons of which at most one is selected.
 * Values: 0 nothing chosen, 1 yes, 2 no. Each choice makes the dialog update its buttons: the close batch
 * group all of them, the other groups the OK button.
 */
public class ButtonGroup extends JPanel {

	protected final QuitBatchDialog dialog;
	protected final boolean closeBatchGroup;

	/**
	 * Created in the constructor in this order, so Yes has value 1 and No value 2.
	 */
	JToggleButton btnYes;
	JToggleButton btnNo;

	/** the buttons in the order of their values (the first has value 1) */
	protected final ArrayList<JToggleButton> buttons = new ArrayList<JToggleButton>();

	public ButtonGroup(QuitBatchDialog dialog, boolean closeBatchGroup) {
		super(new FlowLayout(FlowLayout.LEFT, 6, 0));
		this.dialog = dialog;
		this.closeBatchGroup = closeBatchGroup;
		// The texts are Swing's own option pane Yes and No texts, so they follow the installed
		// look and language.
		btnYes = addButton(UIManager.getString("OptionPane.yesButtonText"));
		btnNo = addButton(UIManager.getString("OptionPane.noButtonText"));
	}

	protected JToggleButton addButton(String text) {
		final JToggleButton button = new JToggleButton(text);
		button.setFont(TSSettings.BUTTON_FONT);
		// Not focusable, so a click does not take the focus away from other components.
		button.setFocusable(false);
		button.setPreferredSize(new Dimension(110, 45));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The toggle has already flipped when the listener runs. If it is now selected,
				// its value (index + 1) is set and the other buttons are deselected; if not, 0
				// clears them all. Example: Yes is on and No is clicked, so the value becomes 2
				// and Yes goes off. Clicking No again sets 0.
				setSelectedValue(button.isSelected() ? buttons.indexOf(button) + 1 : 0);
				if (closeBatchGroup) {
					dialog.enableDisableButtons();
				} else {
					dialog.enableDisableOk();
				}
			}
		});
		// The list and the panel get the button in the same order, so list index + 1 is the
		// button's value.
		buttons.add(button);
		add(button);
		return button;
	}

	/**
	 * @return 1 yes, 2 no (3 the third choice of ButtonGroupThree), 0 nothing chosen
	 */
	public int getSelectedValue() {
		// The first selected button wins; setSelectedValue keeps at most one selected anyway.
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).isSelected()) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Selects the button of the value; 0 deselects all.
	 */
	public void setSelectedValue(int value) {
		for (int i = 0; i < buttons.size(); i++) {
			// Any value with no matching button, such as 0 or 4, leaves every button deselected.
			buttons.get(i).setSelected(i + 1 == value);
		}
	}

	public boolean isAnyButtonSelected() {
		return getSelectedValue() != 0;
	}

	public void deselectButtons() {
		setSelectedValue(0);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Switching the JPanel alone would not switch its child buttons, so each one is set as
		// well.
		super.setEnabled(enabled);
		for (JToggleButton button : buttons) {
			button.setEnabled(enabled);
		}
	}
}
