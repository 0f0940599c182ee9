/*
 * Inserts routes, route controls, packing notes and route assistant transactions with direct SQL,
 * then reads them back through the proxy's delivery and billing managers and through the Swing
 * tables that list them. Each test works under its own ids, finds its row among whatever else the
 * database holds, and asserts on that row only. Tests that build screens first call
 * ABSSettings.getInstance() and make business unit 1 current, the unit whose plant the rows are
 * inserted for.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.delivery.Route;
import obvatia.forms.billing.RouteAssistantTransactionListTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/**
 * The route status control (RouteStatusControlTable): a route control is added for a route on a driving date (its add
 * dialog, AvailableRoutesStatusControl) and shows in the grid with its route. The route assistants' transactions
 * (RouteAssistantTransactionListTable, a menu row of its own) list with their customer and product. The bag transfer
 * status control (BagTransferStatusControlTable) lists the route controls of the last month with their bags.
 */
class RouteControlTest {

	@Test
	void aRouteControlIsAddedAndShownWithItsRoute() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// route 101 of plant 1, driven on day 1, its district's employee and its delivery scheme
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION) values (14001, 1, 14001, 'Dirk Driver', 1)");
			st.execute("insert into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION) values (14001, 'N', 'North')");
			st.execute("insert into DISTRICTPLANT (DISTRICTPLANT_ID, PLANT_ID, DISTRICT_ID, EMPLOYEE_ID) values (14001, 1, 14001, 14001)");
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK) values (14001, 'W1', 'Y', 1, 0)");
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE, DRIVINGDAY_ID, DISTRICT_ID, DRIVER_ID, DELIVERYSCHEME_ID, "
					+ "SPAREROUTE, PRINTSOILTICKET, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, COMMISSIONPAYABLEDRIVER, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC, "
					+ "PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, CODEONLABEL, PUTUPREPORTPERCUSTOMER, "
					+ "PUTUPREPORTROUTESTOP, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM) "
					+ "values (14001, 1, 101, 'North', 'Y', 1, 14001, 14001, 14001, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 0, 0, 0)");
		}
		Date drivingDate = Date.valueOf("2026-12-16");
		// Route controls are looked up by the date as a long from ABSUtil.fromDateToLong, not by
		// the Date itself.
		long lDate = ABSUtil.fromDateToLong(drivingDate);

		// the add dialog offers the active routes without a route control on the date, and makes one for each chosen
		SelectionCriteria active = new SelectionCriteria();
		active.addCondition("ACTIVE", 1, "Y", 9);
		Route route = null;
		// Only routes with ACTIVE 'Y' come back; the loop keeps route 14001, and the assertion
		// below requires that it was found.
		for (Iterator it = proxy.getDeliveryMgr().genericGetAll(active, Route.class).iterator(); it.hasNext();) {
			Route r = (Route) it.next();
			if (r.getID() == 14001)
				route = r;
		}
		assertNotNull(route);
		// Requiring no route control yet ensures that the non-null read after the add comes from
		// this add.
		assertNull(proxy.getBillingMgr().getRouteControlForRouteAndDate(14001, lDate));
		RouteControl rc = new RouteControl();
		rc.setRoute(route);
		rc.setDrivingDate(drivingDate);
		rc.setOriginalDrivingDate(drivingDate);
		ArrayList<RouteControl> add = new ArrayList<RouteControl>();
		add.add(rc);
		// addRouteControl takes a list, so the dialog's chosen routes are made in one call; here
		// the list holds one.
		proxy.getBillingMgr().addRouteControl(add);
		assertNotNull(proxy.getBillingMgr().getRouteControlForRouteAndDate(14001, lDate));

		// the grid of the plant, with the columns it shows (0 to 13: date, route number and description, driver, ...)
		SelectionCriteria sc = new SelectionCriteria();
		ArrayList<Integer> visible = new ArrayList<Integer>();
		// Columns 0 to 13 inclusive, fourteen in all, are marked visible.
		for (int i = 0; i <= 13; i++)
			visible.add(Integer.valueOf(i));
		sc.setVisibleColumns(visible);
		sc.addCondition("plant", 1, Long.valueOf(1), 9);
		RouteControl shown = null;
		for (Iterator it = proxy.getBillingMgr().getDetailsAllRouteControls(sc).iterator(); it.hasNext();) {
			RouteControl r = (RouteControl) it.next();
			// Rows whose DTO route is null are skipped so getID can't be called on null; the last
			// row for route 14001 is kept.
			if (r.getDTORoute() != null && r.getDTORoute().getID() == 14001)
				shown = r;
		}
		assertNotNull(shown);
		assertEquals(101, shown.getDTORoute().getRouteNumber());
		assertEquals("North", shown.getDTORoute().getDescription());
		assertEquals(drivingDate, shown.getDrivingDate());
		// the route status control shows it as it opens
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		// The table is built with a null parent and only has to show at least one row; the check
		// doesn't require that row to be this route control.
		assertTrue(new obvatia.forms.billing.RouteStatusControlTable(null).getTableModel().getRowCount() > 0);
	}

	@Test
	void routeAssistantTransactionsListWithTheirCustomerAndProduct() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The customer link, product and transaction share id 54201, and the transaction
			// refers to the other two through CUSTOMERLINK_ID and PRODUCT_ID.
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (54201, 54201, 54201, 'Hotel Sonne')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (54201, 'P54201')");
			st.execute("insert into ROUTEASSISTANTTRANSACTION (ROUTEASSISTANTTRANSACTION_ID, STATUS, CUSTOMERLINK_ID, PRODUCT_ID, DATEACTIVE, PRICE) "
					+ "values (54201, 0, 54201, 54201, DATE '2026-12-14', 2.5)");
		}
		RouteAssistantTransaction shown = null;
		// An empty SelectionCriteria reads every transaction; the one found must carry its
		// customer link and product loaded as objects.
		for (Object o : proxy.getBillingMgr().genericGetAll(new SelectionCriteria(), RouteAssistantTransaction.class)) {
			if (((RouteAssistantTransaction) o).getID() == 54201)
				shown = (RouteAssistantTransaction) o;
		}
		assertNotNull(shown);
		assertEquals("Hotel Sonne", shown.getCustomerLink().getName());
		assertEquals("P54201", shown.getProduct().getCode());
	}

	@Test
	void theBagTransferStatusControlListsARouteControlWithItsBags() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (54301, 71, 'Lakeside', 1, 3, 'Y')");
			// CURRENT_DATE keeps the route control inside the window of 31 days back and 5 ahead,
			// whatever day the test runs.
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, PACKINGSTATUS) "
					+ "values (54301, 54301, 1, CURRENT_DATE, CURRENT_DATE, 1)");
			// two bags (packing notes) of the route control, one of them processed (status 30)
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, ROUTECONTROL_ID, STATUS_ID) select 54301, 54301, STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, ROUTECONTROL_ID, STATUS_ID) select 54302, 54301, STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'");
		}
		// as the screen's grid asks for them: a month back, five days ahead
		RouteControl shown = null;
		for (Object o : proxy.getDeliveryMgr().getRouteControlForBagTransferStatusControl(new SelectionCriteria(), 31, 5)) {
			if (((RouteControl) o).getID() == 54301)
				shown = (RouteControl) o;
		}
		assertNotNull(shown);
		assertEquals(71, shown.getRoute().getRouteNumber());
		// Both packing notes count as generated; only the one with code 30 counts as processed.
		assertEquals(2, shown.getNoOfBagsGenerated());
		assertEquals(1, shown.getNoOfBagsProcessed());
	}

	/** A route control read by its route and driving date keeps its own packing day. */
	@Test
	void aRouteControlKeepsItsPackingDay() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (54401, 72, 'Hillside', 1, 4, 'Y')");
			// PACKINGDAY_ID 3 differs from the route's DRIVINGDAY_ID 4, so the assertion shows
			// that the packing day comes from the route control row and not from its route.
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, PACKINGDAY_ID) "
					+ "values (54401, 54401, 1, DATE '2026-12-17', DATE '2026-12-17', 3)");
		}
		RouteControl rc = (RouteControl) proxy.getBillingMgr().getRouteControlForRouteAndDate(54401, ABSUtil.fromDateToLong(Date.valueOf("2026-12-17")));
		assertNotNull(rc);
		assertEquals(3, rc.getPackingDay().getID());
	}

	/** The route status control shows its tool bar (Add opens AvailableRoutesStatusControl) below its process buttons. */
	@Test
	void theRouteStatusControlOffersAdd() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.forms.billing.RouteStatusControlTable screen = new obvatia.forms.billing.RouteStatusControlTable(null);
		// what the panel lays out at its bottom holds the tool bar (Add, Modify, Delete, ...)
		java.awt.Component bottom = ((java.awt.BorderLayout) screen.getLayout()).getLayoutComponent(java.awt.BorderLayout.SOUTH);
		java.util.List<java.awt.Component> all = new ArrayList<java.awt.Component>(java.util.List.of(bottom));
		boolean add = false;
		// This is a breadth-first walk: all.size() is read again on each pass, so children
		// appended during the loop are visited too, which a for-each over the same list would
		// reject with ConcurrentModificationException.
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof java.awt.Container)
				all.addAll(java.util.List.of(((java.awt.Container) all.get(i)).getComponents()));
			// The |= keeps the flag true once any component in the tree is a
			// JABSScrollableToolBar.
			add |= all.get(i) instanceof obvatia.swing.JABSScrollableToolBar;
		}
		assertTrue(add);
	}

	@Test
	void aCancelledRouteAssistantTransactionStaysOffTheList() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into ROUTEASSISTANTTRANSACTION (ROUTEASSISTANTTRANSACTION_ID, STATUS, DATEACTIVE) values (54202, 0, DATE '2026-12-14')");
			// This transaction is inserted with no STATUS value, so it shows that a row whose
			// status was never set still appears in the list.
			st.execute("insert into ROUTEASSISTANTTRANSACTION (ROUTEASSISTANTTRANSACTION_ID, DATEACTIVE) values (54203, DATE '2026-12-14')");
		}
		// Cancel on the list sets its status, then Refresh reads the list again
		proxy.getDeliveryMgr().changeStatusOfRouteAssistantTransaction(54202, 9);
		java.util.List<Long> listed = new ArrayList<Long>();
		// getCollection(null) is the table's own read, so the ids collected are the rows the list
		// would show.
		for (Object o : new RouteAssistantTransactionListTable(null).getCollection(null))
			listed.add(((RouteAssistantTransaction) o).getID());
		// The message argument prints the listed ids when the check fails.
		assertTrue(!listed.contains(54202L) && listed.contains(54203L), listed.toString());
	}
}
