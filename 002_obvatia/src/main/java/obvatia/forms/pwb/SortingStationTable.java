/*
 * Lists the sorting stations of the current business unit and opens SortingStationDialog to add or
 * change one. getCollection makes two server calls, one for the stations and one for the
 * workstations of the unit, both filtered on the unit's ID. It then replaces each station's
 * workstation with the one in the loaded set, so that the table can show code and description. The
 * parent object and both filters are read from ABSSettings at the moment of the call, so they
 * follow a change of the current unit.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The sorting stations of the current business unit (menu item SortingStation); each is kept in
 * SortingStationDialog, whose station takes this business unit (JSortingStation.getBusinessUnit)
 * and offers the workstations of the unit that no other station of this table uses.
 */
public class SortingStationTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SortingStation_Res");

	public SortingStationTable(Frame parent) {
		super();
		setTitle(res.getString("titleSortingStations"));
		// The rows are loaded while the panel is being built.
		populate();
	}

	/** The business unit the stations belong to. */
	public PersistentObject getParentObject() {
		return ABSSettings.getCurrentBusinessUnit();
	}

	/** The stations of the business unit, with the code and description of their workstation. */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// Read once and used in both filters, so stations and workstations come from the same
		// unit.
		long buID = ABSSettings.getCurrentBusinessUnit().getID();
		SelectionCriteria criteria = new SelectionCriteria();
		criteria.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(buID), 9);
		ArrayList stations = ProxyAppServer.getInstance().getPWBMgr().genericGetAll(criteria, LTXSortingStation.class);
		SelectionCriteria wsCriteria = new SelectionCriteria();
		wsCriteria.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(buID), 9);
		HashMap<Long, Workstation> workstations = new HashMap<Long, Workstation>();
		// Keyed by ID, so each station needs only one map lookup instead of a scan over the
		// workstations.
		for (Object o : ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(wsCriteria, Workstation.class)) {
			workstations.put(Long.valueOf(((Workstation) o).getID()), (Workstation) o);
		}
		for (Object o : stations) {
			LTXSortingStation station = (LTXSortingStation) o;
			// A station without a workstation, or with one not in the unit's set, keeps the object
			// it was loaded with.
			if (station.getWorkstation() != null && workstations.containsKey(Long.valueOf(station.getWorkstation().getID()))) {
				station.setWorkstation(workstations.get(Long.valueOf(station.getWorkstation().getID())));
			}
		}
		return stations;
	}

	public void deleteRecord(long id) throws Exception {
		// Removes the station on the server by its ID.
		ProxyAppServer.getInstance().getPWBMgr().genericDelete(id, LTXSortingStation.class);
	}

	protected IABSTableModel initTableModel() {
		return new SortingStationTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog shares this table's model, which it offers to the station through
		// getParentModel.
		SortingStationDialog dialog = new SortingStationDialog(getAccessLevel(), tableModel);
		dialog.setTitleForm(res.getString("titleSortingStation"));
		return dialog;
	}

	/** Workstation, sorting device, file path and port of each station. */
	static class SortingStationTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SortingStation_Res");

		/**
		 * One resource key per column; the array length is the column count.
		 */
		private static final String[] COLUMN_KEYS = {"lblWorkstation", "lblSortingDevice", "lblFilePath", "lblPortNumber"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			LTXSortingStation station = (LTXSortingStation) getObjectAt(row);
			if (station == null) {
				return null;
			}
			switch (column) {
			case 0:
				Workstation ws = station.getWorkstation();
				// Example: code WS1 and description Packing show "WS1 Packing"; a workstation
				// without a code, ID 12, shows "12".
				return ws == null ? null : ws.getCode() == null ? String.valueOf(ws.getID()) : ws.getCode() + " " + ws.getDescription();
			case 1:
				// Only the ID of the sorting device is shown.
				return station.getSortingDevice() == null ? null : String.valueOf(station.getSortingDevice().getID());
			case 2:
				return station.getFilePath();
			case 3:
				// Port 0 is shown as an empty cell.
				return station.getPortNumber() == 0 ? null : String.valueOf(station.getPortNumber());
			default:
				return null;
			}
		}
	}
}
