/*
 * Lists the bin notes that belong to a bulk delivery note and opens one of them in a delivery note
 * screen. The bulk note is given by populate(PackingNote), or by setBulkNote, which only stores
 * it. getCollection then reads, through the delivery manager, every packing note whose
 * bulkpackingnote matches the bulk note's ID and leaves out the bulk note itself. After a bin note
 * is saved in its dialog, the list is read again.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The bin delivery notes of a bulk delivery note: number, consumption point, delivery date and
 * status; a bin note opens in the delivery note screen.
 */
public class BinDeliveryNotesTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");

	private PackingNote bulkNote;

	public BinDeliveryNotesTable(JABSPresentationObject parent) {
		super(false, 3);
		if (res == null) {
			res = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");
		}
		setTitle(res.getString("lblNumberOfBins_Text"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		// Rows removed from this table are not deleted from the database.
		setDelFromDatabase(false);
	}

	public void setBulkNote(PackingNote bulkNote) {
		// Only stores the note; the rows change at the next populate.
		this.bulkNote = bulkNote;
	}

	/** Shows the bin notes of the bulk note. */
	public void populate(PackingNote bulkNote) {
		this.bulkNote = bulkNote;
		populate();
	}

	/** The notes whose bulk note is the bulk note shown (not the bulk note itself). */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		ArrayList bins = new ArrayList();
		// A missing bulk note, or one without a positive ID yet, gives an empty list and makes no
		// server call.
		if (bulkNote == null || bulkNote.getID() <= 0) {
			return bins;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);
		for (Iterator it = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, PackingNote.class).iterator(); it.hasNext();) {
			PackingNote pn = (PackingNote) it.next();
			// A note with the bulk note's own ID is skipped, so the bulk note never appears among
			// its bins.
			if (pn.getID() != bulkNote.getID()) {
				bins.add(pn);
			}
		}
		return bins;
	}

	/** Opens the selected bin note for changes (viewing without access). */
	public void actionModify() {
		// With no row selected, nothing opens.
		if (getSelectedModelRow() < 0) {
			return;
		}
		try {
			// Access level 0 opens the dialog with mode 2; any other level uses mode 3.
			openDialog(getAccessLevel() == 0 ? 2 : 3);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new BinDeliveryNoteDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new BinDeliveryNotesTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Widths follow the column order of BinDeliveryNotesTableModel: number, consumption point,
		// date, status.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 150));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(3, 60));
		return tcm;
	}

	/** A bin note in the delivery note screen; the bulk note shows again after saving. */
	private class BinDeliveryNoteDialog extends JDataEntryDialog {

		BinDeliveryNoteDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(1000, 700);
			setTitleForm(res.getString("lblNumberOfBins_Text"));
		}

		protected JABSPresentationObject createPresentationObject() {
			// The bin note is loaded by ID through getPackingNote instead of through
			// JDeliveryNote's own load.
			return new JDeliveryNote() {
				public PersistentObject load(long id) throws Exception {
					return ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(id);
				}
			};
		}

		public boolean actionSave() {
			boolean saved = super.actionSave();
			// The list is read again only when the save succeeded, so it shows the saved values.
			if (saved) {
				BinDeliveryNotesTable.this.populate();
			}
			return saved;
		}
	}

	/** Rows: note number, consumption point, delivery date and status code. */
	static class BinDeliveryNotesTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");
		private static final String[] COLUMN_KEYS = {"colNoteNumber", "colConsumptionPoint", "colDeliveryDate", "colStatus"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Column 0 is a Long, column 2 a java.sql.Date and the others String, matching what
			// getValueAt returns.
			return column == 0 ? Long.class : column == 2 ? java.sql.Date.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			PackingNote pn = (PackingNote) getObjectAt(row);
			if (pn == null) {
				return null;
			}
			switch (column) {
			case 0:
				return Long.valueOf(pn.getNoteNumber());
			case 1:
				return pn.getDistributionPoint() == null ? null : pn.getDistributionPoint().getDistributionPointNumber() + " "
						+ pn.getDistributionPoint().getDescription();
			case 2:
				return pn.getDeliveryDate();
			default:
				// The status column shows the status code, or null when the note has no status.
				return pn.getStatus() == null ? null : pn.getStatus().getCode();
			}
		}
	}
}
