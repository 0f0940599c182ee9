/*
 * Reacts to a change of the selected employment tab by pointing the inventory table at that tab's
 * sequence and reloading its rows. Inventories kept in the form's inventory list under the tab
 * index take precedence over those of the employment itself. The form's changed flag is saved
 * before the table is refilled and restored at the end, so switching tabs leaves that flag as it
 * was.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WearerEmployment;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Another employment tab: the inventory table shows the inventory of that employment (kept per
 * tab in the inventory list, else the employment's own).
 */
class JWearer$12 implements ChangeListener {

	private final JWearer wearer;

	JWearer$12(JWearer wearer) {
		this.wearer = wearer;
	}

	public void stateChanged(ChangeEvent e) {
		int index = wearer.employmentPanel.getSelectedIndex();
		// Returns without action for an index out of range, including -1 when no tab is selected,
		// and when the employment list or inventory table is missing.
		if (index < 0 || wearer.employmentList == null || index >= wearer.employmentList.size()
				|| wearer.wearerInventoryTable == null) {
			return;
		}
		wearer.currentSeq = index;
		wearer.wearerInventoryTable.setCurrentSequence(index);
		WearerEmployment we = (WearerEmployment) wearer.employmentList.get(index);
		// The inventory list is keyed by the index as text, e.g. tab 2 under "2"; a missing entry
		// falls back to the employment's own inventories.
		ArrayList inventories = (ArrayList) wearer.inventoryList.get(Integer.toString(index));
		if (inventories == null && we != null) {
			inventories = we.getWearerInventories();
		}
		boolean changed = wearer.isSomethingChanged();
		if (inventories != null) {
			wearer.wearerInventoryTable.getTableModel().populate(inventories);
		} else {
			wearer.wearerInventoryTable.clearTable();
		}
		if (we != null) {
			wearer.wearerInventoryTable.setRedisplayFields(wearer.customer, we);
		}
		boolean wizard = wearer.enableWizard(index);
		wearer.wearerInventoryTable.btnWizard.setEnabled(wizard);
		wearer.wearerInventoryTable.setShowWizardButton(wizard);
		wearer.setSomethingChanged(changed);
	}
}
