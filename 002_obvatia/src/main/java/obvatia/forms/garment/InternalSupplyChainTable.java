/*
 * Edits the ordered list of internal suppliers for one stock room and grade category, shown as a
 * grid of Supplier objects. getCollection loads the stored chain, openDialog adds a chosen
 * supplier, and delete removes a row only in the grid. Each edit sets the changed flag and marks
 * the parent form changed. actionSave turns the rows into InternalSupplyChain records numbered by
 * row order and replaces the stored chain in one call. setStockroom clears the flag, so it must
 * come before edits for a new stock room.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.InternalSupplyChain;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomProduct;
import obvatia.bl.product.Supplier;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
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
 * The internal supply chain of a stock room for one grade category (0 all, 1 new, 2 used):
 * the internal suppliers (other stock rooms) it purchases from, in their order. Add chooses
 * one of the internal suppliers of the stock room, delete removes the row selected; the chain
 * is written with the stock room (actionSave) and replaces the one stored.
 */
public class InternalSupplyChainTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	private final JABSPresentationObject parentForm;
	private StockRoom stockroom;
	private int gradeCategory;
	private int definitionLevel = 1;
	/**
	 * Set by adds and deletes and cleared by setStockroom or a successful save; actionSave writes
	 * nothing while it is false.
	 */
	private boolean changed;

	public InternalSupplyChainTable(JABSPresentationObject parentForm) {
		super(false, BTN_ADD | BTN_DELETE);
		// The field is transient, so it can be null after deserialization; it is loaded again here
		// before setTitle uses it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		// Deleting only drops the row from the grid; the change reaches the database through
		// actionSave, which replaces the whole chain.
		setDelFromDatabase(false);
		setTitle(res.getString("cbInternalSupplier_Text"));
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
		changed = false;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	/** 0 all grade categories, 1 new, 2 used. */
	public void setGradeCategory(int gradeCategory) {
		this.gradeCategory = gradeCategory;
	}

	public int getGradeCategory() {
		return gradeCategory;
	}

	/** 1 stock room, 2 stock room product, 3 stock definition per item. */
	public void setDefinitionLevel(int definitionLevel) {
		this.definitionLevel = definitionLevel;
	}

	public int getDefinitionLevel() {
		return definitionLevel;
	}

	public boolean isChanged() {
		return changed;
	}

	/** The internal suppliers stored for the stock room (none for a new one). */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// A stock room with no ID > 0 has nothing stored yet, so the grid starts empty without
		// asking the server.
		if (stockroom == null || stockroom.getID() <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getStockRoomMgr().getInternalSupplyChainSuppliers(stockroom.getID(), definitionLevel,
				gradeCategory);
	}

	/**
	 * Left empty because row removal is never sent to the database here; the saved chain simply
	 * omits the row.
	 */
	public void deleteRecord(long id) throws Exception {
	}

	protected boolean actionsBeforeDelete(Object obj) throws Exception {
		// Deletion goes ahead only when the access level is 0; any other level cancels it.
		return getAccessLevel() == 0;
	}

	protected void actionsAfterDelete() {
		markChanged();
	}

	private void markChanged() {
		changed = true;
		if (parentForm != null) {
			parentForm.setSomethingChanged(true);
		}
	}

	/** Add chooses an internal supplier of the stock room not in the chain yet. */
	protected void openDialog(int mode) throws Exception {
		// Any mode other than 1 or 4 returns without a dialog.
		if (mode != 1 && mode != 4) {
			return;
		}
		ArrayList candidates = new ArrayList();
		if (stockroom != null && stockroom.getID() > 0) {
			ArrayList stockroomSuppliers = ProxyAppServer.getInstance().getStockRoomMgr().getAllSuppliers(stockroom.getID());
			if (stockroomSuppliers != null) {
				for (Object o : stockroomSuppliers) {
					Supplier s = ((obvatia.bl.garment.StockRoomSupplier) o).getSupplier();
					if (s != null) {
						// the supplier list of the stock room gives type -1 to suppliers without an
						// inactive date; their type is read again
						if (s.getName() == null || s.getSupplierType() < 0) {
							s = (Supplier) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(s.getID(), Supplier.class);
						}
						// Only suppliers of type 1 that are not already rows are offered, so the
						// same supplier cannot appear twice in the chain.
						if (s.getSupplierType() == 1 && !contains(s)) {
							candidates.add(s);
						}
					}
				}
			}
		}
		// A new stock room (no ID) also ends here, since no candidates are collected for it.
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoInternalSuppliers"), res.getString("cbInternalSupplier_Text"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The renderer shows "number name" for each supplier; the selected item is still the
		// Supplier object itself.
		JComboBox cmb = new JComboBox(candidates.toArray());
		cmb.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object shown = value instanceof Supplier ? ((Supplier) value).getSupplierNumber() + " " + ((Supplier) value).getName() : value;
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, cmb, res.getString("lblSupplier"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
			return;
		}
		Supplier chosen = (Supplier) cmb.getSelectedItem();
		if (chosen != null) {
			((ABSPOTableModel) tableModel).addObject(chosen);
			markChanged();
			refreshButtons();
		}
	}

	private boolean contains(Supplier s) {
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			// Rows are matched on ID, so a reloaded Supplier with the same ID counts as present.
			if (tableModel.getRowID(i) == s.getID()) {
				return true;
			}
		}
		return false;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/**
	 * Stores the chain when it changed: it replaces the one of the stock room (level 1) or of
	 * the stock definition per item (level 3) for the grade category.
	 */
	public void actionSave(long stockRoomID, long stockRoomProductID, long stockDefinitionPerItemID, int definitionLevel) {
		// Nothing changed since load or the last save, so the stored chain is left untouched.
		if (!changed) {
			return;
		}
		ArrayList chains = new ArrayList();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			Supplier s = (Supplier) ((ABSPOTableModel) tableModel).getObjectAt(i);
			InternalSupplyChain isc = new InternalSupplyChain();
			// Only level 1 links to the stock room; at level 3 stockRoom stays null and the item
			// definition carries the link. The definitionLevel used is the parameter, not the
			// field.
			isc.setStockRoom(stockRoomID > 0 && definitionLevel == 1 ? new StockRoom(stockRoomID) : null);
			isc.setStockRoomProduct(stockRoomProductID > 0 ? new StockRoomProduct(stockRoomProductID) : null);
			isc.setStockDefinitionPerItem(stockDefinitionPerItemID > 0 ? new StockDefinitionPerItem(stockDefinitionPerItemID) : null);
			isc.setDefinitionLevel(definitionLevel);
			isc.setGradeCategory(gradeCategory);
			// Sequence numbers follow the grid order from 1: three rows are stored as 1, 2, 3, the
			// same numbers column 0 shows.
			isc.setSequenceNumber(i + 1);
			isc.setSupplier(s);
			isc.setDbFlag('I');
			chains.add(isc);
		}
		try {
			ProxyAppServer.getInstance().getStockRoomMgr().replaceInternalSupplyChains(stockRoomID, stockDefinitionPerItemID,
					gradeCategory, chains);
			// Cleared only after the server accepts the chain; a failed call keeps changed true,
			// so the next save tries again.
			changed = false;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			/** the model is made while the panel is built, before the fields of the panel are set */
			private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

			public int getColumnCount() {
				return 3;
			}

			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return res.getString("colSequence");
				case 1:
					return res.getString("colSupplierNumber");
				default:
					return res.getString("lblSupplier");
				}
			}

			public Class getColumnClass(int col) {
				return col == 2 ? String.class : Integer.class;
			}

			public Object getValueAt(int row, int col) {
				Supplier s = (Supplier) getObjectAt(row);
				if (s == null) {
					return null;
				}
				switch (col) {
				case 0:
					// The sequence shown is the row position plus one rather than a stored value,
					// so it stays gapless after deletes.
					return Integer.valueOf(row + 1);
				case 1:
					return Integer.valueOf(s.getSupplierNumber());
				default:
					return s.getName();
				}
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model indexes 0, 1 and 2 match the columns of the table model, with widths of 50, 80 and
		// 200.
		tcm.addColumn(new TableColumn(0, 50));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 200));
		return tcm;
	}
}
