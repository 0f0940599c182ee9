/*
 * Combo box listing the setting groups by name, fetched from the application server. The private
 * constructor keeps the model so that load can replace its rows. createComboBox builds the box and
 * fills it in one step. refresh reloads with empty criteria, which takes every group.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the groups of the system settings: their name.
 */
public class SettingGroupComboBox extends JABSComboBox {

	/**
	 * The same model that was passed to the superclass, kept so load can swap its data.
	 */
	private SettingGroupComboBoxModel cmbModel;

	private SettingGroupComboBox(SettingGroupComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static SettingGroupComboBox createComboBox() {
		SettingGroupComboBox cmb = new SettingGroupComboBox(new SettingGroupComboBoxModel());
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
			// A failed fetch is reported, and the box is then left empty instead of keeping its
			// earlier rows.
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, SettingGroup.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class SettingGroupComboBoxModel extends ABSPOTableModel {

		/**
		 * One column, the group name, so getColumnCount follows this array's length.
		 */
		private static final Class[] COLUMN_CLASSES = {String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			SettingGroup obj = (SettingGroup) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getGroupName();
			default:
				return null;
			}
		}
	}
}
