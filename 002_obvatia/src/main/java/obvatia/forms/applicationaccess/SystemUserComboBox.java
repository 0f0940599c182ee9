/*
 * Combo box of system users fetched from the application server. createComboBox stores the
 * active-only and current-business-unit filters and the column order, and can fill the box at
 * once. refresh applies the stored filters; refreshAll and refreshForActive use their own criteria
 * instead. Every load removes repeated users by ID before they reach the model. The model swaps
 * its two columns when the full name is to come first.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the system users: their login name and full name. With the SYSTEMUSERSEARCH
 * setting at 1 the full name comes first, so the user is found by it.
 */
public class SystemUserComboBox extends JABSComboBox {

	private SystemUserComboModel cmbModel;
	/**
	 * Read only by refresh; refreshAll and refreshForActive ignore both flags.
	 */
	private boolean onlyActive;
	private boolean onlyCurrentBusinessUnit;

	private SystemUserComboBox(SystemUserComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box of the active users. */
	public static SystemUserComboBox createComboBox() {
		// Filled at once, active users only, no business-unit filter, login name first.
		return createComboBox(true, true);
	}

	public static SystemUserComboBox createComboBox(boolean withPopulate, boolean onlyActive) {
		return createComboBox(withPopulate, onlyActive, false, 0);
	}

	/**
	 * @param onlyCurrentBusinessUnit only the users whose group may work in the current business unit
	 * @param systemUserSearch 1: the full name is shown first, else the login name
	 */
	public static SystemUserComboBox createComboBox(boolean withPopulate, boolean onlyActive, boolean onlyCurrentBusinessUnit, int systemUserSearch) {
		// Any systemUserSearch value other than 1 keeps the login name in the first column.
		SystemUserComboBox cmb = new SystemUserComboBox(new SystemUserComboModel(systemUserSearch == 1));
		cmb.onlyActive = onlyActive;
		cmb.onlyCurrentBusinessUnit = onlyCurrentBusinessUnit;
		if (withPopulate) {
			cmb.refresh();
		}
		return cmb;
	}

	/** Loads the users again with the filters the box was made with. */
	public void refresh() {
		SelectionCriteria sc = new SelectionCriteria();
		if (onlyActive) {
			sc.addCondition("active", 1, "Y", 9);
		}
		// When there is no current business unit the unit filter is dropped, and users of all
		// units are listed.
		if (onlyCurrentBusinessUnit && ABSSettings.getCurrentBusinessUnit() != null) {
			sc.addCondition("businessunit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
		}
		load(sc);
	}

	/** Loads every user, active or not. */
	public void refreshAll() {
		load(new SelectionCriteria());
	}

	/** Loads the active users whose group may work in the business unit. */
	public void refreshForActive(long businessUnitID) {
		// Always filters on active users and the given unit, whatever flags the box was made with.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("businessunit", 1, Long.valueOf(businessUnitID), 9);
		load(sc);
	}

	private void load(SelectionCriteria sc) {
		try {
			ArrayList users = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, SysUserProfile.class);
			// a user group in several business units gives a user once per unit
			ArrayList distinct = new ArrayList();
			ArrayList<Long> ids = new ArrayList<Long>();
			for (Object o : users) {
				SysUserProfile user = (SysUserProfile) o;
				if (!ids.contains(Long.valueOf(user.getID()))) {
					ids.add(Long.valueOf(user.getID()));
					distinct.add(user);
				}
			}
			cmbModel.setDataArray(distinct);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed fetch is reported and the box is left empty.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class SystemUserComboModel extends ABSPOTableModel {

		/**
		 * Set once at construction from systemUserSearch == 1.
		 */
		private final boolean fullNameFirst;

		SystemUserComboModel(boolean fullNameFirst) {
			this.fullNameFirst = fullNameFirst;
		}

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			SysUserProfile obj = (SysUserProfile) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			if (fullNameFirst) {
				// Mirrors the column index so both orders share one switch: with fullNameFirst,
				// column 0 becomes 1 and returns the full name, and column 1 becomes 0 and returns
				// the login name.
				column = 1 - column;
			}
			switch (column) {
			case 0:
				return obj.getName();
			case 1:
				return obj.getFullName();
			default:
				return null;
			}
		}
	}
}
