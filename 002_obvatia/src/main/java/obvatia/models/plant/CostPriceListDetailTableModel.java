/*
 * Shows the CostPriceListDetail rows of a cost price list: product code and description, size and
 * finishing method codes, and price. The currency code is read from the list the detail belongs
 * to, not from the detail itself. Header keys, column classes and switch cases share their index.
 */
package obvatia.models.plant;

import obvatia.bl.plant.CostPriceListDetail;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Cost prices of a cost price list: product, size, finishing method, price and currency.
 */
public class CostPriceListDetailTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("CostPriceList_Res");

	private static final String[] COLUMN_KEYS = {"colProductCode", "colProductDescription", "colSize", "colFinishingMethod", "colPrice", "colCurrency"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Double.class, String.class};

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
		CostPriceListDetail o = (CostPriceListDetail) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getProduct() == null ? null : o.getProduct().getCode();
		case 1:
			// The product's description in the current language is used when it has one; otherwise
			// the product's own getDescription() is shown. A detail without a product gives an
			// empty cell.
			return o.getProduct() == null ? null : (o.getProduct().getDescription(obvatia.swing.ABSSettings.getCurrentLanguage()) == null ? o.getProduct().getDescription() : o.getProduct().getDescription(obvatia.swing.ABSSettings.getCurrentLanguage()).getDescription());
		case 2:
			return o.getSizeDefinition() == null ? null : o.getSizeDefinition().getCode();
		case 3:
			return o.getFinishingMethod() == null ? null : o.getFinishingMethod().getCode();
		case 4:
			// The price is boxed as Double to match index 4 of COLUMN_CLASSES.
			return Double.valueOf(o.getPrice());
		case 5:
			// A detail with no list, or a list with no currency, gives an empty cell.
			return o.getCostPriceList() == null || o.getCostPriceList().getCurrency() == null ? null : o.getCostPriceList().getCurrency().getCode();
		default:
			return null;
		}
	}
}
