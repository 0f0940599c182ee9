/*
 * Shows delivery scans in a table whose visible columns are chosen by getColumns, an array of
 * field constants. Each field constant indexes FIELD_KEYS and FIELD_CLASSES for the header and
 * class, and selects the case in getValueAt. Because of this, header, class and value stay in step
 * for any column order. Subclasses override only getColumns to reorder or pick fields; this base
 * order leaves out STOP.
 */
package obvatia.models.scan;

import obvatia.bl.scan.DeliveryScan;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;

/**
 * Outscanned items not yet on a delivery note, all customers: one row per customer, department,
 * distribution point and delivery point (and route when scanning by route).
 */
public class AllDeliveryScanTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");

	// what a column shows
	protected static final int CUSTOMER_NUMBER = 0;
	protected static final int CUSTOMER_NAME = 1;
	protected static final int PIECES = 2;
	protected static final int ROUTE = 3;
	protected static final int PLANNED_DELIVERY_DATE = 4;
	protected static final int DEPARTMENT = 5;
	protected static final int NOT_DELIVERED = 6;
	protected static final int DISTRIBUTION_POINT = 7;
	protected static final int DELIVERY_POINT = 8;
	protected static final int DRIVING_DATE = 9;
	protected static final int PRODUCT_CODE = 10;
	protected static final int PRODUCT_DESCRIPTION = 11;
	protected static final int DISPATCH_CARDS = 12;
	protected static final int NOT_DELIVERED_COG = 13;
	protected static final int STOP = 14;

	private static final String[] FIELD_KEYS = {"colCustomerNumber", "colCustomerName", "colPieces", "colRoute",
			"colPlannedDeliveryDate", "colDepartment", "colNotDelivered", "colDistributionPoint", "colDeliveryPoint",
			"colDrivingDate", "colProductCode", "colProductDescription", "colDispatchCards", "colNotDeliveredCOG",
			"colStop"};

	/**
	 * Index-aligned with FIELD_KEYS and the field constants, not with the column positions.
	 */
	private static final Class[] FIELD_CLASSES = {Long.class, String.class, Integer.class, String.class, Date.class,
			String.class, Integer.class, String.class, String.class, Date.class, String.class, String.class,
			Integer.class, Integer.class, Integer.class};

	/** The field each column shows, in column order. */
	private static final int[] COLUMNS = {CUSTOMER_NUMBER, CUSTOMER_NAME, PIECES, ROUTE, PLANNED_DELIVERY_DATE,
			DEPARTMENT, NOT_DELIVERED, DISTRIBUTION_POINT, DELIVERY_POINT, DRIVING_DATE, PRODUCT_CODE,
			PRODUCT_DESCRIPTION, DISPATCH_CARDS, NOT_DELIVERED_COG};

	/**
	 * Subclasses override this to change which fields are shown and in what order; the column
	 * count, names, classes and values all read it.
	 */
	protected int[] getColumns() {
		return COLUMNS;
	}

	public int getColumnCount() {
		return getColumns().length;
	}

	public String getColumnName(int column) {
		// Translates a column position to its field before the lookup; for example, in
		// DayDeliveryScanTableModel column 0 is ROUTE, so its header uses the key colRoute.
		return res.getString(FIELD_KEYS[getColumns()[column]]);
	}

	public Class getColumnClass(int column) {
		return FIELD_CLASSES[getColumns()[column]];
	}

	public Object getValueAt(int row, int column) {
		DeliveryScan ds = (DeliveryScan) getObjectAt(row);
		if (ds == null) {
			return null;
		}
		switch (getColumns()[column]) {
		case CUSTOMER_NUMBER:
			return ds.getCustomerLink() == null ? null : Long.valueOf(ds.getCustomerLink().getCustomerNumber());
		case CUSTOMER_NAME:
			return ds.getCustomerLink() == null ? null : ds.getCustomerLink().getName();
		case PIECES:
			return Integer.valueOf(ds.getTotalNumberOfPieces());
		case ROUTE:
			if (ds.getRouteControl() == null || ds.getRouteControl().getRoute() == null) {
				return null;
			}
			// Joins the route number and description with a space; a missing description gives
			// just the number followed by a trailing space.
			return ds.getRouteControl().getRoute().getRouteNumber() + " " + nvl(ds.getRouteControl().getRoute().getDescription());
		case PLANNED_DELIVERY_DATE:
			return ds.getCalculatedPlannedDeliveryDate();
		case DEPARTMENT:
			if (ds.getDepartmentLink() == null) {
				return null;
			}
			return ds.getDepartmentLink().getDepartmentNumber() + " " + nvl(ds.getDepartmentLink().getDescription());
		case NOT_DELIVERED:
			return Integer.valueOf(ds.getTotalNotDelivered());
		case DISTRIBUTION_POINT:
			if (ds.getDistributionPointLink() == null) {
				return null;
			}
			return ds.getDistributionPointLink().getDistributionPointNumber() + " "
					+ nvl(ds.getDistributionPointLink().getDescription());
		case DELIVERY_POINT:
			return ds.getDeliveryPointLink() == null ? null : ds.getDeliveryPointLink().getCode();
		case DRIVING_DATE:
			return ds.getRouteControl() == null ? null : ds.getRouteControl().getDrivingDate();
		case PRODUCT_CODE:
			return ds.getProductLink() == null ? null : ds.getProductLink().getCode();
		case PRODUCT_DESCRIPTION:
			// Null when the product has no description in the current language; this column has no
			// fallback to a plain description.
			if (ds.getProductLink() == null || ds.getProductLink().getDescription(ABSSettings.getCurrentLanguage()) == null) {
				return null;
			}
			return ds.getProductLink().getDescription(ABSSettings.getCurrentLanguage()).getDescription();
		case DISPATCH_CARDS:
			return Integer.valueOf(ds.getNumberOfDispatchCards());
		case NOT_DELIVERED_COG:
			return Integer.valueOf(ds.getTotalNotDeliveredCOG());
		case STOP:
			// Cast to int to fit the Integer class declared for STOP.
			return Integer.valueOf((int) ds.getDelNoteAdjustment());
		default:
			return null;
		}
	}

	/**
	 * Turns a null description into an empty string so the joined text never contains the word
	 * null.
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
