/*
 * Presents products in a two-column table, code then description, and builds the radio-button
 * group models for three product settings. The table reads each row's Product through getObjectAt.
 * The group models share the static bundle with the column headers, and each option text is looked
 * up under a key prefix followed by the option value.
 */
package obvatia.models.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Products: code and description in the user's language; with the options of the product settings
 * (exchange method, soil count method, put-up type).
 */
public class ProductTableModel extends ABSPOTableModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int column) {
		// Any column other than 0 gets the description header, matching getValueAt, which also
		// returns the description for every column but 0.
		return res.getString(column == 0 ? "colCode" : "colDescription");
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		Product p = (Product) getObjectAt(row);
		if (p == null) {
			return null;
		}
		if (column == 0) {
			return p.getCode();
		}
		// Falls back to the product's plain description when no description exists for the current
		// language.
		DescriptionObject d = p.getDescription(ABSSettings.getCurrentLanguage());
		return d == null ? p.getDescription() : d.getDescription();
	}

	/**
	 * How the product is exchanged at the customer: 1, 2 or 3.
	 */
	public static ABSRBBtnGroupModel createExchangeMethodRBGroupModel() {
		return new Options(new int[] {1, 2, 3}, "optExchangeMethod");
	}

	/**
	 * How the soiled product is counted: 0, 1 or 2.
	 */
	public static ABSRBBtnGroupModel createProductSoilCountedRBGroupModel() {
		return new Options(new int[] {0, 1, 2}, "optSoilCountMethod");
	}

	/**
	 * How the product is put up for delivery: 1 to 5.
	 */
	public static ABSRBBtnGroupModel createPutUpTypeRBGroupModel() {
		return new Options(new int[] {1, 2, 3, 4, 5}, "optPutUpType");
	}

	/** Options whose texts are the resources of the prefix followed by the value. */
	private static class Options extends ABSRBBtnGroupModel {
		/**
		 * Fills the inherited value and text arrays so that index i pairs values[i] with its text;
		 * for example, prefix optExchangeMethod and value 2 read the key optExchangeMethod2.
		 */
		Options(int[] values, String keyPrefix) {
			optionValues = values;
			optionText = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				optionText[i] = res.getString(keyPrefix + values[i]);
			}
		}
	}
}
