/*
 * Lists contracts in six columns whose headers come from Contract_Res, partly through label keys
 * rather than column keys. getValueAt reads one getter per column from the row's Contract and
 * returns null for an empty row or an unknown column.
 */
package obvatia.models.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Contract;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The contracts: code, description, owner and their period.
 */
public class ContractTableModel extends ABSPOTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");

	/**
	 * The order here must match the cases in getValueAt and the entries of COLUMN_CLASSES.
	 */
	private static final String[] COLUMN_KEYS = {"lblContract", "colDescription", "lblContractOwner", "lblSignDate", "colStartDate", "colEndDate"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, java.sql.Date.class, java.sql.Date.class,
			java.sql.Date.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		Contract contract = (Contract) getObjectAt(row);
		if (contract == null) {
			return null;
		}
		switch (column) {
		case 0:
			return contract.getCode();
		case 1:
			// the description is kept per language: the one of the user's language
			DescriptionObject description = contract.getDescription(ABSSettings.getCurrentLanguage());
			// When the current language has no description, the cell falls back to the contract's
			// own getDescription(), so a missing translation shows the general description
			// instead.
			return description != null ? description.getDescription() : contract.getDescription();
		case 2:
			return contract.getOwner();
		case 3:
			return contract.getSignDate();
		case 4:
			return contract.getStartDate();
		case 5:
			return contract.getEndDate();
		default:
			return null;
		}
	}
}
