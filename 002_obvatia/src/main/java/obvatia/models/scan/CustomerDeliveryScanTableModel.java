/*
 * Reuses the delivery scan table with a different column order, leading with department,
 * distribution point and planned delivery date, and adds the STOP field that the base order leaves
 * out.
 */
package obvatia.models.scan;

/**
 * Outscanned items of one customer not yet on a delivery note: one row per department,
 * distribution point and delivery point (and route when scanning by route).
 */
public class CustomerDeliveryScanTableModel extends AllDeliveryScanTableModel {

	/** The field each column shows, in column order. */
	private static final int[] COLUMNS = {DEPARTMENT, DISTRIBUTION_POINT, PLANNED_DELIVERY_DATE, ROUTE, PIECES,
			CUSTOMER_NUMBER, CUSTOMER_NAME, DELIVERY_POINT, STOP, DRIVING_DATE, PRODUCT_CODE, PRODUCT_DESCRIPTION,
			NOT_DELIVERED, DISPATCH_CARDS, NOT_DELIVERED_COG};

	protected int[] getColumns() {
		return COLUMNS;
	}
}
