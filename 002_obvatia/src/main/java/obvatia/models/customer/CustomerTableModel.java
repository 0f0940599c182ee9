/*
 * Adapts a list of customers to a seven-column table and bundles the option lists used to search
 * them. getValueAt fetches the row's customer and picks one field per column, reading street, zip
 * code and city from the visit address. Column headers come from the shared resource bundle by
 * key. Each nested model fills parallel value and label arrays from that bundle when it is
 * constructed.
 */
package obvatia.models.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Customers: number, name, search name, street, zip code and city of the (visit) address and phone
 * number; with the option models of the customer search (the business unit function, the field and the
 * way searched, which accounts and which customers are shown).
 */
public class CustomerTableModel extends ABSPOTableModel {

	/**
	 * Loaded once when the class initialises and shared by the nested option models, so their
	 * labels come from the same bundle.
	 */
	static ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

	/**
	 * These keys and COLUMN_CLASSES are indexed by column and must keep the same length and order
	 * as the cases in getValueAt; getColumnCount follows this array.
	 */
	private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colSearchName", "colStreet", "colZipCode",
			"colCity", "colPhone"};

	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, String.class, String.class, String.class, String.class,
			String.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		// A column outside 0 to 6 throws ArrayIndexOutOfBoundsException here rather than returning
		// null.
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		Customer c = (Customer) getObjectAt(row);
		// A row without an object yields an empty cell in every column.
		if (c == null) {
			return null;
		}
		// Fetched once per call; a customer without a visit address leaves columns 3 to 5 empty
		// while the other columns still fill.
		Address a = c.getVisitAddress();
		switch (column) {
		case 0:
			return Long.valueOf(c.getNumber());
		case 1:
			return c.getName();
		case 2:
			return c.getSearchName();
		case 3:
			return a == null ? null : a.getStreet();
		case 4:
			return a == null ? null : a.getZipCode();
		case 5:
			return a == null ? null : a.getCity();
		case 6:
			return c.getPhoneNo();
		default:
			return null;
		}
	}

	/** The business unit the customer is matched on: 0 owning, 1 processing, 2 invoicing. */
	public static class BUFunctionCmbModel extends ABSRBBtnGroupModel {
		public BUFunctionCmbModel() {
			// Each value is paired with the label at the same index.
			optionValues = new int[] {0, 1, 2};
			optionText = new String[] {res.getString("optBUFunction0"), res.getString("optBUFunction1"), res.getString("optBUFunction2")};
		}
	}

	/**
	 * The field searched: customer number, name, search name, street, zip code, city, phone, debtor, master
	 * account number, chamber of commerce number, common customer number, pay-by customer, contact person
	 * name and phone, other customer number.
	 */
	public static class SearchCustomerCmbModel extends ABSRBBtnGroupModel {
		public SearchCustomerCmbModel() {
			// The values are not contiguous, so labels are looked up by value: 15 reads key
			// optSearchCustomer15, and skipped numbers such as 8 get no entry.
			optionValues = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 10, 12, 15, 16, 17, 18, 19};
			// Sized from optionValues so both arrays stay the same length when a value is added.
			optionText = new String[optionValues.length];
			for (int i = 0; i < optionValues.length; i++) {
				optionText[i] = res.getString("optSearchCustomer" + optionValues[i]);
			}
		}
	}

	/** How the text is searched (the condition type): 11 begins with, 12 contains, 1 equal to. */
	public static class SearchOptionCmbModel extends ABSRBBtnGroupModel {
		public SearchOptionCmbModel() {
			optionValues = new int[] {11, 12, 1};
			optionText = new String[] {res.getString("optSearchBeginsWith"), res.getString("optSearchContains"),
					res.getString("optSearchEqualTo")};
		}
	}

	/** The accounts shown: 1 delivery-to accounts, 2 bill-to accounts, 3 master accounts. */
	public static class ShowOnlyRBBtnGroup extends ABSRBBtnGroupModel {
		public ShowOnlyRBBtnGroup() {
			optionValues = new int[] {1, 2, 3};
			optionText = new String[] {res.getString("optShowOnly1"), res.getString("optShowOnly2"), res.getString("optShowOnly3")};
		}
	}

	/** The customers shown: 0 all, 2 garment customers, 3 residential customers. */
	public static class SelectCustRBBtnGroup extends ABSRBBtnGroupModel {
		public SelectCustRBBtnGroup() {
			optionValues = new int[] {1, 2, 3};
			optionText = new String[] {res.getString("optSelectCust1"), res.getString("optSelectCust2"), res.getString("optSelectCust3")};
		}
	}
}
