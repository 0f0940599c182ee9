/*
 * Defines the columns of the special scans table in a fixed order, which gives them model indexes
 * 0 to 8 as added. A subclass's mapObjectToRow must return its cells in that same order. Views
 * that pick columns by index, as ScreenSpecialScans does, depend on it too. Headers come from the
 * TSPWB_Res bundle.
 */
package obvatia.ts.pwb;

import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;

import obvatia.swing.table.ABSDefaultTableModel;

/**
 * Rows of the scans done on a special scan screen: ID code, customer number, product, size, finishing
 * method, wearer, message, customer name and scan time (nine cells a row); subclasses make the row of their
 * scan objects.
 */
public abstract class SpecialScansTableModel extends ABSDefaultTableModel {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	public SpecialScansTableModel() {
		addColumn("IDCODE", res.getString("colIDCode"), String.class, true, "IDCode");
		addColumn("CUSTOMERNUMBER", res.getString("colCustomerNumber"), Long.class, true, "customerNumber");
		addColumn("PRODUCT", res.getString("colProduct"), String.class, true, "product");
		addColumn("SIZE", res.getString("colSize"), String.class, true, "size");
		addColumn("FINISHINGMETHOD", res.getString("colFinishingMethod"), String.class, true, "finishingMethod");
		addColumn("WEARER", res.getString("colWearer"), String.class, true, "wearer");
		addColumn("MESSAGE", res.getString("colMessage"), String.class, true, "message");
		addColumn("CUSTOMERNAME", res.getString("colCustomerName"), String.class, true, "customerName");
		addColumn("SCANTIME", res.getString("colScanTime"), Timestamp.class, true, "scanTime");
	}
}
