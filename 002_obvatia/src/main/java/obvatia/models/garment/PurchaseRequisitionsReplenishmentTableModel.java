/*
 * Reuses the purchase requisition columns but hides column 14, the customer.
 */
package obvatia.models.garment;

/**
 * The purchase requisitions of the stock replenishment of a stock room (the columns of the
 * purchase requisitions, without customer).
 */
public class PurchaseRequisitionsReplenishmentTableModel extends PurchaseRequisitionsTableModel {

	public boolean isColumnSuposeToShow(int column) {
		// Every column the parent hides stays hidden too.
		return column != 14 && super.isColumnSuposeToShow(column);
	}
}
