/*
 * Shows the OR history of one item, read-only. The caller sets the item with setORPackID and
 * setIsRag and then populates; getCollection sends those two values to the server to get the
 * item's history. Until an item is set the table stays empty. Each row arrives as a list of values
 * that ORHistoryTableModel maps to columns by position.
 */
package obvatia.forms.ors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * The OR history of an item (a unique item or a ragged item): the events of the OR packs it was
 * in, one row each (date, event, pack, workstation, employee, charge number).
 */
public class ORHistoryTable extends JABSTablePanel {

	private final JABSPresentationObject parent;
	/** the item whose history is shown, -1 for none */
	private long orPackID = -1;
	/**
	 * Sent with the ID: true reads the history of a ragged item, false that of a unique item.
	 */
	private boolean isRag;

	public ORHistoryTable(JABSPresentationObject parent, String title) {
		super(false, BTN_PRINT | BTN_SHOW_COLUMNS);
		this.parent = parent;
		setTitle(title);
	}

	public void setORPackID(long orPackID) {
		this.orPackID = orPackID;
	}

	public void setIsRag(boolean isRag) {
		this.isRag = isRag;
	}

	public void populateLastSelectionCriteria() {
		// Passes a fresh, empty criteria each time, so no filter survives a reload; the item still
		// comes from the fields.
		populate(new SelectionCriteria());
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// Only negative IDs count as none; 0 still goes to the server.
		if (orPackID < 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getOrsMgr().getORHistory(sc == null ? new SelectionCriteria() : sc, orPackID, isRag);
	}

	protected IABSTableModel initTableModel() {
		return new ORHistoryTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			tcm.addColumn(new TableColumn(i, 100));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the history is only shown
		return null;
	}

	/** Rows of the history: each a list of the values of the columns. */
	static class ORHistoryTableModel extends ABSPOTableModel {

		private static final String[] COLUMN_KEYS = {"colHistDate", "colHistEvent", "colHistPack", "colHistWorkstation", "colHistEmployee", "colHistChargeNumber"};

		/**
		 * Same order and length as COLUMN_KEYS; Timestamp is a java.util.Date, so the first column
		 * is rendered as a date.
		 */
		private static final Class[] COLUMN_CLASSES = {java.sql.Timestamp.class, String.class, String.class, String.class, String.class, String.class};

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			Object o = getObjectAt(row);
			// A row that is not a list, or is too short, gives an empty cell rather than an
			// exception: a row of five values shows null in column 5, the charge number.
			if (!(o instanceof List) || column >= ((List) o).size()) {
				return null;
			}
			return ((List) o).get(column);
		}
	}
}
