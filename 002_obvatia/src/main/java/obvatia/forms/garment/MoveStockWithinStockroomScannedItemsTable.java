/*
 * Shows the unique items scanned for a move within a stock room in a read-only table without
 * buttons. Its model is MoveStockWithinStockroomScannedItemsTableModel, and it has no data-entry
 * form.
 */
package obvatia.forms.garment;

import obvatia.models.garment.MoveStockWithinStockroomScannedItemsTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The unique items scanned on the products tab of the move within a stock room; the form adds
 * the rows, the table has no buttons of its own.
 */
public class MoveStockWithinStockroomScannedItemsTable extends JABSTablePanel {

	/**
	 * Protected so the quick scan subclass can read its own title from the same bundle.
	 */
	protected ABSResourceBundle res;

	public MoveStockWithinStockroomScannedItemsTable() {
		// The 0 asks for no toolbar buttons, so rows change only through the form.
		super(false, 0);
		res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");
		setTitle(res.getString("titleScannedItems"));
		setDelFromDatabase(false);
		setEditable(false);
	}

	protected IABSTableModel initTableModel() {
		return new MoveStockWithinStockroomScannedItemsTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// Rows are never edited, so no data-entry form is made.
		return null;
	}
}
