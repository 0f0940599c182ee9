/*
 * Shows the wearer inventory rows handed to it by the issue screen and reads nothing itself. The
 * rows come in through setDataArray, and WInvPerWEmpTableModel turns each WearerInventory into its
 * eight columns.
 */
package obvatia.forms.scan;

import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The wearer inventory of the wearer employment an issue is made for.
 */
public class WInvPerWEmpTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	public WInvPerWEmpTable(JABSPresentationObject parentPresentationObject) {
		super(false, 0);
		// The title comes from the same resource bundle as the model's column names.
		res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		setTitle(res.getString("titleWearerInventory"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
		// The access level is copied from the parent only when there is one; the cast above lets a
		// null parent through.
		if (parentPresentationObject != null) {
			setAccessLevel(parentPresentationObject.getAccessLevel());
		}
		setSelectFirstLineAfterPopulate(false);
	}

	protected IABSTableModel initTableModel() {
		return new WInvPerWEmpTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// One column per model column 0 to 7, matching the model's eight columns; widths are in
		// pixels.
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 180));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 60));
		tcm.addColumn(new TableColumn(4, 60));
		tcm.addColumn(new TableColumn(5, 60));
		tcm.addColumn(new TableColumn(6, 60));
		tcm.addColumn(new TableColumn(7, 60));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/** Shows the inventory rows (none for null). */
	public void setDataArray(ArrayList rows) {
		populateRows(rows);
	}
}
