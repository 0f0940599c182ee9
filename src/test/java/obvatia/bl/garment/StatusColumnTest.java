/*
 * Runs against a live server and database: each test writes its rows through JDBC, asks the server
 * through the admin proxy for rows with a chosen list of visible column indexes, and checks the
 * values that come back. For work orders, allGarmentsTab builds the same criteria every time and
 * only the visible columns vary, so the tests differ only in which columns the server must select
 * and map. Every matching order in the database comes back, so each test picks its own order out
 * of the list by ID. The two table-model tests call ABSSettings.getInstance before they build the
 * model.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.callback.CallbackObject;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.SelectionCriteria;

/**
 * The work order status control's grid columns (WorkOrdersStatusControlTable via JWorkOrderStatusControl): a
 * column that the tab's fixed columns also hold ("ordered") is read where the grid shows it, and the columns
 * after it keep their places. Of two grid columns that show the same column (the route status control's original
 * driving date), the select holds one, as the reader reads it.
 */
class StatusColumnTest {

	/** The criteria of the all garments tab as WorkOrdersStatusControlTable builds them, with the grid's columns. */
	private static SelectionCriteria allGarmentsTab(Integer... columns) {
		SelectionCriteria sc = new SelectionCriteria();
		// Five status flags: new, in progress and with priority are asked for, while complete and
		// cancelled are left out; the stock room is PickListTest's.
		sc.addConditionWithDeletePrevious("statusnew", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statusinprogress", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statuswithpriority", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("statuscomplete", 1, Boolean.FALSE, 9);
		sc.addConditionWithDeletePrevious("statuscancelled", 1, Boolean.FALSE, 9);
		sc.addConditionWithDeletePrevious("stockroomsel", 1, Long.valueOf(PickListTest.STOCKROOM), 9);
		sc.addConditionWithDeletePrevious("nostockdeliv", 1, Boolean.TRUE, 9);
		sc.addConditionWithDeletePrevious("allgarmsel", 1, Boolean.TRUE, 9);
		// The two origin conditions go through addCondition, not the WithDeletePrevious variant
		// used for the single-valued flags above, so that both values, 10 and 11, are held for the
		// same field.
		sc.addCondition("origin", 2, Integer.valueOf(10), 9);
		sc.addCondition("origin", 2, Integer.valueOf(11), 9);
		sc.addCondition("retrieveDataOption", 1, Byte.valueOf((byte) 0), 9);
		// The varargs indexes become the visible column list that the server reads by, so each
		// test passes exactly the columns its assertions depend on.
		sc.setVisibleColumns(new ArrayList<Integer>(Arrays.asList(columns)));
		return sc;
	}

	@Test
	void theOrderedColumnShowsOnTheStatusControlTab() throws Exception {
		// One proxy serves both the setup and the read under test.
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder approved = PickListTest.approvedOrder(proxy, 43001);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The flag and the reference are written in SQL, so the test depends only on the read
			// path; the reference 43001 is what the final assertion expects back as the string
			// "43001".
			st.execute("update WORKORDER set ORDERED = 'Y', REFERENCENUMBER = 43001 where WORKORDER_ID = " + approved.getID());
		}
		// the default columns, then "ordered" (14) and the reference number (15) after it
		WorkOrder wo = null;
		// Indexes 14 and 15 follow 13. If reading "ordered" moved the later columns, the reference
		// number would land in another field and the string check would fail.
		for (Object o : proxy.getGarmentMgr().getDetailsWorkOrders(allGarmentsTab(0, 1, 2, 3, 4, 6, 7, 9, 13, 14, 15, 30), true, 2))
			if (((WorkOrder) o).getID() == approved.getID())
				wo = (WorkOrder) o;
		// A null here means the order was not returned at all, which is a different failure from a
		// column read into the wrong field.
		assertNotNull(wo);
		// Reading "ordered" where the grid shows it must turn the 'Y' written above into true.
		assertTrue(wo.isOrdered());
		assertEquals("43001", wo.getReferenceNumber());
	}

