/*
 * Shows the stock on the from location of a move within a stock room, one row per stock quantity.
 * The form calls populateFromSelections with its current selections; the server's list of products
 * fills the model and the row counter is refreshed.
 */
package obvatia.forms.garment;

import obvatia.models.garment.MoveStockWithinStockroomStockInventoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * The stock on the from location of the move within a stock room that matches the selections
 * (StockRoomMgr getAllProductsForMoveStockWithinStockroom): a stock quantity per row, its counted
 * quantity typed in when the table is editable.
 */
public class MoveStockWithinStockroomStockInventoryTable extends JABSTablePanel {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");
	private MoveStockWithinStockroomForm form;

	public MoveStockWithinStockroomStockInventoryTable(MoveStockWithinStockroomForm form) {
		// Removing a row here never deletes anything from the database, and no entry dialog is
		// offered, because createDataEntryDialog returns null.
		super(false, 0);
		this.form = form;
		setTitle(res.getString("titleStockInventory"));
		setDelFromDatabase(false);
	}

	protected IABSTableModel initTableModel() {
		return new MoveStockWithinStockroomStockInventoryTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/**
	 * Loads the stock of the location that matches the selections; the rows are emptied when the
	 * lookup fails.
	 */
	public void populateFromSelections(long stockRoomLocationID, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock,
			boolean customerOwnedStock, long customerID) {
		ArrayList data = null;
		// A failing lookup is only reported through ExceptionHandler, so data stays null and that
		// null is what the model gets below.
		try {
			data = ProxyAppServer.getInstance().getStockRoomMgr().getAllProductsForMoveStockWithinStockroom(
					stockRoomLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType,
					customerRelatedStock, customerOwnedStock, customerID);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		tableModel.populate(data);
		// The counter is refreshed after every populate, so it also reflects a failed lookup.
		displayCounter();
	}
}
