/*
 * Shows the stack contents of the multi-read stack check, with columns defined by getter names
 * instead of a fixed switch. The column count and the header keys come from the getter name list
 * of MultiReadStackCheckStackContents. The cell values come from calling, by reflection, the
 * getter that the constructor's table names for each column.
 */
package obvatia.models.scan;

import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.forms.scan.MultiReadStackCheckStackContentsTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import org.apache.log4j.Logger;

/**
 * The stack contents of the multi-read stack check; each column shows the value of the getter
 * its table names for it.
 */
public class MultiReadStackCheckStackContentsTableModel extends ABSPOTableModel {

	private static final Logger logger = Logger.getLogger(MultiReadStackCheckStackContentsTableModel.class);

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadStackCheck_Res");

	private final MultiReadStackCheckStackContentsTable table;

	public MultiReadStackCheckStackContentsTableModel(MultiReadStackCheckStackContentsTable table) {
		this.table = table;
	}

	public int getColumnCount() {
		return MultiReadStackCheckStackContents.getMethodNamesAsList().length;
	}

	public String getColumnName(int column) {
		// e.g. "getIDCode" -> key "colIDCode"
		return res.getString("col" + MultiReadStackCheckStackContents.getMethodNamesAsList()[column].substring(3));
	}

	public Object getValueAt(int row, int column) {
		Object o = getObjectAt(row);
		if (o == null) {
			return null;
		}
		try {
			// The public no-argument method of that name is looked up on the row object's runtime
			// class and invoked. Any failure, such as a missing method or an exception from the
			// getter, is logged and the cell shows null.
			return o.getClass().getMethod(table.getMethodNameForLongGetter(column)).invoke(o);
		} catch (Exception e) {
			logger.error("Column " + column + " of the stack contents can not be read", e);
			return null;
		}
	}
}
