/*
 * Shows ProductConversion rows in five columns. The last column turns the stored category number
 * into its resource text through one shared option group.
 */
package obvatia.models.customer;

import obvatia.bl.customer.ProductConversion;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.Date;

/**
 * Product conversions: start date, customer, product converted from and to, and the product category
 * (garments, OR/pack or linen).
 */
public class ProductConversionTableModel extends ABSPOTableModel {

	/**
	 * Must stay above PRODUCT_CATEGORY: static fields are initialized in textual order, and that
	 * group's constructor reads res, which would still be null if this line came later.
	 */
	static ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

	private static final String[] COLUMN_KEYS = {"StartDate_Text", "lblCustomer", "lblFromProduct_Text", "lblConvertTo", "ProductCategory"};

	private static final Class[] COLUMN_CLASSES = {Date.class, String.class, String.class, String.class, String.class};

	/**
	 * One instance serves all rows; its texts are read once when the class loads.
	 */
	private static final ProductCategoryRBTnGroup PRODUCT_CATEGORY = new ProductCategoryRBTnGroup();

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
		ProductConversion pc = (ProductConversion) getObjectAt(row);
		if (pc == null) {
			return null;
		}
		switch (column) {
		case 0:
			return pc.getStartDate();
		case 1:
			// Customer number and name joined by a space, e.g. number 1042 and name "Depot" give
			// "1042 Depot"; empty without a customer.
			return pc.getCustomer() == null ? null : pc.getCustomer().getNumber() + " " + pc.getCustomer().getName();
		case 2:
			return pc.getSourceProduct() == null ? null : pc.getSourceProduct().getCode();
		case 3:
			return pc.getDestinationProduct() == null ? null : pc.getDestinationProduct().getCode();
		case 4:
			// The stored category is passed to the shared group, whose texts come from
			// optProductCategory0 to optProductCategory2.
			return PRODUCT_CATEGORY.getOptionText(pc.getProductCategory());
		default:
			return null;
		}
	}

	/** The category of the products converted: 0 garments, 1 OR/pack, 2 linen. */
	public static class ProductCategoryRBTnGroup extends ABSRBBtnGroupModel {
		public ProductCategoryRBTnGroup() {
			optionValues = new int[] {0, 1, 2};
			optionText = new String[] {res.getString("optProductCategory0"), res.getString("optProductCategory1"),
					res.getString("optProductCategory2")};
		}
	}
}
