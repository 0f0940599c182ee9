/*
 * A panel editing the ORDeliverBusinessUnit rows of an OR servicing business unit, held in memory
 * rather than stored one by one. The business unit screen passes its rows in through populate.
 * DeliverToDialog, with a JDeliverTo screen, edits the selected row or a new one; its create and
 * store only mark rows with a database flag ('I' for new, 'U' for changed) and add new rows to the
 * table model. Every save in the dialog and every delete sets the business unit screen's changed
 * flag. setDelFromDatabase(false) keeps the panel's deletes off the database.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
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
 * The business units an OR servicing business unit delivers to: which unit, from which OR plant
 * department and in how many service days. The rows are the business unit's own list, saved with it.
 */
public class DeliveryBusinessUnitTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");

	/** The screen of the OR servicing business unit. */
	private JABSPresentationObject businessUnitScreen;

	public DeliveryBusinessUnitTable(JABSPresentationObject parent, JABSPresentationObject businessUnitScreen) {
		super(false, 7);
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		this.businessUnitScreen = businessUnitScreen;
		setTitle(res.getString("titleDeliverToBUs"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	/** Shows the units delivered to. */
	public void populate(ArrayList rows) {
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	/** The buttons follow the access level (the business unit screen sets it as the OR servicing flag changes). */
	public void refreshToolbar() {
		super.refreshToolbar();
	}

	protected void actionsAfterDelete() {
		// The row leaves only the in-memory list, so the business unit screen is flagged as
		// changed.
		businessUnitScreen.setSomethingChanged(true);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new DeliverToDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new DeliveryBusinessUnitTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Widths for code, description, OR plant department and service days, in the order of the
		// model's columns.
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 180));
		tcm.addColumn(new TableColumn(2, 120));
		tcm.addColumn(new TableColumn(3, 80));
		return tcm;
	}

	/** Adds, changes and shows a unit delivered to. */
	private class DeliverToDialog extends JDataEntryDialog {

		DeliverToDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(450, 220);
			setTitleForm(res.getString("titleDeliverToBUs"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JDeliverTo(this);
		}

		public boolean actionSave() {
			boolean saved = super.actionSave();
			if (saved) {
				// JDeliverTo only flags or adds the row in memory, so the business unit screen is
				// marked changed to reflect the edit.
				businessUnitScreen.setSomethingChanged(true);
			}
			return saved;
		}
	}

	/** The fields of a unit delivered to. */
	private class JDeliverTo extends JABSPresentationObject {

		private BusinessUnitComboBox cmbDeliverToBU;
		private PlantDepartmentComboBox cmbOrPlantDepartment;
		private JABSNumberTextField txtServiceDays;

		JDeliverTo(DataEntryFormIC dialog) {
			super(dialog);
			setCurrentObject(new ORDeliverBusinessUnit());
		}

		protected void jbInit() {
			ABSResourceBundle r = ABSResourceBundle.getBundle("BusinessUnit_Res");
			cmbDeliverToBU = new BusinessUnitComboBox();
			// Every business unit can be chosen as the target, and the choice may not be left
			// empty.
			cmbDeliverToBU.refresh();
			cmbDeliverToBU.setNotNull(true);
			cmbOrPlantDepartment = PlantDepartmentComboBox.createComboBox();
			// Departments come from the plant of the business unit in ABSSettings, not from the
			// unit being edited.
			cmbOrPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
			txtServiceDays = new JABSNumberTextField(3);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			panel.addComponent(new JLabel(r.getString("colBusinessUnit")), 1, 1);
			panel.addComponent(cmbDeliverToBU, 1, 2);
			panel.addComponent(new JLabel(r.getString("colORPlantDepartment")), 2, 1);
			panel.addComponent(cmbOrPlantDepartment, 2, 2);
			panel.addComponent(new JLabel(r.getString("colServiceDays")), 3, 1);
			panel.addComponent(txtServiceDays, 3, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.NORTH);
		}

		/** The row of the table (rows not yet stored too). */
		public PersistentObject load(long id) throws Exception {
			return (PersistentObject) DeliveryBusinessUnitTable.this.getSelectedObject();
		}

		protected void mapObjectToScreen(PersistentObject po) {
			ORDeliverBusinessUnit odb = (ORDeliverBusinessUnit) po;
			if (odb == null) {
				// When no row is selected, a fresh object is made current, so the fields show its
				// defaults and mapScreenToObject has a target.
				odb = new ORDeliverBusinessUnit();
				setCurrentObject(odb);
			}
			cmbDeliverToBU.setSelectedItem(odb.getDeliverToBU());
			cmbOrPlantDepartment.setSelectedItem(odb.getOrPlantDepartment());
			txtServiceDays.setValue(odb.getServiceDays());
		}

		protected void mapScreenToObject(PersistentObject po) {
			ORDeliverBusinessUnit odb = (ORDeliverBusinessUnit) po;
			// The owning OR unit is the table's parent object, not a field of the dialog.
			odb.setOrBU((BusinessUnit) DeliveryBusinessUnitTable.this.getParentObject());
			odb.setDeliverToBU((BusinessUnit) cmbDeliverToBU.getSelectedItem());
			odb.setOrPlantDepartment((PlantDepartment) cmbOrPlantDepartment.getSelectedItem());
			odb.setServiceDays((int) txtServiceDays.getValue());
		}

		protected boolean validateObject() {
			if (cmbDeliverToBU.getSelectedItem() == null) {
				// Without a target unit the row is not accepted and the dialog stays open with a
				// warning.
				JOptionPane.showMessageDialog(this, res.getString("msgDeliverToBUMandatory"), res.getString("titleDeliverToBUs"), JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}

		/** A new unit joins the list of the business unit. */
		public void create() throws Exception {
			ORDeliverBusinessUnit odb = (ORDeliverBusinessUnit) getCurrentObject();
			// Flag 'I' marks the row for insertion when the business unit is saved.
			odb.setDbFlag('I');
			// contains relies on equals, so creating again for an object already in the list does
			// not add a duplicate.
			if (!getTableModel().getDataArray().contains(odb)) {
				((ABSPOTableModel) getTableModel()).addObject(odb);
			}
		}

		public void store() throws Exception {
			// A row created in this session keeps 'I' through later edits, so it is still inserted
			// rather than updated; every other row becomes 'U'.
			if (getCurrentObject().getDbFlag() != 'I') {
				getCurrentObject().setDbFlag('U');
			}
		}
	}

	/** Rows: code and description of the unit delivered to, OR plant department, service days. */
	static class DeliveryBusinessUnitTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		private static final String[] COLUMN_KEYS = {"colBusinessUnit", "colDescription", "colORPlantDepartment", "colServiceDays"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Service days, column 3, is the only Integer column; the default branch of getValueAt
			// serves it.
			return column == 3 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			ORDeliverBusinessUnit odb = (ORDeliverBusinessUnit) getObjectAt(row);
			if (odb == null) {
				return null;
			}
			switch (column) {
			case 0:
				return odb.getDeliverToBU() == null ? null : odb.getDeliverToBU().getCode();
			case 1:
				return odb.getDeliverToBU() == null ? null : odb.getDeliverToBU().getDescription();
			case 2:
				return odb.getOrPlantDepartment() == null ? null : odb.getOrPlantDepartment().getCode();
			default:
				return Integer.valueOf(odb.getServiceDays());
			}
		}
	}
}
