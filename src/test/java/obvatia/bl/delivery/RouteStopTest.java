package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.proxy.ProxyAppServer;

/**
 * The stops of a route kept on the route stops screen: the route and its stops are read, one stop
 * is changed and one added, and the screen stores them all together.
 */
class RouteStopTest {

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
}
