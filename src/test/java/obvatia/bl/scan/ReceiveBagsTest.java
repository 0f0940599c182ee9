/*
 * Plays the receive bags screen against a running server: a route, its stop at the customer and an
 * unreceived bag tag are seeded over JDBC, the tag is looked up, the scan is recorded, and the
 * day's pick up is quit. The info the lookup returns is the input of processBagTagReceiveScan, so
 * the lookup must come first; the stored bag tag row is then checked against that info. A second
 * test looks up a tag that was never inserted and checks the message of the exception it throws.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * The bags picked up at a customer are received in the plant on the receive bags screen (ReceiveBagsForm): the
 * bag tag is scanned, the scan recorded, and at the end the pick up is quit (F9).
 */
class ReceiveBagsTest {

	/**
	 * Returns the first column of the first row; each query here yields exactly one row.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void aBagOfTheCustomerIsReceivedAndThePickUpQuit() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			wsID = ScanTest.masterData(st);
			// the route that visits the kitchen on Mondays
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (18101, 'W18101', 1, 0)");
			// Route 18101 uses delivery scheme 18101 and carries route number 81, the number the
			// lookup must return; every flag column is filled in.
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) "
					+ "values (18101, 81, 'West', 1, 1, 1, 18101, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
			// The stop ties route 18101, as both route and return route, to customer 9401, and its
			// active span is wide enough to hold the day the test runs.
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) "
					+ "values (18101, 18101, 18101, 9401, 9401, 1, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
			// a bag tag printed for the kitchen of the customer (PrintBagTagDialog), not received yet
			st.execute("insert into BAGTAG (BAGTAG_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, STATUS) values (18101, '18101', 9401, 0)");
		}
		// Today's date is the pick-up date; it goes to the server as a long and is compared again
		// below as a SQL DATE.
		Date pickUpDate = new Date(System.currentTimeMillis());

		// the bag tag is read (ReceiveBagsForm.scanPerformed), no pick up route chosen
		BagTagScanInfo info = proxy.getScanMgr().getBagTagInfoForReceiveScan("18101", ABSUtil.fromDateToLong(pickUpDate), null);
		// Customer, department and distribution point all come from the tag's distribution point
		// 9401.
		assertEquals("18101", info.getBagTagIDCode());
		assertEquals(9401, info.getCustomerID());
		assertEquals("Hospital West", info.getCustomerName());
		assertEquals(1, info.getDepartmentNumber());
		assertEquals(9401, info.getDipID());
		// the customer has no pick up stop that day: a good scan, with the screen's "unexpected customer" message
		assertTrue(info.getPickUpRouteID() <= 0);
		// it goes back with the route that visits the kitchen next, on a Monday
		assertEquals(18101, info.getRouteId());
		assertEquals(81, info.getRouteNumber());
		// The planned delivery date the lookup chose falls on ABS day 1.
		assertEquals(1, ABSUtil.getABSDayOfWeek(info.getBagTagPlannedDeliveryDate()));

		// the scan is recorded (ReceiveBagsForm.MyThread)
		proxy.getScanMgr().processBagTagReceiveScan(info);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The stored workstation is the one masterData returned, though the call is given only
			// the info.
			assertEquals(wsID, one(st, "select WORKSTATION_ID from BAGTAG where BAGTAG_ID = 18101"));
			assertEquals(1, one(st, "select count(*) from BAGTAG where BAGTAG_ID = 18101 and SYSTEMUSER_ID is not null and TIMESTAMP is not null"));
			// it goes back with the route on its next driving day, picked up today
			assertEquals(18101, one(st, "select ROUTE_ID from BAGTAG where BAGTAG_ID = 18101"));
			// Both dates are compared as DATE literals: the planned one as the lookup returned it,
			// the pick-up one as the date passed in.
			assertEquals(1, one(st, "select count(*) from BAGTAG where BAGTAG_ID = 18101 and PLANNEDDELIVERYDATE = DATE '"
					+ info.getBagTagPlannedDeliveryDate() + "' and PICKUPDATE = DATE '" + pickUpDate + "'"));
		}

		// the operator quits the pick up of the day for this workstation (ReceiveBagsForm.actionQuit)
		proxy.getScanMgr().quitScanBagTag(ABSUtil.fromDateToLong(pickUpDate), wsID);
	}

	@Test
	void aBagTagTheCodeDoesNotKnowGetsItsMessage() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Tag 18999 was never inserted, so the lookup must throw.
		Exception e = assertThrows(Exception.class,
				() -> proxy.getScanMgr().getBagTagInfoForReceiveScan("18999", ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), null));
		// String.valueOf keeps a null message from throwing here, and the message is passed on so
		// a failure shows it.
		assertTrue(String.valueOf(e.getMessage()).contains("Bag tag not exist"), e.getMessage());
		// the screen shows the original message's first line: the text, not the exception's class
		assertEquals(e.getMessage(), ((obvatia.exceptions.ServerArchipelException) e).getOriginalMessage());
	}
}
