package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.util.ABSUtil;

/**
 * Customers as the customer screen saves them (garment delivery days ticked or none), their next garment delivery as
 * the completeness check's customer tab asks for it, and the consumption points the correction ticket offers.
 */
class CustomerDataTest {

	/** Monday; the route below drives on Wednesdays. */
	private static final Date REFERENCE = Date.valueOf("2026-12-14");

	@BeforeAll
	static void route() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (52001, 'W52001', 1, 0)");
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE, "
					+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, CODEONLABEL, COMMISSIONPAYABLEDRIVER, PRINTDISMOUNTINGORDER, PRINTMOUNTINGORDER, PRINTORDERFORM, "
					+ "PRINTPICKLISTRSC, PRINTSALESNOTES, PRINTSOILTICKET, PRINTTRANSPORTLABELS, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERDEPOT, "
					+ "PUTUPREPORTPERROUTE, PUTUPREPORTROUTESTOP, SPAREROUTE, SPLITPERPACKINGDEPT) values (52001, 520, 'East', 1, "
					+ "(select min(DAY_ID) from DAY where DAYNUMBER = 3), 1, 52001, 'Y', 0, 0, 'N', 'N', 'N', 'N', 0, "
					+ "'N', 'N', 'N', 'N', 0, 'N', 'N', 0, 'N', 'N')");
		}
	}

	/** A customer saved with the garment delivery days ticked (DAYNUMBERs), and its stop on the route at its delivery point (key id). */
	private static long customerWithStop(long id, String name, int... garmentDays) throws Exception {
		ArrayList<DeliveryDay> days = new ArrayList<DeliveryDay>();
		try (Connection con = RunningServer.database()) {
			for (int day : garmentDays) {
				try (Statement st = con.createStatement(); java.sql.ResultSet rs = st.executeQuery("select min(DAY_ID) from DAY where DAYNUMBER = " + day)) {
					rs.next();
					// as JCustomerBasic.getGarmentDeliveryDays maps a ticked day (delivery type 'D' by default)
					DeliveryDay dd = new DeliveryDay(rs.getLong(1));
					dd.setDeliveryType('D');
					days.add(dd);
				}
			}
		}
		Customer customer = new Customer();
		customer.setNumber(id);
		customer.setName(name);
		customer.setSearchName(name.toUpperCase());
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1000));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		customer.setGarmentDeliveryDays(days);
		long c = RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (" + id + ", " + c + ", 'E1', 'Linen room', 'Y')");
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, SERVICEMINUTES, "
					+ "DATEACTIVE, DATEINACTIVE, INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) values (" + id + ", 52001, 52001, " + c + ", " + id
					+ ", 4, 1, 5, DATE '2026-01-01', DATE '2099-12-31', DATE '2026-01-01', DATE '2099-12-31')");
		}
		return c;
	}

	private static DTORouteDeliveryDateInfo nextGarmentDelivery(long customerID, long deliveryPointID) throws Exception {
		// as JComplenenessCheckScansAndCountsForm.setNextDeliveryDate asks: garments (2), non-business days checked
		return RunningServer.admin().getContractMgr().getNextDeliveryDateAndRouteStop(ABSUtil.fromDateToLong(REFERENCE), 1, customerID, 2, true,
				deliveryPointID);
	}

	@Test
	void nextGarmentDeliveryOnTheRouteDay() throws Exception {
		long c = customerWithStop(52002, "Care Home Ulme", 3);
		DTORouteDeliveryDateInfo dto = nextGarmentDelivery(c, 52002);
		assertNotNull(dto);
		assertEquals(Date.valueOf("2026-12-16"), dto.getDeliveryDate());
		assertEquals(52001, dto.getID(), "the route of the stop");
	}

	/** No garment delivery days ticked: no next delivery, as the form expects (a null answer, cached). */
	@Test
	void noNextGarmentDeliveryWithoutDeliveryDays() throws Exception {
		long c = customerWithStop(52001, "Care Home Esche");
		assertNull(nextGarmentDelivery(c, 52001));
		assertEquals(0, RunningServer.admin().getContractMgr().getNextDeliveryDateWithRouteStop(ABSUtil.fromDateToLong(REFERENCE), c, -1L, 2, true, 52001));
	}

	/** The correction ticket's customer choice: the customer's consumption points, each with its cost centre. */
	@Test
	void consumptionPointsOfACustomerWithTheirCostCentre() throws Exception {
		long c = ProductListTest.addCustomer(52003, "Care Home Birke");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, STANDARDPACKAMOUNT, DELNOTETOEMAIL, BULKDELIVERIESDEPT, EXCLUDEFROMBULKDELIVERY) "
					+ "values (52003, " + c + ", 1, 'Ward', 'Y', 'N', 'N', 'N', 'N')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (52003, " + c + ", 'B1', 'Main entrance', 'Y')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, BUDGETRELEVANT) values (52003, 'CC52003', 'Ward', 'N')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (52003, 52003, 52003, 52003, 1, 'Ward', 'Y')");
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (52003, 52003, 1)");
		}
		ArrayList points = RunningServer.admin().getCustomerMgr().getAllDistributionPointsPerCustomer(c);
		assertEquals(1, points.size());
		DistributionPoint dp = (DistributionPoint) points.get(0);
		assertEquals(52003, dp.getID());
		assertEquals("CC52003", dp.getCostCenter().getCode());
	}

	/** A customer with garment deliveries on the Wednesday route, closed (status 1) from today for the next 800 days. */
	private static long closedCustomerWithStop(long id, String name) throws Exception {
		long c = customerWithStop(id, name, 3);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) select " + id + "000 + X, " + c
					+ ", DATEADD(DAY, X, CURRENT_DATE), 1 from SYSTEM_RANGE(0, 800)");
			st.execute("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, CUSTOMER_ID) values (" + id + ", " + id + ", 52001, " + c + ")");
		}
		return c;
	}

	/**
	 * The outgoing garment route of a customer closed on every route day of the coming year: none (null), as for a
	 * customer without garment stops, instead of searching day by day until a day is open (for ever when none is).
	 */
	@Test
	void noFirstGarmentRouteWhenEveryRouteDayIsClosed() throws Exception {
		long c = closedCustomerWithStop(52004, "Care Home Pappel");
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> RunningServer.admin().getDeliveryMgr().getFirstRouteForGarmentsFromToday(c, 52004)));
	}

	/**
	 * The next delivery date of a route stop for a customer closed on every scheme date of the coming two years: none
	 * (0), instead of searching week by week until a date is open (for ever when none is).
	 */
	@Test
	void noNextDeliveryDateOfAStopWhenTheCustomerIsClosed() throws Exception {
		long c = closedCustomerWithStop(52005, "Care Home Linde");
		long today = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
		assertEquals(0L, (long) assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
			try {
				return Main.applicationContext.getBean(ContractMgr.class).getNextDeliveryDateForRouteStop(today, 52005, 3, c);
			} finally {
				AppServer.endNestedSession();
			}
		}));
	}
}
