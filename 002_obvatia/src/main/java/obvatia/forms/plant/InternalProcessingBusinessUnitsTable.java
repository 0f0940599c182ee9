/*
 * Edits, inside a table panel, the InternalBUActivities list of one business unit activity, all in
 * memory. The caller sets the activity and business unit, then passes the list to populate.
 * InternalProcessingBusinessUnitDialog with JInternalProcessingBusinessUnit adds and changes rows,
 * stamping each with that activity and unit and a db flag, and keepOneDefault clears the default
 * mark on the other rows. No shown call writes to the server: load reads the selected row, and
 * create and store only change the list and the flags.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The business units that internally process an activity of a business unit: which unit, whether it
 * is the default one and whether it is fixed. The rows are the activity's own list, saved with it.
 */
public class InternalProcessingBusinessUnitsTable extends JABSTablePanel {

	/**
	 * Transient; the constructor reloads it when it is null. The dialog's title and warning also
	 * read from it.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");

	/**
	 * Copied onto every row the dialog saves; set it before rows are added or changed, or they get
	 * null.
	 */
	private BusinessUnitActivities activity;
	private BusinessUnit businessUnit;

	public InternalProcessingBusinessUnitsTable() {
		super(false, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		setTitle(res.getString("titleInternalProcessingBUs"));
		setDelFromDatabase(false);
	}

	public void setActivity(BusinessUnitActivities activity) {
		this.activity = activity;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	/** Shows the internal processing units of the activity. */
	public void populate(ArrayList rows) {
		// A null list shows as an empty table; the counter and buttons are then refreshed to match
		// the new rows.
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	/** Only one unit can be the default: marking one clears the mark of the others. */
	private void keepOneDefault(InternalBUActivities chosen) {
		// Unmarking a row changes nothing else, so the list may end with no default at all.
		if (!chosen.isDefaultValue()) {
			return;
		}
		for (Object o : getTableModel().getDataArray()) {
			InternalBUActivities iba = (InternalBUActivities) o;
			// Other marked rows are cleared; e.g. with A marked and B newly marked, A loses the
			// mark. A row still carrying the 'I' flag from create keeps it, and every other
			// cleared row gets 'U', as store gives an edited row.
			if (iba != chosen && iba.isDefaultValue()) {
				iba.setDefaultValue(false);
				if (iba.getDbFlag() != 'I') {
					iba.setDbFlag('U');
				}
			}
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new InternalProcessingBusinessUnitDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new InternalProcessingBusinessUnitsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Four columns in model order: unit code, description, default, fixed, matching
		// COLUMN_KEYS.
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 60));
		return tcm;
	}

	/** Adds, changes and shows an internal processing unit of the activity. */
	private class InternalProcessingBusinessUnitDialog extends JDataEntryDialog {

		InternalProcessingBusinessUnitDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(450, 220);
			setTitleForm(res.getString("titleInternalProcessingBUs"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JInternalProcessingBusinessUnit(this);
		}
	}

	/** The fields of an internal processing unit. */
	private class JInternalProcessingBusinessUnit extends JABSPresentationObject {

		private BusinessUnitComboBox cmbBusinessUnit;
		private JABSCheckBox cbDefault;
		private JABSCheckBox cbFixed;

		JInternalProcessingBusinessUnit(DataEntryFormIC dialog) {
			super(dialog);
			setCurrentObject(new InternalBUActivities());
		}

		protected void jbInit() {
			ABSResourceBundle r = ABSResourceBundle.getBundle("BusinessUnit_Res");
			cmbBusinessUnit = new BusinessUnitComboBox();
			cmbBusinessUnit.refresh();
			cmbBusinessUnit.setNotNull(true);
			cbDefault = new JABSCheckBox(r.getString("colDefault"));
			cbFixed = new JABSCheckBox(r.getString("colFixed"));
			ABSGridBagPanel panel = new ABSGridBagPanel();
			panel.addComponent(new JLabel(r.getString("colBusinessUnit")), 1, 1);
			panel.addComponent(cmbBusinessUnit, 1, 2);
			panel.addComponent(cbDefault, 2, 2);
			panel.addComponent(cbFixed, 3, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.NORTH);
		}

		/** The row of the table (rows not yet stored too). */
		public PersistentObject load(long id) throws Exception {
			// Returns the table's selected row whatever the id, so rows without a stored id can
			// still be opened.
			return (PersistentObject) InternalProcessingBusinessUnitsTable.this.getSelectedObject();
		}

		protected void mapObjectToScreen(PersistentObject po) {
			InternalBUActivities iba = (InternalBUActivities) po;
			// A null row is replaced by a new current InternalBUActivities so the fields show an
			// empty entry.
			if (iba == null) {
				iba = new InternalBUActivities();
				setCurrentObject(iba);
			}
			cmbBusinessUnit.setSelectedItem(iba.getInternalProcessingBU());
			cbDefault.setSelected(iba.isDefaultValue());
			cbFixed.setSelected(iba.isFixed());
		}

		protected void mapScreenToObject(PersistentObject po) {
			InternalBUActivities iba = (InternalBUActivities) po;
			iba.setInternalProcessingBU((BusinessUnit) cmbBusinessUnit.getSelectedItem());
			iba.setDefaultValue(cbDefault.isSelected());
			iba.setFixed(cbFixed.isSelected());
			// Activity and business unit come from the table's fields, not from the screen.
			iba.setActivity(activity);
			iba.setBusinessUnit(businessUnit);
		}

		protected boolean validateObject() {
			// Only the unit is required; default and fixed may both be off.
			if (cmbBusinessUnit.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgInternalProcessingBUMandatory"), res.getString("titleInternalProcessingBUs"),
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}

		/** A new unit joins the activity's list. */
		public void create() throws Exception {
			InternalBUActivities iba = (InternalBUActivities) getCurrentObject();
			// The contains check keeps the object from being added twice if create runs again on
			// it.
			iba.setDbFlag('I');
			if (!getTableModel().getDataArray().contains(iba)) {
				((ABSPOTableModel) getTableModel()).addObject(iba);
			}
			// If the new row is marked default, the mark moves to it from any other row.
			keepOneDefault(iba);
		}

		public void store() throws Exception {
			InternalBUActivities iba = (InternalBUActivities) getCurrentObject();
			// A row already flagged 'I' keeps that flag; any other edited row is flagged 'U'.
			if (iba.getDbFlag() != 'I') {
				iba.setDbFlag('U');
			}
			keepOneDefault(iba);
		}
	}

	/** Rows: code and description of the unit, default, fixed. */
	static class InternalProcessingBusinessUnitsTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		private static final String[] COLUMN_KEYS = {"colBusinessUnit", "colDescription", "colDefault", "colFixed"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Columns 2 and 3 are Boolean, so JTable renders them as check boxes.
			return column >= 2 ? Boolean.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			InternalBUActivities iba = (InternalBUActivities) getObjectAt(row);
			if (iba == null) {
				return null;
			}
			BusinessUnit bu = iba.getInternalProcessingBU();
			switch (column) {
			case 0:
				// Code and description are null when no unit is set on the row.
				return bu == null ? null : bu.getCode();
			case 1:
				return bu == null ? null : bu.getDescription();
			case 2:
				return Boolean.valueOf(iba.isDefaultValue());
			// Column 3 (fixed) falls to the default branch.
			default:
				return Boolean.valueOf(iba.isFixed());
			}
		}
	}
}
