/*
 * Lists the items found in a stack being checked, one row per ID code. There is one column, 100
 * wide, for each getter name MultiReadStackCheckStackContents lists. The same name array sets the
 * column count and maps a column index back to its getter, so the two stay in step.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.models.scan.MultiReadStackCheckStackContentsTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The items read in the stack being checked: one row per ID code.
 */
public class MultiReadStackCheckStackContentsTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	public MultiReadStackCheckStackContentsTable() {
		super(false, 0);
		res = ABSResourceBundle.getBundle("MultiReadStackCheck_Res");
		setTitle(res.getString("titleStackContents"));
		// The first line is not selected after each populate.
		setSelectFirstLineAfterPopulate(false);
	}

	protected IABSTableModel initTableModel() {
		return new MultiReadStackCheckStackContentsTableModel(this);
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		int columns = MultiReadStackCheckStackContents.getMethodNamesAsList().length;
		for (int i = 0; i < columns; i++) {
			tcm.addColumn(new TableColumn(i, 100));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No detail dialog is opened for a row.
		return null;
	}

	/**
	 * The name of the getter whose value the column shows.
	 */
	public String getMethodNameForLongGetter(int columnIndex) {
		// The index must be below the length of the getter name array.
		return MultiReadStackCheckStackContents.getMethodNamesAsList()[columnIndex];
	}
}
