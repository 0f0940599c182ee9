/*
 * Fills a combo box with StockRoomLocation objects from the stock room manager and shows them
 * through a three-column model of location, row and area codes. Each refresh replaces the model's
 * whole data array. A null answer or an exception gives an empty list instead, so the box never
 * keeps rows from an earlier load.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoomLocation;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of stock room locations: location code, row and area (the box shows the first two).
 */
public class StockRoomLocationComboBox extends JABSComboBox {

	private StockRoomLocationComboModel cmbModel;

	private StockRoomLocationComboBox(StockRoomLocationComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refreshLocations fills it. */
	public static StockRoomLocationComboBox createComboBox() {
		return new StockRoomLocationComboBox(new StockRoomLocationComboModel());
	}

	/** Every location of the stock room; none for stock room -1. */
	public void refreshLocations(long stockRoomID) {
		// -1 means no stock room: the rows are emptied without a server call.
		if (stockRoomID == -1) {
			cmbModel.setDataArray(new ArrayList());
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		// The ID becomes a single stockRoom condition, and the criteria overload does the load.
		sc.addCondition("stockRoom", 1, Long.valueOf(stockRoomID), 9);
		refreshLocations(sc);
	}

	/** The locations that meet the criteria. A failed load clears the rows. */
	public void refreshLocations(SelectionCriteria sc) {
		try {
			ArrayList locations = ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(sc, StockRoomLocation.class);
			cmbModel.setDataArray(locations == null ? new ArrayList() : locations);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** The locations of the stock room and type to which the stock of a location can be moved. */
	public void refreshLocationsForMoveStockWithinStockRoom(long stockRoomID, long locationTypeID, String area,
			boolean overflowLocations, long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated,
			boolean stockCustomerOwned, long relatedCustomerID, long selectedSizeID) {
		try {
			// Every filter argument goes to the server unchanged; the box only stores what comes
			// back.
			ArrayList locations = ProxyAppServer.getInstance().getStockRoomMgr().getAllStockRoomLocationsForMoveStockWithinStockRoom(
					stockRoomID, locationTypeID, area, overflowLocations, exceptingStockRoomLocationID, productIDs,
					stockCustomerRelated, stockCustomerOwned, relatedCustomerID, selectedSizeID);
			cmbModel.setDataArray(locations == null ? new ArrayList() : locations);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class StockRoomLocationComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 3;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			// A row without an object gives null in every column, and column indexes above 2 also
			// give null.
			StockRoomLocation srl = (StockRoomLocation) getObjectAt(row);
			if (srl == null) {
				return null;
			}
			switch (column) {
			case 0:
				return srl.getLocationCode();
			case 1:
				return srl.getRowCode();
			case 2:
				return srl.getAreaCode();
			default:
				return null;
			}
		}
	}
}
