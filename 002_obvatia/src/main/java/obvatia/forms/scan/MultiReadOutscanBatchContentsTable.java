/*
 * Shows an outscan multi-read batch grouped by delivery date, route, customer, department and
 * wearer, read from the server for the current batch. The approved figure is the total quantity
 * over all lines.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.models.scan.MultiReadOutscanBatchContentsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * What an outscan multi-read batch holds: per delivery date, route, customer, department and
 * wearer the quantity read.
 */
public class MultiReadOutscanBatchContentsTable extends MultiReadBatchContentsTable {

	public MultiReadOutscanBatchContentsTable(Frame f) {
		super(f);
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// With no saved batch, an empty list is returned without a server call.
		if (multiReadScanBatchID <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getScanMgr().getAllContentsForOutscanBatch(multiReadScanBatchID, false, true, false);
	}

	/**
	 * The sum of the quantities read.
	 */
	public long getNoOfApprovedItems() {
		// Adds the quantity of each line; lines of 3 and 5 give 8, and a missing data array gives
		// 0.
		long approved = 0;
		if (getTableModel().getDataArray() != null) {
			for (Object row : getTableModel().getDataArray()) {
				approved += ((MultiReadOutscanBatchContentsLine) row).getQuantity();
			}
		}
		return approved;
	}

	protected IABSTableModel initTableModel() {
		return new MultiReadOutscanBatchContentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Six column widths; the array length fixes how many columns are made.
		int[] widths = {100, 150, 200, 150, 150, 80};
		for (int i = 0; i < widths.length; i++) {
			tcm.addColumn(new TableColumn(i, getColumnSize(i, widths[i])));
		}
		return tcm;
	}
}
