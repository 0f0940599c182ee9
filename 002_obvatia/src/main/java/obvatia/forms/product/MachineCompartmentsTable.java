/*
 * Lists and edits the compartments of the machine shown in the machine screen, reading them from
 * the Machine's list. Adds and changes go through a dialog showing JMachineCompartment. After each
 * successful save or delete, the table rows are copied back into the machine as its new
 * compartment list, and the machine screen recalculates its maximum load. This keeps the machine
 * and its load in step with the table. Nothing is deleted from the database here.
 */
package obvatia.forms.product;

import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineCompartment;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The compartments of a machine (tab of the machine screen): code, description and maximum load.
 * The rows are the machine's own list, edited in memory and saved with the machine.
 */
public class MachineCompartmentsTable extends JABSTablePanel {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("Machine_Res");

	private JMachine parentMachine;

	public MachineCompartmentsTable(JMachine parent) {
		super(false, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Machine_Res");
		}
		this.parentMachine = parent;
		setTitle(res.getString("tabCompartments"));
		// The machine screen is the parent; getParentObject is read as the Machine being edited.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	/** The compartments of the machine shown. */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		Machine machine = (Machine) getParentObject();
		// A missing machine, or a machine with no list, yields an empty list instead of null.
		if (machine == null || machine.getAllMachineCompartment() == null) {
			return new ArrayList();
		}
		return machine.getAllMachineCompartment();
	}

	/** A deleted row leaves the machine's list too, and the machine's maximum load follows. */
	protected void actionsAfterDelete() {
		Machine machine = (Machine) getParentObject();
		if (machine != null) {
			// The remaining rows, copied into a fresh list, become the machine's compartments, so
			// the deleted one is gone from what is saved with it.
			machine.setAllMachineCompartment(new ArrayList(getTableModel().getDataArray()));
		}
		// Runs even without a machine, so the shown maximum load always follows the table.
		parentMachine.updateMaxLoad();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new MachineCompartmentDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new MachineCompartmentTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 80));
		return tcm;
	}

	/** Adds, changes and shows a compartment; the machine's maximum load follows each save. */
	private class MachineCompartmentDialog extends JDataEntryDialog {

		MachineCompartmentDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(650, 450);
			setTitleForm(res.getString("tabCompartments"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JMachineCompartment();
		}

		/** The window's screen asks the machine's screen (its parent) for its mode. */
		public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
			return actionOpen(recordMode, tablePanel, tablePanel == null ? null : tablePanel.getParentPresentationObjectGeneric());
		}

		public boolean actionSave() {
			// Only a successful save syncs the machine; a failed one leaves its list and maximum
			// load as they were.
			boolean saved = super.actionSave();
			if (saved) {
				// a changed compartment (read on its own) takes its row's place in the machine's list too
				Machine machine = (Machine) MachineCompartmentsTable.this.getParentObject();
				if (machine != null) {
					machine.setAllMachineCompartment(new ArrayList(getTableModel().getDataArray()));
				}
				// updateMaxLoad runs after the list is replaced, so it works from the saved rows.
				parentMachine.updateMaxLoad();
			}
			return saved;
		}
	}

	/** Rows: code, description and maximum load of the compartment. */
	static class MachineCompartmentTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Machine_Res");

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int column) {
			// Column 0 is the code, column 1 the description, and any other column the maximum
			// load.
			return res.getString(column == 0 ? "lblCode" : column == 1 ? "lblDescription" : "lblMaxLoad");
		}

		public Class getColumnClass(int column) {
			// Only the maximum-load column is numeric, matching the Integer that getValueAt boxes
			// for it.
			return column == 2 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			MachineCompartment mc = (MachineCompartment) getObjectAt(row);
			if (mc == null) {
				return null;
			}
			switch (column) {
			case 0:
				return mc.getCode();
			case 1:
				return mc.getDescription();
			default:
				return Integer.valueOf(mc.getMaxLoad());
			}
		}
	}
}
