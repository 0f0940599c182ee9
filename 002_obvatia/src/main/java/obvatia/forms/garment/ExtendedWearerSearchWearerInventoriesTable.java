/*
 * The inventory-line tab of the extended wearer search: each row pairs one wearer inventory line
 * with the search result of its wearer employment. Rows are loaded through
 * getAllWearersForExtendedSearch with its last flag true (the wearers tab passes false), using
 * either the criteria given or the filters of the parent JExtendedWearerSearch. Opening a row
 * shows WearerDialog at access level 0 or 1. The model's getRowID reports the wearer employment
 * id, so several lines of one wearer share an id.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.ExtendedWearerInventorySearch;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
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
 * The inventory lines of the wearers found by the extended wearer search; the wearer of a line
 * is opened in WearerDialog, read only where it may not be changed.
 */
public class ExtendedWearerSearchWearerInventoriesTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");

	public ExtendedWearerSearchWearerInventoriesTable(JExtendedWearerSearch parent) {
		super(false, 0x20 | 0x40);
		if (res == null) {
			res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
		}
		// The parent must be a JABSPresentationObjectGeneric or the cast fails; populate later
		// reads it back as a JExtendedWearerSearch.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setTitle(res.getString("tabWearerInventories"));
	}

	/** Whether the wearers of the lines may be changed. */
	protected boolean canChangeRecords() {
		// Only access level 0 allows changes.
		return getAccessLevel() == 0;
	}

	public void populate(SelectionCriteria sc) {
		// Null criteria are replaced by the parent's current filters.
		super.populate(sc != null ? sc : ((JExtendedWearerSearch) getParentPresentationObject()).createSelectionCriteriaFromFilters());
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr().getAllWearersForExtendedSearch(sc, true, true);
		// A null answer becomes an empty list.
		return rows != null ? rows : new ArrayList();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// With no row selected the index is negative, and ewis stays null.
		int row = getSelectedModelRow();
		ExtendedWearerInventorySearch ewis = row >= 0 ? (ExtendedWearerInventorySearch) getTableModel().getObjectAt(row) : null;
		// Example: at access level 0, a row whose search result says isChangeAllowed false gives
		// changeAllowed false, so the dialog opens at level 1. A row without search data does not
		// block changes.
		boolean changeAllowed = canChangeRecords()
				&& (ewis == null || ewis.getExtendedWearerSearch() == null || ewis.getExtendedWearerSearch().isChangeAllowed());
		return new WearerDialog(changeAllowed ? 0 : 1, tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new InventoriesModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < 8; i++) {
			// Columns 2 and 4 (wearer name and description) are 180 wide; the other six are 80.
			tcm.addColumn(new TableColumn(i, i == 2 || i == 4 ? 180 : 80));
		}
		return tcm;
	}

	/** Rows: wearer number and name, employment, product, description, size, inventory, date active. */
	static class InventoriesModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
		private static final String[] KEYS = {"colWearerNumber", "colEmployment", "colWearerName", "colProduct", "colDescription",
				"colSize", "colCircInventory", "colDateActive"};

		public int getColumnCount() {
			return KEYS.length;
		}

		public String getColumnName(int col) {
			return res.getString(KEYS[col]);
		}

		public Class getColumnClass(int col) {
			// Column 7 uses java.sql.Date; columns 0 and 1 are Long and column 6 is Integer.
			switch (col) {
			case 0:
			case 1:
				return Long.class;
			case 6:
				return Integer.class;
			case 7:
				return java.sql.Date.class;
			default:
				return String.class;
			}
		}

		/**
		 * The id is the wearer employment's, or -1 when the row lacks one.
		 */
		public long getRowID(int row) {
			ExtendedWearerInventorySearch ewis = (ExtendedWearerInventorySearch) getObjectAt(row);
			WearerEmployment we = ewis != null && ewis.getExtendedWearerSearch() != null ? ewis.getExtendedWearerSearch().getWearerEmployment() : null;
			return we != null ? we.getID() : -1;
		}

		public Object getValueAt(int row, int col) {
			ExtendedWearerInventorySearch ewis = (ExtendedWearerInventorySearch) getObjectAt(row);
			if (ewis == null) {
				return null;
			}
			WearerEmployment we = ewis.getExtendedWearerSearch() != null ? ewis.getExtendedWearerSearch().getWearerEmployment() : null;
			WearerInventory wi = ewis.getWearerInventory();
			switch (col) {
			case 0:
				// Every column gives null when the part it reads is missing, rather than failing.
				return we != null && we.getWearer() != null ? Long.valueOf(we.getWearer().getWearerNumber()) : null;
			case 1:
				return we != null ? Long.valueOf(we.getSequenceNumber()) : null;
			case 2:
				return we != null && we.getWearer() != null ? we.getWearer().getFullName() : null;
			case 3:
				return wi != null && wi.getProduct() != null ? wi.getProduct().getCode() : null;
			case 4:
				// The description is in the current language, or null when the product has none in
				// it.
				return wi != null && wi.getProduct() != null && wi.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null
						? wi.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
			case 5:
				return wi != null && wi.getSizeDefinition() != null ? wi.getSizeDefinition().getCode() : null;
			case 6:
				return wi != null ? Integer.valueOf(wi.getCircInventory()) : null;
			default:
				// The default branch serves column 7, the date active.
				return wi != null ? wi.getDateActive() : null;
			}
		}
	}
}
