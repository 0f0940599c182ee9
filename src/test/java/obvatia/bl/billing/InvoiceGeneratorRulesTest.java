/*
 * Each test sets up one billing situation on a fixture customer from
 * DeliveryNoteInvoiceTest.deliveredNote or RentInvoiceTest.rentedProduct, runs an invoice
 * generator or a billing service call, and checks the stored rows with SQL. Settings and plant
 * line types are changed inside try blocks and put back in finally, so a failing test still leaves
 * later invoice runs in the shared database as they were. The setting and change helpers fetch a
 * setting by exact name and write a value both to the stored settings and to the app server's
 * list. Each test keeps its own id, so fixture rows never collide.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/** The billing rules the invoice generators rest on: the weeks an invoice covers, which lines charge customer owned goods apart, the billing days, a soil count's size lines. */
class InvoiceGeneratorRulesTest {

	/**
	 * A customer with a weekly minimum invoice amount of 40 (the customer screen) renting for 15.00 in
	 * the two weeks from 30 November, the plant invoicing minimum amounts (line type 17): the
	 * minimum line of 25.00 goes to the cost centre of the rent, 12.00 and 13.00 in the two weeks.
	 */
	@Test
	void aWeeklyMinimumIsSpreadOverTheWeeksTheInvoiceCovers() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 72001;
		// Five fixed wearers on the cost centre of this id put the rent on that cost centre, which
		// the minimum line then follows.
		long plpcID = RentInvoiceTest.rentedProduct(proxy, id, "Y");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PLPCFIXEDWEARERS (PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, STARTDATE, NROFWEARERS, CHANGESPERWEEK) "
					+ "values (" + id + ", " + plpcID + ", " + id + ", DATE '2026-01-01', 5, 2)");
			// A weekly minimum of 40 against the rent of 15.00: the shortfall 40 − 15 = 25.00
			// becomes the minimum line.
			st.execute("update CUSTOMER set MINIMUMINVOICEAMOUNT = 40, WEEKLYMININVAMOUNT = 'Y' where CUSTOMER_ID = " + id);
			// Offering line type 17 to plant 1 lets this run produce minimum lines; the row is
			// deleted again in the finally right after.
			st.execute("insert into PLANTINVOICELINETYPE (PLANTINVOICELINETYPE_ID, PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (" + id + ", 1, 17, 17)");
		}
		try {
			// A period run with no cut-off: the from and to arguments span two weeks, and exactly
			// one invoice is expected.
			assertEquals(1, proxy.getBillingMgr().generateInvoices(null, new BusinessUnit(1, "BU01"), null, new InvoiceFrequency(id), id, id, false,
					0L, ABSUtil.fromDateToLong(Date.valueOf("2026-11-30")), ABSUtil.fromDateToLong(Date.valueOf("2026-12-13")),
					ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), false, 0L, 0L, false, false, 0, false, 0L, 0L, false, false, false,
					Boolean.FALSE, false, "GenerateInvoices", false, false, false, null, null, null, 0L).size());
		} finally {
			// the other customers' runs go without minimum amounts
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				// The delete runs even when generation throws, so other tests' runs do not pick up
				// minimum lines.
				st.execute("delete from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = " + id);
			}
		}
		// COSTREPORTINFO splits the minimum line per cost centre and week, and ordering by week
		// puts the earlier week first.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.AMOUNT, c.COSTCENTER_LINK_ID, c.WEEK, c.AMOUNT from INVOICEHEADER h, INVOICELINE l, COSTREPORTINFO c "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and c.INVOICELINE_ID = l.INVOICELINE_ID and l.INVOICELINETYPE_ID = 17 "
						+ "and h.DELTOCUSTOMER_LINK_ID = " + id + " order by c.WEEK")) {
			assertTrue(rs.next());
			assertEquals(25.0, rs.getDouble(1), 0.001);
			assertEquals(id, rs.getLong(2));
			assertEquals(49, rs.getInt(3));
			// 12.00 in week 49 and 13.00 in week 50 add up to the whole 25.00.
			assertEquals(12.0, rs.getDouble(4), 0.001);
			assertTrue(rs.next());
			assertEquals(50, rs.getInt(3));
			assertEquals(13.0, rs.getDouble(4), 0.001);
			assertFalse(rs.next());
		}
	}

	/**
	 * With washes of customer owned goods charged apart (settings CHARGEWASHCOGCHG/WEEK on and
	 * CHANGESWEEKRELATEDTOMAX 2), a line that charges the laundry's own goods only (wash charge
	 * option 2 of billing method 4) is billed at its wash price: 40 napkins at 0.35.
	 */
	@Test
	void aLineChargingOnlyTheLaundrysOwnGoodsIsBilledAtItsWashPrice() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 72011;
		// A delivered note of 40 napkins at 0.35, whose product list row is then switched to
		// billing method 4 with wash charge option 2.
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the product list screen: billing method 4, washes charged for the laundry's own goods
			st.execute("update PRODUCTLISTPERCUSTOMER set BILLINGMETHOD = 4, CHARGEWASHESONLYFORCOG = 2 where PRODUCTLISTPERCUSTOMER_ID = " + id);
		}
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		// Both settings are read before they are changed, so the old values can be restored in
		// finally.
		SystemSetting charge = setting(proxy, "CHARGEWASHCOGCHG/WEEK");
		SystemSetting changes = setting(proxy, "CHANGESWEEKRELATEDTOMAX");
		String oldCharge = charge.getValue();
		String oldChanges = changes.getValue();
		try {
			// the system setting screen
			change(proxy, charge, "Y");
			change(proxy, changes, "2");
			// Generation runs while both settings are on; the finally restores the old values
			// before the result is read.
			assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
					ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
		} finally {
			change(proxy, charge, oldCharge);
			change(proxy, changes, oldChanges);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.CODE, l.BILLEDQTY, l.PRICE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals("N" + id, rs.getString(1));
			assertEquals(40, rs.getInt(2));
			assertEquals(0.35, rs.getDouble(3), 0.0001);
			assertEquals(14.0, rs.getDouble(4), 0.001);
			// One line only, at the plain wash price: 40 × 0.35 = 14.00, with no separate line for
			// customer owned goods.
			assertFalse(rs.next());
		}
	}

	/**
	 * The route status control's direct invoicing (BillingMgr.generateRCInvoices, called on the
	 * server's manager) of the route controls of Monday 14
	 * and Wednesday 16 December, with US delivery days whose billing days carry
	 * the handling charges (settings DELIVERYDAYS_US, DIRECTINVHANDLINGCHARGES 1): the customer's
	 * linen and garments are delivered on Monday and billed on Wednesday ('B'): Monday's invoice
	 * holds the napkins delivered, without the garment sale and the finance charge of the billing
	 * days; Wednesday's holds the finance charge.
	 */
	@Test
	void chargesOfTheBillingDaysWaitForThem() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 72021;
		Date monday = Date.valueOf("2026-12-14");
		// The note is delivered on the Monday whose route control is invoiced; its napkin line is
		// the 14.00 expected on Monday's invoice.
		DeliveryNoteInvoiceTest.deliveredNote(proxy, id, monday);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// invoiced directly (the direct invoice frequency, number 0) on route 721
			st.execute("update CUSTOMER set INVOICEFREQUENCY_ID = (select min(INVOICEFREQUENCY_ID) from INVOICEFREQUENCY where INVOICEFREQUENCYNUMBER = 0) where CUSTOMER_ID = " + id);
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION) values (" + id + ", 1, " + id + ", 'Dirk Driver', 1)");
			st.execute("insert into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION) values (" + id + ", 'S', 'South')");
			st.execute("insert into DISTRICTPLANT (DISTRICTPLANT_ID, PLANT_ID, DISTRICT_ID, EMPLOYEE_ID) values (" + id + ", 1, " + id + ", " + id + ")");
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK) values (" + id + ", 'W1', 'N', 1, 0)");
			// The route points at the district, driver and delivery scheme inserted above by the
			// test's id, and it is active so the route lookup below can find it.
			st.execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE, DRIVINGDAY_ID, DISTRICT_ID, DRIVER_ID, DELIVERYSCHEME_ID, "
					+ "SPAREROUTE, PRINTSOILTICKET, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, COMMISSIONPAYABLEDRIVER, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC, "
					+ "PRINTMOUNTINGORDER, PRINTDISMOUNTINGORDER, PRINTSALESNOTES, PRINTTRANSPORTLABELS, CODEONLABEL, PUTUPREPORTPERCUSTOMER, "
					+ "PUTUPREPORTROUTESTOP, PRINTORDERFORM, BUNDLETAGSFLATW, BUNDLETAGSGARM) "
					+ "values (" + id + ", 1, 721, 'South', 'Y', 1, " + id + ", " + id + ", " + id + ", 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 0, 0, 0)");
			// the customer screen's delivery days of linen (1) and garments (2): Monday delivered, Wednesday billed
			for (int merchandise = 1; merchandise <= 2; merchandise++) {
				// Day 1 is a delivery day ('D') and day 3 a billing day ('B'), for both
				// merchandise types.
				st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) values (" + id + ", 1, 'D', " + merchandise + ")");
				st.execute("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE) values (" + id + ", 3, 'B', " + merchandise + ")");
			}
			// a finance charge of 1.5 % on 100.00 due, put on the invoices of the billing days (its line type 13 offered to the plant)
			st.execute("update CUSTOMERBILLINGINFO set FINANCECHARGEPUTON = 1, FINANCECHARGEDAYS = 30 where CUSTOMER_ID = " + id);
			st.execute("insert into FINANCECHARGE (FINANCECHARGE_ID, CUSTOMERLINK_ID, AMOUNTDUE, PERCENTAGE, CUTOFFDATE) values (" + id + ", " + id + ", 100, 1.5, DATE '2026-12-01')");
			// Line type 13 offered to plant 1, deleted in the finally after generation.
			st.execute("insert into PLANTINVOICELINETYPE (PLANTINVOICELINETYPE_ID, PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (" + id + ", 1, 13, 13)");
			// two jackets sold on Friday, not invoiced yet
			st.execute("insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "QUANTITY, SALESPRICE, AMOUNT, SALESDATE, STATUS, CURRENCY_ID, DISCOUNTPERCENTAGE) select " + id + ", " + id + ", 1, 1, PRODUCT_ID, 1, 2, 12.5, 25, "
					+ "DATE '2026-12-11', 0, " + id + ", 0 from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + id);
		}
		// the route controls of the route on Monday and Wednesday (the route status control's add dialog), put up, with the customer's stop
		SelectionCriteria active = new SelectionCriteria();
		// Only active routes are listed; the loop below keeps the one whose id is this test's
		// route.
		active.addCondition("ACTIVE", 1, "Y", 9);
		ArrayList routeControls = new ArrayList();
		// day takes the values 0 and 2, giving the Monday and the Wednesday two days later.
		for (int day = 0; day <= 2; day += 2) {
			Date drivingDate = ABSUtil.getDatePlusDays(monday, day);
			RouteControl rc = new RouteControl();
			for (Object o : proxy.getDeliveryMgr().genericGetAll(active, Route.class))
				if (((Route) o).getID() == id)
					rc.setRoute((Route) o);
			rc.setDrivingDate(drivingDate);
			rc.setOriginalDrivingDate(drivingDate);
			ArrayList<RouteControl> add = new ArrayList<RouteControl>();
			add.add(rc);
			proxy.getBillingMgr().addRouteControl(add);
			// The id of the new route control is read back by route and driving date, and the
			// generator later gets controls carrying only that id.
			long rcID = proxy.getBillingMgr().getRouteControlForRouteAndDate(id, ABSUtil.fromDateToLong(drivingDate)).getID();
			routeControls.add(new RouteControl(rcID));
			try (Connection con = RunningServer.database(); java.sql.PreparedStatement st = con.prepareStatement(
					"insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTE_ID, CUSTOMER_LINK_ID, STOPNUMBER, DELIVERYPOINT_ID, DRIVINGDATE, STATUS) values (?, ?, ?, ?, 1, ?, ?, 0)")) {
				// The route control gets packing status 4 by SQL, the same on both days, before
				// its stop is inserted.
				con.createStatement().execute("update ROUTECONTROL set PACKINGSTATUS = 4 where ROUTECONTROL_ID = " + rcID);
				// Stop ids id + day differ between the two days (72021 and 72023), so both inserts
				// get distinct keys.
				st.setLong(1, id + day);
				st.setLong(2, rcID);
				st.setLong(3, id);
				st.setLong(4, id);
				st.setLong(5, id);
				st.setDate(6, drivingDate);
				st.execute();
			}
		}
		SystemSetting usDays = setting(proxy, "DELIVERYDAYS_US");
		SystemSetting handling = setting(proxy, "DIRECTINVHANDLINGCHARGES");
		String oldUsDays = usDays.getValue();
		String oldHandling = handling.getValue();
		// generateRCInvoices is called on the server's BillingMgr bean and not through the proxy,
		// so a nested session for workstation WS01 is opened first and ended in finally.
		AppServer.startNestedSession(AppServer.getInstance().getSessionByWorkStation("WS01"));
		try {
			change(proxy, usDays, "Y");
			change(proxy, handling, "1");
			assertTrue(Main.applicationContext.getBean(BillingMgr.class).generateRCInvoices(new CallbackObject("rc-" + id), 0, routeControls,
					true, false, false, false, "GenerateRCInvoices"));
		} finally {
			AppServer.endNestedSession();
			change(proxy, usDays, oldUsDays);
			change(proxy, handling, oldHandling);
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				st.execute("delete from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = " + id);
			}
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select h.INVOICEDATE, l.INVOICELINETYPE_ID, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id + " and l.AMOUNT <> 0 order by h.INVOICEDATE, l.INVOICELINETYPE_ID")) {
			// Monday: the napkins, no garment sale
			assertTrue(rs.next());
			assertEquals(monday, rs.getDate(1));
			assertEquals(2, rs.getInt(2));
			// Monday, line type 2: 40 × 0.35 = 14.00.
			assertEquals(14.0, rs.getDouble(3), 0.001);
			// Wednesday: the finance charge
			assertTrue(rs.next());
			assertEquals(Date.valueOf("2026-12-16"), rs.getDate(1));
			assertEquals(13, rs.getInt(2));
			// Wednesday, line type 13: 1.5 % of 100.00 = 1.50.
			assertEquals(1.5, rs.getDouble(3), 0.001);
			// No other non-zero line, so the 25.00 garment sale (2 × 12.50) is on neither invoice.
			assertFalse(rs.next());
		}
	}

	/**
	 * A customer active since 1 January and never invoiced, with 40 napkins delivered on 16 November
	 * (0.35 each, the note processed): its first cut-off run to Sunday 29 November (no from date)
	 * bills from the day the customer became active, so the note of two weeks before is on it.
	 */
	@Test
	void aCustomersFirstCutOffInvoiceStartsWhenItBecameActive() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 95001;
		// The note is delivered two weeks before the cut-off and long after the customer's
		// DATEACTIVE from deliveredNote.
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-11-16"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// processed (the processing of delivery notes): PN 30
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') where PACKINGNOTE_ID = " + noteID);
		}
		Date cutOffDate = Date.valueOf("2026-11-29");
		// A cut-off run with no from date and an invoice date the day after the cut-off; one
		// invoice is expected.
		assertEquals(1, proxy.getBillingMgr().generateInvoices(null, new BusinessUnit(1, "BU01"), null, new InvoiceFrequency(id), id, id, false,
				ABSUtil.fromDateToLong(cutOffDate), 0L, 0L, ABSUtil.fromDateToLong(Date.valueOf("2026-11-30")), false, 0L, 0L,
				false, false, 0, false, 0L, 0L, false, false, false, Boolean.FALSE, false, "GenerateInvoices", false, false, false, null, null, null, 0L).size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select h.STARTDATE, h.ENDDATE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			// The start is the customer's DATEACTIVE and the end the cut-off, and the single line
			// is 40 × 0.35 = 14.00.
			assertEquals(Date.valueOf("2026-01-01"), rs.getDate(1));
			assertEquals(cutOffDate, rs.getDate(2));
			assertEquals(14.0, rs.getDouble(3), 0.001);
			assertFalse(rs.next());
		}
	}

	/**
	 * A customer with a special charge of its own duplicated on the customer screen (CustomerForm's
	 * Duplicate) and given a second charge in its special charges dialog, which holds the copied one:
	 * the copy is stored with each charge once.
	 */
	@Test
	void aDuplicatedCustomerKeepsEachSpecialChargeOnce() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 95011;
		DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-11-16"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the customer screen's fields the loaded customer needs
			st.execute("update CUSTOMER set MARKETSEGMENT_ID = 1, SALESAREA_ID = 1, COUNTRY_ID = 1000, COMMUNICATIONMETHOD_ID = 1, DELIVERYNOTELAYOUT_ID = 1, "
					+ "INVOICELAYOUT_ID = 2, MAILADDRESS_ID = " + id + " where CUSTOMER_ID = " + id);
			// Two general special charges, id and id + 1, both fixed amounts of 5.
			for (int charge = id; charge <= id + 1; charge++)
				st.execute("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, NEWAMOUNT, OLDAMOUNT) "
						+ "values (" + charge + ", 'SC" + charge + "', 'Y', 3, 'N', 'N', 'N', 5, 5)");
		}
		try {
			// the stored customer's dialog: its own charge, saved at once
			proxy.getBillingMgr().genericCreate(charge(proxy, id, new Customer(id)));
			// The copy gets id -1 and number id + 1 before addCustomer stores it.
			Customer copy = (Customer) proxy.getCustomerMgr().genericLoad(id, Customer.class).makeCopy();
			copy.setID(-1L);
			copy.setNumber(id + 1);
			// the copy's dialog: the copied charge and the one added
			ArrayList charges = new ArrayList(copy.getAllSpecialCharges());
			charges.add(charge(proxy, id + 1, copy));
			// The last argument is the charge list; the other lists are passed empty.
			long copyID = proxy.getCustomerMgr().addCustomer(null, copy, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
					new ArrayList(), new ArrayList(), null, 0, charges);
			try (Connection con = RunningServer.database(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select SPECIALCHARGE_ID from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = " + copyID + " order by SPECIALCHARGE_ID")) {
				// Exactly two rows, in charge id order, each charge once: the copied charge is not
				// stored twice.
				assertTrue(rs.next());
				assertEquals(id, rs.getLong(1));
				assertTrue(rs.next());
				assertEquals(id + 1, rs.getLong(1));
				assertFalse(rs.next());
			}
		} finally {
			// the other customers' runs go without these charges
			try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
				// Both general charges are deleted even when an assertion fails.
				st.execute("delete from SPECIALCHARGE where SPECIALCHARGE_ID in (" + id + ", " + (id + 1) + ")");
			}
		}
	}

	/** The customer's charge of the general special charge, as the special charges dialog's Add makes it. */
	private static CustomerSpecialCharge charge(ProxyAppServer proxy, long specialChargeID, Customer customer) throws Exception {
		// Loads the general charge and copies its code and fixed-amount flag onto the customer's
		// charge, with amount 6 and a start at the beginning of the year.
		SpecialCharge sc = (SpecialCharge) proxy.getBillingMgr().genericLoad(specialChargeID, SpecialCharge.class);
		CustomerSpecialCharge csc = new CustomerSpecialCharge();
		csc.setSpecialCharge(sc);
		csc.setCustomer(customer);
		csc.setCode(sc.getCode());
		csc.setFixedAmount(sc.isFixedAmount());
		csc.setNewAmount(6);
		csc.setStartDate(Date.valueOf("2026-01-01"));
		return csc;
	}

	private static SystemSetting setting(ProxyAppServer proxy, String name) throws Exception {
		// Only a setting whose name equals the one asked for is kept; if several match the last
		// wins, and if none matches the result is null.
		SystemSetting setting = null;
		for (SystemSetting s : proxy.getConfigurationMgr().getAllSystemSettings(1, null, name, false))
			if (name.equals(s.getName()))
				setting = s;
		return setting;
	}

	private static void change(ProxyAppServer proxy, SystemSetting setting, String value) throws Exception {
		// Sets the value on the object, stores it, then passes it to updateSystemSettingsList; the
		// tests call this once with the new value and once in finally with the old one.
		setting.setValue(value);
		proxy.getConfigurationMgr().genericUpdate(setting);
		proxy.getAppServerMgr().updateSystemSettingsList(setting);
	}

	/**
	 * A soil count of a product counted with a size breakdown (BillingMgr's bag tag soil count, through
	 * BillingService.calculateSoilCountLines): the count typed without a size goes to a line per size of the product,
	 * all stored, the count on the first.
	 */
	@Test
	void aCountWithoutSizeIsStoredOnALinePerSizeOfTheProduct() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// A soil count plus two sizes of product 107001 in sequence 1 and 2; the ids 107001
			// and 107002 also fix the order in which the result query reads the lines.
			st.execute("insert into SOILCOUNT (SOILCOUNT_ID, COUNTDATE) values (107001, DATE '2026-12-14')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (107001, 'S107001', 'Small', 'N', 'N')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (107002, 'L107002', 'Large', 'N', 'N')");
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (107001, 107001, 1)");
			st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (107001, 107002, 2)");
		}
		SoilCount soilCount = new SoilCount(107001);
		// A single line with no size and a count of 10, flagged 'I'.
		SoilCountLine line = new SoilCountLine();
		line.setProduct(new Product(107001));
		line.getProduct().setCode("B107001");
		// The product is marked with a size breakdown, which is what sends the sizeless count to a
		// line per size.
		line.getProduct().setSizeBreakDown(true);
		line.setFinishingMethod(new FinishingMethod(1));
		line.getFinishingMethod().setCode("STD");
		line.setCountKeyPad(10);
		line.setSoilCount(soilCount);
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		soilCount.setAllSoilLines(lines);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			// The service works inside the server transaction; the commit comes before the release
			// because the check below reads through a separate connection, which sees only
			// committed rows.
			Main.applicationContext.getBean(BillingService.class).calculateSoilCountLines(trans, soilCount, -1);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select SIZEDEFINITION_ID, COUNTKEYPAD from SOILCOUNTLINE where SOILCOUNT_ID = 107001 order by SIZEDEFINITION_ID")) {
			assertTrue(rs.next());
			assertEquals(107001, rs.getLong(1));
			// Size 107001, first in sequence, takes the count of 10.
			assertEquals(10, rs.getInt(2));
			assertTrue(rs.next());
			assertEquals(107002, rs.getLong(1));
			// Size 107002 gets 0, and no third line exists.
			assertEquals(0, rs.getInt(2));
			assertFalse(rs.next());
		}
	}
}
