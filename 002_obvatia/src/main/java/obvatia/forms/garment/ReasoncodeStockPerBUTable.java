/*
 * Shows and edits, inside the reason code screen, the default stock room per business unit as
 * StockroomsPerReasonCode rows. Rows come in through populate and change only in the table model:
 * removing a row does not touch the database, and StockroomPerBUDialog puts the edited object back
 * into its model row or adds it. JStockroomPerBU takes the selected row from the model and not
 * from the server, and refills the stock room box for the row's business unit. It writes back only
 * the stock room and the fixed flag. Its create and store do nothing.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.IPOChild;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The stock room a reason code uses per business unit (central stock): the default stock room and
 * whether it is fixed. The rows are stored with the reason code (JReasoncode).
 */
public class ReasoncodeStockPerBUTable extends JABSTablePanel {

	/**
	 * Not private, so the inner dialog and presentation use it for their texts.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

	public ReasoncodeStockPerBUTable(JReasoncode parent) {
		super(false, 2);
		if (res == null) {
			res = ABSResourceBundle.getBundle("ReasonCode_Res");
		}
		// The parent reason code screen serves as this panel's presentation object.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		// Removing a row does not delete anything in the database.
		setDelFromDatabase(false);
		setTitle(res.getString("titleStockroomsPerBU"));
	}

	/** Shows the rows given. */
	public void populate(java.util.ArrayList rows) {
		populateRows(rows);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new StockroomPerBUDialog(getAccessLevel(), tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new StockroomsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Four widths for model columns 0 to 3, in order.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 200));
		tcm.addColumn(new TableColumn(3, 70));
		return tcm;
	}

	class StockroomsTableModel extends ABSPOChildTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

		private final String[] keys = {"colBusinessUnit", "colStockroomCode", "colStockroomName", "colFixedStockroom"};

		public int getColumnCount() {
			return keys.length;
		}

		public String getColumnName(int col) {
			return res.getString(keys[col]);
		}

		public Class getColumnClass(int col) {
			// Column 3, the fixed flag, is Boolean so the grid shows it as a check box; the other
			// columns are text.
			return col == 3 ? Boolean.class : String.class;
		}

		protected Object getValueAtColumn(IPOChild poChild, int col) {
			StockroomsPerReasonCode s = (StockroomsPerReasonCode) poChild;
			switch (col) {
			case 0:
				return s.getBusinessUnit() != null ? s.getBusinessUnit().getCode() : null;
			case 1:
				return s.getDefaultStockRoom() != null ? s.getDefaultStockRoom().getCode() : null;
			case 2:
				return s.getDefaultStockRoom() != null ? s.getDefaultStockRoom().getName() : null;
			// Any column other than 0 to 2 returns the fixed flag.
			default:
				return Boolean.valueOf(s.isFixedStockRoom());
			}
		}
	}

	/** Changes the default stock room of a business unit (kept in the table). */
	class StockroomPerBUDialog extends JDataEntryDialog {

		StockroomPerBUDialog(int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true);
			// Ties the dialog to this panel so that updateTableModel can ask it for the selected
			// row.
			this.tablePanel = ReasoncodeStockPerBUTable.this;
			setSize(500, 250);
			setTitleForm(res.getString("titleStockroomsPerBU"));
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JStockroomPerBU();
		}

		protected void updateTableModel(PersistentObject po) {
			// With a row selected, the dialog was editing that row, and its object replaces the
			// one in the model; with no selection the object is added as a new row.
			int row = getTablePanel().getSelectedModelRow();
			if (row >= 0) {
				((ABSPOChildTableModel) tableModel).updateObject(row, po, true);
			} else {
				tableModel.addObject(po);
			}
		}
	}

	class JStockroomPerBU extends JABSPresentationObject {

		JABSRedisplayField txtBusinessUnit;
		StockRoomComboBox cmbStockRoom;
		JABSCheckBox cbFixed;

		protected void jbInit() {
			txtBusinessUnit = new JABSRedisplayField();
			cmbStockRoom = StockRoomComboBox.createComboBox();
			cmbStockRoom.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			cbFixed = new JABSCheckBox(res.getString("colFixedStockroom"));
			ABSGridBagPanel p = new ABSGridBagPanel();
			p.addFilledComponent(new JLabel(res.getString("colBusinessUnit")), 1, 1, 1, 1, 2);
			p.addFilledComponent(txtBusinessUnit, 1, 2, 1, 1, 2);
			p.addFilledComponent(new JLabel(res.getString("colStockroomName")), 2, 1, 1, 1, 2);
			p.addFilledComponent(cmbStockRoom, 2, 2, 1, 1, 2);
			p.addFilledComponent(cbFixed, 3, 2, 1, 1, 2);
			setLayout(new BorderLayout());
			add(p, BorderLayout.NORTH);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			StockroomsPerReasonCode s = (StockroomsPerReasonCode) po;
			// A null object leaves the fields as they were.
			if (s == null) {
				return;
			}
			txtBusinessUnit.setText(s.getBusinessUnit() != null ? s.getBusinessUnit().getCode() : "");
			if (s.getBusinessUnit() != null) {
				// The box is refilled for the row's business unit before the stock room is
				// selected; without a business unit its list stays as it was when created.
				cmbStockRoom.refreshForManagedBU(s.getBusinessUnit().getID());
			}
			cmbStockRoom.setSelectedItem(s.getDefaultStockRoom());
			cbFixed.setSelected(s.isFixedStockRoom());
		}

		protected void mapScreenToObject(PersistentObject po) {
			StockroomsPerReasonCode s = (StockroomsPerReasonCode) po;
			// The business unit is not written back; only the stock room and the fixed flag
			// change.
			s.setDefaultStockRoom((StockRoom) cmbStockRoom.getSelectedItem());
			s.setFixedStockRoom(cbFixed.isSelected());
		}

		public PersistentObject load(long id) throws Exception {
			// Ignores the id and returns the model object of the selected row, or null when
			// nothing is selected, so the dialog edits the object already in the table.
			int row = getSelectedModelRow();
			return row >= 0 ? (PersistentObject) getTableModel().getObjectAt(row) : null;
		}

		/**
		 * Nothing is created or saved on the server here; the rows live only in the table model.
		 */
		public void create() throws Exception {
		}

		public void store() throws Exception {
		}
	}
}
