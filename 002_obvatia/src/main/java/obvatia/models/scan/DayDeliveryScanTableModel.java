/*
 * Reuses the delivery scan table with columns ordered for a day's routes: route, customer name and
 * stop come first, then department and distribution point, followed by the product and count
 * fields.
 */
package obvatia.models.scan;

/**
 * Outscanned items not yet on a delivery note for one delivery day: one row per route stop,
 * department, distribution point and delivery point.
 */
public class DayDeliveryScanTableModel extends AllDeliveryScanTableModel {

	/** The field each column shows, in column order. */
	private static final int[] COLUMNS = {ROUTE, CUSTOMER_NAME, STOP, DEPARTMENT, DISTRIBUTION_POINT, PIECES,
			NOT_DELIVERED, CUSTOMER_NUMBER, DELIVERY_POINT, DRIVING_DATE, PRODUCT_CODE, PRODUCT_DESCRIPTION,
			DISPATCH_CARDS, NOT_DELIVERED_COG};

	protected int[] getColumns() {
		return COLUMNS;
	}
}
