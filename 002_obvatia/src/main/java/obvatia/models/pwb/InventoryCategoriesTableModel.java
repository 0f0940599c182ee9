/*
 * Shows inventory categories in a three-column table. The third column turns the stored
 * use-for-invoicing value into its option text through a shared group model.
 */
package obvatia.models.pwb;

import obvatia.bl.pwb.InventoryCategory;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Inventory categories of the residential clients of a customer: code, description and how the category
 * is used for invoicing.
 */
public class InventoryCategoriesTableModel extends ABSPOTableModel {

	/**
	 * Static and declared before USE_FOR_INVOICING: static fields initialize in text order, and
	 * the group model's constructor reads this bundle.
	 */
	static ABSResourceBundle res = ABSResourceBundle.getBundle("ClientCategories_Res");

	private static final String[] COLUMN_KEYS = {"colCategoryCode", "colDescription", "colUseForInvoicing"};

	private static final UseForInvoicingRBBtnGroupModel USE_FOR_INVOICING = new UseForInvoicingRBBtnGroupModel();

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		// Every column is String, including the invoicing column, which holds the option text
		// rather than the number.
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		InventoryCategory ic = (InventoryCategory) getObjectAt(row);
		if (ic == null) {
			return null;
		}
		switch (column) {
		case 0:
			return ic.getCategoryCode();
		case 1:
			return ic.getDescription();
		case 2:
			return USE_FOR_INVOICING.getOptionText(ic.getUseForInvoicing());
		default:
			return null;
		}
	}

	/** How the category is used for invoicing: the options 0 to 4. */
	public static class UseForInvoicingRBBtnGroupModel extends ABSRBBtnGroupModel {
		/**
		 * Values 0 to 4 pair by index with the texts under the keys optUseForInvoicing0 to
		 * optUseForInvoicing4.
		 */
		public UseForInvoicingRBBtnGroupModel() {
			optionValues = new int[] {0, 1, 2, 3, 4};
			optionText = new String[] {res.getString("optUseForInvoicing0"), res.getString("optUseForInvoicing1"),
					res.getString("optUseForInvoicing2"), res.getString("optUseForInvoicing3"),
					res.getString("optUseForInvoicing4")};
		}
	}
}
