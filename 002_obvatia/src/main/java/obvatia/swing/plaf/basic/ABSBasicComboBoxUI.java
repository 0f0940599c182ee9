/*
 * Combo box UI that replaces the basic popup with ABSBasicComboPopup, whose table lists the model
 * rows. It gives callers access to that popup and its table.
 */
package obvatia.swing.plaf.basic;

import obvatia.swing.JABSTable;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Look of a JABSComboBox: its popup shows the rows of the combo box model in a table.
 */
public class ABSBasicComboBoxUI extends BasicComboBoxUI {

	/**
	 * Factory the look and feel calls; each combo box gets its own instance.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new ABSBasicComboBoxUI();
	}

	@Override
	protected ComboPopup createPopup() {
		return new ABSBasicComboPopup(this.comboBox);
	}

	/**
	 * The cast holds because createPopup always builds an ABSBasicComboPopup. The popup stays null
	 * until the UI is installed.
	 */
	public ABSBasicComboPopup getPopup() {
		return (ABSBasicComboPopup) this.popup;
	}

	public JABSTable getPopupTable() {
		return this.getPopup().getTable();
	}
}
