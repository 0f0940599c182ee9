/*
 * A table panel showing the BusinessUnitInternalCalcInfo rows of one business unit, each pairing
 * it with a processing business unit and a LOG and a COG percentage. The business unit screen
 * hands the rows in through populate. With no data-entry dialog, adding goes through
 * actionsBeforeAdd, which asks for the processing unit in a confirm dialog and creates the record
 * on the server before showing it. Percentages are typed into the grid and each edit is sent with
 * genericUpdate, while deleteRecord removes a record by id. The screen passed to the constructor
 * supplies both the current business unit and the access level.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitInternalCalcInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The internal calculation of the business unit with its processing business units (module
 * INTERNALCALC): the LOG and COG percentages per processing unit. A processing unit is added
 * through a choice of business unit, its percentages are edited in the grid; every change is
 * stored at once (the business unit must be stored already).
 */
public class BusinessUnitInternalCalcInfoTable extends JABSTablePanel {

	/**
	 * Has no initializer, so a bundle that getRes loads before the subclass fields are initialized
	 * is not overwritten afterwards; getRes loads it on first use.
	 */
	private transient ABSResourceBundle res;

	private JABSPresentationObject businessUnitScreen;

	public BusinessUnitInternalCalcInfoTable(JABSPresentationObject parent) {
		super(false, BTN_ADD | BTN_DELETE);
		this.businessUnitScreen = parent;
		setTitle(getRes().getString("lblInternalCalculation"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
	}

	private ABSResourceBundle getRes() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		return res;
	}

	/** Shows the internal calculation settings the business unit was loaded with. */
	public void populate(ArrayList rows) {
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	/** A processing business unit chosen by the user is added with no percentages. */
	protected boolean actionsBeforeAdd() throws Exception {
		BusinessUnit bu = (BusinessUnit) businessUnitScreen.getCurrentObject();
		// A unit with id 0 or less is not stored yet and has no key to link a record to, so adding
		// is refused.
		if (bu == null || bu.getID() <= 0) {
			return false;
		}
		BusinessUnitComboBox cmbProcessingBU = new BusinessUnitComboBox();
		// Every business unit is offered, through the combo box's default refresh.
		cmbProcessingBU.refresh();
		int answer = JOptionPane.showConfirmDialog(this, cmbProcessingBU, getRes().getString("colProcessingBusinessUnit"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		BusinessUnit processing = (BusinessUnit) cmbProcessingBU.getSelectedItem();
		// Cancel, closing the dialog or an empty combo box all stop here without creating
		// anything.
		if (answer != JOptionPane.OK_OPTION || processing == null) {
			return false;
		}
		BusinessUnitInternalCalcInfo info = new BusinessUnitInternalCalcInfo();
		info.setBusinessUnit(bu);
		info.setProcessingBusinessUnit(processing);
		// Created on the server first; the returned id is kept so later edits and deletes address
		// this record, and a failing create throws out before the row is added.
		info.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(info));
		((ABSPOTableModel) getTableModel()).addObject(info);
		displayCounter();
		refreshButtons();
		// The row has already been added here, so false is returned in every case.
		return false;
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, BusinessUnitInternalCalcInfo.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No dialog: rows are added through actionsBeforeAdd and changed directly in the grid.
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			private final String[] columnKeys = { "colProcessingBusinessUnit", "colDescription", "colPercentageLog",
					"colPercentageCog" };

			public int getColumnCount() {
				return columnKeys.length;
			}

			public String getColumnName(int column) {
				return getRes().getString(columnKeys[column]);
			}

			public Class getColumnClass(int column) {
				// Columns 2 and 3 are the percentages, the only Double columns and the only
				// editable ones, and only at access level 0.
				return column >= 2 ? Double.class : String.class;
			}

			public boolean isCellEditable(int row, int column) {
				return column >= 2 && getAccessLevel() == 0;
			}

			public Object getValueAt(int row, int column) {
				BusinessUnitInternalCalcInfo info = (BusinessUnitInternalCalcInfo) getObjectAt(row);
				if (info == null) {
					return null;
				}
				BusinessUnit processing = info.getProcessingBusinessUnit();
				switch (column) {
					case 0:
						return processing == null ? null : processing.getCode();
					case 1:
						return processing == null ? null : processing.getDescription();
					case 2:
						return Double.valueOf(info.getPercentageLog());
					case 3:
						return Double.valueOf(info.getPercentageCog());
					default:
						return null;
				}
			}

			/** The changed percentage is stored at once. */
			public void setValueAt(Object value, int row, int column) {
				BusinessUnitInternalCalcInfo info = (BusinessUnitInternalCalcInfo) getObjectAt(row);
				if (info == null || value == null) {
					return;
				}
				double v;
				try {
					// Accepts a Number or text; " 12.5 " is trimmed and parsed to 12.5, while
					// "abc" returns at once, leaving the row unchanged and sending nothing.
					v = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
				} catch (NumberFormatException ex) {
					return;
				}
				if (column == 2) {
					info.setPercentageLog(v);
				} else if (column == 3) {
					info.setPercentageCog(v);
				}
				try {
					// A failed update is only reported; the new percentage stays in the row object
					// and on screen.
					ProxyAppServer.getInstance().getPlantMgr().genericUpdate(info);
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
				// Only the edited row is repainted.
				fireTableRowsUpdated(row, row);
			}
		};
	}
}
