/*
 * Combo box of area codes backed by AreaComboModel. Both refresh methods ask the stock room
 * manager for the codes and pass them to setAreas, which builds a new row list; on any failure the
 * box is emptied. Instances come only from createComboBox, since the constructor is private.
 */
package obvatia.models.product;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the area codes of stock room locations (each row an area code).
 */
public class AreaComboBox extends JABSComboBox {

	private AreaComboModel cmbModel;

	private AreaComboBox(AreaComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static AreaComboBox createComboBox() {
		return new AreaComboBox(new AreaComboModel());
	}

	/**
	 * The areas of the stock room locations the criteria select.
	 *
	 * @param withEmptyArea whether an empty first row is offered
	 */
	public void refresh(SelectionCriteria sc, boolean withEmptyArea) {
		try {
			ArrayList areas = ProxyAppServer.getInstance().getStockRoomMgr().getAllAreasForStockRoomLocation(sc);
			setAreas(areas, withEmptyArea);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/**
	 * The areas of the locations of the stock room.
	 */
	public void refreshForStockroomLocation(long stockRoomID) {
		try {
			// This refresh never offers the empty first row.
			setAreas(ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomAreaCodes(stockRoomID), false);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	private void setAreas(ArrayList areas, boolean withEmptyArea) {
		ArrayList rows = new ArrayList();
		// The empty text goes first so it is the first choice, before any area. With no areas and
		// withEmptyArea set, the box holds only that row.
		if (withEmptyArea) {
			rows.add("");
		}
		if (areas != null) {
			rows.addAll(areas);
		}
		cmbModel.setDataArray(rows);
	}

	/**
	 * Rows of the box: the area code.
	 */
	static class AreaComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Object area = getObjectAt(row);
			// Each row is shown by its toString, so the empty first row shows as an empty text.
			return area == null ? null : area.toString();
		}
	}
}
