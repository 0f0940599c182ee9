/*
 * Shows the contents of an inscan multi-read batch, one row per product and size with the quantity
 * read, fetched from the scan manager of the application server for the current batch. Subclasses
 * reuse it for other batch types that show the same columns.
 */
package obvatia.forms.scan;

import obvatia.models.scan.MultiReadInscanBatchContentsTableModel;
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
 * What an inscan multi-read batch holds: per product and size the quantity read.
 */
public class MultiReadInscanBatchContentsTable extends MultiReadBatchContentsTable {

	public MultiReadInscanBatchContentsTable(Frame f) {
		// The frame-only constructor uses configuration 0.
		this(f, 0);
	}

	public MultiReadInscanBatchContentsTable(Frame f, int currentConfig) {
		super(f, currentConfig);
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// A batch ID of 0 or below means nothing is saved yet, so an empty list is returned
		// without a server call.
		if (multiReadScanBatchID <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getScanMgr().getAllContentsForBatch(multiReadScanBatchID, false);
	}

	protected IABSTableModel initTableModel() {
		return new MultiReadInscanBatchContentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Three columns, with widths 300, 100 and 80.
		tcm.addColumn(new TableColumn(0, getColumnSize(0, 300)));
		tcm.addColumn(new TableColumn(1, getColumnSize(1, 100)));
		tcm.addColumn(new TableColumn(2, getColumnSize(2, 80)));
		return tcm;
	}
}
