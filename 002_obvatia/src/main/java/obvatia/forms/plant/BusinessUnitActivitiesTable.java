/*
 * Table panel of a business unit's activities, showing each activity's code, its description in
 * the current language and its invoicing business unit. The rows are the list handed to populate,
 * not read by this panel, and removed rows are not deleted in the database. Rows open in
 * ActivityDialog, which displays the selected row object itself. After a save, it marks that row
 * and tells the owning screen that something changed, so the edit is kept with the business unit.
 */
package obvatia.forms.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The activities of a business unit and which unit invoices each; an activity's invoicing unit
 * (and its internal processing units) are changed in the activity window. The rows are the
 * business unit's own list, saved with it.
 */
public class BusinessUnitActivitiesTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");

	public BusinessUnitActivitiesTable(JABSPresentationObject parent) {
		super(false, 2);
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		setTitle(res.getString("colActivity"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	/** Shows the activities of the business unit. */
	public void populate(ArrayList rows) {
		// null becomes an empty list; the counter and the buttons are then refreshed to match the
		// new rows.
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new ActivityDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new BusinessUnitActivitiesTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Three fixed columns matching the model: code 80, description 200, invoicing unit 120.
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 120));
		return tcm;
	}

	/** The activity window; the changes stay in the business unit shown until it is saved. */
	private class ActivityDialog extends JDataEntryDialog {

		ActivityDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(600, 450);
			setTitleForm(res.getString("colActivity"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JModifyActivityPerBU();
		}

		/** Shows the activity of the selected row (the activities are the business unit's, not read one by one). */
		public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
			this.tablePanel = tablePanel;
			this.tableModel = tablePanel.getTableModel();
			if (parentPresentationObject != null) {
				absPresentationObject.setParentPresentationObject(parentPresentationObject);
			}
			this.parentObject = tablePanel.getParentObject();
			setMode(accessLevel != 0 ? 3 : 2);
			// The selected row object is displayed directly, with no server read.
			PersistentObject bua = (PersistentObject) tablePanel.getSelectedObject();
			if (bua == null) {
				return false;
			}
			absPresentationObject.displayObject(bua);
			refreshToolbar();
			setTitle(titleForm);
			setVisible(true);
			return true;
		}

		/** The changed activity is saved with the business unit. */
		public boolean actionSave() {
			boolean saved = super.actionSave();
			// Only a successful save outside mode 3 marks the row: a flag of 'I' is kept, any
			// other becomes 'U', and the business unit screen is told that something changed.
			if (saved && getMode() != 3) {
				PersistentObject bua = absPresentationObject.getCurrentObject();
				if (bua.getDbFlag() != 'I') {
					bua.setDbFlag('U');
				}
				BusinessUnitActivitiesTable.this.getParentPresentationObjectGeneric().setSomethingChanged(true);
			}
			return saved;
		}
	}

	/** Rows: code and description of the activity, the invoicing business unit. */
	static class BusinessUnitActivitiesTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		private static final String[] COLUMN_KEYS = {"colActivity", "colDescription", "colInvoiceBU"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Object getValueAt(int row, int column) {
			BusinessUnitActivities bua = (BusinessUnitActivities) getObjectAt(row);
			if (bua == null) {
				return null;
			}
			switch (column) {
			case 0:
				return bua.getCode();
			case 1:
				// Falls back to the activity's plain description when none exists for the current
				// language.
				DescriptionObject d = bua.getDescription(ABSSettings.getCurrentLanguage());
				return d == null ? bua.getDescription() : d.getDescription();
			// Any column other than 0 and 1 shows the invoicing unit's code, and is empty when
			// there is no invoicing unit.
			default:
				return bua.getInvoicedbyBussinesUnit() == null ? null : bua.getInvoicedbyBussinesUnit().getCode();
			}
		}
	}
}
