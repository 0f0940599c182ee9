/*
 * Fills a stock room location combo box's table model with one location and checks that the
 * selected row shows the location code in column 0 and the row code in column 1.
 */
package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.garment.StockRoomLocation;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/** The location boxes of the stock move within a stock room (MoveStockWithinStockroomForm). */
class StockRoomLocationBoxTest {

	/** A location chosen shows its code and row (a location needs no area; the box shows its first two columns). */
	@Test
	void aChosenLocationShowsItsCode() {
		ABSSettings.getInstance();
		StockRoomLocationComboBox box = StockRoomLocationComboBox.createComboBox();
		StockRoomLocation location = new StockRoomLocation(1);
		location.setRowCode("A");
		location.setLocationCode("P01");
		ArrayList rows = new ArrayList();
		rows.add(location);
		((ABSPOTableModel) box.getModel()).setDataArray(rows);
		// Index 0 is the only location, so getSelectedIndex below returns 0.
		box.setSelectedIndex(0);
		javax.swing.table.TableModel shown = (javax.swing.table.TableModel) box.getModel();
		assertEquals("P01", shown.getValueAt(box.getSelectedIndex(), 0));
		assertEquals("A", shown.getValueAt(box.getSelectedIndex(), 1));
	}
}
