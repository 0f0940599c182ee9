/*
 * Supplies the row layout, column titles, types and editability that StockRoomServicingBURowsTable
 * needs for the logistical scheme. The base class builds each row through toRow and asks the other
 * methods when it builds its table and column models.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoomServicingBU;

import java.util.ArrayList;

/**
 * The logistical scheme of the business units a stock room serves: per business unit the
 * logical days (days to deliver) of each day of the week, day 1 to 7, editable. Row layout:
 * 0 key, 1 business unit code, 2 description, 3 priority, 4 purchase stock room, 5 to 11
 * day 1 to 7 (as JStockRoom.getStockRoomServicingBUsFromTabs reads them).
 */
public class StockRoomLogisticalSchemeTable extends StockRoomServicingBURowsTable {

	public StockRoomLogisticalSchemeTable(JStockRoom parentForm) {
		super(parentForm);
		setTitle(res.getString("subTabServiceTo_LogisticalScheme"));
	}

	protected ArrayList toRow(StockRoomServicingBU srbu) {
		ArrayList r = new ArrayList();
		r.add(Long.valueOf(srbu.getID()));
		r.add(buCode(srbu));
		r.add(buDescription(srbu));
		r.add(Integer.valueOf(srbu.getPriority()));
		r.add(Boolean.valueOf(srbu.isPurchaseStockroom()));
		r.add(srbu.getLogicalDaysDay1());
		r.add(srbu.getLogicalDaysDay2());
		r.add(srbu.getLogicalDaysDay3());
		r.add(srbu.getLogicalDaysDay4());
		r.add(srbu.getLogicalDaysDay5());
		r.add(srbu.getLogicalDaysDay6());
		r.add(srbu.getLogicalDaysDay7());
		return r;
	}

	/**
	 * Must match the twelve entries that toRow adds.
	 */
	protected int getRowSize() {
		return 12;
	}

	protected int[] getShownColumns() {
		// The key, priority and purchase stock room stay in each row so the stock room can read
		// them back, but they are not shown.
		return new int[] { 1, 2, 5, 6, 7, 8, 9, 10, 11 };
	}

	protected String getColumnTitle(int col) {
		// Day columns map to colLogicalDay1 to colLogicalDay7; for example, column 5 gives
		// colLogicalDay1 and column 11 gives colLogicalDay7.
		if (col >= 5) {
			return res.getString("colLogicalDay" + (col - 4));
		}
		String[] keys = { "colKey", "colBusinessUnit", "colDescription", "colPriority", "colPurchaseStockroom" };
		return res.getString(keys[col]);
	}

	protected Class getColumnType(int col) {
		switch (col) {
		case 0:
			return Long.class;
		case 1:
		case 2:
			return String.class;
		case 4:
			return Boolean.class;
		// Priority and the seven day columns are Integer, so text typed into a day cell is parsed
		// to an Integer by the base model.
		default:
			return Integer.class;
		}
	}

	protected boolean isColumnEditable(int col) {
		return col >= 5;
	}
}
