/*
 * Combo box of workstations, fetched from the application access manager and shown as code and
 * description. Instances come only from createComboBox, which builds the model and loads every
 * workstation. Each refresh method replaces the whole row list with all workstations, those of one
 * business unit, or those of a business unit minus given IDs. A load failure is reported and
 * leaves the box empty.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the workstations: their code and description; all of them, or those of a business unit.
 */
public class WorkstationComboBox extends JABSComboBox {

	private WorkstationComboBoxModel cmbModel;

	private WorkstationComboBox(WorkstationComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static WorkstationComboBox createComboBox() {
		WorkstationComboBox cmb = new WorkstationComboBox(new WorkstationComboBoxModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads the rows again. */
	public void refresh() {
		SelectionCriteria sc = new SelectionCriteria();
		load(sc);
	}

	private void load(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, Workstation.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Loads the workstations of the business unit. */
	public void refreshForConnectedToBU(long businessUnitID) {
		SelectionCriteria sc = new SelectionCriteria();
		// Narrows the server query to rows whose BUSINESSUNIT_ID column holds the given ID.
		sc.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(businessUnitID), 9);
		load(sc);
	}

	/** Loads the workstations of the business unit except those of the IDs (already used elsewhere). */
	public void refreshForConnectedToBUOptimized(long businessUnitID, ArrayList excludedIDs) {
		// Loads from the server first and then filters on the client; if that load fails the list
		// is already empty.
		refreshForConnectedToBU(businessUnitID);
		ArrayList rows = new ArrayList();
		for (Object o : cmbModel.getDataArray()) {
			// Uses contains, which compares by equals against Long values, so an ID held as an
			// Integer would not match; a null list excludes nothing.
			if (excludedIDs == null || !excludedIDs.contains(Long.valueOf(((Workstation) o).getID()))) {
				rows.add(o);
			}
		}
		cmbModel.setDataArray(rows);
	}

	/** Rows of the box. */
	static class WorkstationComboBoxModel extends ABSPOTableModel {

		private static final Class[] COLUMN_CLASSES = {String.class, String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			Workstation obj = (Workstation) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getCode();
			case 1:
				return obj.getDescription();
			default:
				return null;
			}
		}
	}
}
