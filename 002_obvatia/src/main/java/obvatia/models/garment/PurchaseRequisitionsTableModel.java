/*
 * Shows purchase requisitions as rows, mapping each column to a field of the requisition and
 * building a footer of column sums. getValueAt reads the requisition behind the row and derives
 * the amount and the category text. getColumnFooterValue reuses getValueAt and getColumnClass to
 * decide which columns to sum and how to format the total.
 */
package obvatia.models.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.forms.garment.GeneratePurchaseRequisitionForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The purchase requisitions of a stock room: product, size, grade, supplier, the quantities
 * calculated, requested and to order, price and amount, dates, purchase category and customer.
 * The footer of the quantity and amount columns is the sum over the rows.
 */
public class PurchaseRequisitionsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");

	/**
	 * The order of these keys must match COLUMN_CLASSES and the cases of getValueAt;
	 * getColumnCount comes from this array.
	 */
	private static final String[] COLUMN_KEYS = {"colProductDescription", "colProduct", "colSize", "colQualityGrade",
			"colSupplierNumber", "colSupplierName", "colQtyCalculated", "colQtyRequested", "colQtyToOrder", "colPurchasePrice",
			"colAmount", "colRequestedDeliveryDate", "colExpectedDeliveryDate", "colPurchaseCategory", "colCustomer",
			"colPrewash", "colCodeUniquely", "colCreationDate"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Long.class,
			String.class, Integer.class, Integer.class, Integer.class, Double.class, Double.class, java.sql.Date.class,
			java.sql.Date.class, String.class, String.class, Boolean.class, Boolean.class, java.sql.Timestamp.class};

	/**
	 * One shared button group, built once when the class loads, supplies the category texts for
	 * every instance.
	 */
	private static final GeneratePurchaseRequisitionForm.PurchaseCategoryBtnGroup CATEGORIES =
			new GeneratePurchaseRequisitionForm.PurchaseCategoryBtnGroup();

	/** The text of a purchase category. */
	public static String getCategory(int purchaseCategory) {
		return CATEGORIES.getOptionText(purchaseCategory);
	}

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int col) {
		return res.getString(COLUMN_KEYS[col]);
	}

	public Class getColumnClass(int col) {
		return COLUMN_CLASSES[col];
	}

	public Object getValueAt(int row, int col) {
		PurchaseRequisition pr = (PurchaseRequisition) getObjectAt(row);
		if (pr == null) {
			return null;
		}
		switch (col) {
		case 0: {
			if (pr.getProduct() == null) {
				return null;
			}
			DescriptionObject d = pr.getProduct().getDescription(ABSSettings.getCurrentLanguage());
			// Uses the description in the current language when one exists, else the product's
			// default description.
			return d != null ? d.getDescription() : pr.getProduct().getDescription();
		}
		case 1:
			return pr.getProduct() != null ? pr.getProduct().getCode() : null;
		case 2:
			return pr.getSizeDefinition() != null ? pr.getSizeDefinition().getCode() : null;
		case 3:
			return pr.getRequestedGrade() != null ? pr.getRequestedGrade().getCode() : null;
		case 4:
			return pr.getSupplier() != null ? Long.valueOf(pr.getSupplier().getSupplierNumber()) : null;
		case 5:
			return pr.getSupplier() != null ? pr.getSupplier().getName() : null;
		case 6:
			return Integer.valueOf(pr.getQtyCalculated());
		case 7:
			return Integer.valueOf(pr.getQtyRequested());
		case 8:
			return Integer.valueOf(pr.getQtyToOrder());
		case 9:
			return Double.valueOf(pr.getPurchasePrice());
		case 10:
			// The amount is price times the quantity to order, e.g. 3.2 × 5 = 16.0; it is not
			// rounded here.
			return Double.valueOf(pr.getPurchasePrice() * pr.getQtyToOrder());
		case 11:
			return pr.getRequestedDeliveryDate();
		case 12:
			return pr.getExpectedDeliveryDate();
		case 13:
			return getCategory(pr.getPurchaseCategory());
		case 14:
			return pr.getCustomer() != null ? pr.getCustomer().getName() : null;
		case 15:
			return Boolean.valueOf(pr.getPreWash() == 1);
		case 16:
			return Boolean.valueOf(pr.isCodeUniquely());
		// Column 17, the creation timestamp, is also returned for any higher index.
		default:
			return pr.getCreationTimestamp();
		}
	}

	/** The sum of the column over the rows (quantities and amount), else empty. */
	public Object getColumnFooterValue(int col) {
		Class c = getColumnClass(col);
		// Column 9 holds the unit price and is left out of the totals even though it is a Double;
		// text, date and boolean columns get an empty footer.
		if (col == 9 || (c != Integer.class && c != Double.class)) {
			return "";
		}
		double sum = 0;
		for (int row = 0; row < getRowCount(); row++) {
			Object v = getValueAt(row, col);
			// Null or non-numeric cells add nothing.
			if (v instanceof Number) {
				sum += ((Number) v).doubleValue();
			}
		}
		// Integer columns give a Long total (the double sum truncated); Double columns are rounded
		// to two decimals, e.g. 10.456 becomes round(1045.6) / 100 = 10.46.
		return c == Integer.class ? (Object) Long.valueOf((long) sum) : (Object) Double.valueOf(Math.round(sum * 100) / 100.0);
	}
}
