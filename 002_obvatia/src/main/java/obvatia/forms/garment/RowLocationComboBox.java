/*
 * Fills a combo box with stock room locations from the stock room manager, showing each location's
 * row code and location code. refresh builds criteria from the stock room ID and, when given, the
 * area code and the location type. It can also add the overflow flag, and then replaces the
 * model's rows. A null or failed load leaves the box empty, and createComboBox returns a box that
 * stays empty until refresh runs.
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
 * Combo box of the locations of a stock room (row and location code), of one area and location
 * type.
 */
public class RowLocationComboBox extends JABSComboBox {

	private RowLocationComboModel cmbModel;

	private RowLocationComboBox(RowLocationComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refresh fills it. */
	public static RowLocationComboBox createComboBox() {
		return new RowLocationComboBox(new RowLocationComboModel());
	}

	/**
	 * The locations of the stock room in the area (every area when null) of the location type (every
	 * type when -1).
	 */
	public void refresh(long stockRoomID, String areaCode, long locationTypeID) {
		refresh(createCriteria(stockRoomID, areaCode, locationTypeID));
	}

	/** As refresh(stockRoomID, areaCode, locationTypeID), of the locations whose overflow flag is the one given ('Y' or 'N'). */
	public void refresh(long stockRoomID, String areaCode, long locationTypeID, char overflowLocation) {
		SelectionCriteria sc = createCriteria(stockRoomID, areaCode, locationTypeID);
		// The overflow flag is added as a one-character string on top of the same stock room, area
		// and type conditions.
		sc.addCondition("OVERFLOWLOCATION", 1, String.valueOf(overflowLocation), 9);
		refresh(sc);
	}

	private SelectionCriteria createCriteria(long stockRoomID, String areaCode, long locationTypeID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STOCKROOM_ID", 1, Long.valueOf(stockRoomID), 9);
		if (areaCode != null) {
			sc.addCondition("AREACODE", 1, areaCode, 9);
		}
		// -1 marks "no type condition", so a type ID of -1 can never be filtered on.
		if (locationTypeID != -1) {
			sc.addCondition("LOCATIONTYPE_ID", 1, Long.valueOf(locationTypeID), 9);
		}
		return sc;
	}

	private void refresh(SelectionCriteria sc) {
		try {
			ArrayList locations = ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(sc, StockRoomLocation.class);
			// A null answer becomes an empty list, so the model always receives a list.
			cmbModel.setDataArray(locations == null ? new ArrayList() : locations);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class RowLocationComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			StockRoomLocation srl = (StockRoomLocation) getObjectAt(row);
			if (srl == null) {
				return null;
			}
			// Column 0 gives the row code; any other column gives the location code.
			return column == 0 ? srl.getRowCode() : srl.getLocationCode();
		}
	}
}
