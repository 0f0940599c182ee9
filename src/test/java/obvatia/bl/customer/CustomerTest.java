/*
 * Each test builds a customer with newCustomer, saves it through the admin proxy's addCustomer,
 * then checks the result through the manager or by counting rows directly with count. The
 * class-wide setup starts the client and inserts currency 1, which every new customer references.
 * The route test prepares a day, a route, a route stop and a route control before the add. It
 * predicts the new customer's ID from the sequence, so the route stop already points at that
 * customer when it is created. The other tests cover a copied customer and a customer invoiced
 * directly.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/** Adding a customer from the client, as the customer screen saves a new one. */
class CustomerTest {

	/**
	 * Runs once before all tests and inserts the currency row with ID 1 that newCustomer sets on
	 * every customer.
	 */
	@BeforeAll
	static void currency() throws Exception {
		RunningServer.client();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (1, 'EUR', 'Euro', 2, 1)");
		}
	}

	/**
	 * Fills every reference the add needs with ID 1, except the invoice layout (2) and the debtor
	 * (-1). Own debtor is set to true alongside that debtor.
	 */
	private static Customer newCustomer(long number, String name) {
		Customer customer = new Customer();
		customer.setNumber(number);
		customer.setName(name);
		customer.setSearchName(name.toUpperCase());
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1));
		customer.setCurrency(new Currency(1));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		return customer;
	}

	/**
	 * Binds the parameters in order to 1-based positions, then reads the first column of the first
	 * row. It calls next without checking the result, so the query must always return a row, as
	 * count(*) and a sequence select do.
	 */
	private static long count(Connection con, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	void aNewCustomerIsStoredAndReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The callback is null and every list is empty, and 0 is passed where the route test
		// passes the service start date. Only the customer itself should be stored.
		long id = proxy.getCustomerMgr().addCustomer(null, newCustomer(4711, "Hotel Zur Post"), new ArrayList(), new ArrayList(), new ArrayList(),
				new ArrayList(), null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		assertTrue(id > 0);
		Customer stored = proxy.getCustomerMgr().getCustomerMinimalInfo(id);
		assertEquals(4711, stored.getNumber());
		assertEquals("Hotel Zur Post", stored.getName());
		try (Connection con = RunningServer.database()) {
			// Without a service start date no STOP rows are created for the customer.
			assertEquals(0, count(con, "select count(*) from STOP where CUSTOMER_LINK_ID = ?", id));
		}
	}

	/** With a service start date the new customer joins the route stops planned for it from that date, with its lists. */
	@Test
	void aCustomerWithAServiceStartDateJoinsTheFutureRoutes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// A driving date one week ahead puts the route control in the future, where a new customer
		// can still join the route.
		Date drivingDate = ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), 7);
		long expectedID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Selecting nextval uses up one value, so the add is expected to draw the next one.
			// For example, if this returns 500, the customer must get 501. This holds only if
			// nothing else draws from the sequence in between.
			expectedID = count(con, "select SEQ_CUSTOMER.nextval from dual") + 1;
			// The day number comes from the driving date's weekday and both activity flags are
			// 'Y', so route 9001 drives on that date.
			st.execute("insert into DAY (DAY_ID, ACTIVEINFUTURE, ACTIVECUSTOMERDELIVERYDAY, DAYNUMBER) values (9001, 'Y', 'Y', "
					+ ABSUtil.getABSDayOfWeek(drivingDate) + ")");
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DRIVINGDAY_ID, PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, PUTUPREPORTROUTESTOP,"
					+ " PRINTSOILTICKET, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM, ACTIVE, COMMISSIONPAYABLEDRIVER, SPAREROUTE, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC,"
					+ " PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS)"
					+ " values (9001, 1, 901, 9001, '0', 'N', 'N', '0', 'N', '0', '0', '0', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
			// The route stop is active over a wide window and already points at the predicted
			// customer ID, so the new customer has a stop on route 9001.
			st.execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, STOPNUMBER, DATEACTIVE, DATEINACTIVE, CHARGEDELIVERYFEE, INSTRUCTIONSSTARTDATE,"
					+ " INSTRUCTIONSENDDATE, CUSTOMER_ID) values (9001, 9001, 9001, 3, DATE '2000-01-01', DATE '2999-12-31', 0, DATE '2000-01-01', DATE '2000-01-02', "
					+ expectedID + ")");
			// Ties route 9001 to the driving date. The STOP row checked below must reference this
			// route control and route stop 9001.
			try (PreparedStatement ps = con.prepareStatement("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, PACKINGSTATUS, INVOICESGENERATED) values (9001, 9001, ?, 1, 1)")) {
				ps.setDate(1, drivingDate);
				ps.execute();
			}
		}
		ArrayList surveyTypes = new ArrayList();
		CustomerSurveyType surveyType = new CustomerSurveyType();
		surveyType.setSurveyType(new SurveyType(1));
		surveyType.setSurveyInterval(4);
		surveyTypes.add(surveyType);
		ArrayList remarks = new ArrayList();
		CustomerClientDelNoteRemark remark = new CustomerClientDelNoteRemark();
		remark.setStartDate(Date.valueOf("2026-01-01"));
		remarks.add(remark);
		ArrayList charges = new ArrayList();
		CustomerSpecialCharge charge = new CustomerSpecialCharge();
		charge.setCode("FUEL");
		charge.setStartDate(Date.valueOf("2026-01-01"));
		charges.add(charge);

		// The callback is registered under "future-routes" and looked up again by that name
		// afterwards. The long date is the service start date that triggers joining the routes.
		long id = proxy.getCustomerMgr().addCustomer(new CallbackObject("future-routes"), newCustomer(4712, "Clinic West"), new ArrayList(), new ArrayList(),
				new ArrayList(), new ArrayList(), null, surveyTypes, remarks, null, ABSUtil.fromDateToLong(drivingDate), charges);

		assertEquals(expectedID, id);
		CallbackObject progress = CallbackManager.getInstance().getCallbackObject("future-routes");
		// Requires the progress callback to have been both started and ended.
		assertTrue(progress.isProcessStarted() && progress.isProcessEnded());
		try (Connection con = RunningServer.database()) {
			assertEquals(1, count(con, "select count(*) from STOP where CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = 9001 and ROUTESTOP_ID = 9001", id));
			// Each list item passed to the add must be stored exactly once under the new
			// customer's ID.
			assertEquals(1, count(con, "select count(*) from CUSTOMERSURVEYTYPE where CUSTOMER_ID = ? and SURVEYINTERVAL = 4", id));
			assertEquals(1, count(con, "select count(*) from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMER_ID = ?", id));
			assertEquals(1, count(con, "select count(*) from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and CODE = 'FUEL'", id));
		}
	}

	/**
	 * A customer without special charges of its own duplicated on the customer screen (CustomerForm's
	 * Duplicate: the loaded customer copied and added) while the plant has a special charge: the copy has none.
	 */
	@Test
	void aDuplicatedCustomerGetsNoSpecialChargesOfThePlant() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long id = ProductListTest.addCustomer(79011, "Hotel Seeblick");
		long copyID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The plant-wide special charge exists only while the copy is added. The finally block
			// deletes it even if the add throws, so later tests never see it.
			st.execute("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, NEWAMOUNT, OLDAMOUNT) "
					+ "values (79011, 'SC79011', 'Y', 3, 'N', 'N', 'N', 5, 5)");
			try {
				// The loaded customer is copied, and its ID is reset to -1 with a new number so
				// that it is added as a new customer. The last argument is null instead of a
				// charge list.
				Customer copy = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class).makeCopy();
				copy.setID(-1L);
				copy.setNumber(79012);
				copyID = proxy.getCustomerMgr().addCustomer(null, copy, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
						new ArrayList(), new ArrayList(), null, 0, null);
			} finally {
				st.execute("delete from SPECIALCHARGE where SPECIALCHARGE_ID = 79011");
			}
			// The copy must have no charge rows, even though the plant charge existed during the
			// add.
			assertEquals(0, count(con, "select count(*) from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ?", copyID));
		}
	}

	/**
	 * A customer saved from the customer screen with its first frequency option (JCustomer stores invoice frequency 0:
	 * invoiced directly, also without a billing tab) loads again with its details (PDCustomer.loadDetails reads the
	 * frequency).
	 */
	@Test
	void aCustomerInvoicedDirectlyLoadsAgain() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Customer customer = newCustomer(99801, "Pension Am See");
		customer.setDateActive(Date.valueOf("2026-01-01"));
		customer.setDateInactive(ABSUtil.getABSMaxDate());
		customer.setCountry(new Country(1000));
		// Invoice frequency 0 is the direct-invoicing option; it is set on the customer before it
		// is saved.
		customer.setInvoiceFrequency(new InvoiceFrequency(0L));
		long id = proxy.getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		Customer stored = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class);
		assertEquals("Pension Am See", stored.getName());
		// The frequency must read back as 0 through a full load.
		assertEquals(0L, stored.getInvoiceFrequency().getID());
	}
}
