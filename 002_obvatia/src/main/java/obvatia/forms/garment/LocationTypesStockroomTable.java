/*
 * Keeps the location types of one stock room in a table and edits them through a small dialog
 * built in openDialog rather than a data-entry form. Whether the parent form's stock room is
 * stored decides every path: getStockroomID gives -1 for one not stored, so the positive branches
 * write to the stock room manager and reload, and the other branches only change the table model
 * and flag the parent as changed. The buttons follow the parent's mode, and the table model keeps
 * its own resource bundle because it is built before this panel's fields are set.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.LocationTypePerStockroom;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The location types of a stock room: type, priority, default location, picking location,
 * value contribution and use for the purchase requisition calculation. For a stored stock room
 * each add, change and removal is written at once (StockRoomMgr.insertUpdateLocationType,
 * deleteLocationTypeStockroom); for a new one the rows are stored with it
 * (StockRoom.setAllLocationTypes).
 */
public class LocationTypesStockroomTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	/**
	 * Gives the current stock room and its mode; both the stored/unstored test and the button
	 * rules read them, so they follow the parent form's state.
	 */
	private final JStockRoom parentForm;

	public LocationTypesStockroomTable(JStockRoom parentForm) {
		super(false, BTN_ADD | BTN_MODIFY | BTN_DELETE);
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		// Removals go through deleteRecord and actionsAfterDelete, which pick between the server
		// and the model.
		setDelFromDatabase(true);
		setTitle(res.getString("titleLocationTypes"));
	}

	private long getStockroomID() {
		StockRoom sr = parentForm != null ? (StockRoom) parentForm.getCurrentObject() : null;
		// a stock room being added or duplicated is not stored yet
		if (sr == null || parentForm.getMode() == 1 || parentForm.getMode() == 4) {
			return -1;
		}
		return sr.getID();
	}

	/** The location types of the stock room (as loaded with it). */
	public void populate(ArrayList locationTypes) {
		((ABSPOTableModel) tableModel).setDataArray(locationTypes == null ? new ArrayList() : new ArrayList(locationTypes));
		// The list is copied, so adding or removing rows in the table does not change the caller's
		// list.
		refreshButtons();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		long id = getStockroomID();
		// For a stock room that is not stored, a refresh gives back the rows already in the model,
		// so unsaved additions are not lost.
		if (id <= 0) {
			return ((ABSPOTableModel) tableModel).getDataArray();
		}
		return ProxyAppServer.getInstance().getStockRoomMgr().getAllLocationTypesStockroom(id);
	}

	protected boolean actionsBeforeDelete(Object obj) throws Exception {
		long id = getStockroomID();
		LocationTypePerStockroom lts = (LocationTypePerStockroom) obj;
		// Only stored stock rooms are asked whether the type is still in use; rows of a new stock
		// room can always be removed.
		if (id > 0 && lts.getLocationType() != null
				&& !ProxyAppServer.getInstance().getStockRoomMgr().canDeleteStockRoomLocationType(id, lts.getLocationType().getID())) {
			JOptionPane.showMessageDialog(this, res.getString("msgLocationTypeInUse"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/** Removes the location type of the stored stock room. */
	public void deleteRecord(long id) throws Exception {
		// The type to remove is taken from the selected row, by its location type ID; for a stock
		// room not stored yet, no server call is made.
		long srID = getStockroomID();
		LocationTypePerStockroom lts = (LocationTypePerStockroom) getSelectedObject();
		if (srID > 0 && lts != null && lts.getLocationType() != null) {
			ProxyAppServer.getInstance().getStockRoomMgr().deleteLocationTypeStockroom(srID, lts.getLocationType().getID());
		}
	}

	protected void actionsAfterDelete() {
		// Without a stored stock room the removal lives only in the model, so the parent must be
		// marked changed for it to be saved with the stock room.
		if (getStockroomID() <= 0 && parentForm != null) {
			parentForm.setSomethingChanged(true);
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No form is used: openDialog builds and handles its own dialog.
		return null;
	}

	/** Add (1) chooses a location type not linked yet; add and modify (2) ask for its settings. */
	protected void openDialog(int mode) throws Exception {
		ABSPOTableModel model = (ABSPOTableModel) tableModel;
		LocationTypePerStockroom lts;
		JComboBox cmbType = null;
		if (mode == 1) {
			// The server's list is filtered again against the table, so types added but not yet
			// saved cannot be offered twice.
			ArrayList available = ProxyAppServer.getInstance().getStockRoomMgr().getAvailableLocationTypesStockroom(getStockroomID());
			ArrayList candidates = new ArrayList();
			if (available != null) {
				for (Object o : available) {
					if (!contains(((LocationType) o).getID())) {
						candidates.add(o);
					}
				}
			}
			// When every type is already linked, add does nothing and shows no message.
			if (candidates.isEmpty()) {
				return;
			}
			cmbType = new JComboBox(candidates.toArray());
			// Items show as code plus description, as in the first column of the table.
			cmbType.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					return super.getListCellRendererComponent(list, value instanceof LocationType ? typeText((LocationType) value) : value,
							index, isSelected, cellHasFocus);
				}
			});
			lts = new LocationTypePerStockroom();
		} else if (mode == 2 || mode == 3) {
			// Mode 3 opens the selected row for viewing only; modify and view both work on the row
			// object itself, not on a copy.
			lts = (LocationTypePerStockroom) getSelectedObject();
			if (lts == null) {
				return;
			}
		} else {
			return;
		}
		// A negative priority is shown as 0, and the spinner keeps the value between 0 and 9999.
		JSpinner spPriority = new JSpinner(new SpinnerNumberModel(Math.max(0, lts.getPriority()), 0, 9999, 1));
		JCheckBox cbDefault = new JCheckBox(res.getString("colDefaultLocation"), lts.isDefaultLocation());
		JCheckBox cbPicking = new JCheckBox(res.getString("colPickingLocation"), lts.isPickingLocation());
		JCheckBox cbValue = new JCheckBox(res.getString("colValueContribution"), lts.isValueContribution());
		// The purchase requisition setting is stored as an int, 1 for on, and is shown as a check
		// box.
		JCheckBox cbPurchReq = new JCheckBox(res.getString("colUseForPurchReqCalculation"), lts.isUseForPurchReqCalculation() == 1);
		ABSGridBagPanel p = new ABSGridBagPanel();
		// Rows of the grid, counted from 1 and advanced after each component put in the second
		// column.
		int line = 1;
		if (cmbType != null) {
			p.addFilledComponent(new JLabel(res.getString("colLocationType")), line, 1, 1, 1, 2);
			p.addFilledComponent(cmbType, line++, 2, 1, 1, 2);
		} else {
			p.addFilledComponent(new JLabel(res.getString("colLocationType")), line, 1, 1, 1, 2);
			p.addFilledComponent(new JLabel(typeText(lts.getLocationType())), line++, 2, 1, 1, 2);
		}
		p.addFilledComponent(new JLabel(res.getString("colPriority")), line, 1, 1, 1, 2);
		p.addFilledComponent(spPriority, line++, 2, 1, 1, 2);
		p.addFilledComponent(cbDefault, line++, 2, 1, 1, 2);
		p.addFilledComponent(cbPicking, line++, 2, 1, 1, 2);
		p.addFilledComponent(cbValue, line++, 2, 1, 1, 2);
		p.addFilledComponent(cbPurchReq, line++, 2, 1, 1, 2);
		// Viewing, or any access level other than 0, only shows the settings; nothing is read back
		// from the dialog.
		boolean readOnly = mode == 3 || getAccessLevel() != 0;
		if (readOnly) {
			JOptionPane.showMessageDialog(this, p, getTitle(), JOptionPane.PLAIN_MESSAGE);
			return;
		}
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, p, getTitle(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE)) {
			return;
		}
		if (cmbType != null) {
			LocationType type = (LocationType) cmbType.getSelectedItem();
			if (type == null) {
				return;
			}
			lts.setLocationType(type);
		}
		// From here on the object is changed; in modify mode this is the row already in the table.
		lts.setPriority(((Number) spPriority.getValue()).intValue());
		lts.setDefaultLocation(cbDefault.isSelected());
		lts.setPickingLocation(cbPicking.isSelected());
		lts.setValueContribution(cbValue.isSelected());
		lts.setUseForPurchReqCalculation(cbPurchReq.isSelected() ? 1 : 0);
		long srID = getStockroomID();
		if (srID > 0) {
			try {
				// mode == 1 tells the manager to insert rather than update. After a successful
				// write the table is reloaded from the server; a failure is reported and the table
				// is not reloaded.
				ProxyAppServer.getInstance().getStockRoomMgr().insertUpdateLocationType(lts, srID, mode == 1, true);
				populate();
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		} else {
			if (mode == 1) {
				// A new row is flagged 'I' and kept only in the model until the stock room is
				// saved.
				lts.setDbFlag('I');
				model.addObject(lts);
			} else {
				// The changed row object is already in the model, so only a repaint is needed.
				model.fireTableDataChanged();
			}
			if (parentForm != null) {
				parentForm.setSomethingChanged(true);
			}
		}
		refreshButtons();
	}

	private boolean contains(long locationTypeID) {
		// Compares location type IDs, so one type cannot be linked twice even when the row objects
		// differ.
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			LocationTypePerStockroom lts = (LocationTypePerStockroom) ((ABSPOTableModel) tableModel).getObjectAt(i);
			if (lts.getLocationType() != null && lts.getLocationType().getID() == locationTypeID) {
				return true;
			}
		}
		return false;
	}

	static String typeText(LocationType type) {
		if (type == null) {
			return "";
		}
		String d = type.getFactoryDescription();
		// A type with code "A1" and description "Shelf" gives "A1 Shelf"; without a description it
		// gives just "A1". A null type gives "".
		return type.getCode() + (d != null ? " " + d : "");
	}

	/** Rows are added and removed only while the stock room is added, changed or duplicated: they are stored with it. */
	protected void enableDisableToolbarButtons() {
		super.enableDisableToolbarButtons();
		// Mode 3 and any mode outside 1, 2 and 4 turn off add and delete after the base rules have
		// run; modify keeps its base state so rows can still be opened.
		if (parentForm != null && parentForm.getMode() != 1 && parentForm.getMode() != 2 && parentForm.getMode() != 4) {
			JABSButton[] buttons = { btnAdd, btnDelete };
			for (JABSButton button : buttons) {
				if (button != null) {
					button.setEnabled(false);
				}
			}
		}
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			/** the model is made while the panel is built, before the fields of the panel are set */
			private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

			public int getColumnCount() {
				// Must match the six cases of getValueAt and the six columns of
				// initTableColumnModel.
				return 6;
			}

			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return res.getString("colLocationType");
				case 1:
					return res.getString("colPriority");
				case 2:
					return res.getString("colDefaultLocation");
				case 3:
					return res.getString("colPickingLocation");
				case 4:
					return res.getString("colValueContribution");
				default:
					return res.getString("colUseForPurchReqCalculation");
				}
			}

			public Class getColumnClass(int col) {
				switch (col) {
				case 0:
					return String.class;
				case 1:
					return Integer.class;
				default:
					// Boolean columns are shown as check boxes by the default JTable renderer.
					return Boolean.class;
				}
			}

			public long getRowID(int row) {
				LocationTypePerStockroom lts = (LocationTypePerStockroom) getObjectAt(row);
				// Rows are identified by their location type ID, and 0 is returned when a row has
				// no type.
				return lts != null && lts.getLocationType() != null ? lts.getLocationType().getID() : 0;
			}

			public Object getValueAt(int row, int col) {
				LocationTypePerStockroom lts = (LocationTypePerStockroom) getObjectAt(row);
				if (lts == null) {
					return null;
				}
				switch (col) {
				case 0:
					return typeText(lts.getLocationType());
				case 1:
					return Integer.valueOf(lts.getPriority());
				case 2:
					return Boolean.valueOf(lts.isDefaultLocation());
				case 3:
					return Boolean.valueOf(lts.isPickingLocation());
				case 4:
					return Boolean.valueOf(lts.isValueContribution());
				default:
					return Boolean.valueOf(lts.isUseForPurchReqCalculation() == 1);
				}
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Column 0 is 160 pixels wide for the code and description; columns 1 to 5 are 70 each.
		tcm.addColumn(new TableColumn(0, 160));
		for (int i = 1; i < 6; i++) {
			tcm.addColumn(new TableColumn(i, 70));
		}
		return tcm;
	}
}
