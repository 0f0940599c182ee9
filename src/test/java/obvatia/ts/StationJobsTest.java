/*
 * Runs the station programs' jobs by calling the same server methods their screens call: weighing
 * a ticket, confirming bag transfers and shipping containers with packing notes. masterData
 * creates one customer through the customer manager and adds its ward rows by SQL. Its ID is kept
 * in a static field that every test reads, so it must run first, as @BeforeAll makes it. Each test
 * inserts its own bags, containers or notes under separate keys and checks the outcome by SQL
 * through one().
 */
package obvatia.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.scan.ContainerScanInfo;
import obvatia.bl.scan.IScanMgr;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.containerscan.PakingNoteTable;
import obvatia.ts.containerscan.ScreenContainerScan;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

/** The jobs of the station programs, through the calls their screens make: a weighing ticket weighed and processed, a bag transferred. */
class StationJobsTest {

	/**
	 * Reads the first column of the first row as a long. The caller relies on the query returning
	 * a row, because the result of next() is not checked. TO_CHAR results that are all digits are
	 * read as numbers in the same way.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Written once by masterData and read by every test. Tests run before masterData would see 0.
	 */
	private static long customerID;

	/**
	 * A new Address object is built on each call, so the mail, visit, invoice and billing
	 * addresses are separate objects with the same contents.
	 */
	private static Address address() {
		Address address = new Address();
		address.setStreet("Hauptstrasse 1");
		address.setZipCode("10115");
		address.setCity("Berlin");
		return address;
	}

