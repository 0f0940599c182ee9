/*
 * Shows a customer's contact persons in nine columns, with headers looked up in ContactPerson_Res
 * by the keys in COLUMN_KEYS. The base child table model hands each row's object to
 * getValueAtColumn, which casts it to ContactPerson and reads one getter per column. The screen
 * passed to the constructor is only stored and handed back by getParentPresentationObject.
 */
package obvatia.models.customer;

import obvatia.bl.customer.ContactPerson;
import obvatia.swing.JABSPresentationObject;
import obvatia.bl.IPOChild;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Contact persons of a customer: number, name, function, invoice contact, phone, mobile phone, e-mail,
 * fax and active. The screen of the customer is kept (the parent of the rows).
 */
public class ContactPersonTableModel extends ABSPOChildTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContactPerson_Res");

	private static final String[] COLUMN_KEYS = {"colContactPersonNumber", "colName", "colFunction",
			"colInvoiceContactPerson", "colPhone", "colMobilePhone", "colEMail", "colFax", "colActive"};

	/**
	 * Entry i must describe the value that case i of getValueAtColumn returns; flags are boxed to
	 * Boolean and the number to Integer so the values match these classes.
	 */
	private static final Class[] COLUMN_CLASSES = {Integer.class, String.class, String.class, Boolean.class,
			String.class, String.class, String.class, String.class, Boolean.class};

	private JABSPresentationObject parentPresentationObject;

	public ContactPersonTableModel(JABSPresentationObject parentPresentationObject) {
		this.parentPresentationObject = parentPresentationObject;
	}

	public JABSPresentationObject getParentPresentationObject() {
		return parentPresentationObject;
	}

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	protected Object getValueAtColumn(IPOChild poChild, int column) {
		ContactPerson cp = (ContactPerson) poChild;
		switch (column) {
		case 0:
			return Integer.valueOf(cp.getContactPersonNumber());
		case 1:
			return cp.getName();
		case 2:
			// A contact person without a function gives an empty cell instead of failing on the
			// null function.
			return cp.getContactPersonFunction() == null ? null : cp.getContactPersonFunction().getCode();
		case 3:
			return Boolean.valueOf(cp.isInvoiceContactPerson());
		case 4:
			return cp.getPhone();
		case 5:
			return cp.getMobilePhone();
		case 6:
			return cp.getEMail();
		case 7:
			return cp.getFax();
		case 8:
			return Boolean.valueOf(cp.isActive());
		default:
			return null;
		}
	}
}
