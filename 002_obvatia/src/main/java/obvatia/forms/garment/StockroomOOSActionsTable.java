/*
 * Panel listing, for one stock room, each out-of-service action with the restriction that applies
 * to it, where only the restriction can be changed. Populate reads either template rows for a new
 * stock room (addMode) or the stored rows, and keeps the mode for the later save. Modify offers
 * the restrictions of the selected action in a combo box, marks the row changed and tells the
 * parent form. The parent form calls actionSave with the stock room ID once that ID is known; the
 * rows are then inserted or updated in one call and reread or remarked.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * What a stock room does while an item is out of service: per out-of-service action the
 * restriction that applies. For a new stock room every action is listed with the first
 * restriction; modify chooses another restriction of the action. The rows are written with
 * the stock room (actionSave: inserted for a new one, the changed ones updated otherwise).
 */
public class StockroomOOSActionsTable extends JABSTablePanel {

	/**
	 * Looked up once here; the constructor repeats the lookup if this yields null.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	private final JStockRoom parentForm;
	/**
	 * Set by populate and kept until actionSave; it tells the server call whether the rows are to
	 * be inserted or updated.
	 */
	private boolean addMode;

	public StockroomOOSActionsTable(JStockRoom parentForm) {
		super(false, BTN_MODIFY);
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		setNoRemoteDataContainer(true);
		setTitle(res.getString("OutOfService"));
	}

	/**
	 * The actions of the stock room; with addMode (a new stock room) every action with the
	 * first restriction, to be inserted.
	 */
	public void populate(StockRoom sr, boolean addMode) {
		this.addMode = addMode;
		ArrayList rows = null;
		try {
			if (addMode) {
				// For a new stock room without a stock room object, -1 is passed as its ID.
				rows = ProxyAppServer.getInstance().getStockRoomMgr().getEmptyStockroomOOSActions(sr != null ? sr.getID() : -1);
			} else if (sr != null) {
				rows = ProxyAppServer.getInstance().getStockRoomMgr().getAllStockroomOOSActions(sr.getID());
			}
		} catch (Exception ex) {
			// A failed read is handed to the handler and the table is shown empty.
			ExceptionHandler.handle(ex);
		}
		((ABSPOTableModel) tableModel).setDataArray(rows != null ? rows : new ArrayList());
		refreshButtons();
	}

	/**
	 * The criteria are ignored; the rows already in the model are returned.
	 */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return ((ABSPOTableModel) tableModel).getDataArray();
	}

	public void deleteRecord(long id) throws Exception {
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/** Modify chooses the restriction of the action selected. */
	protected void openDialog(int mode) throws Exception {
		// Only mode 2 at access level 0 goes on; every other call returns at once.
		if (mode != 2 || getAccessLevel() != 0) {
			return;
		}
		int row = getSelectedModelRow();
		StockroomOOSActions a = (StockroomOOSActions) ((ABSPOTableModel) tableModel).getObjectAt(row);
		if (a == null || a.getOOSAction() == null) {
			return;
		}
		ArrayList restrictions = ProxyAppServer.getInstance().getStockRoomMgr().getAllRestrictions(a.getOOSAction().getID());
		// An action without restrictions offers nothing to choose, so the dialog is not shown.
		if (restrictions == null || restrictions.isEmpty()) {
			return;
		}
		JComboBox cmb = new JComboBox(restrictions.toArray());
		// The combo holds OOSRestriction objects and shows their description instead of their
		// default text.
		cmb.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object shown = value instanceof OOSRestriction ? ((OOSRestriction) value).getDescription() : value;
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		// The current restriction is preselected by matching ID; when none matches the combo keeps
		// its first item.
		for (Object o : restrictions) {
			if (a.getOOSRestriction() != null && ((OOSRestriction) o).getID() == a.getOOSRestriction().getID()) {
				cmb.setSelectedItem(o);
			}
		}
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, cmb, a.getOOSAction().getDescription(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
			return;
		}
		OOSRestriction chosen = (OOSRestriction) cmb.getSelectedItem();
		// Choosing the restriction already set changes nothing, so no flag is set and the parent
		// form is not told.
		if (chosen == null || (a.getOOSRestriction() != null && chosen.getID() == a.getOOSRestriction().getID())) {
			return;
		}
		a.setOOSRestriction(chosen);
		// Rows still to be inserted keep 'I'; stored rows become 'U'.
		if (a.getDbFlag() != 'I') {
			a.setDbFlag('U');
		}
		((ABSPOTableModel) tableModel).fireTableRowsUpdated(row, row);
		// Marking the parent form changed lets its save reach actionSave for these rows.
		if (parentForm != null) {
			parentForm.setSomethingChanged(true);
		}
	}

	/** Writes the rows of the stock room: all of them for a new stock room, else those changed. */
	public void actionSave(long stockRoomID) {
		// Nothing is sent when there are no rows.
		ArrayList rows = ((ABSPOTableModel) tableModel).getDataArray();
		if (rows == null || rows.isEmpty()) {
			return;
		}
		// Every row gets the stock room ID passed in, because for a new stock room the ID exists
		// only after the stock room has been stored.
		for (Object o : rows) {
			((StockroomOOSActions) o).setStockRoom(new StockRoom(stockRoomID));
		}
		try {
			ProxyAppServer.getInstance().getStockRoomMgr().updateStockroomOOSActions(rows, addMode);
			// After an insert the stored rows are read again, and later saves update instead of
			// insert.
			if (addMode) {
				addMode = false;
				populate(new StockRoom(stockRoomID), false);
			} else {
				// After an update every row is marked 'X', replacing the 'U' set by modify.
				for (Object o : rows) {
					((StockroomOOSActions) o).setDbFlag('X');
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			/** the model is made while the panel is built, before the fields of the panel are set */
			private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

			public int getColumnCount() {
				return 2;
			}

			public String getColumnName(int col) {
				// Column 0 is the action and column 1 its restriction.
				return col == 0 ? res.getString("colOOSAction") : res.getString("colOOSRestriction");
			}

			public Class getColumnClass(int col) {
				return String.class;
			}

			public Object getValueAt(int row, int col) {
				StockroomOOSActions a = (StockroomOOSActions) getObjectAt(row);
				if (a == null) {
					return null;
				}
				if (col == 0) {
					return a.getOOSAction() != null ? a.getOOSAction().getDescription() : null;
				}
				return a.getOOSRestriction() != null ? a.getOOSRestriction().getDescription() : null;
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Two columns of width 220, model columns 0 and 1.
		tcm.addColumn(new TableColumn(0, 220));
		tcm.addColumn(new TableColumn(1, 220));
		return tcm;
	}
}
