/*
 * A grid listing every repair type of one business unit, with a check box saying whether it is
 * charged there. setBuID selects the unit, and getCollection reads its events from the plant
 * manager when the rows are loaded. Ticking or clearing a check changes only the row object and
 * raises the model's edited flag. actionSave sends the whole list to storeServiceChargeEvents only
 * while that flag is raised, then clears it. There is no data-entry dialog.
 */
package obvatia.forms.plant;

import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The service charge events of the business unit (module VARIABLESERVICES): every repair type,
 * with a check for those charged in the business unit. The checks are stored with the business
 * unit (actionSave).
 */
public class DTOServiceChargeEventTable extends JABSTablePanel {

	/**
	 * Has no initializer, so a bundle that getRes loads before the subclass fields are initialized
	 * is not overwritten afterwards.
	 */
	private transient ABSResourceBundle res;

	private long buID = -1;

	public DTOServiceChargeEventTable() {
		super(false, 0);
		setTitle(getRes().getString("titleVariableServices"));
		setDelFromDatabase(false);
	}

	private ABSResourceBundle getRes() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		return res;
	}

	/** The business unit whose events are shown. */
	public void setBuID(long buID) {
		// Only records the id; the rows change on the next load, not here.
		this.buID = buID;
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// An unsaved unit (the default -1, or 0) shows no events and makes no server call.
		if (buID <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getPlantMgr().getServiceChargeEvents(buID);
	}

	/** Stores which events are charged in the business unit, when a check was changed. */
	public void actionSave() throws Exception {
		// Nothing is sent for an unsaved unit or when no check was changed.
		if (buID <= 0 || !getTableModel().isAnythingEdited()) {
			return;
		}
		// The flag is cleared only after the store call returns; if the call throws, the edits
		// stay marked and the next save sends them again.
		ProxyAppServer.getInstance().getPlantMgr().storeServiceChargeEvents(buID, getTableModel().getDataArray());
		((ABSPOTableModel) getTableModel()).setIsAnythingEdited(false);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			public int getColumnCount() {
				return 3;
			}

			public String getColumnName(int column) {
				return getRes().getString(column == 0 ? "colRepairType" : column == 1 ? "colDescription" : "colCharged");
			}

			public Class getColumnClass(int column) {
				return column == 2 ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int column) {
				// Only the charged column is editable, and only at access level 0.
				return column == 2 && getAccessLevel() == 0;
			}

			public Object getValueAt(int row, int column) {
				DTOServiceChargeEvent event = (DTOServiceChargeEvent) getObjectAt(row);
				if (event == null) {
					return null;
				}
				return column == 0 ? event.getCode() : column == 1 ? event.getDescription() : Boolean.valueOf(event.isCharged());
			}

			public void setValueAt(Object value, int row, int column) {
				DTOServiceChargeEvent event = (DTOServiceChargeEvent) getObjectAt(row);
				if (event == null || column != 2) {
					return;
				}
				// Only Boolean.TRUE marks the event charged; false, null or any other value
				// unchecks it.
				event.setCharged(Boolean.TRUE.equals(value));
				// Raising the flag is what lets actionSave send the list.
				isAnythingEdited = true;
				fireTableRowsUpdated(row, row);
			}
		};
	}
}
