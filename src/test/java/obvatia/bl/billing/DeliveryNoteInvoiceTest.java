/*
 * Builds a customer, product, price and stored delivery note through SQL and the proxy's managers,
 * then checks what billing and delivery make of that note. The static deliveredNote is the shared
 * fixture. It keys every row it inserts on the id it is given, so each test, and each billing test
 * class that calls it, must pass an id no other test uses, or the inserts collide in the shared
 * database. Each test then drives one path: direct invoicing, the scheduled invoice job, delivery
 * processing or the box balance. It reads the outcome back with plain SQL on a separate
 * connection.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/** A stored delivery note invoiced, directly (the delivery note screen's direct invoicing) or by the scheduled invoice job: one line at the customer's wash price. */
class DeliveryNoteInvoiceTest {

	@Test
	void aDeliveredNoteIsInvoiced() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The note is invoiced with an invoice date four days after its delivery date; with 40
		// napkins at the 0.35 wash price that deliveredNote stores, the line must come to 40 ×
		// 0.35 = 14.00.
		long noteID = deliveredNote(proxy, 9501, Date.valueOf("2026-12-10"));
		// The direct generator takes a raw list of packing notes; the note is loaded back through
		// getPackingNote so the list holds it as stored.
		ArrayList notes = new ArrayList();
		notes.add(proxy.getDeliveryMgr().getPackingNote(noteID));
		boolean created = proxy.getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(null, true, new BusinessUnit(1, "BU01"), notes,
				ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), "GenerateInvoicesDeliveryNotes", 0, -1L);
		// The generator returns whether invoices were created; the line checks below only make
		// sense once this is true.
		assertTrue(created);
		// The invoice is found by its delivery customer link, which deliveredNote gives the same
		// id as the customer, so the query sees only this test's invoice lines.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select l.CODE, l.BILLEDQTY, l.PRICE, l.AMOUNT from INVOICEHEADER h, INVOICELINE l "
						+ "where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = 9501")) {
			assertTrue(rs.next());
			// The line code is the product code, N followed by the id, as deliveredNote sets it.
			assertEquals("N9501", rs.getString(1));
			assertEquals(40, rs.getInt(2));
			assertEquals(0.35, rs.getDouble(3), 0.0001);
			// Amount = billed quantity × price: 40 × 0.35 = 14.00; the deltas absorb
			// floating-point rounding of the stored decimals.
			assertEquals(14.0, rs.getDouble(4), 0.001);
		}
	}

	@Test
	void theScheduledInvoiceJobInvoicesTheWeeksProcessedNotes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Delivered today, so the note falls inside the schedule's period inserted below, which
		// runs from six days before today up to today.
		long noteID = deliveredNote(proxy, 9511, new Date(System.currentTimeMillis()));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// processed (the processing of delivery notes): PN 30
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') where PACKINGNOTE_ID = " + noteID);
			// the invoice job screen: a weekly job of business unit 1, its generation run due today
			st.execute("insert into INVOICEJOB (INVOICEJOB_ID, ACTIVE, CODE, DESCRIPTION, EXCLUDECUSTOMERSINCLUSTER, INVOICEFREQUENCY_ID, INVOICETYPE) values (9511, 'Y', 'WEEK', 'Weekly', 'N', 9511, 1)");
			// Links the job to business unit 1 for a generation run and not a simulation run; the
			// note and the invoice also use business unit 1.
			st.execute("insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, GENERATIONRUN, SIMULATIONRUN) values (9511, 9511, 1, 'Y', 'N')");
			// The schedule row the run picks up: status 1 before the run (4 is expected after),
			// processing date today, a seven-day period ending today, and automatic scheduling of
			// a next run off ('N').
			st.execute("insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, STATUS, PROCESSINGDATE, PRIORITY, TYPERUN, FROMDATE, TODATE, INVOICEDATE, "
					+ "AUTOSCHEDULENEXTRUN, CLIENTINVOICES, CORRECTIONS, EXPORTREVENUE, GENERATECREDITINVOICE, WEEKSTATISTICS) "
					+ "values (9511, 9511, 1, CURRENT_DATE, 1, 1, CURRENT_DATE - 6, CURRENT_DATE, CURRENT_DATE, 'N', 'N', 'N', 'N', 'N', 'N')");
			// The plant process row for process 75; its id matches the PlantProcess built below,
			// which is loaded from this row.
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (9511, 1, 0, 75, 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		// the scheduler's run of process 75
		PlantProcess process = new PlantProcess(9511);
		// Loading needs a server transaction; it is released in finally so it is handed back even
		// when the load throws.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// The task runs on the test thread, and the test reads any failure from getException.
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());

		// Joins the schedule, its invoices and their lines; the packing note is joined by id
		// alone, only to read its invoice status alongside.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select s.STATUS, h.INVOICENUMBER, l.CODE, l.AMOUNT, p.INVOICESTATUS from INVOICEJOBSCHEDULE s, INVOICEHEADER h, INVOICELINE l, PACKINGNOTE p "
						+ "where h.INVOICEJOBSCHEDULE_ID = s.INVOICEJOBSCHEDULE_ID and l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and s.INVOICEJOBSCHEDULE_ID = 9511 and p.PACKINGNOTE_ID = " + noteID)) {
			assertTrue(rs.next());
			// 4 is the schedule's status after the run, against the 1 inserted before it.
			assertEquals(4, rs.getInt(1));
			// A positive invoice number shows the generated invoice was numbered.
			assertTrue(rs.getLong(2) > 0);
			assertEquals("N9511", rs.getString(3));
			assertEquals(14.0, rs.getDouble(4), 0.001);
			// Exactly one line on the job's invoices: the note's napkins at 14.00 and nothing
			// else.
			assertFalse(rs.next());
		}
	}

	/** The note of a consumption point whose standard delivery was made with SQL without its transport article (no screen makes one) is delivered. */
	@Test
	void aNoteIsDeliveredWhoseStandardDeliveryWasMadeWithoutTransportArticle() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The distribution point of the note has the same id as the standard delivery inserted
		// next, and deliveredNote uses that id for the delivery point too.
		long noteID = deliveredNote(proxy, 9521, Date.valueOf("2026-12-10"));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Sequence number 1 ties this standard delivery to the note, whose SEQUENCENUMBER is
			// set to 1 in the update that follows.
			st.execute("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (9521, 9521, 1)");
			// New (PN 20) and of the standard delivery of sequence 1, as the delivery note screen stores it
			st.execute("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '20'), SEQUENCENUMBER = 1 where PACKINGNOTE_ID = " + noteID);
		}
		// The note is reloaded after the SQL update, so processing sees the New status and
		// sequence 1 rather than the values deliveredNote stored.
		proxy.getDeliveryMgr().processDeliveryNote(proxy.getDeliveryMgr().getPackingNote(noteID), new obvatia.bl.plant.Plant(1), false, true);
		// Status code 30 shows processing went through to processed despite the standard
		// delivery's missing data.
		assertEquals("30", proxy.getDeliveryMgr().getPackingNote(noteID).getStatus().getCode());
	}

	/**
	 * The note's boxes (DeliveryNoteBoxTable, the delivery note screen's F9): the balance is what is left to put in
	 * boxes, 40 napkins before any box and 25 once 15 are in box 1 (not the line's price).
	 */
	@Test
	void theDeliveryNoteBoxShowsWhatIsLeftToPutInBoxes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// This test uses its own id block, so its customer and note rows do not collide with the
		// other tests' ids.
		long noteID = deliveredNote(proxy, 80201, Date.valueOf("2026-12-14"));
		obvatia.util.SelectionCriteria outstanding = new obvatia.util.SelectionCriteria();
		// The outstanding-only condition limits the box list to lines still to be put in boxes;
		// entry 0 is the note's single napkin line.
		outstanding.addCondition("showOnlyOutstanding", 1, Boolean.TRUE, 9);
		obvatia.bl.delivery.PackingNoteBoxQuantity box = proxy.getDeliveryMgr().loadAllDeliveryBoxesForDeliveryNote(noteID, 1, outstanding).get(0);
		// The balance is read through getPrice of the box's note line; with no box stored yet it
		// equals the 40 delivered.
		assertEquals(40, box.getPackingNoteLine().getPrice(), 0.001);
		// Storing 15 in box 1 is what makes the later load for box 2 report 40 − 15 = 25.
		box.setDeliveredQuantity(15);
		proxy.getDeliveryMgr().genericCreate(box);
		// The second argument is the box number; box 2 is asked for only after box 1 is stored.
		box = proxy.getDeliveryMgr().loadAllDeliveryBoxesForDeliveryNote(noteID, 2, outstanding).get(0);
		assertEquals(25, box.getPackingNoteLine().getPrice(), 0.001);
	}

	/** A customer invoiced weekly in business unit 1 with a stored delivery note of 40 napkins at 0.35; returns the note. */
	static long deliveredNote(ProxyAppServer proxy, int id, Date deliveryDate) throws Exception {
		// Every SQL row here uses the id as its key and, where it points at another fixture row,
		// that same id as the reference, so a caller's id must be free in every table touched.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE) values (" + id + ", 'EUR', 'Euro', 2, 2, 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, HOUSENUMBER, ZIPCODE, CITY) values (" + id + ", 'Hafenweg', 9, '20457', 'Hamburg')");
			// The customer is active from the start of the year until far ahead; a first cut-off
			// invoice in InvoiceGeneratorRulesTest starts at this DATEACTIVE. Its number, master
			// account, debtor, addresses and currency all point at the id.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, MASTERACCOUNT_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, CUSTOMERNUMBER, NAME, LEGALNAME, LANGUAGE_ID, DEBTOR_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "PAYMENTMETHOD, ACTIVE, DATEACTIVE, DATEINACTIVE, SPLITINVOICES, TAXABLE, PASSERBYCUSTOMER, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE, INSCANBASEDFORECAST) "
					+ "values (" + id + ", " + id + ", " + id + ", " + id + ", " + id + ", 'Kurhaus West', 'Kurhaus West', 1, " + id + ", " + id + ", 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31', 0, 'Y', 'N', 'N', 'N', 'N')");
			// the customer's link row (the customer screen makes it with the customer)
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + id + ", " + id + ", " + id + ", 'Kurhaus West')");
			// the flags the customer screen writes (all off)
			st.execute("update CUSTOMER set OCCUPANCYFROMSTOCKCOUNT = 'N', SOILCOUNT = 'N', INTERNETORDERING = 'N', IMPORTOCCUPANCYHHT = 'N', "
					+ "CODEGARMENTSUNIQUELY = 'N', CORRECTSHORTAGES = 'N', CORRECTOVERDELIVERIES = 'N', "
					+ "ALLOWPREPCHARGEPERTEMPLATE = 'N', ALLOWNEGATIVESTOCKCOUNT = 'N', CHARGEWASHFIRSTISSUE = 'N', "
					+ "ALLOWAUTOMATICSALES = 'N', CHARGERESIDUALVALUE = 'N', USESBUNDLES = 'N', DIRECTINVDELIVERIES = 'N', "
					+ "DIRECTINVCLEANWEIGHTS = 'N', DIRECTINVSOILWEIGHTS = 'N', USECOVERPAGE = 'N', BULKPACKING = 'N', "
					+ "DEPOSITSTOCKALLOWED = 'N', SEASONAUTOFLAGALLOWED = 'N', SIGNATUREREQUIRED = 'N', "
					+ "OUTSCANCONFIRMWEARERCHNG = 'N', FLATRATEDTYPECHARGE = 'N', DIRECTINVSALESNOTES = 'N', "
					+ "DELIVERYNOTEWITHPRICES = 'N', AUTOLOADPACKING = 'N', CHARGEPRECHARGES = 'N', CHARGERESTOCKINGFEE = 'N', "
					+ "CHARGESTOCKCHARGE = 'N', ALTERNATESORTING = 'N', INHERITMAPRICELIST = 'N', RESTRICTONMAPRODUCTS = 'N', "
					+ "COMPLETNESSCHECKCONTAINER = 'N', COGALLOWEDONLYPLPC = 'N', BONUSAGREEMENT = 'N', "
					+ "USEWEARERGARMENTSBUDGET = 'N', ALLOWOTHERCONTRACTS = 'N', ALLOWOTHERPRICELISTS = 'N', "
					+ "PRINTTAXONAPPENDIX = 'N', SUPPRESSPRINTDELNOTE = 'N', SUPPRESSPRINTDELNOTEBATCH = 'N', "
					+ "SPLITINVOICESPERACTIVITY = 'N' where CUSTOMER_ID = " + id + "");
			// Payment terms of 14 net days with no discount; the billing info row below refers to
			// them by the same id.
			st.execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE) values (" + id + ", '14', 14, 0, 0, 1)");
			st.execute("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE, CREDITLIMIT, PAYMENTTERMS_ID) values (" + id + ", 'N', 0, " + id + ")");
			// The customer's own invoice frequency, weekly with number 10; other tests change this
			// row or the customer's reference to it when they need monthly or direct invoicing.
			st.execute("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, WEEKLY, MONTHLY, PRICEFREQUENCYNUMBER) values (" + id + ", 10, 'Y', 'N', 10)");
			// The frequency is set in a separate update after the flags, with service costs and
			// the minimum per split group turned off.
			st.execute("update CUSTOMER set INVOICEFREQUENCY_ID = " + id + ", CHARGESERVICECOSTS = 'N', MININVOICEPERSPLITGROUP = 'N' where CUSTOMER_ID = " + id);
			// Invoice and process business unit are both 1, matching the note and the business
			// unit every invoice run here uses.
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID) values (" + id + ", " + id + ", 1, 1, " + id + ")");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (" + id + ", 'FLAT" + id + "')");
			// The product group hangs on the activity of this id; both codes carry the id, so
			// codes stay distinct between callers.
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (" + id + ", 'NAP" + id + "', " + id + ")");
			// the finishing method the product list line and the note line name
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) select 1, 'STD', 'Y' from DUAL where not exists (select 1 from FINISHINGMETHOD where FINISHINGMETHOD_ID = 1)");
			// Department, distribution point and delivery point form a chain keyed on the id, and
			// the note refers to the last two.
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (" + id + ", " + id + ", 1, 'Kitchen', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) values (" + id + ", " + id + ", " + id + ", 1, 'Kitchen', 'Y', 0)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (" + id + ", " + id + ", 'K1', 'Kitchen')");
		}
		Product product = new Product();
		product.setProductGroup(new obvatia.bl.product.ProductGroup(id));
		product.setCode("N" + id);
		product.setShortDescription("Napkin");
		// addProduct returns the new product id, which the product list row inserted next needs,
		// so the product must exist before that insert.
		product.setID(proxy.getProductMgr().addProduct(product));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Product list line with size 1 and finishing method 1, the same pair the note line
			// uses; the wash price below hangs on this row by its id.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", " + product.getID() + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
		}

		// the delivery note screen: a note with 40 napkins, stored (numbered)
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(id));
		note.setDeliveryPoint(new DeliveryPoint(id));
		note.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(id));
		note.setDeliveryDate(deliveryDate);
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		note.setNoteNumber(0);
		// addPackingNote returns the note id, which is set on the note before the line refers to
		// it.
		long noteID = proxy.getDeliveryMgr().addPackingNote(note);
		note.setID(noteID);
		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(note);
		line.setProduct(product);
		line.setSizeDefinition(new SizeDefinition(1));
		line.setFinishingMethod(new FinishingMethod(1));
		// 40 delivered is the quantity every invoice check in these tests multiplies by 0.35.
		line.setDeliveredAmount(40);
		proxy.getDeliveryMgr().addPackingNoteLine(line);
		// The note is updated only after its line is added.
		proxy.getDeliveryMgr().updatePackingNote(note, true);
		// the price of the napkin in the customer's price list (the price list screen makes it)
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The price rows are inserted after the note is stored; callers invoice only after
			// deliveredNote returns, so the price exists by then.
			st.execute("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
					+ "values (" + id + ", " + id + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
			// Wash price 0.35 on the product list row above: 40 × 0.35 = 14.00 is the amount the
			// invoice tests expect.
			st.execute("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, PRICETYPE) values (" + id + ", " + id + ", 0.35, DATE '2026-01-01', 1)");
		}

		// Returns the packing note id; the customer, link, delivery point and product list rows
		// all share the id passed in.
		return noteID;
	}
}
