/*
 * The wearers tab of the extended wearer search: one row per ExtendedWearerSearch result. Rows are
 * loaded through getAllWearersForExtendedSearch with its last flag false, from the criteria given
 * or the filters of the parent JExtendedWearerSearch. Each row is identified by the id of its
 * wearer employment, which getIndexOf searches linearly. Opening a row shows WearerDialog at
 * access level 0 only when both the panel's access level and the row's isChangeAllowed permit it.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.ExtendedWearerSearch;
import obvatia.bl.garment.WearerEmployment;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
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
 * The wearers found by the extended wearer search (the criteria of JExtendedWearerSearch); a
 * wearer is opened in WearerDialog, read only where it may not be changed (canChangeRecords, and
 * the business units of the user's group).
 */
public class ExtendedWearerSearchWearersTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");

	public ExtendedWearerSearchWearersTable(JExtendedWearerSearch parent) {
		super(false, 0x20 | 0x40);
		if (res == null) {
			res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
		}
		// The parent must be a JABSPresentationObjectGeneric; populate reads it back as a
		// JExtendedWearerSearch.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setTitle(res.getString("tabWearers"));
	}

	/** Whether the wearers found may be changed. */
	protected boolean canChangeRecords() {
		return getAccessLevel() == 0;
	}

	public void populate(SelectionCriteria sc) {
		// Null criteria are replaced by the parent's current filters.
		super.populate(sc != null ? sc : ((JExtendedWearerSearch) getParentPresentationObject()).createSelectionCriteriaFromFilters());
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr().getAllWearersForExtendedSearch(sc, true, false);
		// A null answer becomes an empty list.
		return rows != null ? rows : new ArrayList();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		int row = getSelectedModelRow();
		// With no row selected, ews is null and only the access level decides.
		ExtendedWearerSearch ews = row >= 0 ? (ExtendedWearerSearch) getTableModel().getObjectAt(row) : null;
		// Example: access level 0 with isChangeAllowed true gives level 0 (editable); either
		// condition failing gives level 1.
		boolean changeAllowed = canChangeRecords() && (ews == null || ews.isChangeAllowed());
		return new WearerDialog(changeAllowed ? 0 : 1, tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new WearersModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < 8; i++) {
			// Columns 2 and 3 (customer name and wearer name) are 180 wide; the others are 90.
			tcm.addColumn(new TableColumn(i, i == 2 || i == 3 ? 180 : 90));
		}
		return tcm;
	}

	/** Rows: customer number and name, wearer number, name, search name, employment, department, work orders. */
	static class WearersModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
		private static final String[] KEYS = {"colCustomerNumber", "colWearerNumber", "colCustomerName", "colWearerName",
				"colSearchName", "colEmployment", "colDepartment", "colNoOfWorkOrders"};

		public int getColumnCount() {
			return KEYS.length;
		}

		public String getColumnName(int col) {
			return res.getString(KEYS[col]);
		}

		public Class getColumnClass(int col) {
			// Columns 5 (employment sequence) and 7 (work order count) are numeric as well.
			switch (col) {
			case 0:
			case 1:
			case 5:
			case 7:
				return Long.class;
			default:
				return String.class;
			}
		}

		public long getRowID(int row) {
			ExtendedWearerSearch ews = (ExtendedWearerSearch) getObjectAt(row);
			// A row without a wearer employment reports -1.
			return ews != null && ews.getWearerEmployment() != null ? ews.getWearerEmployment().getID() : -1;
		}

		public int getIndexOf(long id) {
			// Returns the first row with a matching id, or -1. Rows without an employment all
			// report -1, so getIndexOf(-1) finds the first of them.
			for (int i = 0; i < getRowCount(); i++) {
				if (getRowID(i) == id) {
					return i;
				}
			}
			return -1;
		}

		public Object getValueAt(int row, int col) {
			ExtendedWearerSearch ews = (ExtendedWearerSearch) getObjectAt(row);
			WearerEmployment we = ews != null ? ews.getWearerEmployment() : null;
			// Without an employment every column is null, including the work order count.
			if (we == null) {
				return null;
			}
			switch (col) {
			case 0:
				return we.getWearer() != null && we.getWearer().getCustomer() != null ? Long.valueOf(we.getWearer().getCustomer().getNumber()) : null;
			case 1:
				return we.getWearer() != null ? Long.valueOf(we.getWearer().getWearerNumber()) : null;
			case 2:
				return we.getWearer() != null && we.getWearer().getCustomer() != null ? we.getWearer().getCustomer().getName() : null;
			case 3:
				return we.getWearer() != null ? we.getWearer().getFullName() : null;
			case 4:
				return we.getWearer() != null ? we.getWearer().getSearchName() : null;
			case 5:
				return Long.valueOf(we.getSequenceNumber());
			case 6:
				return we.getDistributionPoint() != null && we.getDistributionPoint().getDepartment() != null
						? we.getDistributionPoint().getDepartment().getDescription() : null;
			default:
				// The default branch serves column 7, the number of work orders for the wearer.
				return Long.valueOf(ews.getNoOfWorkOrdersPerWearer());
			}
		}
	}
}
