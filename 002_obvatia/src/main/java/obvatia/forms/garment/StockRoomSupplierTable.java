/*
 * Keeps the suppliers of a stock room in SuppliersModel, which holds two lists: the rows shown,
 * and the stored rows that were removed. Add and modify go through openDialog; delete goes through
 * the base panel, which calls the model's removeRow. Every change then runs changed(), which marks
 * the parent form changed and fires "suppliers" with all rows, removed ones included.
 * getCollection returns the same combined list, so inserts, updates and removals reach the stock
 * room in one list, told apart by their flags.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.forms.product.SupplierComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The suppliers a stock room buys from, with the buyer code of each. Add chooses a supplier
 * not listed yet and its buyer code, modify changes the buyer code, delete removes the
 * supplier. The rows (flag 'I' added, 'U' changed, 'D' removed, the removed ones not shown)
 * are stored with the stock room (StockRoom.setAllSuppliers). Each change is announced as the
 * property "suppliers".
 */
public class StockRoomSupplierTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	private final JStockRoom parentForm;

	public StockRoomSupplierTable(JStockRoom parentForm) {
		super(false, BTN_ADD | BTN_MODIFY | BTN_DELETE);
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		// A delete here changes only the model, since deleteRecord is empty.
		setDelFromDatabase(false);
		setTitle(res.getString("Suppliers"));
	}

	/** The suppliers of the stock room (as loaded with it). */
	public void populate(ArrayList suppliers) {
		((SuppliersModel) tableModel).setRows(suppliers);
		refreshButtons();
		// Loading a stock room also runs changed(), so the parent form is marked changed and
		// listeners receive the list.
		changed();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// Includes the removed rows flagged 'D', not only the rows in the table.
		return ((SuppliersModel) tableModel).getDataArray();
	}

	public void deleteRecord(long id) throws Exception {
	}

	protected boolean actionsBeforeDelete(Object obj) throws Exception {
		// A row can be removed only at access level 0.
		return getAccessLevel() == 0;
	}

	protected void actionsAfterDelete() {
		changed();
	}

	private void changed() {
		if (parentForm != null) {
			parentForm.setSomethingChanged(true);
		}
		// The old value is null, so the event is always delivered even when the list is unchanged.
		firePropertyChange("suppliers", null, ((SuppliersModel) tableModel).getDataArray());
	}

	/** Rows are added, changed and removed only while the stock room is added, changed or duplicated: they are stored with it. */
	protected void enableDisableToolbarButtons() {
		// Runs after the base settings so it can only turn buttons off; buttons that were not
		// built are skipped.
		super.enableDisableToolbarButtons();
		if (parentForm != null && parentForm.getMode() != 1 && parentForm.getMode() != 2 && parentForm.getMode() != 4) {
			JABSButton[] buttons = { btnAdd, btnModify, btnDelete };
			for (JABSButton button : buttons) {
				if (button != null) {
					button.setEnabled(false);
				}
			}
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/** Add (1) asks for a supplier and its buyer code, modify (2) for the buyer code. */
	protected void openDialog(int mode) throws Exception {
		SuppliersModel model = (SuppliersModel) tableModel;
		if (mode == 1) {
			SupplierComboBox cmbSupplier = SupplierComboBox.createComboBox();
			cmbSupplier.refresh();
			JTextField txtBuyerCode = new JTextField(15);
			ABSGridBagPanel p = new ABSGridBagPanel();
			p.addFilledComponent(new JLabel(res.getString("lblSupplier")), 1, 1, 1, 1, 2);
			p.addFilledComponent(cmbSupplier, 1, 2, 1, 1, 2);
			p.addFilledComponent(new JLabel(res.getString("lblBuyerCode")), 2, 1, 1, 1, 2);
			p.addFilledComponent(txtBuyerCode, 2, 2, 1, 1, 2);
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, p, res.getString("Suppliers"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
				return;
			}
			// No supplier chosen in the combo box means nothing is added.
			Supplier s = (Supplier) cmbSupplier.getSelectedItem();
			if (s == null) {
				return;
			}
			// Only shown rows are checked, so a supplier removed earlier can be chosen again, and
			// addSupplier then reuses its stored row.
			if (model.contains(s.getID())) {
				JOptionPane.showMessageDialog(this, res.getString("msgSupplierListed"), res.getString("Suppliers"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The new row points to the parent form's current stock room; the buyer code is taken
			// as typed, without trimming.
			model.addSupplier(s, txtBuyerCode.getText(), parentForm != null ? (StockRoom) parentForm.getCurrentObject() : null);
			changed();
		} else if (mode == 2) {
			int row = getSelectedModelRow();
			StockRoomSupplier srs = (StockRoomSupplier) model.getObjectAt(row);
			if (srs == null) {
				return;
			}
			// The current buyer code is offered as the starting value; Cancel returns null and
			// changes nothing.
			Object code = JOptionPane.showInputDialog(this, res.getString("lblBuyerCode"), srs.getBuyercode());
			if (code == null) {
				return;
			}
			srs.setBuyercode(code.toString());
			// A row still flagged 'I' stays an insert, and any stored row becomes an update.
			if (srs.getDbFlag() != 'I') {
				srs.setDbFlag('U');
			}
			model.fireTableRowsUpdated(row, row);
			changed();
		}
	}

	protected IABSTableModel initTableModel() {
		return new SuppliersModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Widths by model index: supplier number 80, name 200, buyer code 100.
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 100));
		return tcm;
	}

	/** The suppliers shown; a stored supplier removed stays (flag 'D') in the data array. */
	class SuppliersModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

		/**
		 * setRows makes this list the base model's dataArray, so the table shows exactly these
		 * rows.
		 */
		private ArrayList shown = new ArrayList();
		/**
		 * Stored rows that were taken out of the table are kept here, flagged 'D', so they are
		 * sent with the stock room.
		 */
		private ArrayList removed = new ArrayList();

		void setRows(ArrayList rows) {
			shown = new ArrayList();
			removed = new ArrayList();
			if (rows != null) {
				for (Object o : rows) {
					// Rows already flagged 'D' stay out of the table.
					if (((StockRoomSupplier) o).getDbFlag() == 'D') {
						removed.add(o);
					} else {
						shown.add(o);
					}
				}
			}
			dataArray = shown;
			fireTableDataChanged();
		}

		boolean contains(long supplierID) {
			for (Object o : shown) {
				Supplier s = ((StockRoomSupplier) o).getSupplier();
				if (s != null && s.getID() == supplierID) {
					return true;
				}
			}
			return false;
		}

		void addSupplier(Supplier s, String buyerCode, StockRoom stockroom) {
			// For example, if stored supplier 7 was removed (flag 'D') and is then added again,
			// its row leaves removed, gets the new buyer code and flag 'U', and returns to the
			// table. There is then no 'I' row beside a 'D' row for the same supplier.
			for (int i = 0; i < removed.size(); i++) {
				StockRoomSupplier r = (StockRoomSupplier) removed.get(i);
				if (r.getSupplier() != null && r.getSupplier().getID() == s.getID()) {
					// removed and chosen again: the stored row gets the new buyer code
					removed.remove(i);
					r.setBuyercode(buyerCode);
					r.setDbFlag('U');
					addObject(r);
					return;
				}
			}
			StockRoomSupplier srs = new StockRoomSupplier();
			srs.setStockroom(stockroom);
			srs.setSupplier(s);
			srs.setBuyercode(buyerCode);
			srs.setDbFlag('I');
			addObject(srs);
		}

		public ArrayList getDataArray() {
			// Builds a new list on each call, shown rows first and then removed ones; changing it
			// does not change the model.
			ArrayList all = new ArrayList(shown);
			all.addAll(removed);
			return all;
		}

		public void setDataArray(ArrayList dataArray) {
			// Any caller that sets the data still goes through the split by flag.
			setRows(dataArray);
		}

		public void removeRow(int row) {
			// The object is read before the base class removes it, because afterwards the index
			// points to another row or to none.
			StockRoomSupplier srs = (StockRoomSupplier) getObjectAt(row);
			super.removeRow(row);
			// A row flagged 'I' was never stored, so it is simply dropped; any other row is
			// flagged 'D' and kept.
			if (srs != null && srs.getDbFlag() != 'I') {
				srs.setDbFlag('D');
				removed.add(srs);
			}
		}

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("colSupplierNumber");
			case 1:
				return res.getString("lblSupplier");
			default:
				return res.getString("lblBuyerCode");
			}
		}

		public Class getColumnClass(int col) {
			// Column 0, the supplier number, is Integer.
			return col == 0 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int col) {
			StockRoomSupplier srs = (StockRoomSupplier) getObjectAt(row);
			if (srs == null) {
				return null;
			}
			switch (col) {
			case 0:
				return srs.getSupplier() != null ? Integer.valueOf(srs.getSupplier().getSupplierNumber()) : null;
			case 1:
				return srs.getSupplier() != null ? srs.getSupplier().getName() : null;
			default:
				return srs.getBuyercode();
			}
		}
	}
}
