/*
 * Tests the invoice generators against a running server: the scheduled invoice job, direct
 * invoicing of delivery notes, the periodic generateInvoices run and the manual invoice. Each test
 * seeds rows by SQL, often on top of the DeliveryNoteInvoiceTest.deliveredNote or
 * RentInvoiceTest.rentedProduct fixtures. It runs one generator and then checks INVOICEHEADER and
 * INVOICELINE columns. A test's own id serves as customer id and as the key of its seeded rows, so
 * DELTOCUSTOMER_LINK_ID = id picks out its invoice. Special-charge tests add a plant-wide line
 * type 16 row and a charge, and remove them in a finally block through withoutSpecialCharges
 * before asserting.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/** The billing rules the invoice generators rest on: codes and units of the invoice frequencies, prices and lines. */
class BillingRulesTest {

	/**
	 * An invoice job run every 52 weeks (frequency number 80) and scheduled on: the next run's
	 * cut-off date and invoice date are 52 weeks on.
	 */
	@Test
	void aJobOfFiftyTwoWeeksIsScheduledFiftyTwoWeeksOn() throws Exception {
		// The proxy is not used. The call is made first so the server is reached before any direct
		// database work.
		RunningServer.admin();
		// One id keys every row seeded here: frequency, job, job business unit, schedule and plant
		// process. The frequency row serves as both the invoice frequency and the generation run
		// frequency of the job.
		int id = 62001;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, WEEKLY, MONTHLY, PRICEFREQUENCYNUMBER) values (" + id + ", 80, 'Y', 'N', 80)");
			// the invoice job screen: a job of business unit 1 invoicing up to a cut-off date, run every 52 weeks and scheduled on
			st.execute("insert into INVOICEJOB (INVOICEJOB_ID, ACTIVE, CODE, DESCRIPTION, EXCLUDECUSTOMERSINCLUSTER, INVOICEFREQUENCY_ID, GENERATIONRUNFREQUENCY_ID, GENERATIONRUNJOBDAY, INVOICETYPE) "
					+ "values (" + id + ", 'Y', 'YEAR', 'Yearly', 'N', " + id + ", " + id + ", 0, 1)");
			st.execute("insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, GENERATIONRUN, SIMULATIONRUN) values (" + id + ", " + id + ", 1, 'Y', 'N')");
			// The seeded schedule has AUTOSCHEDULENEXTRUN 'Y'. Its cut-off and invoice dates are
			// the base that the next schedule's dates are expected to move from.
			st.execute("insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, STATUS, PROCESSINGDATE, PRIORITY, TYPERUN, CUTOFFDATE, INVOICEDATE, "
					+ "AUTOSCHEDULENEXTRUN, CLIENTINVOICES, CORRECTIONS, EXPORTREVENUE, GENERATECREDITINVOICE, WEEKSTATISTICS) "
					+ "values (" + id + ", " + id + ", 1, CURRENT_DATE, 1, 1, DATE '2026-12-06', DATE '2026-12-07', 'Y', 'N', 'N', 'N', 'N', 'N')");
			// The plant process is inserted inactive and is loaded and run by hand below, so the
			// test does not depend on the scheduler picking it up.
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (" + id + ", 1, 0, 75, 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		// the scheduler's run of process 75
		PlantProcess process = new PlantProcess(id);
		// The DAO load needs a server transaction. The transaction is released in finally so that
		// a failing load does not keep it.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// The task runs on the test thread. Its failure is read back with getException rather than
		// thrown, so assertNull is the check that the run succeeded.
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());

		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select CUTOFFDATE, INVOICEDATE from INVOICEJOBSCHEDULE where INVOICEJOB_ID = " + id + " and INVOICEJOBSCHEDULE_ID <> " + id)) {
			assertTrue(rs.next());
			// The expected dates come from the same helper: 52 weeks is 364 days after each seeded
			// date.
			assertEquals(ABSUtil.getDatePlusWeeks(Date.valueOf("2026-12-06"), 52), rs.getDate(1));
			assertEquals(ABSUtil.getDatePlusWeeks(Date.valueOf("2026-12-07"), 52), rs.getDate(2));
		}
	}

	/** A delivered note invoiced for a customer paying in 14 days (classical payment terms): the invoice is due 14 days after its date. */
	@Test
	void anInvoiceIsDueByTheCustomersPaymentTerms() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 62011;
		// The fixture returns the id of the delivered packing note. The generator below needs the
		// note loaded, not just its id.
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		// The note is invoiced directly with the test's Monday as invoice date, so the due date is
		// expected 14 days later.
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PAYMENTTERMSDUEDATE from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			// The invoice date plus 14 days: a Monday on the 14th gives the 28th.
			assertEquals(Date.valueOf("2026-12-28"), rs.getDate(1));
		}
	}

	/** Payment terms whose text has a "+" before its "[INVOICEDATE+14]": the invoice shows the date 14 days after its date. */
	@Test
	void paymentTermsWithAPlusBeforeTheInvoiceDateOffsetAreFilledIn() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 62041;
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Payment terms text for language 1. The placeholder is expected to be replaced by the
			// invoice date plus 14, followed by the invoice date and "+ 14" in parentheses. The
			// "2% + net by" text in front of it is kept as written.
			st.execute("insert into PAYMENTTERMS_DESC (PAYMENTTERMS_ID, LANGUAGE_ID, DESCRIPTION) values (" + id + ", 1, '2% + net by [INVOICEDATE+14]')");
		}
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select PAYMENTTERMSDESCRIPTION from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals("2% + net by 2026-12-28 (2026-12-14 + 14)", rs.getString(1));
		}
	}

	/**
	 * With the total invoice amount rounded in whole units (setting ROUNDTOTALINVOICEAMNT 3, as the
	 * tax and special charge lines then are): 40 napkins at 0.3333 are to pay 13, 0.33 rounded off.
	 */
	@Test
	void aTotalRoundedInWholeUnitsIsToPayInWholeUnits() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 62021;
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// 40 napkins at 0.3333 make 13.332, which is stored as 13.33 excluding VAT.
			st.execute("update CUSTOMERWASHPRICE set PRICE = 0.3333 where CUSTOMERWASHPRICE_ID = " + id);
		}
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		SystemSetting rounding = null;
		// Keeps the last matching setting. With no match, rounding stays null and the next line
		// throws a NullPointerException before any change is made.
		for (SystemSetting s : proxy.getConfigurationMgr().getAllSystemSettings(1, null, "ROUNDTOTALINVOICEAMNT", false))
			rounding = s;
		// The setting holds for the whole server, so its old value is put back in finally, even
		// when the invoicing fails.
		String old = rounding.getValue();
		try {
			// the system setting screen
			rounding.setValue("3");
			proxy.getConfigurationMgr().genericUpdate(rounding);
			// The change is written both to the stored row and to the app server's settings list.
			// The restore in finally repeats the same pair in the same order.
			proxy.getAppServerMgr().updateSystemSettingsList(rounding);
			assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
					ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
		} finally {
			rounding.setValue(old);
			proxy.getConfigurationMgr().genericUpdate(rounding);
			proxy.getAppServerMgr().updateSystemSettingsList(rounding);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, ROUNDINGAMOUNT from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals(13.33, rs.getDouble(1), 0.001);
			// Worked: the 13.33 total is paid as 13.0, and the rounding amount is 13.0 - 13.33 =
			// -0.33.
			assertEquals(13.0, rs.getDouble(2), 0.001);
			assertEquals(-0.33, rs.getDouble(3), 0.001);
		}
	}

	/**
	 * A rented line priced per delivery frequency (its rent prices are one per frequency, as the
	 * price screen keeps them for rent type 4) on a weekly standard delivery line: the rent of the
	 * two weeks is billed at the price of frequency 1.
	 */
	@Test
	void rentPricedPerFrequencyIsBilledAtThePriceOfTheDeliveryFrequency() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 62031;
		RentInvoiceTest.rentedProduct(proxy, id, "N");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update PRODUCTLISTPERCUSTOMER set RENTPRICEPERFREQUENCY = 'Y' where PRODUCTLISTPERCUSTOMER_ID = " + id);
			// Rent type 4 with one change per week. Per the method comment, the rent prices of
			// this type are kept one per frequency.
			st.execute("update CUSTOMERRENTPRICE set TYPEOFRENT = 4, CHANGESPERWEEK = 1 where CUSTOMERRENTPRICE_ID = " + id);
			// a weekly standard delivery line of 4 pieces
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (" + id + ", " + id + ", 1, 'Workshop')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID) "
					+ "values (" + id + ", " + id + ", 1, 'Workshop', 'Y', " + id + ", 0)");
			// The distribution point's product row is copied from the customer's product list row,
			// so its product, size and finishing method ids match the rented line.
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "select " + id + ", " + id + ", PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + id);
			st.execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (" + id + ", 'W" + id + "', 1, 0)");
			// A fixed rent quantity of 4 on the weekly scheme, active over a range that covers the
			// invoiced period.
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, "
					+ "FIXEDRENTQUANTITY, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", " + id + ", " + id + ", 4, DATE '2026-01-01', DATE '2099-12-31')");
		}
		// The period runs over two whole weeks, Monday to Sunday, and the invoice date is the
		// following day. Exactly one invoice is expected.
		assertEquals(1, proxy.getBillingMgr().generateInvoices(null, new BusinessUnit(1, "BU01"), null, new InvoiceFrequency(id), id, id, false,
				0L, ABSUtil.fromDateToLong(Date.valueOf("2026-11-30")), ABSUtil.fromDateToLong(Date.valueOf("2026-12-13")),
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), false, 0L, 0L, false, false, 0, false, 0L, 0L, false, false, false,
				Boolean.FALSE, false, "GenerateInvoices", false, false, false, null, null, null, 0L).size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.INVOICELINETYPE_ID, l.BILLEDQTY, l.PRICE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			// Worked: 4 pieces over 2 weeks are billed as 8 at price 1.5, which gives the amount 8
			// × 1.5 = 12.0.
			assertEquals(8, rs.getInt(2));
			assertEquals(1.5, rs.getDouble(3), 0.0001);
			assertEquals(12.0, rs.getDouble(4), 0.001);
		}
	}

	/**
	 * A customer with a fixed special charge of 5.00 once per invoice (frequency 3; its minimum and
	 * maximum invoice amount left empty, as the special charge screens leave them), invoiced by the
	 * periodic run of a plant that invoices special charges: the invoice gets the charge's line.
	 */
	@Test
	void aFixedSpecialChargeIsInvoicedByThePeriodicRun() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 64001;
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// processed (the processing of delivery notes): PN 30
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') where PACKINGNOTE_ID = " + noteID);
			// The minimum is passed as Java null, which the string concatenation turns into the
			// SQL literal null, so MININVOICEAMOUNT is stored as NULL.
			customerSpecialCharge(st, id, id, 5, null);
		}
		ArrayList invoices;
		try {
			invoices = proxy.getBillingMgr().generateInvoices(null, new BusinessUnit(1, "BU01"), null, new InvoiceFrequency(id), id, id, false,
					0L, ABSUtil.fromDateToLong(Date.valueOf("2026-12-07")), ABSUtil.fromDateToLong(Date.valueOf("2026-12-13")),
					ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), false, 0L, 0L, false, false, 0, false, 0L, 0L, false, false, false,
					Boolean.FALSE, false, "GenerateInvoices", false, false, false, null, null, null, 0L);
		} finally {
			// The cleanup runs before the assertions, so the plant's line type 16 row is gone even
			// when the run or a later check fails.
			withoutSpecialCharges(id);
		}
		assertEquals(1, invoices.size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.CODE, l.BILLEDQTY, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and l.INVOICELINETYPE_ID = 16 and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals("SC" + id, rs.getString(1));
			assertEquals(1, rs.getInt(2));
			assertEquals(5.0, rs.getDouble(3), 0.001);
			// Exactly one special charge line is expected on the invoice.
			assertFalse(rs.next());
		}
	}

	/**
	 * The same charge as a delivery fee (frequency 4) on a delivery note invoiced directly (the
	 * delivery note screen's direct invoicing): the invoice gets the charge's line.
	 */
	@Test
	void aDeliveryFeeIsInvoicedWithTheDirectlyInvoicedNote() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 64021;
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			customerSpecialCharge(st, id, id, 2, null);
			// Only the customer's copy is changed to frequency 4. The general SPECIALCHARGE row
			// keeps frequency 3.
			st.execute("update CUSTOMERSPECIALCHARGE set FREQUENCY = 4 where SPECIALCHARGE_ID = " + id);
		}
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		try {
			assertTrue(proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
					ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L));
		} finally {
			withoutSpecialCharges(id);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.CODE, l.BILLEDQTY, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and l.INVOICELINETYPE_ID = 16 and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals("SC" + id, rs.getString(1));
			assertEquals(1, rs.getInt(2));
			assertEquals(2.0, rs.getDouble(3), 0.001);
		}
	}

	/**
	 * A manual invoice of 15.00 (the invoice screen, special charges updated) for a customer with two
	 * fixed charges that apply from a minimum invoice amount, 10 and 20: only the first is charged.
	 */
	@Test
	void aFixedChargeWithAMinimumInvoiceAmountIsChargedOnlyAboveIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 64011;
		DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two charges with ids id and id + 1, each with its own plant line type row keyed by
			// that id. Both are removed in finally.
			customerSpecialCharge(st, id, id, 5, "10");
			customerSpecialCharge(st, id + 1, id, 3, "20");
		}
		long headerID;
		try {
			Date invoiceDate = Date.valueOf("2026-12-14");
			Customer customer = proxy.getBillingMgr().loadCustomerInfoForInvoice(new Customer(id), true, ABSUtil.fromDateToLong(invoiceDate));
			InvoiceLineType various = null;
			// Picks the line type of type 15 for the manual line. If several match, the last is
			// kept; if none matches, various stays null.
			for (Object o : proxy.getBillingMgr().getAllInvoiceLineTypeChildPerPlant(null, 1, 0, 0, 0))
				if (((InvoiceLineType) o).getType() == 15)
					various = (InvoiceLineType) o;
			InvoiceHeader header = new InvoiceHeader();
			header.setCustomer(customer);
			header.setInvoiceDate(invoiceDate);
			// The header takes its payment method, split level and currency from the customer as
			// loaded for the invoice date.
			header.setRealCollectionType(customer.getPaymentMethod());
			header.setSplitLevel(customer.getSplitInvoices());
			header.setDocumentType((byte) 1);
			header.setCurrency(customer.getCurrency());
			InvoiceLineVarious line = new InvoiceLineVarious();
			line.setDbFlag('I');
			line.setInvoiceLineType(various);
			line.setInvoiceHeader(header);
			line.setDescription("Transport");
			line.setPrice(15);
			line.setBilledQty(1);
			line.setAmount(15);
			line.setProcessingBusinessUnit(new BusinessUnit(1, "BU01"));
			ArrayList lines = new ArrayList();
			lines.add(line);
			header.setInvoiceLines(lines);
			// The charges are fetched for the line only after the line has its header and its
			// amount of 15, which the call receives together with the line.
			line.setAllSpecialCharges(proxy.getBillingMgr().getSpecialChargeCollection(line));
			// The call returns a list holding the new header id at index 0 and a message at index
			// 1. The message is shown when the id is not positive.
			ArrayList idAndMsg = proxy.getBillingMgr().addManualInvoiceHeader(header, false, true, false);
			headerID = ((Long) idAndMsg.get(0)).longValue();
			assertTrue(headerID > 0, String.valueOf(idAndMsg.get(1)));
		} finally {
			withoutSpecialCharges(id);
			withoutSpecialCharges(id + 1);
		}
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select CODE, AMOUNT from INVOICELINE where INVOICELINETYPE_ID = 16 and INVOICEHEADER_ID = " + headerID)) {
			assertTrue(rs.next());
			assertEquals("SC" + id, rs.getString(1));
			// Worked: 15 is at least the minimum of 10, so the 5.00 charge applies. 15 is below
			// 20, so the 3.00 charge does not, and exactly one line is expected.
			assertEquals(5.0, rs.getDouble(2), 0.001);
			assertFalse(rs.next());
		}
	}

	/**
	 * A charge of 10 percent on the napkins (the product screen's charges of its finishing method)
	 * given to the customer as its special charges dialog does: the periodic run charges 10 percent
	 * of the 14.00 of napkins.
	 */
	@Test
	void aPercentageSpecialChargeIsInvoicedByThePeriodicRun() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 71001;
		long noteID = DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') where PACKINGNOTE_ID = " + noteID);
			// A percentage charge: FIXEDAMOUNT 'N' with 10 percent, both new and old, and
			// frequency 3.
			st.execute("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, NEWPERCENTAGE, OLDPERCENTAGE) "
					+ "values (" + id + ", 'SC" + id + "', 'N', 3, 'N', 'N', 'N', 10, 10)");
			// Links the charge to the customer's product with finishing method 1.
			st.execute("insert into PRODUCTFINISHINGMETHODCHARGE (PRODUCT_ID, FINISHINGMETHOD_ID, SPECIALCHARGE_ID) select PRODUCT_ID, 1, " + id
					+ " from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + id);
			st.execute("insert into PLANTINVOICELINETYPE (PLANTINVOICELINETYPE_ID, PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (" + id + ", 1, 16, 16)");
		}
		ArrayList invoices;
		try {
			CustomerSpecialCharge charge = new CustomerSpecialCharge();
			charge.setSpecialCharge(new SpecialCharge(id));
			charge.setCustomer(new Customer(id));
			charge.setBusinessUnit(new BusinessUnit(1, "BU01"));
			charge.setCode("SC" + id);
			charge.setFrequency(3);
			charge.setNewPercentage(10);
			charge.setOldPercentage(10);
			// The customer's copy of the charge is created through the billing manager, not
			// inserted by SQL as customerSpecialCharge does.
			proxy.getBillingMgr().genericCreate(charge);
			invoices = proxy.getBillingMgr().generateInvoices(null, new BusinessUnit(1, "BU01"), null, new InvoiceFrequency(id), id, id, false,
					0L, ABSUtil.fromDateToLong(Date.valueOf("2026-12-07")), ABSUtil.fromDateToLong(Date.valueOf("2026-12-13")),
					ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), false, 0L, 0L, false, false, 0, false, 0L, 0L, false, false, false,
					Boolean.FALSE, false, "GenerateInvoices", false, false, false, null, null, null, 0L);
		} finally {
			withoutSpecialCharges(id);
		}
		assertEquals(1, invoices.size());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.CODE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and l.INVOICELINETYPE_ID = 16 and h.DELTOCUSTOMER_LINK_ID = " + id)) {
			assertTrue(rs.next());
			assertEquals("SC" + id, rs.getString(1));
			// Worked: 10 percent of the 14.00 of napkins is 1.4.
			assertEquals(1.4, rs.getDouble(2), 0.001);
		}
	}

	/**
	 * A customer not given the plant's fixed charge (its special charges dialog) loaded for a manual
	 * invoice (JMaintainInvoiceHeader asks for a special charge line when it has charges, the invoice
	 * lines get them): it has no charges.
	 */
	@Test
	void aCustomerNotGivenASpecialChargeHasNoneOnItsInvoice() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		int id = 79001;
		DeliveryNoteInvoiceTest.deliveredNote(proxy, id, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			customerSpecialCharge(st, id, id, 5, null);
			// Removes the customer's row that the helper just wrote, leaving only the general
			// charge and the plant's line type 16.
			st.execute("delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = " + id);
		}
		Customer customer;
		try {
			customer = proxy.getBillingMgr().loadCustomerInfoForInvoice(new Customer(id), true, ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")));
		} finally {
			withoutSpecialCharges(id);
		}
		// An empty list, not null, is expected when the customer has no charges.
		assertTrue(customer.getAllSpecialCharges().isEmpty());
	}

	/**
	 * A fixed special charge once per invoice (the special charge screen) given to the customer (its
	 * special charges dialog), from the minimum invoice amount (null: none); the plant invoices
	 * special charges (line type 16, as its invoice line type screen adds it).
	 */
	static void customerSpecialCharge(Statement st, int id, int customerID, double amount, String minInvoiceAmount) throws Exception {
		// Both the amount and the minimum are written into the SQL text as they are: a double such
		// as 5.0, and a minimum of "10" as the number 10 or null as NULL.
		st.execute("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, NEWAMOUNT, OLDAMOUNT, MININVOICEAMOUNT) "
				+ "values (" + id + ", 'SC" + id + "', 'Y', 3, 'N', 'N', 'N', " + amount + ", " + amount + ", " + minInvoiceAmount + ")");
		// The customer's row is copied by insert-select from the general charge just inserted, so
		// every amount and flag matches it, with business unit 1.
		st.execute("insert into CUSTOMERSPECIALCHARGE (SPECIALCHARGE_ID, CUSTOMER_ID, BUSINESSUNIT_ID, CODE, FIXEDAMOUNT, FREQUENCY, HASMAXIM, HASMINIM, "
				+ "INCLUDEININVOICEMINIMUM, NEWAMOUNT, OLDAMOUNT, MININVOICEAMOUNT) select SPECIALCHARGE_ID, " + customerID + ", 1, CODE, FIXEDAMOUNT, FREQUENCY, "
				+ "HASMAXIM, HASMINIM, INCLUDEININVOICEMINIMUM, NEWAMOUNT, OLDAMOUNT, MININVOICEAMOUNT from SPECIALCHARGE where SPECIALCHARGE_ID = " + id);
		// The plant line type row takes the charge id as its key, so withoutSpecialCharges(id) can
		// delete it by that id.
		st.execute("insert into PLANTINVOICELINETYPE (PLANTINVOICELINETYPE_ID, PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (" + id + ", 1, 16, 16)");
	}

	/** The plant's line type 16 and the general charge of the tests taken away again (the other customers' runs go without them). */
	static void withoutSpecialCharges(int id) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Only the plant line type row and the general charge with this id are deleted.
			st.execute("delete from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = " + id);
			st.execute("delete from SPECIALCHARGE where SPECIALCHARGE_ID = " + id);
		}
	}
}
