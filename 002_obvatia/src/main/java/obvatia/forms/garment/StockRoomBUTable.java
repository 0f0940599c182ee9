/*
 * Supplies the business unit row layout for the stock room form's servicing tab. toRow turns a
 * StockRoomServicingBU into nine cells. getColumnTitle, getColumnType and isColumnEditable
 * describe the same nine positions to the base table, and getShownColumns picks which of them
 * appear.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoomServicingBU;

import java.util.ArrayList;

/**
 * The business units a stock room serves: code, description, priority, purchase stock room,
 * PO delivery term, customs declaration (editable), customs employee and service days
 * (editable). Row layout: see StockRoomServicingBURowsTable.
 */
public class StockRoomBUTable extends StockRoomServicingBURowsTable {

	public StockRoomBUTable(JStockRoom parentForm) {
		super(parentForm);
		setTitle(res.getString("subTabServiceTo_BU"));
	}

	/**
	 * The cell order must match the title keys and types: 0 ID, 1 code, 2 description, 3 priority,
	 * 4 purchase flag, 5 PO term, 6 customs flag, 7 customs employee, 8 service days.
	 */
	protected ArrayList toRow(StockRoomServicingBU srbu) {
		ArrayList r = new ArrayList();
		r.add(Long.valueOf(srbu.getID()));
		r.add(buCode(srbu));
		r.add(buDescription(srbu));
		r.add(Integer.valueOf(srbu.getPriority()));
		r.add(Boolean.valueOf(srbu.isPurchaseStockroom()));
		r.add(Integer.valueOf(srbu.getPoDeliveryTerm()));
		r.add(Boolean.valueOf(srbu.isCustomsDeclaration()));
		r.add(srbu.getCustomsEmployee());
		r.add(Integer.valueOf(srbu.getServiceDays()));
		return r;
	}

	protected int getRowSize() {
		return 9;
	}

	/**
	 * Column 0, the record ID, stays in the row but is not shown.
	 */
	protected int[] getShownColumns() {
		return new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
	}

	protected String getColumnTitle(int col) {
		String[] keys = { "colKey", "colBusinessUnit", "colDescription", "colPriority", "colPurchaseStockroom", "colPODeliveryTerm",
				"colCustomsDeclaration", "colCustomsEmployee", "colServiceDays" };
		return res.getString(keys[col]);
	}

	protected Class getColumnType(int col) {
		switch (col) {
		case 0:
			return Long.class;
		case 3:
		case 5:
		case 8:
			return Integer.class;
		case 4:
		case 6:
			return Boolean.class;
		default:
			return String.class;
		}
	}

	protected boolean isColumnEditable(int col) {
		// Only the customs declaration (6) and the service days (8) can be edited.
		return col == 6 || col == 8;
	}
}
