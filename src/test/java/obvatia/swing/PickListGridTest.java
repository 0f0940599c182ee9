/*
 * Loads one open pick list into the status control's grid, selects it, then replaces the grid's
 * data with an empty list, as a refresh after a confirm does. The check is that the Modify button
 * no longer counts the vanished row as selected.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.ArrayList;


import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.garment.PickList;
import obvatia.bl.delivery.Status;
import obvatia.forms.garment.JPickListStatusControl;
import obvatia.forms.garment.PickListStatusControlTable;
import obvatia.swing.table.ABSPOTableModel;

/** The pick list status control's grid after a confirm: the confirmed list drops out of the filtered rows. */
class PickListGridTest {

	@Test
	void aSelectedPickListThatDropsOutOfTheGridLeavesNoSelectionBehind() throws Exception {
		obvatia.proxy.ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		JPickListStatusControl screen = new JPickListStatusControl();
		Field f = JPickListStatusControl.class.getDeclaredField("pickListTable");
		f.setAccessible(true);
		// The table is a private field of the screen and is read by reflection.
		PickListStatusControlTable lists = (PickListStatusControlTable) f.get(screen);
		Status open = new Status();
		// The list's status carries the code "10", and that is all it holds. The list itself has
		// no key and is never stored.
		open.setCode("10");
		PickList list = new PickList();
		list.setStatus(open);
		ArrayList rows = new ArrayList();
		rows.add(list);
		ABSPOTableModel model = (ABSPOTableModel) lists.getTableModel();
		model.setDataArray(rows);
		// Row 0 is selected, so Modify is based on a selection while the row exists.
		lists.getTable().setRowSelectionInterval(0, 0);

		// the grid read again after Complete picking holds no row
		model.setDataArray(new ArrayList());
		// Once the grid has no rows, Modify must be disabled.
		assertFalse(lists.getButtonForOption(JABSTablePanel.BTN_MODIFY).isEnabled());
	}
}
