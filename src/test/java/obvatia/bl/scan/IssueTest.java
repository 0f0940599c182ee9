/*
 * Drives the multi reader and issue calls of the scan, garment, stock room and delivery managers
 * in the order the screens make them, against the running server with admin rights, and checks the
 * outcome with SQL. Helpers seed garments on ScanTest's master data, make multi read batches and
 * build an approved pool work order. Each test uses ids of its own range, so the tests do not meet
 * each other's rows. A read follows the screens' order: a batch is created, tags are registered on
 * it, the procedure runs when confirmation is needed, and the batch is deleted. Issues are checked
 * before they are processed.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.NoDataFoundException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * The multi reader's screens, through the calls they make in order: garments go out to the customer
 * and come back in a batch read by the reader (MultiReadScanDialog of OutScanForm and InScanForm),
 * new pool garments are read and issued on a work order line (JIssuePoolItemMultiRead), the
 * delivered quantities of a shipped delivery note are adjusted (JMultiReadShipment with its
 * MultiReadShipmentAdjustmentsDialog); a code that no garment has is unknown on the outscan.
 */
class IssueTest {

	/**
	 * Returns the first column of the first row as a long, such as a count or a looked-up id. The
	 * result of rs.next() is not checked, so the query must give a row.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Garments of the wearer of ScanTest's master data, in the plant (stay 30). */
	private static void garments(Statement st, long... ids) throws Exception {
		// The master data comes first, so that the wearer employment, product, size and finishing
		// method 9401 the rows point at exist.
		ScanTest.masterData(st);
		// The status and the stay are looked up by their codes, because their ids are not fixed.
		long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 30");
		for (long id : ids) {
			// The primary ID is the id with five zeros in front, so garment 21501 is tag
			// 0000021501, the code the tests send. POOLITEM is 2, with a UNIQUEITEMNONPOOL row for
			// wearer employment 9401, while the pool garments issued later are checked with
			// POOLITEM 1.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (" + id + ", '00000" + id + "', 1, 1, 2, " + status + ", " + stay + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (" + id + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			// The link row takes the garment's id as its own, which is why delivery scans are
			// counted by UNIQUEITEM_LINK_ID with the same numbers.
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + id + ", " + id + ")");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (" + id + ", 9401, 'N', 'N')");
		}
	}

	private static long stayNr(Statement st, long id) throws Exception {
		// The stay number is compared, not its id: 30 while the garment is in the plant, 20 after
		// the outscan.
		return one(st, "select s.STAYNR from UNIQUEITEM u join STAY s on s.STAY_ID = u.STAY_ID where u.UNIQUEITEM_ID = " + id);
	}

	/** The batch MultiRead makes for the first tags read. */
	private static long newBatch(ProxyAppServer proxy, long wsID) throws Exception {
		// Each read gets a new batch, and its id goes to registerScannedTagsForMultiRead and the
		// procedure; the tests delete it afterwards.
		MultiReadScanBatch batch = new MultiReadScanBatch();
		batch.setBusinessUnit(new BusinessUnit(1));
		batch.setWorkstation(new Workstation(wsID));
		batch.setSystemUserID(proxy.getCurrentSysUserID());
		batch.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		// genericCreate returns the new batch's id.
		return proxy.getScanMgr().genericCreate(batch);
	}

	/**
	 * The two garments go out on one batch and come back on another, and the stay numbers show
	 * each move.
	 */
	@Test
	void garmentsAreReadOutToTheCustomerAndBackIn() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// masterData returns the workstation the batches are made on.
			wsID = ScanTest.masterData(st);
			garments(st, 21501, 21502);
		}
		IScanMgr scanMgr = proxy.getScanMgr();

		// out: the reader reads both garments on the outscan's multi read dialog (screen type 1)
		long batchID = newBatch(proxy, wsID);
		// the workstation confirms multi read scans: the tags are only identified (operation 1) until the user confirms
		assertEquals(0, scanMgr.registerScannedTagsForMultiRead(1, Arrays.asList("0000021501", "0000021502"), batchID, 1, 1, new HashMap(), false, false));
		// the dialog's table (MultiReadOutscanBatchContentsTable) shows what was read
		ArrayList contents = scanMgr.getAllContentsForOutscanBatch(batchID, false, true, false);
		// Both garments share customer, product and size, so they make one line with quantity 2.
		assertEquals(1, contents.size());
		MultiReadOutscanBatchContentsLine line = (MultiReadOutscanBatchContentsLine) contents.get(0);
		assertEquals(9401, line.getCustomerID());
		assertEquals(2, line.getQuantity());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The tags were only identified, so the garment is still in stay 30.
			assertEquals(30, stayNr(st, 21501));
		}
		// The user confirms and the out procedure runs on the batch: both garments move to stay 20
		// and each gets a delivery scan.
		scanMgr.doMultiReadProcedure(1, batchID, 2, null);
		// The batch is removed only after its procedure has run.
		scanMgr.genericDelete(batchID, MultiReadScanBatch.class);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(20, stayNr(st, 21501));
			assertEquals(20, stayNr(st, 21502));
			assertEquals(2, one(st, "select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID in (21501, 21502)"));
		}

		// in: both come back soiled on the inscan's dialog (screen type 2), which processes the tags as they are read
		// when the workstation does not confirm multi read scans (operation 3)
		batchID = newBatch(proxy, wsID);
		HashMap params = new HashMap();
		// The in scan date is passed as the string form of today's truncated date in its long
		// form.
		params.put("INSCANDATE", String.valueOf(ABSUtil.fromDateToLong(ABSUtil.getTruncSysdate())));
		assertEquals(0, scanMgr.registerScannedTagsForMultiRead(2, Arrays.asList("0000021501", "0000021502"), batchID, 1, 3, params, false, false));
		// No doMultiReadProcedure here: with operation 3 the registration itself brought both
		// garments back to stay 30.
		scanMgr.genericDelete(batchID, MultiReadScanBatch.class);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(30, stayNr(st, 21501));
			assertEquals(30, stayNr(st, 21502));
		}
	}

	/** An approved work order of the customer of ScanTest's master data for two pool garments (no wearer). */
	private static WorkOrderLine poolWorkOrder(ProxyAppServer proxy) throws Exception {
		// Each call inserts the supplier 21501 again, so the helper is used once per test.
		long approved;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			ScanTest.masterData(st);
			// Work order status code 10 is the approved status the issue is made on.
			approved = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '10'");
			// the product's supplier, from whom new garments are bought
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (21501, 'Weaver', 21501, 1, 9401, DATE '2026-01-01', DATE '2099-12-31')");
			st.execute("update PRODUCT set SUPPLIER_ID = 21501 where PRODUCT_ID = 9401");
		}
		ReasonCode reason = new ReasonCode();
		reason.setCode("POOL215");
		reason.setGarmentReason(true);
		// The reason code is created first, and its id is set on both the order and its line.
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999);
		wo.setCustomer(new Customer(9401));
		wo.setDistributionPoint(new DistributionPoint(9401));
		wo.setBusinessUnit(new BusinessUnit(1));
		wo.setStatus(new Status(approved));
		wo.setOrigin(1);
		wo.setReasonCode(reason);
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		wo.setRequestDate(today);
		wo.setEntryDate(today);
		wo.setNeededDate(today);
		WorkOrderLine line = new WorkOrderLine();
		line.setWorkOrder(wo);
		line.setProduct(new Product(9401));
		line.setSizeDefinition(new SizeDefinition(9401));
		line.setFinishingMethod(new FinishingMethod(9401));
		line.setRequestedGrade(new QualityGrade(1));
		line.setQuantityOrdered(2);
		line.setReasonCode(reason);
		// The 'I' flag has addWorkOrder insert the line together with the order.
		line.setDbFlag('I');
		ArrayList lines = new ArrayList();
		lines.add(line);
		wo.setAllWorkOrderLines(lines);
		// addWorkOrder returns only the order's id; the line's id is read from the table, which
		// works because the order has exactly one line.
		wo.setID(proxy.getGarmentMgr().addWorkOrder(wo));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			line.setID(one(st, "select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = " + wo.getID()));
		}
		return line;
	}

	/** The issue of the pool garments screen (JIssuePoolItemMultiRead, screen type 6) for the line: check or issue the tags read. */
	private static ArrayList issue(ProxyAppServer proxy, WorkOrderLine line, ArrayList codes, boolean validate, boolean process) throws Exception {
		// One call serves both steps: validate set checks the codes only, and process set issues
		// them. Customer, distribution point, product, size and finishing method are all 9401, and
		// the end date is ABSUtil.getABSMaxDate().
		return proxy.getScanMgr().processIDCodes(9401, line.getWorkOrder().getID(), line.getID(), 9401, 9401, 9401, line.getReasonCode().getID(), 1, 1,
				null, ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), false, false, false, codes, true, false, validate, process, null);
	}

	@Test
	void newPoolGarmentsAreReadAndIssuedOnAWorkOrderLine() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Garment 21511 exists, so its tag 0000021511 must be refused.
			garments(st, 21511);
		}
		WorkOrderLine line = poolWorkOrder(proxy);

		// the tags read are checked first: a tag of a garment that exists already is refused with its reason
		ArrayList codes = new ArrayList(Arrays.asList("0000021512", "0000021513", "0000021511"));
		// Check only: there is one result per code, in the order the codes were sent, so index 2
		// is the existing tag.
		ArrayList checked = issue(proxy, line, codes, true, false);
		assertEquals(3, checked.size());
		MultiReadDirectIssuePoolBatchContents known = (MultiReadDirectIssuePoolBatchContents) checked.get(2);
		assertEquals(false, known.isValidatedOK());
		assertEquals("IDCodeAlreadyExists", known.getErrorMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The check created no garment for the two new tags.
			assertEquals(0, one(st, "select count(*) from UNIQUEITEM where PRIMARYID in ('0000021512', '0000021513')"));
		}

		// the user confirms: the two new tags become pool garments of the customer on the work order line
		issue(proxy, line, new ArrayList(Arrays.asList("0000021512", "0000021513")), false, true);
		// Only the two new tags were processed; both now exist as pool garments, POOLITEM 1, of
		// product 9401.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(2, one(st, "select count(*) from UNIQUEITEM where PRIMARYID in ('0000021512', '0000021513') and POOLITEM = 1 and PRODUCT_ID = 9401"));
		}
	}

	/**
	 * A packing note with one line of three is corrected to two and then set in progress.
	 */
	@Test
	void theDeliveredQuantitiesOfAShipmentAreAdjusted() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			ScanTest.masterData(st);
			// The product is listed for the customer over the whole test period, with the same ids
			// as the note line below.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (21521, 9401, 9401, 9401, 9401, DATE '2026-01-01', DATE '2099-12-31')");
			// the product group the product screen gives every product
			st.execute("update PRODUCT set PRODUCTGROUP_ID = nvl(PRODUCTGROUP_ID, (select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = 'FLAT')) where PRODUCT_ID = 9401");
		}
		// the delivery note the garments are shipped on (JMultiReadShipment: its number typed in the search field)
		PackingNote note = new PackingNote();
		note.setCustomer(new Customer(9401));
		note.setDeliveryPoint(new DeliveryPoint(9401));
		note.setDeliveryDate(new java.sql.Date(System.currentTimeMillis()));
		note.setProcessBU(new BusinessUnit(1, "BU01"));
		note.setInvoiceBU(new BusinessUnit(1, "BU01"));
		// addPackingNote returns the note's id, which is set on the note so that its line points
		// at it.
		note.setID(proxy.getDeliveryMgr().addPackingNote(note));
		PackingNoteLine line = new PackingNoteLine();
		line.setPackingNote(note);
		line.setProduct(new Product(9401));
		line.setSizeDefinition(new SizeDefinition(9401));
		line.setFinishingMethod(new FinishingMethod(9401));
		line.setDeliveredAmount(3);
		proxy.getDeliveryMgr().addPackingNoteLine(line);
		proxy.getDeliveryMgr().updatePackingNote(note, true);
		// The note is read back from the server into the list the shipment calls below take.
		List<PackingNote> notes = new ArrayList<>(Arrays.asList(proxy.getDeliveryMgr().getPackingNote(note.getID())));

		// after the read, the adjustments dialog (MultiReadShipmentAdjustmentsTable) lists the lines of the note
		List<PackingNoteLine> lines = proxy.getDeliveryMgr().findPackingNoteLinesFromMultiplePackingNotes(notes);
		assertEquals(1, lines.size());
		assertEquals(3, lines.get(0).getDeliveredAmount());
		// two were delivered, not three: the user corrects the line and saves (MultiReadShipmentAdjustmentsDialog)
		lines.get(0).setDeliveredAmount(2);
		// The correction is saved per line, and reading the lines again shows 2.
		proxy.getDeliveryMgr().updatePackingNoteLine(lines.get(0));
		assertEquals(2, proxy.getDeliveryMgr().findPackingNoteLinesFromMultiplePackingNotes(notes).get(0).getDeliveredAmount());

		// F8: the note goes in progress before it is processed and printed
		proxy.getDeliveryMgr().updateStatusInProgressForPackingNotesMultiReadShipment(notes);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Status code 20 is compared as a number, because one() reads the CODE column with
			// getLong.
			assertEquals(20, one(st, "select s.CODE from PACKINGNOTE p join STATUS s on s.STATUS_ID = p.STATUS_ID where p.PACKINGNOTE_ID = " + note.getID()));
		}
	}

	@Test
	void anIDCodeThatNoGarmentHasIsUnknownOnTheOutscan() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Only the master data is seeded, so no garment has the code 0000021599.
			ScanTest.masterData(st);
		}
		// the screen (JGenericScanPanel.processException) shows "ID code unknown" for this exception
		assertThrows(NoDataFoundException.class, () -> proxy.getScanMgr().getUniqueItemInfoForScan("0000021599", 2, ABSUtil.fromDateToLong(null), -1L));
	}

	/**
	 * The issues give the items they issue a new garment ID code (JIssueWorkOrder, JWIIssueGarments, ScanService's
	 * issue from stock): the seeded garment range of the business unit generates them, 8 digits, one after another.
	 */
	@Test
	void theGarmentRangeOfTheBusinessUnitGeneratesIDCodes() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Business unit 1 with package type 1 must have a range marked to generate codes; the
		// backup test below queries the same pair.
		assertTrue(proxy.getScanMgr().existsIDCodeRangeMarkedForGenerateCodes(1, 1));
		String first = proxy.getScanMgr().generateIdCode(1);
		String next = proxy.getScanMgr().generateIdCode(1);
		// Eight digits, including leading zeros, because the code is matched as text.
		assertTrue(first.matches("[0-9]{8}"), first);
		// The codes are consecutive: a first code of 12345678 is followed by 12345679.
		assertEquals(Long.parseLong(first) + 1, Long.parseLong(next));
	}

	/**
	 * The range goes on after the database stand-in is started again: the sequence that counts it, made on its first
	 * use, is in the database as a new start reads it (a backup of it), past the code handed out. Before, it was made
	 * on a pooled connection without auto-commit, whose return rolled it back: after a restart the range began again
	 * and Issue garments directly gave a new garment a code that a garment already had.
	 */
	@Test
	void theGarmentRangeGoesOnAfterTheDatabaseIsStartedAgain() throws Exception {
		// A code is drawn first, so that the range's sequence exists before the backup is taken.
		long code = Long.parseLong(RunningServer.admin().getScanMgr().generateIdCode(1));
		File backup = new File(Files.createTempDirectory("backup").toFile(), "obvatia.zip");
		try (Connection con = RunningServer.database()) {
			// H2's BACKUP TO writes the database into the zip file.
			con.createStatement().execute("BACKUP TO '" + backup.getPath() + "'");
		}
		// Opening the zip as a new H2 database shows only what was written to disk, as a restart
		// would find it.
		try (Connection con = DriverManager.getConnection("jdbc:h2:zip:" + backup.getPath() + "!/obvatia", "obvatia", "obvatia");
				ResultSet rs = con.createStatement().executeQuery("select s.LAST_NUMBER from USER_SEQUENCES s, UNIQUEIDCONFIGURATION c "
						+ "where s.SEQUENCE_NAME = 'SEQ_IDCODE_' || c.UNIQUEIDCONFIGURATION_ID and c.BUSINESSUNIT_ID = 1 and c.PACKAGETYPE = 1 and c.GENERATEIDCODES = 'Y'")) {
			assertTrue(rs.next(), "no sequence of the range in the database");
			// LAST_NUMBER must be past the code handed out, so that a restart goes on after it.
			assertTrue(rs.getLong(1) > code, rs.getLong(1) + " <= " + code);
		}
	}

	/**
	 * JIssueWorkOrder / JWOIssueGarments "Assign" for an approved work order delivered from stock (PickListTest's order): the two
	 * non-unique shirts of the line are issued from the reservation the screen takes them from; the line is filled, the stock leaves
	 * the location booked on the line, its reservations are released, and the answer leads with the work order's new status (completed).
	 */
	@Test
	void aWorkOrderLineIsIssuedFromNonUniqueStock() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// PickListTest's helper and field are reached by reflection, since they are not accessible
		// from this package.
		Class<?> pickListTest = Class.forName("obvatia.bl.garment.PickListTest");
		java.lang.reflect.Method approvedOrder = pickListTest.getDeclaredMethod("approvedOrder", ProxyAppServer.class, long.class);
		approvedOrder.setAccessible(true);
		// approvedOrder is static, as the null target shows, and gets the proxy and 27001.
		WorkOrder wo = (WorkOrder) approvedOrder.invoke(null, proxy, 27001L);
		java.lang.reflect.Field shirt = pickListTest.getDeclaredField("shirtID");
		shirt.setAccessible(true);
		long shirtID = shirt.getLong(null);
		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		long stockQuantity;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// two more shirts on stock for this order, so that the other tests' stock stays as it is
			st.execute("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKRESERVATIONPERGRADE_ID = 20501");
			// The reservation and the stock both grow by 2, so the issue of two leaves the
			// quantities the other tests use as they were.
			st.execute("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + 2 where STOCKQUANTITY_ID = 20501");
			// Read after the increase: this is the figure the decrease of 2 is checked against.
			stockQuantity = one(st, "select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 20501");
			// the wearer's department with the customer's cost center, as the department screen gives it one
			st.execute("update DEPARTMENT set COSTCENTER_ID = 12001 where COSTCENTER_ID is null and DEPARTMENT_ID = (select DEPARTMENT_ID from DISTRIBUTIONPOINT "
					+ "where DISTRIBUTIONPOINT_ID = 12001)");
			// the shirts are picked at their location (the location type screen's picking location)
			st.execute("update LOCATIONTYPE set PICKINGLOCATION = 'Y' where LOCATIONTYPE_ID = 20501");
			// the shirts in the wearer's inventory, as the wearer inventory dialog keeps them
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
					+ "DATEINACTIVE, CHANGESPERWEEK, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, "
					+ "QTYTOBERETURNEDDECREASEMAX, QTYTOBERETURNEDDECREASEFREE, PERSONALIZEDGARMENT) values (27001, " + wo.getWearerEmployment().getID() + ", "
					+ shirtID + ", 12001, 1, DATE '2026-01-01', DATE '2099-12-31', 2, 2, 0, 0, 0, 0, 0, 0, 0, 'N')");
		}
		ArrayList orders = new ArrayList(Arrays.asList(wo));
		// Availability is determined for the order before its line is issued; the callback carries
		// 27001.
		proxy.getGarmentMgr().determineAvailability(new obvatia.callback.CallbackObject("27001"), orders, "WorkOrderStatusControl");

		// what the screen loads for the line: the wearer's inventory and the reservation it takes the shirts from
		obvatia.bl.garment.WearerInventory inventory = proxy.getGarmentMgr().getWearerInvMinInfoToIssue(wo.getWearerEmployment().getID(), shirtID, 12001);
		ArrayList reservations = proxy.getStockRoomMgr().getMixedStockReservationsPerGrade(20501, shirtID, 12001, true, true, wo.getCustomer().getID(), 99, -1,
				false, line.getID());
		// Exactly one reservation matches this line, and the screen orders the two shirts from it.
		assertEquals(1, reservations.size());
		((obvatia.bl.garment.StockReservationPerGrade) reservations.get(0)).setQtyNonUniqueOrdered(2);
		long today = ABSUtil.fromDateToLong(ABSUtil.getTruncSysdate());
		// The one reservation goes in with 2 ordered, and quantity 2 is passed as well. The first
		// element of the answer is the work order's new status id.
		ArrayList answer = proxy.getScanMgr().issueNonPoolItemFromStockWO(today, -1, inventory.getID(), line.getID(), Long.valueOf(wo.getID()),
				wo.getWearerEmployment().getID(), 1, false, line.getReasonCode().getID(), 1, 1, Integer.valueOf(1), today,
				ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), today, false, false, false, false, false, new ArrayList(), "", 2, new ArrayList(),
				new ArrayList(), -1, -1, false, false, 0d, false, today, null, null, null, reservations, false, false, 0, -1, new ArrayList(), 0, Long.valueOf(-1),
				-1, null, null, -1, false, -1, null, 0, null);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Work order status code 30 is the completed status.
			long completed = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '30'");
			assertEquals(completed, ((Number) answer.get(0)).longValue());
			assertEquals(completed, one(st, "select STATUS_ID from WORKORDER where WORKORDER_ID = " + wo.getID()));
			assertEquals(2, one(st, "select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = " + line.getID()));
			// Two non-unique shirts now hang on the wearer's inventory row.
			assertEquals(2, one(st, "select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = " + inventory.getID()));
			// The stock dropped by exactly the two shirts issued.
			assertEquals(stockQuantity - 2, one(st, "select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 20501"));
			// The stock transactions booked on the line sum to -2, one booking out for the two
			// shirts or several that add up to it.
			assertEquals(-2, one(st, "select sum(T.QUANTITY) from STOCKTRANSACTION T, WORKORDERSTOCKTRANSACTION W where W.STOCKTRANSACTION_ID = "
					+ "T.STOCKTRANSACTION_ID and W.WORKORDERLINE_ID = " + line.getID()));
			// No reservation of the line is left.
			assertEquals(0, one(st, "select count(*) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = " + line.getID()));
		}
	}

	/**
	 * The pool issue (JIssuePoolItem.issue) refuses an ID code that a garment has, as the multi-read's check of the codes read does,
	 * also on a work order line not coded uniquely (the screen sends the line's flag).
	 */
	@Test
	void aPoolGarmentIsNotIssuedWithTheIDCodeOfAnotherGarment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Garment 37201 carries the tag 0000037201, which is passed to issuePoolItem below.
			garments(st, 37201);
		}
		// Any Exception is caught and only its message is checked, so a wrapped failure still
		// passes.
		Exception e = assertThrows(Exception.class, () -> proxy.getScanMgr().issuePoolItem(false, true, false, 1, -1, -1, 9401, 9401, 9401, 9401, -1, 1, 1,
				"0000037201", -1, -1, null, ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), false, false, -1, false, false, 0, false,
				ABSUtil.fromDateToLong(null), null, false, null, 0, false, -1, -1, false, null, 0, -1, null, null, -999));
		// String.valueOf turns a null message into "null", which fails the assertion instead of
		// throwing a NullPointerException.
		assertTrue(String.valueOf(e.getMessage()).contains("ID code already exists"), e.getMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Still one garment with the tag, so the refused issue made none.
			assertEquals(1, one(st, "select count(*) from UNIQUEITEM where PRIMARYID = '0000037201'"));
		}
	}
}
