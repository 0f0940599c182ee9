/*
 * Shows, read only, the delivery schemes per route stop of one customer, as the delivery manager
 * returns them with the active-only and today-or-later options fixed in the constructor.
 * populate(Customer) is the entry point. It remembers the customer and reloads through the
 * inherited populate() only when the customer differs from the one loaded last, or when
 * setDeliverySchemesChange(true) has flagged unsaved changes. The model turns each row into a day,
 * a route number, a stop number and a scheme code.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The delivery schemes of a customer per route stop and day: which route and stop serve the
 * customer on which day with which scheme (only active schemes, and only stops active today or
 * later, if asked). While the customer's schemes are changed on the screen and not yet saved, the
 * rows only show.
 */
public class DeliverySchemesPerStopTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Route_Res");

	private Customer customer;
	private boolean onlyActive;
	private boolean activeTodayAndFuture;
	/**
	 * Stays true until it is set back to false, so while it is set every populate reads the rows
	 * again.
	 */
	private boolean deliverySchemesChange;
	/** The customer whose rows were loaded last; -1 reads them again on the next populate. */
	private long prevCustomerId = -1;

	public DeliverySchemesPerStopTable(JABSPresentationObject parent, boolean onlyActive, boolean activeTodayAndFuture) {
		super(false, 0);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Route_Res");
		}
		this.onlyActive = onlyActive;
		this.activeTodayAndFuture = activeTodayAndFuture;
		setTitle(res.getString("titleDeliverySchemesPerStop"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	/** Marks that the customer's delivery schemes were changed on the screen (not yet saved). */
	public void setDeliverySchemesChange(boolean deliverySchemesChange) {
		this.deliverySchemesChange = deliverySchemesChange;
	}

	/**
	 * Setting -1 makes the next populate read the rows, even for the same customer.
	 */
	public void setPrevCustomerId(long prevCustomerId) {
		this.prevCustomerId = prevCustomerId;
	}

	/**
	 * Shows the schemes per stop of the customer; they are read again only for another customer or
	 * after the customer's schemes changed.
	 */
	public void populate(Customer customer) {
		this.customer = customer;
		// A missing customer counts as id -1.
		long customerId = customer == null ? -1 : customer.getID();
		// Example: with rows loaded for customer 42, populate(42) again reads nothing, while
		// populate(7) reads and stores 7. A null customer right after construction matches the
		// initial -1, so nothing is read.
		if (customerId != prevCustomerId || deliverySchemesChange) {
			populate();
			prevCustomerId = customerId;
		}
		// The toolbar is adjusted on every call, whether or not the rows were read.
		adjustToolbarButtons(deliverySchemesChange);
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// A customer with id 0 or below gets an empty list without a server call; the criteria
		// passed in are not used.
		if (customer == null || customer.getID() <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getDeliveryMgr().geAllDeliverySchemesPerStop(customer.getID(), onlyActive, activeTodayAndFuture);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new DeliverySchemesPerStopTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Four columns in the model's column order, with preferred widths.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 120));
		return tcm;
	}

	/** Rows: day, route, stop number and delivery scheme. */
	static class DeliverySchemesPerStopTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Route_Res");
		private static final String[] COLUMN_KEYS = {"lblDay_Text", "colRouteNumber", "colStopNumber", "colDeliveryScheme"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Object getValueAt(int row, int column) {
			DeliverySchemesPerStop dsps = (DeliverySchemesPerStop) getObjectAt(row);
			if (dsps == null) {
				return null;
			}
			switch (column) {
			case 0:
				return dsps.getDay() == null ? null : dsps.getDay().getDescription();
			case 1:
				// The route number stays empty when the row has no stop or the stop has no route.
				return dsps.getRouteStop() == null || dsps.getRouteStop().getRoute() == null ? null
						: Integer.valueOf(dsps.getRouteStop().getRoute().getRouteNumber());
			case 2:
				return dsps.getRouteStop() == null ? null : Integer.valueOf(dsps.getRouteStop().getStopNumber());
			// Column 3, and any higher index, gives the scheme code.
			default:
				return dsps.getDeliveryscheme() == null ? null : dsps.getDeliveryscheme().getCode();
			}
		}
	}
}
