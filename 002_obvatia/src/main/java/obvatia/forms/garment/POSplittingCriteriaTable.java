/*
 * Edits which purchase order split criterion types apply to a stock room for one item type. Rows
 * arrive through populate(ArrayList) and live in SplitCriteriaModel, which keeps the shown rows
 * apart from the stored ones that were removed; getCollection returns both, so removed rows reach
 * the stock room flagged 'D'. Add (openDialog) offers the types not shown yet in a confirm dialog,
 * and Delete goes through the model's removeRow, since deleteRecord does nothing. Both mark the
 * parent JStockRoom as changed, and Add and Delete are enabled only while addDeleteAllowed holds
 * and the access level is 0.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.POSplitCriterionStockroom;
import obvatia.bl.garment.POSplitCriterionType;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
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
 * The criteria by which the purchase orders of a stock room are split, for one item type (2
 * garments, 4 emblems): the split criterion types chosen. Add chooses a type not chosen yet,
 * delete removes the row selected; the rows (those removed kept with flag 'D') are stored with
 * the stock room (StockRoom.setAllPoSplittingCriteria...).
 */
public class POSplittingCriteriaTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	private final JStockRoom parentForm;
	private final long itemType;
	private boolean addDeleteAllowed = true;

	public POSplittingCriteriaTable(JStockRoom parentForm, long itemType) {
		// Only the Add and Delete buttons are shown.
		super(false, BTN_ADD | BTN_DELETE);
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		this.itemType = itemType;
		// Together with the empty deleteRecord, a delete changes only the model; the criterion
		// goes away on the server when the stock room is stored.
		setDelFromDatabase(false);
		// Item type 4 gets the emblem title; any other value gets the garment title.
		setTitle(res.getString(itemType == 4L ? "titlePOSplittingCriteriaEmblems" : "titlePOSplittingCriteriaGarments"));
	}

	public long getItemType() {
		return itemType;
	}

	/** The criteria of the stock room (as loaded with it). */
	public void populate(ArrayList criteria) {
		((SplitCriteriaModel) tableModel).setCriteria(criteria);
		refreshButtons();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// Includes the removed rows flagged 'D', in a new list on each call.
		return ((SplitCriteriaModel) tableModel).getDataArray();
	}

	/** Add and delete are offered only while the stock room splits its purchase orders. */
	public void refreshButtonsAddDelete(boolean enabled) {
		addDeleteAllowed = enabled;
		// With enabled true but access level 1, for example, both buttons stay off; Delete also
		// needs a selected row.
		boolean writable = enabled && getAccessLevel() == 0;
		if (btnAdd != null) {
			btnAdd.setEnabled(writable);
		}
		if (btnDelete != null) {
			btnDelete.setEnabled(writable && getTable().getSelectedRow() >= 0);
		}
	}

	public void refreshButtons() {
		super.refreshButtons();
		// The superclass may enable the buttons again, so the stored flag is applied again
		// afterwards.
		refreshButtonsAddDelete(addDeleteAllowed);
	}

	/**
	 * Nothing is deleted here: removeRow of the model records the removal.
	 */
	public void deleteRecord(long id) throws Exception {
	}

	protected void actionsAfterDelete() {
		if (parentForm != null) {
			parentForm.setSomethingChanged(true);
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/** Add chooses a split criterion type of the item type not chosen yet. */
	protected void openDialog(int mode) throws Exception {
		// Any mode other than 1 does nothing.
		if (mode != 1) {
			return;
		}
		SplitCriteriaModel model = (SplitCriteriaModel) tableModel;
		ArrayList candidates = new ArrayList();
		ArrayList types = ProxyAppServer.getInstance().getStockRoomMgr().getAllPOSplitCriterionTypes(itemType);
		if (types != null) {
			for (Object o : types) {
				// Types already shown are left out, while removed ones can be offered again.
				if (!model.containsType(((POSplitCriterionType) o).getID())) {
					candidates.add(o);
				}
			}
		}
		// When every type is already in use, no dialog is shown.
		if (candidates.isEmpty()) {
			return;
		}
		JComboBox cmb = new JComboBox(candidates.toArray());
		// Each type is listed as its code, a space and its description.
		cmb.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object shown = value instanceof POSplitCriterionType ? ((POSplitCriterionType) value).getCode() + " "
						+ ((POSplitCriterionType) value).getDescription() : value;
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		// Cancel or closing the dialog leaves the table unchanged.
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, cmb, getTitle(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE)) {
			return;
		}
		POSplitCriterionType type = (POSplitCriterionType) cmb.getSelectedItem();
		if (type == null) {
			return;
		}
		// Without a parent form the new criterion gets no stock room.
		model.addCriterion(type, itemType, parentForm != null ? (StockRoom) parentForm.getCurrentObject() : null);
		if (parentForm != null) {
			parentForm.setSomethingChanged(true);
		}
		refreshButtons();
	}

	protected IABSTableModel initTableModel() {
		return new SplitCriteriaModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 220));
		return tcm;
	}

	/**
	 * The criteria shown; a stored criterion removed is kept (flag 'D') in the data array given
	 * to the stock room, so that the server removes it, but not shown.
	 */
	class SplitCriteriaModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

		/**
		 * setCriteria and removeAllRows point the base class's dataArray at this list, so it holds
		 * exactly the visible rows.
		 */
		private ArrayList shown = new ArrayList();
		/**
		 * Stored criteria that were removed, flagged 'D'; they are never shown but are returned by
		 * getDataArray.
		 */
		private ArrayList removed = new ArrayList();

		void setCriteria(ArrayList criteria) {
			shown = new ArrayList();
			removed = new ArrayList();
			if (criteria != null) {
				for (Object o : criteria) {
					// Criteria that arrive with flag 'D' go straight to removed; a list of three
					// with one such row, for example, shows two rows.
					if (((POSplitCriterionStockroom) o).getDbFlag() == 'D') {
						removed.add(o);
					} else {
						shown.add(o);
					}
				}
			}
			dataArray = shown;
			fireTableDataChanged();
		}

		boolean containsType(long typeID) {
			for (Object o : shown) {
				POSplitCriterionType t = ((POSplitCriterionStockroom) o).getPoSplitCriterionType();
				if (t != null && t.getID() == typeID) {
					return true;
				}
			}
			return false;
		}

		void addCriterion(POSplitCriterionType type, long itemType, StockRoom stockroom) {
			// a criterion removed before and chosen again is kept as it is stored
			for (int i = 0; i < removed.size(); i++) {
				POSplitCriterionStockroom r = (POSplitCriterionStockroom) removed.get(i);
				if (r.getPoSplitCriterionType() != null && r.getPoSplitCriterionType().getID() == type.getID()) {
					// The stored record is reused with a blank flag instead of a new 'I' row, so
					// it is not both deleted and inserted.
					removed.remove(i);
					r.setDbFlag(' ');
					addObject(r);
					return;
				}
			}
			POSplitCriterionStockroom c = new POSplitCriterionStockroom();
			c.setItemType((int) itemType);
			c.setPoSplitCriterionType(type);
			c.setStockroom(stockroom);
			// Flag 'I' marks the criterion as new for the server.
			c.setDbFlag('I');
			addObject(c);
		}

		/** The rows shown and the stored ones removed (flag 'D'). */
		public ArrayList getDataArray() {
			// Shown rows come first, then the removed ones.
			ArrayList all = new ArrayList(shown);
			all.addAll(removed);
			return all;
		}

		public void setDataArray(ArrayList dataArray) {
			// Every load of the data array through the base class goes through setCriteria, so the
			// split into shown and removed always holds.
			setCriteria(dataArray);
		}

		public void removeRow(int row) {
			POSplitCriterionStockroom c = (POSplitCriterionStockroom) getObjectAt(row);
			// The object is read before the row is removed, because afterwards the index points at
			// another row.
			super.removeRow(row);
			// A criterion with no stored ID (0 or less) is dropped entirely, since there is
			// nothing to delete on the server.
			if (c != null && c.getID() > 0) {
				c.setDbFlag('D');
				removed.add(c);
			}
		}

		public void removeAllRows() {
			// The same rule as removeRow, applied to every shown row.
			for (Object o : shown) {
				POSplitCriterionStockroom c = (POSplitCriterionStockroom) o;
				if (c.getID() > 0) {
					c.setDbFlag('D');
					removed.add(c);
				}
			}
			shown = new ArrayList();
			dataArray = shown;
			fireTableDataChanged();
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int col) {
			return col == 0 ? res.getString("colCode") : res.getString("colDescription");
		}

		public Class getColumnClass(int col) {
			return String.class;
		}

		public Object getValueAt(int row, int col) {
			POSplitCriterionStockroom c = (POSplitCriterionStockroom) getObjectAt(row);
			// A missing row or a row without a criterion type shows empty cells.
			if (c == null || c.getPoSplitCriterionType() == null) {
				return null;
			}
			return col == 0 ? c.getPoSplitCriterionType().getCode() : c.getPoSplitCriterionType().getDescription();
		}
	}
}
