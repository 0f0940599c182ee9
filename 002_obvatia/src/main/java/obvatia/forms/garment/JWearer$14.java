/*
 * Listens to the wearer's inventory table model and copies its rows into the wearer's inventory
 * list under the current employment's sequence number. Row inserts and deletes mark the wearer
 * changed, but only while a stored wearer is not being loaded onto the screen.
 */
package obvatia.forms.garment;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A change of the inventory rows: the inventory list keeps the rows of the employment shown,
 * and the wearer is changed unless the rows were only being shown.
 */
class JWearer$14 implements TableModelListener {

	private final JWearer wearer;

	JWearer$14(JWearer wearer) {
		this.wearer = wearer;
	}

	public void tableChanged(TableModelEvent e) {
		// Either reference may still be null (for example before the table is built); the event is
		// then ignored and nothing is stored.
		if (wearer.inventoryList == null || wearer.wearerInventoryTable == null) {
			return;
		}
		// The key is the sequence number as a string, so sequence 3 stores the rows under "3" and
		// replaces whatever that employment held before.
		wearer.inventoryList.put(Integer.toString(wearer.currentSeq), wearer.wearerInventoryTable.getTableModel().getDataArray());
		// Cell edits (UPDATE events) never mark the wearer changed here; only other event types
		// do, and only when the repopulate flag is set and no stored wearer is being mapped onto
		// the screen.
		if (!wearer.mapobjtoscreen && wearer.somethingChangedRepopWearerInvTbl && e.getType() != TableModelEvent.UPDATE) {
			wearer.somethingChanged();
		}
	}
}