	/**
	 * A customer as the customer screen saves one, with a ward (department, distribution point), his linen activity at
	 * business unit 1 and a weighing category of it.
	 */
	@BeforeAll
	static void masterData() throws Exception {
		Customer customer = new Customer();
		customer.setNumber(59101);
		customer.setName("Care home East");
		customer.setSearchName("CARE HOME EAST");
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
		customer.setInvoiceFrequency(new InvoiceFrequency(10));
		customer.setMailAddress(address());
		customer.setVisitAddress(address());
		customer.setInvoiceAddress(address());
		CustomerBillingInfo billing = new CustomerBillingInfo();
		billing.setInvoiceAddress(address());
		billing.setPaymentTerms(new PaymentTerms(1));
		customer.setCustomerBillingInfo(billing);
		// addCustomer returns the new customer's key. The empty lists and nulls pass no extra
		// related records.
		customerID = RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				null, new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The delivery point, department and distribution point all use key 59101. The
			// distribution point ties the department to the delivery point, which is the link the
			// weighing and bag jobs follow.
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (59101, " + customerID + ", 'W1', 'Ward 1')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (59101, " + customerID + ", 1, 'Ward 1')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (59101, 59101, 59101, 1, 'Ward 1', 'Y', 0)");
			// The weighing category belongs to activity 1, the activity that the next insert gives
			// the customer at business unit 1.
			st.execute("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, ACTIVE, CODE, ACTIVITY_ID, WEIGHTINGUSE) values (59101, 'Y', 'FLAT59', 1, 0)");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (1, " + customerID + ", 1, 1)");
			// SOILPERCENTAGE 10 is the percentage the weighing test works with.
			st.execute("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD, SOILPERCENTAGE, "
					+ "BUDGETUSAGE, WEIGHTCLEAN, WEIGHTSOILED, REFERENCEWEIGHING, REFERENCEWEIGHINGSOIL, DATEACTIVE, DATEINACTIVE) "
					+ "values (59101, " + customerID + ", 59101, 1, 10, 0, 'Y', 'Y', 'N', 'N', DATE '2026-01-01', DATE '2099-12-31')");
		}
	}

	@Test
	void aCleanWeighingTicketIsWeighedAndProcessed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// the program's decimals (TSAppWeighingTicket.main) and the first screen's new ticket (Screen1)
		int decimals = proxy.getIntegerSettingValue("WEIGHTDECIMALSMANUALINPUT");
		WeighingTicket wt = new WeighingTicket();
		wt.setCustomer(new Customer(customerID));
		wt.setSoilTicket(false);
		wt.setWeighingDate(new Date(System.currentTimeMillis()));
		wt.setProcessBU(new BusinessUnit(1));
		wt.setInvoiceBU(new BusinessUnit(1));
		// The ticket starts in status "20" of group "WN". After processing it must be in "30".
		wt.setStatus(proxy.getDeliveryMgr().getStatus("WN", "20"));

		// the second screen offers the customer's departments and weighing categories; a weight on the first of each
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
		// Departments are fetched by CUSTOMER_ID. The fixture gave the customer exactly one.
		ArrayList departments = proxy.getCustomerMgr().genericGetAll(sc, Department.class);
		// The categories come from the customer-by-business-unit lookup for business unit 1. The
		// first one must be the fixture's FLAT59.
		ArrayList categories = proxy.getContractMgr().getAllWeighingCategoryPerCustomersByBU(customerID, 1, true, false);
		assertEquals(1, departments.size());
		assertEquals("FLAT59", ((WeighingCategoryPerCustomer) categories.get(0)).getWeighingCategory().getCode());
		WeighingTicketLine line = new WeighingTicketLine();
		line.setDepartment((Department) departments.get(0));
		line.setWeighingCategory(((WeighingCategoryPerCustomer) categories.get(0)).getWeighingCategory());
		// Worked example: a gross of 12.34 with 10 % soil gives a clean weight read as 1234
		// hundredths and a soil portion of 1.234, read as 123 hundredths.
		line.setGrossWeight(12.34);
		line.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
		line.setWeightDecimals(decimals);
		wt.getWeighingTicketLines().add(line);

		// Process (Screen2.process)
		long id = proxy.getDeliveryMgr().addWeighingTicket(wt);
		// The ticket is reloaded by its new key, and that stored copy is what gets processed.
		WeighingTicket stored = (WeighingTicket) proxy.getDeliveryMgr().genericLoad(id, WeighingTicket.class);
		proxy.getDeliveryMgr().processWeighingTicket(stored);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(proxy.getDeliveryMgr().getStatus("WN", "30").getID(), one(st, "select STATUS_ID from WEIGHINGTICKET where WEIGHINGTICKET_ID = " + id));
			// the customer's soil percentage (10) on top of the clean weight, to the weight's decimals
			assertEquals(1234, one(st, "select CLEANWEIGHT * 100 from WEIGHINGHISTORY where CUSTOMER_LINK_ID = " + customerID + " and DEPARTMENT_LINK_ID = 59101 "
					+ "and DISTRIBUTIONPOINT_LINK_ID = 59101 and WEIGHINGCATEGORY_LINK_ID = 59101"));
			// The soil portion is checked on the ticket line; the clean weight above is checked on
			// the history row of the same customer, department, distribution point and category.
			assertEquals(123, one(st, "select SOILPORTION * 100 from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = " + id));
		}
	}

	@Test
	void aBagOfTheDayIsTransferred() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// a bag of the ward on a delivery note of today (the delivery note processing dates it)
			st.execute("insert into BAGTAG (BAGTAG_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, STATUS, DELIVERYDATE) values (59101, '59101', 59101, 1, TRUNC(SYSDATE))");
		}
		// the bag tag is scanned (ScreenConfirmBagTransfer.scanPerformed) and confirmed (processBagTag)
		BagTagScanInfo info = proxy.getScanMgr().getBagTagScanInfo("59101");
		// The scan resolves bag 59101 to its distribution point's customer, whose number
		// masterData set to 59101.
		assertEquals(59101, info.getCustomerNumber());
		assertEquals(customerID, info.getCustomerID());
		// Both dates are compared as java.sql.Date strings, so only the day counts and the time of
		// day is ignored.
		assertEquals(new Date(System.currentTimeMillis()).toString(), new Date(info.getDeliveryDate().getTime()).toString());
		// Confirming moves the bag from status 1, as inserted, to 2.
		proxy.getDeliveryMgr().confirmBagTagTransfer(info);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(2, one(st, "select STATUS from BAGTAG where BAGTAG_ID = 59101"));
		}
	}

	@Test
	void aRestartedStationStartsFromTheBagsItConfirmedToday() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The station is the workstation with code WS01, which must already exist.
			wsID = one(st, "select WORKSTATION_ID from WORKSTATION where CODE = 'WS01'");
			// A second bag, 59102, so this test does not depend on 59101 having been confirmed by
			// the other test.
			st.execute("insert into BAGTAG (BAGTAG_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, STATUS, DELIVERYDATE) values (59102, '59102', 59101, 1, TRUNC(SYSDATE))");
		}
		// the total the station starts from (ScreenConfirmBagTransfer's constructor), before and after a bag is confirmed
		long today = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
		// The count is taken for WS01 and today's date as ABSUtil.fromDateToLong gives it, before
		// and after one confirm.
		int before = proxy.getScanMgr().getNumberOfScannedBags(wsID, today);
		proxy.getDeliveryMgr().confirmBagTagTransfer(proxy.getScanMgr().getBagTagScanInfo("59102"));
		// Only the difference of one is checked, so bags confirmed earlier today do not matter.
		assertEquals(before + 1, proxy.getScanMgr().getNumberOfScannedBags(wsID, today));
	}

	@Test
	void aContainerIsShippedWithAPackingNote() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long stayOut;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// a cart in the plant (container stay 10) and a packing note of the ward, as the container and delivery screens make them
			stayOut = one(st, "select STAY_ID from STAY where STAYTYPE = 2 and STAYNR = 20");
			st.execute("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, DESCRIPTION, DEFAULTTAREWEIGHT, DISINFECTBEFOREDELIVERY) values (88001, 'CART88', 'Cart', 30, 'N')");
			// The container's tare weight of 30 matches its type's default tare.
			st.execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, BUSINESSUNIT_ID, DATEACTIVE, DATEINACTIVE, STAY_ID, TAREWEIGHT, NUMBEROFSHIPMENTS, "
					+ "NUMBEROFDAYSATCUSTPREV, USEDBYOTHERBU) values (88001, 'C88001', 88001, 1, DATE '2026-01-01', DATE '2099-12-31', " + one(st, "select STAY_ID from STAY where STAYTYPE = 2 and STAYNR = 10") + ", 30, 0, 0, 'N')");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, "
					+ "INVOICEBUSINESSUNIT_ID) values (88001, 88001, 59101, 59101, TRUNC(SYSDATE), 1, 1)");
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		// the cart is scanned (ContainerIDCodeTS), its notes not yet delivered are loaded, the note is scanned (PackingNoteIDCodeTS)
		ContainerScanInfo container = scanMgr.getContainerInfoForScan("C88001");
		// The scan finds the container by its primary ID C88001.
		assertEquals(88001, container.getContainerID());
		// No notes are on the container before processing.
		assertEquals(0, scanMgr.getScannedPackingNoteForContainer(88001).size());
		PackingNote note = proxy.getDeliveryMgr().getPackingNoteByNumber(88001);
		assertEquals(customerID, note.getCustomer().getID());
		// The table is built on a screen with a null argument. addPackingNote is how the screen's
		// table collects the notes to ship.
		PakingNoteTable table = new PakingNoteTable(new ScreenContainerScan(null));
		table.addPackingNote(note);
		// Process (ScreenContainerScan.actionProcessContainer) with the table's notes: 80 kg gross less the cart's tare of 30
		assertEquals(0, proxy.getDeliveryMgr().existsWeighingCategoryForPackingNoteLines(table.getListWithpackingNoteIds()).size());
		// The shipping date passed is the latest delivery date among the table's notes, here
		// today.
		scanMgr.processContainerForContainerShippingScan(container, table.getPackingNotes(), ABSUtil.fromDateToLong(table.getMaxDeliveryDate()), 50, 48, -1L);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(88001, one(st, "select CONTAINER_ID from PACKINGNOTE where PACKINGNOTE_ID = 88001"));
			// Processing moves the container from the STAYNR 10 stay to the STAYNR 20 stay and
			// gives it the note's distribution point.
			assertEquals(stayOut, one(st, "select STAY_ID from CONTAINER where CONTAINER_ID = 88001"));
			assertEquals(59101, one(st, "select DISTRIBUTIONPOINT_ID from CONTAINER where CONTAINER_ID = 88001"));
			// REALWEIGHT is 50, the first weight passed to the processing call.
			assertEquals(50, one(st, "select REALWEIGHT from CONTAINERSCAN where CONTAINER_ID = 88001"));
		}
		// After processing the note counts as scanned for this container.
		assertEquals(1, scanMgr.getScannedPackingNoteForContainer(88001).size());
	}

	@Test
	void aContainerShipsItsNotesOnTheChosenDate() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// a cart in the plant, a note of the ward for tomorrow, and the customer's stop on a route in two days
			st.execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, BUSINESSUNIT_ID, DATEACTIVE, DATEINACTIVE, STAY_ID, TAREWEIGHT, NUMBEROFSHIPMENTS, "
					+ "NUMBEROFDAYSATCUSTPREV, USEDBYOTHERBU) select 94001, 'C94001', min(CONTAINERTYPE_ID), 1, DATE '2026-01-01', DATE '2099-12-31', "
					+ "(select STAY_ID from STAY where STAYTYPE = 2 and STAYNR = 10), 30, 0, 0, 'N' from CONTAINERTYPE");
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, "
					+ "INVOICEBUSINESSUNIT_ID) values (94001, 94001, 59101, 59101, TRUNC(SYSDATE) + 1, 1, 1)");
			// A route control driving two days from now, with a stop for the customer at delivery
			// point 59101, gives the note a stop to attach to on that date.
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (94001, 94001, TRUNC(SYSDATE) + 2)");
			st.execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, STOPNUMBER, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STATUS) values (94001, 94001, 7, " + customerID + ", 59101, 0)");
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		ContainerScanInfo container = scanMgr.getContainerInfoForScan("C94001");
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNoteByNumber(94001));
		// Process with the date chosen in the screen's date dialog (ScreenContainerScan.actionProcessContainer)
		Date chosen = new Date(System.currentTimeMillis() + 2 * 86400000L);
		scanMgr.processContainerForContainerShippingScan(container, notes, ABSUtil.fromDateToLong(chosen), 50, 48, -1L);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The delivery date moves to the chosen date. TO_CHAR gives YYYYMMDD, which the
			// assertion compares with ABSUtil.fromDateToLong of the same date.
			assertEquals(ABSUtil.fromDateToLong(chosen), one(st, "select TO_CHAR(DELIVERYDATE, 'YYYYMMDD') from PACKINGNOTE where PACKINGNOTE_ID = 94001"));
			assertEquals(94001, one(st, "select STOP_ID from PACKINGNOTE where PACKINGNOTE_ID = 94001"));
			// The note is linked to both the stop and its route control on the chosen date.
			assertEquals(94001, one(st, "select ROUTECONTROL_ID from PACKINGNOTE where PACKINGNOTE_ID = 94001"));
		}
	}
}