	/** A sales order's customer and department (number and name) show on the status control tab, which reads them into the order's DTOs. */
	@Test
	void aSalesOrderShowsItsCustomerAndDepartmentOnTheStatusControlTab() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder order = PickListTest.approvedOrder(proxy, 43002);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Origin 6 turns the approved order into the sales order that the test describes.
			st.execute("update WORKORDER set ORIGIN = 6 where WORKORDER_ID = " + order.getID());
			// the consumption point's link row, which the code makes with a consumption point (WearerTest's is SQL-made)
			st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
					+ "select 12001, 12001, 1, 'Service' from DUAL where not exists (select 1 from DISTRIBUTIONPOINT_LINK where DISTRIBUTIONPOINT_LINK_ID = 12001)");
		}
		// Called only for its side effect, before the model is built; the returned instance is not
		// used.
		ABSSettings.getInstance();
		// The model takes 2, the same value that is passed as the last argument of
		// getDetailsWorkOrders.
		WorkOrderStatusControlTableModel model = new WorkOrderStatusControlTableModel(2);
		// This column set adds 8 and 10 to the default ones, so model columns 7 to 10 can only be
		// filled from DTO fields that the server read for those columns.
		model.setDataArray(new ArrayList(proxy.getGarmentMgr().getDetailsWorkOrders(allGarmentsTab(0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 13, 30), true, 2)));
		// Rows are matched by getRowID instead of by position, because other tests' orders are on
		// the same tab; the return ends the test at the first match.
		for (int row = 0; row < model.getRowCount(); row++)
			if (model.getRowID(row) == order.getID()) {
				// the order's customer (WearerTest's)
				assertEquals(Long.valueOf(12001), model.getValueAt(row, 7));
				// The customer's name, as WearerTest stores it, next to its number in column 7.
				assertEquals("Garage Ost", model.getValueAt(row, 8));
				// the department of its consumption point (WearerTest's)
				assertEquals(Long.valueOf(1), model.getValueAt(row, 9));
				// The description of the link row inserted above, with its number 1 in column 9.
				assertEquals("Service", model.getValueAt(row, 10));
				return;
			}
		// Reached only if no row carries the order's ID.
		throw new AssertionError("the sales order is not on the tab");
	}

	/** The Status column shows an order's status at once on the status control tab, which reads it into the order's DTO status. */
	@Test
	void theStatusColumnShowsTheStatusOnTheStatusControlTab() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder order = PickListTest.approvedOrder(proxy, 43003);
		// The expected status code is read from the STATUS row joined to the order, so the test
		// does not depend on the order's status ID.
		String code;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select S.CODE from WORKORDER A, STATUS S where S.STATUS_ID = A.STATUS_ID and A.WORKORDER_ID = " + order.getID())) {
			rs.next();
			// Trimmed so that Integer.valueOf can parse it even if the column is padded.
			code = rs.getString(1).trim();
		}
		ABSSettings.getInstance();
		WorkOrderStatusControlTableModel model = new WorkOrderStatusControlTableModel(2);
		// The default columns only, so the status column must be filled without any extra column
		// asking for it.
		model.setDataArray(new ArrayList(proxy.getGarmentMgr().getDetailsWorkOrders(allGarmentsTab(0, 1, 2, 3, 4, 6, 7, 9, 13, 30), true, 2)));
		for (int row = 0; row < model.getRowCount(); row++)
			if (model.getRowID(row) == order.getID()) {
				// Model column 1 must give the code as an Integer, so the string from the database
				// is converted before the comparison; a code "20", for example, compares as 20.
				assertEquals(Integer.valueOf(code), model.getValueAt(row, 1));
				return;
			}
		// Reached only if no row carries the order's ID.
		throw new AssertionError("the order is not on the tab");
	}

	/**
	 * Recalculate reservations of an order without a priority, as the grid read it with all its columns shown (the
	 * priority columns among them): the order carries no priority, so the server recalculates it.
	 */
	@Test
	void anOrderWithoutPriorityIsRecalculatedFromTheGridWithAllColumns() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		WorkOrder order = PickListTest.approvedOrder(proxy, 43004);
		// the two shirts the recalculation reserves at the stock room's location (other tests reserve theirs)
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The grade row and the location quantity are both raised by the same 2, so the two
			// stay in step after the recalculation takes its shirts.
			st.execute("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKRESERVATIONPERGRADE_ID = " + PickListTest.RESERVATION);
			st.execute("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKQUANTITY_ID = " + PickListTest.LOCATION);
		}
		// Indexes 0 to 115, every column including the priority ones, so the read has to cope with
		// all of them at once.
		Integer[] all = new Integer[116];
		for (int i = 0; i < all.length; i++)
			all[i] = i;
		ArrayList orders = new ArrayList();
		for (Object o : proxy.getGarmentMgr().getDetailsWorkOrders(allGarmentsTab(all), true, 2))
			if (((WorkOrder) o).getID() == order.getID())
				orders.add(o);
		// Exactly one DTO, so the recalculation below is handed this order alone.
		assertEquals(1, orders.size());
		// The DTO goes in exactly as the full-column read left it, so whatever that read put in
		// its priority fields is what the server recalculates from.
		proxy.getGarmentMgr().recalculateReservations(new CallbackObject("43004"), orders, false, "WorkOrderStatusControl");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select RESERVATIONTIMESTAMP from WORKORDER where WORKORDER_ID = " + order.getID())) {
			rs.next();
			// A non-null reservation timestamp on the order is the sign that the recalculation
			// reached it.
			assertNotNull(rs.getTimestamp(1));
		}
	}

	/**
	 * Builds a route with its own driver, district and delivery scheme, adds one route control for
	 * it through the billing manager, then reads route controls with two grid columns that show
	 * the same original driving date.
	 */
	@Test
	void aDuplicateGridColumnIsSelectedOnce() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The rows that ROUTE refers to: the driver, the district and its plant link, and the
			// delivery scheme.
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION) values (43001, 1, 43001, 'Dana Driver', 1)");
			st.execute("insert into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION) values (43001, 'S', 'South')");
			st.execute("insert into DISTRICTPLANT (DISTRICTPLANT_ID, PLANT_ID, DISTRICT_ID, EMPLOYEE_ID) values (43001, 1, 43001, 43001)");
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK) values (43001, 'W4', 'N', 1, 0)");
			// ROUTE's print, split and report flags are all given explicitly as 'N' or 0.
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE, DRIVINGDAY_ID, DISTRICT_ID, DRIVER_ID, DELIVERYSCHEME_ID, "
					+ "SPAREROUTE, PRINTSOILTICKET, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, COMMISSIONPAYABLEDRIVER, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC, "
					+ "PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, CODEONLABEL, PUTUPREPORTPERCUSTOMER, "
					+ "PUTUPREPORTROUTESTOP, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM) "
					+ "values (43001, 1, 431, 'South', 'Y', 1, 43001, 43001, 43001, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 0, 0, 0)");
		}
		Date drivingDate = Date.valueOf("2026-12-17");
		// The route control is built on the client. Its route is taken from the delivery manager's
		// list of active routes, so setRoute receives a Route as the server loads it.
		RouteControl rc = new RouteControl();
		SelectionCriteria active = new SelectionCriteria();
		active.addCondition("ACTIVE", 1, "Y", 9);
		// If route 43001 is not among the active routes, rc keeps no route and addRouteControl is
		// called with a control that has none.
		for (Object o : proxy.getDeliveryMgr().genericGetAll(active, Route.class))
			if (((Route) o).getID() == 43001)
				rc.setRoute((Route) o);
		rc.setDrivingDate(drivingDate);
		// Both dates are set to the same value.
		rc.setOriginalDrivingDate(drivingDate);
		ArrayList<RouteControl> add = new ArrayList<RouteControl>();
		add.add(rc);
		proxy.getBillingMgr().addRouteControl(add);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The start mileage is written in SQL after the insert; the read must return it from
			// column 34, which comes after the duplicated columns.
			st.execute("update ROUTECONTROL set STARTMILEAGE = 43001 where ROUTE_ID = 43001");
		}
		// the original driving date (30, duplicated by 31), then the start mileage (34)
		SelectionCriteria sc = new SelectionCriteria();
		// 30 and 31 show the same column, and the reader reads it once, so the select must hold it
		// once for 34 to be read at its place.
		sc.setVisibleColumns(new ArrayList<Integer>(Arrays.asList(30, 31, 34)));
		sc.addCondition("plant", 1, Long.valueOf(1), 9);
		RouteControl shown = null;
		// getDTORoute can be null, so it is checked before its ID is compared.
		for (Object o : proxy.getBillingMgr().getDetailsAllRouteControls(sc))
			if (((RouteControl) o).getDTORoute() != null && ((RouteControl) o).getDTORoute().getID() == 43001)
				shown = (RouteControl) o;
		assertNotNull(shown);
		assertEquals(drivingDate, shown.getOriginalDrivingDate());
		// The mileage must come back as the 43001 that was written in SQL, compared as a double.
		assertEquals(43001d, shown.getStartMileage());
	}
}
