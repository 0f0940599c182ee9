/*
 * Lists the packs of one packing note, read-only; the note is the one chosen in the customer
 * table. The screen sets the note with setPackingNoteID and then populates. getCollection ignores
 * the selection criteria and asks the server for the details of that note, returning an empty list
 * while no note is set. The rows are shown with the packs table model of
 * ORPackStatusControlPacksTable.
 */
package obvatia.forms.ors;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The packs of the packing note chosen in the customer table of the OR pack status control.
 */
public class ORPackStatusControlCustomerDetailsTable extends JABSTablePanel {

	private final JORPackStatusControl parent;
	private ORPackStatusControlCustomerTable customersTable;
	private long packingNoteID;
	private long processingBuID = -1;
	private long internalBuID = -1;

	public ORPackStatusControlCustomerDetailsTable(JORPackStatusControl parent) {
		super(false, BTN_PRINT | BTN_SHOW_COLUMNS);
		this.parent = parent;
	}

	public void setCustomersTable(ORPackStatusControlCustomerTable customersTable) {
		this.customersTable = customersTable;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public void setProcessingBuID(long processingBuID) {
		this.processingBuID = processingBuID;
	}

	public void setInternalBuID(long internalBuID) {
		this.internalBuID = internalBuID;
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// The field starts at 0, so the table stays empty until a positive note ID is set.
		if (packingNoteID <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getOrsMgr().getORCustomerDetailsInfo(packingNoteID);
	}

	protected IABSTableModel initTableModel() {
		// The server rows must be DTOORPackStatusControlPacks, because this model casts each row
		// to that type.
		return new ORPackStatusControlPacksTable.PacksTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			tcm.addColumn(new TableColumn(i, 100));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the rows are only shown
		return null;
	}
}
