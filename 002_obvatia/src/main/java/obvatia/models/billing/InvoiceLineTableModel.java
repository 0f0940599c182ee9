/*
 * Feeds an invoice line grid from the inherited row list, one InvoiceLine per row. Each column is
 * described by an entry of COLUMNS that holds its resource key, its class and the function that
 * reads the value. The settlement flag given to the constructor does not change the model itself:
 * all columns stay in it, and isColumnSuposeToShow tells the screen whether to display the
 * adjustment columns or the discount column. Columns that only product lines have read as null for
 * other lines.
 */
package obvatia.models.billing;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.function.Function;

/**
 * The lines of an invoice: number, code and description, quantity, price and amount (0 to 5), the
 * settlement adjustments (6, 7), the product details of product lines, the line type (18) and the
 * discount (38).
 */
public class InvoiceLineTableModel extends ABSPOTableModel {

	/**
	 * Static, so one bundle serves every instance. getColumnName reads the headers from it on each
	 * call.
	 */
	private static final ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

	/**
	 * The index of an entry is its model column, and isColumnSuposeToShow checks columns by number
	 * (6, 7 and 38), so moving an entry means updating those numbers. Readers of product-only
	 * values test for InvoiceLineProduct first and give null for any other line. Readers of linked
	 * objects (tax group, cost centre, purchase order, adjustment reason and so on) give null when
	 * the link is missing. colCredited is true whenever the line refers to a credited invoice
	 * line.
	 */
	private static final Object[][] COLUMNS = {
			{"colLineNumber", Integer.class, (Function<InvoiceLine, Object>) il -> Integer.valueOf(il.getLineNumber())},
			{"colCode", String.class, (Function<InvoiceLine, Object>) il -> il.getCode()},
			{"colDescription", String.class, (Function<InvoiceLine, Object>) il -> il.getDescription()},
			{"colBilledQty", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getBilledQty())},
			{"colPrice", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getPrice())},
			{"colAmount", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getAmount())},
			// 6, 7: settlement
			{"colAdjustmentBilledQty", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getAdjustmentBilledQty())},
			{"colAdjustmentAmount", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getAdjustmentAmount())},
			{"colDeliveredQty", Double.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Double.valueOf(((InvoiceLineProduct) il).getDeliveredQty()) : null},
			{"colService", Integer.class, (Function<InvoiceLine, Object>) il -> Integer.valueOf(il.getService())},
			{"colTaxGroup", String.class, (Function<InvoiceLine, Object>) il -> il.getTaxGroup() == null ? null : il.getTaxGroup().getCode()},
			{"colTurnoverGroup", String.class, (Function<InvoiceLine, Object>) il -> il.getTurnoverGroup() == null ? null : il.getTurnoverGroup().getCode()},
			{"colCostCenter", String.class, (Function<InvoiceLine, Object>) il -> il.getCostCenter() == null ? null : il.getCostCenter().getCode()},
			{"colRemark", String.class, (Function<InvoiceLine, Object>) il -> il.getRemark()},
			{"colSize", String.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct && ((InvoiceLineProduct) il).getSizeDefinition() != null ? ((InvoiceLineProduct) il).getSizeDefinition().getCode() : null},
			{"colFinishingMethod", String.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct && ((InvoiceLineProduct) il).getFinishingMethod() != null ? ((InvoiceLineProduct) il).getFinishingMethod().getCode() : null},
			{"colSoilQuantity", Long.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Long.valueOf(((InvoiceLineProduct) il).getSoilQuantity()) : null},
			{"colInventoryQty", Double.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Double.valueOf(((InvoiceLineProduct) il).getInventoryQty()) : null},
			// 18
			{"colInvoiceLineType", String.class, (Function<InvoiceLine, Object>) il -> il.getInvoiceLineType() == null || il.getInvoiceLineType().getDescription(ABSSettings.getCurrentLanguage()) == null ? null
					: il.getInvoiceLineType().getDescription(ABSSettings.getCurrentLanguage()).getDescription()},
			{"colBudgetCode", String.class, (Function<InvoiceLine, Object>) il -> il.getBudgetCode()},
			{"colOriginalAmount", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getOriginalAmount())},
			{"colCredited", Boolean.class, (Function<InvoiceLine, Object>) il -> Boolean.valueOf(il.getCreditedInvoiceLine() != null)},
			{"colProcessingBU", String.class, (Function<InvoiceLine, Object>) il -> il.getProcessingBusinessUnit() == null ? null : il.getProcessingBusinessUnit().getCode()},
			{"colStartDate", Date.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? ((InvoiceLineProduct) il).getStartdate() : null},
			{"colEndDate", Date.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? ((InvoiceLineProduct) il).getEnddate() : null},
			{"colPriceFactor", Integer.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Integer.valueOf(((InvoiceLineProduct) il).getPriceFactor()) : null},
			{"colNumberOfWeeks", Integer.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Integer.valueOf(((InvoiceLineProduct) il).getNumberOfWeeks()) : null},
			{"colBasePrice", Double.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Double.valueOf(((InvoiceLineProduct) il).getBasePrice()) : null},
			{"colReplacementPrice", Double.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Double.valueOf(((InvoiceLineProduct) il).getReplacementPrice()) : null},
			{"colAbusedQuantity", Long.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Long.valueOf(((InvoiceLineProduct) il).getAbusedQuantity()) : null},
			{"colMinQuantity", Long.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Long.valueOf(((InvoiceLineProduct) il).getMinQuantity()) : null},
			{"colMinPercentage", Double.class, (Function<InvoiceLine, Object>) il -> il instanceof InvoiceLineProduct ? Double.valueOf(((InvoiceLineProduct) il).getMinPercentage()) : null},
			{"colAdjustmentPrice", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getAdjustmentPrice())},
			{"colPurchaseOrderNumber", String.class, (Function<InvoiceLine, Object>) il -> il.getContractPO() == null ? null : il.getContractPO().getPurchaseOrderNumber()},
			{"colAdjustmentReason", String.class, (Function<InvoiceLine, Object>) il -> il.getAdjustmentReason() == null ? null : il.getAdjustmentReason().getDescription()},
			{"colSubType", String.class, (Function<InvoiceLine, Object>) il -> il.getInvoicelineSubTypeDescription()},
			{"colRepairMinutes", Integer.class, (Function<InvoiceLine, Object>) il -> Integer.valueOf(il.getRepairNumberOfMinutes())},
			{"colRepairPricePerMinute", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getRepairPricePerMinute())},
			// 38
			{"colDiscountPercentage", Double.class, (Function<InvoiceLine, Object>) il -> Double.valueOf(il.getDiscountPercentage())}};

	/** with settlement the adjustments (6, 7) are shown instead of the discount (38) */
	private boolean isSettlementActive;

	/**
	 * The flag is fixed for the life of the model because nothing here changes it. Switching
	 * settlement on or off therefore needs a new model.
	 */
	public InvoiceLineTableModel(boolean isSettlementActive) {
		this.isSettlementActive = isSettlementActive;
	}

	/**
	 * Answers which columns the screen should display. For example, with settlement on, columns 6
	 * and 7 give true and column 38 gives false; with settlement off it is the reverse.
	 */
	public boolean isColumnSuposeToShow(int column) {
		if (column == 6 || column == 7) {
			return isSettlementActive;
		}
		if (column == 38) {
			return !isSettlementActive;
		}
		// Every other column is shown whatever the flag.
		return true;
	}

	/**
	 * Counts every entry, including the ones the screen hides, so model column numbers do not
	 * depend on the settlement flag.
	 */
	public int getColumnCount() {
		return COLUMNS.length;
	}

	/**
	 * The header is the bundle text for the first element of the column's entry.
	 */
	public String getColumnName(int column) {
		return res.getString((String) COLUMNS[column][0]);
	}

	/**
	 * The second element of the entry lets the JTable pick its renderer, such as a check box for
	 * colCredited.
	 */
	public Class getColumnClass(int column) {
		return (Class) COLUMNS[column][1];
	}

	/**
	 * The reader cast is unchecked because COLUMNS is an Object array. It holds because every
	 * third element is a Function of InvoiceLine.
	 */
	@SuppressWarnings("unchecked")
	public Object getValueAt(int row, int column) {
		// The inherited row list must hold InvoiceLine objects, subclasses included.
		InvoiceLine il = (InvoiceLine) getObjectAt(row);
		// A missing row gives empty cells without running any reader.
		if (il == null) {
			return null;
		}
		// A column outside the array throws ArrayIndexOutOfBoundsException. Column 16 on a product
		// line with a soil quantity of 5 gives Long 5.
		return ((Function<InvoiceLine, Object>) COLUMNS[column][2]).apply(il);
	}
}
