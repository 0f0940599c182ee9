package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.forms.delivery.JRouteStops;
import obvatia.forms.delivery.RouteStopsTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The stops of a route kept on the route stops screen (RouteStopsForm, the menu's window of JRouteStops): the route
 * and its stops are read, one stop is changed and one added, and the screen stores them all together; a stop moved
 * to another route (MoveStopDialog).
 */
class RouteStopTest {

	private static void route(Statement st, int id, int number) throws Exception {
		st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
				+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
				+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
				+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) "
				+ "values (" + id + ", " + number + ", 'North', 1, 1, 1, 54101, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
	}

	/** The move dialog's OK: the stop ends the day before the move date, a stop on the new route starts on it. */
	@Test
	void aStopIsMovedToAnotherRoute() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 54101);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (54101, 'W54101', 1, 0)");
			route(st, 54101, 61);
			route(st, 54102, 62);
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (54101, 54101, 54101, 54101, 54101, 1, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
		}
		proxy.getDeliveryMgr().moveRouteStop(null, 54101, 54102, 3, ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")),
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-13")));

		// the dialog finds the moved stop on the new route for the stops table
		assertEquals(3, proxy.getDeliveryMgr().getRouteStopForCustRouteDelPoint(54101, 54102, 54101).getStopNumber());
		RouteStop moved = (RouteStop) proxy.getDeliveryMgr().getAllRouteStops(54102, false).get(0);
		assertEquals(Date.valueOf("2026-12-14"), moved.getActiveDate());
		assertEquals(54101, moved.getCustomer().getID());
		RouteStop old = (RouteStop) proxy.getDeliveryMgr().getAllRouteStops(54101, false).get(0);
		assertEquals(Date.valueOf("2026-12-13"), old.getInactiveDate());
	}

	/**
	 * Routes obligated: the only stop of a customer with garment delivery days is not deleted while no other stop of
	 * the customer delivers garments.
	 */
	@Test
	void theOnlyStopOfACustomerWithGarmentDaysIsKept() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 55101);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			route(st, 55101, 65);
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (55101, 55101, 55101, 55101, 55101, 1, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) values (55101, 1, 'D', 2)");
		}
		SystemSetting obligated = new SystemSetting();
		obligated.setPlant(new Plant(1));
		obligated.setName("ROUTEOBLIGATED");
		obligated.setSettingType('B');
		obligated.setValue("Y");
		proxy.getAppServerMgr().updateSystemSettingsList(obligated);
		try {
			assertEquals("There are no other", assertThrows(ServerArchipelException.class, () -> proxy.getDeliveryMgr().deleteRouteStop(55101)).getMessage());
		} finally {
			obligated.setValue("N");
			proxy.getAppServerMgr().updateSystemSettingsList(obligated);
		}
	}

	/**
	 * A delivery scheme the customer does not have (no longer, after another user's delete) cannot be deleted for a
	 * day: the caller gets the failure instead of a delete that seems to have succeeded.
	 */
	@Test
	void aFailedDeleteOfADeliverySchemeReachesTheCaller() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 77790);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (77790, 'W77790', 1, 0)");
		}
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			assertThrows(ServerArchipelException.class, () -> Main.applicationContext.getBean(DeliveryMgr.class).deleteDeliveryScheme(77790, 77790, 1, 77790));
		} finally {
			AppServer.endNestedSession();
		}
	}

	/**
	 * A stop of a customer allowing automatic sales ends: its standard delivery line, delivering on the route's driving
	 * day and another day, ends the day before a copy without the driving day starts.
	 */
	@Test
	void aStopEndsTheStandardDeliveriesOfItsDrivingDay() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long productID = DeliveryVariationTest.distributionPointWithProduct(proxy, 54901);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (54901, 'W54901', 1, 0)");
			route(st, 54901, 63);
			st.execute("update ROUTE set DELIVERYSCHEME_ID = 54901 where ROUTE_ID = 54901");
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (54901, 54901, 54901, 54901, 54901, 1, 1, 5, DATE '2026-01-01', DATE '2026-12-13', DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (54901, 54901, " + productID + ", 54901, 1)");
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (54901, 54901, 54901, 54901, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT, PREVIOUSAMOUNT) values (54901, 1, 10, 0)");
			st.execute("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT, PREVIOUSAMOUNT) values (54901, 3, 10, 0)");
		}
		RouteStop stop = new RouteStop(54901);
		Route route = new Route(54901);
		obvatia.bl.customer.Day monday = new obvatia.bl.customer.Day(1);
		monday.setDayNumber((byte) 1);
		route.setDrivingDay(monday);
		stop.setRoute(route);
		stop.setActiveDate(Date.valueOf("2026-12-14"));
		stop.setInactiveDate(Date.valueOf("2026-12-13"));
		proxy.getDeliveryMgr().endStandardDeliveries(stop);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("select DATEACTIVE, DATEINACTIVE, STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE "
						+ "where PRODUCTLISTPERDISTRIBPOINT_ID = 54901 order by DATEACTIVE")) {
			assertTrue(rs.next());
			assertEquals(Date.valueOf("2026-12-13"), rs.getDate(2));
			assertTrue(rs.next());
			assertEquals(Date.valueOf("2026-12-14"), rs.getDate(1));
			assertEquals(Date.valueOf("2099-12-31"), rs.getDate(2));
			long copy = rs.getLong(3);
			try (Statement st2 = con.createStatement();
					java.sql.ResultSet days = st2.executeQuery("select DAY_ID from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = " + copy)) {
				assertTrue(days.next());
				assertEquals(3, days.getInt(1));
				assertFalse(days.next());
			}
		}
	}

	@Test
	void theStopsOfARouteAreChangedAndAddedTogether() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		DeliveryVariationTest.distributionPointWithProduct(proxy, 15101);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (15101, 'W15101', 1, 0)");
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) "
					+ "values (15101, 51, 'North', 1, 1, 1, 15101, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (15101, 15101, 15101, 15101, 15101, 1, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
		}

		// the screen shows the route chosen and its active stops
		Route route = (Route) proxy.getDeliveryMgr().genericLoad(15101, Route.class);
		assertEquals(51, route.getRouteNumber());
		ArrayList stops = proxy.getDeliveryMgr().getAllRouteStops(15101, true);
		assertEquals(1, stops.size());
		RouteStop first = (RouteStop) stops.get(0);
		assertEquals("Hotel Adler", first.getCustomer().getName());

		// the first stop's service minutes changed, a second stop added (as the stop dialog fills it)
		first.setServiceMinutes(15);
		first.setDbFlag('U');
		RouteStop second = new RouteStop();
		second.setRoute(route);
		second.setReturnRoute(route);
		second.setCustomer(new Customer(15101));
		second.setDeliveryPoint(new DeliveryPoint(15101));
		second.setStopNumber(2);
		second.setTravelMinutes(5);
		second.setActiveDate(Date.valueOf("2026-12-01"));
		second.setInactiveDate(Date.valueOf("2099-12-31"));
		second.setInstructionsStartDate(second.getActiveDate());
		second.setInstructionsEndDate(second.getInactiveDate());
		second.setDbFlag('I');
		stops.add(second);
		proxy.getDeliveryMgr().updateAllRouteStops(15101, stops);

		stops = proxy.getDeliveryMgr().getAllRouteStops(15101, true);
		assertEquals(2, stops.size());
		assertEquals(15, ((RouteStop) stops.get(0)).getServiceMinutes());
		assertEquals(2, ((RouteStop) stops.get(1)).getStopNumber());
		assertEquals(5, ((RouteStop) stops.get(1)).getTravelMinutes());
	}

	/**
	 * The route stops screen (JRouteStops with its RouteStopsTable): a stop added in its table marks the screen as
	 * changed, so that Cancel asks before the edits are dropped; the table's own reload keeps the flag as it was.
	 */
	@Test
	void aStopAddedOnTheScreenMarksItChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		DeliveryVariationTest.distributionPointWithProduct(proxy, 70101);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (70101, 'W70101', 1, 0)");
			route(st, 70101, 81);
			st.execute("update ROUTE set DELIVERYSCHEME_ID = 70101 where ROUTE_ID = 70101");
		}
		JRouteStops screen = new JRouteStops();
		screen.setMode(2);
		screen.displayObject(screen.load(70101));
		assertFalse(screen.isSomethingChanged());

		RouteStopsTable table = tableOf(screen);
		RouteStop stop = new RouteStop();
		stop.setCustomer(new Customer(70101));
		stop.setDeliveryPoint(new DeliveryPoint(70101));
		stop.setDbFlag('I');
		table.getTableModel().addObject(stop);
		assertTrue(screen.isSomethingChanged());

		screen.setSomethingChanged(false);
		table.actionRefreshWithoutFireSomethingChanged();
		assertFalse(screen.isSomethingChanged());
	}

	/**
	 * A stop added on the route stops screen and deleted before the screen is saved (no ID yet) leaves the grid without
	 * asking the server, which knows no such stop (it answered "Database error 1403").
	 */
	@Test
	void aStopNotStoredIsDeletedWithoutTheServer() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		RouteStopsTable table = tableOf(new JRouteStops());
		RouteStop stop = new RouteStop();
		stop.setDbFlag('I');
		table.getTableModel().addObject(stop);
		table.deleteRecord(table.getTableModel().getRowID(0));
	}

	/** The route stops screen offers Add only once a route is shown: none before a route is chosen. */
	@Test
	void theScreenOffersAddOnlyForAChosenRoute() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (91001, 'W91001', 1, 0)");
			route(st, 91001, 91);
			st.execute("update ROUTE set DELIVERYSCHEME_ID = 91001 where ROUTE_ID = 91001");
		}
		JRouteStops screen = new JRouteStops();
		RouteStopsTable table = tableOf(screen);
		table.setAccessLevel(0);
		assertFalse(table.getButtonForOption(JABSTablePanel.BTN_ADD).isEnabled());

		// the route chosen and shown (modify mode: the table keeps its rows, so no main window counts them)
		screen.setMode(2);
		screen.displayObject(screen.load(91001));
		table.setAccessLevel(0);
		assertTrue(table.getButtonForOption(JABSTablePanel.BTN_ADD).isEnabled());
	}

	/** A stop added after another (its dialog's Add again, on a new record) starts active from today on, as the first one. */
	@Test
	void aNewStopStartsActive() throws Exception {
		RunningServer.admin();
		obvatia.forms.delivery.JRouteStop dialog = new obvatia.forms.delivery.JRouteStop();
		RouteStop stop = new RouteStop();
		dialog.displayObject(stop);
		assertTrue(stop.isActive());
		assertEquals(ABSUtil.getABSMaxDate(), stop.getInactiveDate());
	}

	/** The stop dialog keeps the soil tickets of the stop (SOILTICKETS), which the route list's soil tickets read. */
	@Test
	void theStopDialogKeepsItsSoilTickets() throws Exception {
		RunningServer.admin();
		obvatia.forms.delivery.JRouteStop dialog = new obvatia.forms.delivery.JRouteStop();
		RouteStop shown = new RouteStop(54201);
		shown.setActiveDate(Date.valueOf("2026-12-01"));
		shown.setInactiveDate(ABSUtil.getABSMaxDate());
		shown.setSoilTickets(2);
		dialog.displayObject(shown);
		dialog.create();
		assertEquals(2, ((RouteStop) dialog.getCurrentObject()).getSoilTickets());
	}

	private static RouteStopsTable tableOf(JRouteStops screen) throws Exception {
		java.lang.reflect.Field f = JRouteStops.class.getDeclaredField("routeStopTable");
		f.setAccessible(true);
		return (RouteStopsTable) f.get(screen);
	}
}
