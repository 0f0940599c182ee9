/*
 * Shows a pool outscan batch compared with a delivery note chosen in the header: ordered,
 * delivered and read quantities per product, size and finishing method. The header holds a
 * delivery note search field whose chosen note getPackingNote returns. Rows come from readContents
 * once a batch is saved, and subclasses swap that hook for another server query. The approved
 * count adds the approved quantity of each line.
 */
package obvatia.forms.scan;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.forms.delivery.JABSDeliveryNoteSearchField;
import obvatia.models.scan.MultiReadOutscanPoolBatchContentsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * What a pool outscan multi-read batch holds against the delivery note chosen: per product, size
 * and finishing method what was ordered, delivered and read.
 */
public class MultiReadOutscanPoolBatchContentsTable extends MultiReadBatchContentsTable {

	/**
	 * Created in createHeaderPanel, so getPackingNote needs that to have run.
	 */
	protected JABSDeliveryNoteSearchField srfDeliveryNote;

	public MultiReadOutscanPoolBatchContentsTable(Frame f, int currentConfig) {
		super(f, currentConfig);
	}

	protected void createHeaderPanel() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");
		srfDeliveryNote = new JABSDeliveryNoteSearchField();
		JLabel lblDeliveryNote = new JLabel(res.getString("lblDeliveryNote"));
		// Ties the label to the search field, so a label mnemonic moves focus to the field.
		lblDeliveryNote.setLabelFor(srfDeliveryNote);
		// A left-aligned flow keeps the label and the field at their preferred sizes.
		headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.add(lblDeliveryNote);
		headerPanel.add(srfDeliveryNote);
	}

	/**
	 * The delivery note the items are outscanned for, null when none is chosen.
	 */
	public PackingNote getPackingNote() {
		// The cast fails if the search field holds an object that is not a PackingNote.
		return (PackingNote) srfDeliveryNote.getPersistentObject();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// With no saved batch, an empty list is returned and readContents is not called.
		if (multiReadScanBatchID <= 0) {
			return new ArrayList();
		}
		return readContents();
	}

	/** The contents of the batch from the server. */
	protected ArrayList readContents() throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getAllContentsForOutscanPoolBatch(multiReadScanBatchID);
	}

	/**
	 * The quantities approved on the lines.
	 */
	public long getNoOfApprovedItems() {
		long approved = 0;
		if (getTableModel().getDataArray() != null) {
			for (Object row : getTableModel().getDataArray()) {
				// Sums the approved quantities; lines of 4 and 2 give 6, and a missing data array
				// gives 0.
				approved += ((MultiReadOutscanPoolBatchContents) row).getApprovedQuantity();
			}
		}
		return approved;
	}

	protected IABSTableModel initTableModel() {
		return new MultiReadOutscanPoolBatchContentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Ten columns: the first is 250 wide and the third 120, the rest 80.
		int[] widths = {250, 80, 120, 80, 80, 80, 80, 80, 80, 80};
		for (int i = 0; i < widths.length; i++) {
			tcm.addColumn(new TableColumn(i, getColumnSize(i, widths[i])));
		}
		return tcm;
	}
}
