/*
 * Lists the tags of a continuous inscan multi-read, fetched per batch from the server through
 * readContents. Subclasses override readContents to read another kind of continuous batch while
 * keeping the batch check, the columns and the approved count. The approved figure sums the
 * approved items of each row; the rejected figure is left to the parent.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.MultiReadInscanContinuousBatchContents;
import obvatia.models.scan.MultiReadInscanContinuousBatchContentsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The tags read one by one in a continuous inscan multi-read.
 */
public class MultiReadInscanContinuousBatchContentsTable extends MultiReadBatchContentsTable {

	public MultiReadInscanContinuousBatchContentsTable() {
		// Uses the default configuration 0.
		this(0);
	}

	public MultiReadInscanContinuousBatchContentsTable(int currentConfig) {
		// No owner frame is passed.
		super(null, currentConfig);
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// For an unsaved batch (ID 0 or below) an empty list is returned and readContents is never
		// reached, so overrides can count on a valid ID.
		if (multiReadScanBatchID <= 0) {
			return new ArrayList();
		}
		return readContents();
	}

	/** The tags of the batch from the server. */
	protected ArrayList readContents() throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getAllContentsForInscanContinuousBatch(multiReadScanBatchID);
	}

	/**
	 * The tags accepted (read without an exception).
	 */
	public long getNoOfApprovedItems() {
		// Sums the per-row approved counts; rows with 1, 0 and 1 give 2, and a missing data array
		// gives 0.
		long approved = 0;
		if (getTableModel().getDataArray() != null) {
			for (Object row : getTableModel().getDataArray()) {
				approved += ((MultiReadInscanContinuousBatchContents) row).getApprovedItems();
			}
		}
		return approved;
	}

	protected IABSTableModel initTableModel() {
		return new MultiReadInscanContinuousBatchContentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, getColumnSize(0, 150)));
		tcm.addColumn(new TableColumn(1, getColumnSize(1, 150)));
		tcm.addColumn(new TableColumn(2, getColumnSize(2, 300)));
		return tcm;
	}
}
