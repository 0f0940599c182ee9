/*
 * Edits the scrutiny rows of a business unit inside its screen. getCollection turns the unit's
 * ScrutinyMinNominal entries into three-item lists, the toolbar button appends a row for one more
 * delivery a week, and the model writes cell edits back into those lists. Every add, delete or
 * edit marks the owning screen as changed, which is how the rows reach the save of the business
 * unit. Only columns 1 and 2 are laid out, so the business unit key stays in the data but never
 * shows. Editing is allowed only at access level 0.
 */
package obvatia.forms.plant;

import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The minimum nominal of the scrutiny of a business unit per number of deliveries a week. Each
 * row is a list of the business unit's key (Long), the deliveries a week (Integer) and the minimum
 * nominal (Integer); the numbers are changed in the table, and the rows are saved with the business
 * unit.
 */
public class ScrutinyBusinessUnitTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");

	private JABSPresentationObject businessUnitScreen;
	private JABSButton btnAddRow;

	public ScrutinyBusinessUnitTable(JABSPresentationObject businessUnitScreen) {
		super(false, 4);
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		this.businessUnitScreen = businessUnitScreen;
		((ScrutinyTableModel) getTableModel()).table = this;
		setTitle(res.getString("titleScrutiny"));
		setParentPresentationObject((JABSPresentationObjectGeneric) businessUnitScreen);
		setAccessLevel(businessUnitScreen.getAccessLevel());
		// Deleting takes rows out of the table only; they are saved later with the business unit.
		setDelFromDatabase(false);
	}

	protected java.util.ArrayList<JABSButton> getButtonsToolBarOthers() {
		// If this is reached from the superclass constructor, the field initializer has not run
		// yet, so the bundle is loaded here.
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		btnAddRow = new JABSButton(true);
		btnAddRow.setText(res.getString("btnAddScrutiny"));
		btnAddRow.addActionListener(e -> actionAddRow());
		ArrayList<JABSButton> buttons = super.getButtonsToolBarOthers();
		buttons.add(btnAddRow);
		return buttons;
	}

	public void refreshButtons() {
		super.refreshButtons();
		// The button may not exist yet if the buttons are refreshed before the toolbar is built.
		if (btnAddRow != null) {
			btnAddRow.setEnabled(getAccessLevel() == 0);
		}
	}

	/** The scrutiny rows of the business unit shown. */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		ArrayList rows = new ArrayList();
		BusinessUnit bu = (BusinessUnit) getParentObject();
		if (bu == null || bu.getBusinessUnitScrutiny() == null) {
			return rows;
		}
		// Each entry gives one row in the order key, deliveries a week, minimum nominal, which
		// matches the column indices the model uses.
		for (Object o : bu.getBusinessUnitScrutiny()) {
			ScrutinyMinNominal smn = (ScrutinyMinNominal) o;
			rows.add(newRow(smn.getBUID(), smn.getDelPerWeek(), smn.getMinNominal()));
		}
		return rows;
	}

	private static ArrayList newRow(long buID, int delPerWeek, int minNominal) {
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(buID));
		row.add(Integer.valueOf(delPerWeek));
		row.add(Integer.valueOf(minNominal));
		return row;
	}

	/** A new row for the next number of deliveries a week. */
	private void actionAddRow() {
		BusinessUnit bu = (BusinessUnit) getParentObject();
		int delPerWeek = 0;
		// Takes the highest deliveries-a-week value in use, not the first gap. With rows for 1 and
		// 3 the new row gets 4; with no rows it gets 1.
		for (Object o : getTableModel().getDataArray()) {
			delPerWeek = Math.max(delPerWeek, ((Integer) ((ArrayList) o).get(1)).intValue());
		}
		// Seven deliveries a week already covers every day, so no further row is added.
		if (delPerWeek >= 7) {
			JOptionPane.showMessageDialog(this, res.getString("msgScrutinyAllDays"), res.getString("titleScrutiny"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		((ABSPOTableModel) getTableModel()).addObject(newRow(bu == null ? -1 : bu.getID(), delPerWeek + 1, 0));
		businessUnitScreen.setSomethingChanged(true);
	}

	protected void actionsAfterDelete() {
		businessUnitScreen.setSomethingChanged(true);
	}

	void rowChanged() {
		businessUnitScreen.setSomethingChanged(true);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ScrutinyTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(1, 120));
		tcm.addColumn(new TableColumn(2, 120));
		return tcm;
	}

	/** Columns: business unit key (hidden), deliveries a week and minimum nominal (changeable). */
	static class ScrutinyTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		private static final String[] COLUMN_KEYS = {"colBusinessUnit", "colDeliveriesPerWeek", "colMinNominal"};
		ScrutinyBusinessUnitTable table;

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return column == 0 ? Long.class : Integer.class;
		}

		/**
		 * The row index serves as the row ID.
		 */
		public long getRowID(int row) {
			return row;
		}

		public boolean isCellEditable(int row, int column) {
			// Column 0, the business unit key, is never editable.
			return column > 0 && table != null && table.getAccessLevel() == 0;
		}

		public void setValueAt(Object value, int row, int column) {
			ArrayList r = (ArrayList) getObjectAt(row);
			// Non-numeric input and column 0 are ignored. Any Number is stored as an Integer, so a
			// Long 5 becomes Integer 5 and the Integer cast in actionAddRow keeps working.
			if (r != null && column > 0 && value instanceof Number) {
				r.set(column, Integer.valueOf(((Number) value).intValue()));
				fireTableCellUpdated(row, column);
				table.rowChanged();
			}
		}

		public Object getValueAt(int row, int column) {
			ArrayList r = (ArrayList) getObjectAt(row);
			return r == null ? null : r.get(column);
		}
	}
}
