/*
 * Seeds customers over plain JDBC and checks two client-side results: stepping a delivery date
 * field to the next or previous delivery day, and the active flag of route stops. The first test
 * gives customer 49501 a weekly scheme on two week days. It then configures a
 * JABSDateFieldDelivery as the dialog does before calling its next and previous methods. The
 * second test seeds a route with two stops, one with an open-ended active range and one whose
 * range closes. It reads them through the delivery manager with the active-only filter off. The
 * tests use separate id ranges, so their rows do not collide.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.delivery.RouteStop;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.proxy.ProxyAppServer;

/**
 * A delivery date moved as the change delivery date dialog (ChangeDeliveryDateDialog) moves it: its date field
 * knows the customer's delivery days, "Later" steps from a delivery day to the next one and "Earlier" back. The
 * stops of a route as the route stops screen (JRouteStops) lists them with "show active only" off: a stop is
 * active while today lies between its active and inactive dates.
 */
class BillingAcceptanceTest {

	@Test
	void laterAndEarlierStepToTheCustomersNextAndPreviousDeliveryDay() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Address and currency rows are inserted first because the customer row names both by
			// id.
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (49501, 'Marktplatz', 2, '6020', 'Innsbruck')");
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (49501, 'EUR', 'Euro', 2, 2, 1)");
			// The customer reuses its own id as master account, addresses and number, and its
			// active range spans every date used below.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, INSCANBASEDFORECAST) "
					+ "values (49501, 49501, 49501, 49501, 49501, 'Gasthof Post', 1, 49501, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (49501, 49501, 1, 'Rooms', 'Y')");
			// delivered every week on Tuesday and Friday (the customer's delivery days)
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (49501, 'W49501', 1, 0)");
			// The insert-select adds one active row per DAY whose DAYNUMBER is 2 or 5, so the
			// customer gets exactly the two delivery days named above.
			st.execute("insert into CUSTOMERDELIVERYSCHEME (ACTIVE, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select 'Y', 49501, DAY_ID, 49501, 1, CURRENT_TIMESTAMP from DAY where DAYNUMBER in (2, 5)");
		}
		// the dialog's date field, set up as the dialog sets it (ROUTEOBLIGATED off: the delivery days decide)
		JABSDateFieldDelivery field = new JABSDateFieldDelivery();
		field.setCustomerID(49501);
		field.setDepartmentID(49501);
		field.setCheckStopsWithoutDistributionPoint(true);
		// The setting is read from the server rather than fixed, so the expected dates below hold
		// only while ROUTEOBLIGATED is off.
		field.setCheckStops(proxy.getBooleanSettingValue("ROUTEOBLIGATED"));
		field.setNotNull(true);

		// Worked case for a Tuesday/Friday customer: next from this Tuesday is three days later
		// (Friday), next from that Friday is four days later (Tuesday), and previous from the
		// Tuesday is four days earlier (the Friday before).
		Date tuesday = Date.valueOf("2026-12-15");
		// Later from the Tuesday: the Friday after it, then the next Tuesday
		assertEquals(Date.valueOf("2026-12-18"), field.getNextDeliveryOrMovedInDate(tuesday));
		assertEquals(Date.valueOf("2026-12-22"), field.getNextDeliveryOrMovedInDate(Date.valueOf("2026-12-18")));
		// Earlier from the Tuesday: the Friday before it
		assertEquals(Date.valueOf("2026-12-11"), field.getPreviousDeliveryOrMovedInDate(tuesday));
		// a day between delivery days steps to the delivery day after it
		assertEquals(Date.valueOf("2026-12-18"), field.getNextDeliveryOrMovedInDate(Date.valueOf("2026-12-16")));
	}

	@Test
	void theRouteStopsListShowsWhichStopsAreActiveToday() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The same seeding pattern as the first test, with ids from 49511 on.
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (49511, 'Domgasse', 4, '1010', 'Wien')");
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (49511, 'EUR', 'Euro', 2, 2, 1)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, INSCANBASEDFORECAST) "
					+ "values (49511, 49511, 49511, 49511, 49511, 'Pension Dom', 1, 49511, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (49511, 49511, 'D1', 'Yard')");
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (49511, 'W49511', 1, 0)");
			// The route belongs to plant 1 and uses the delivery scheme above; the remaining print
			// and report columns are all 'N' or 0.
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) "
					+ "values (49511, 95, 'Centre', 1, 2, 1, 49511, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
			// stop 1 driven from January on, stop 2 ended in March
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (49511, 49511, 49511, 49511, 49511, 1, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
			// Stop 2 has the same route, customer and delivery point as stop 1, but its inactive
			// date closes its range while stop 1's stays open.
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (49512, 49511, 49511, 49511, 49511, 2, 1, 5, DATE '2026-01-01', DATE '2026-03-31', DATE '2026-01-01', DATE '2026-03-31')");
		}
		// Passing false turns off the active-only filter, so both stops come back whether active
		// or not.
		ArrayList stops = proxy.getDeliveryMgr().getAllRouteStops(49511, false);
		assertEquals(2, stops.size());
		for (Object o : stops) {
			RouteStop stop = (RouteStop) o;
			// Stops are told apart by stop number rather than list position, so the check does not
			// depend on the order the manager returns them in.
			if (stop.getStopNumber() == 1)
				assertTrue(stop.isActive());
			else
				assertFalse(stop.isActive());
		}
	}
}
