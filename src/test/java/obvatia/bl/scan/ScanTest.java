/*
 * Drives the scan manager of a running application server the way the scan screens do, after
 * seeding rows straight into its database over JDBC, and then reads the database back to check
 * what each scan wrote. Every test first calls masterData, which inserts the shared customer,
 * wearer, product and ID-configuration rows once per JVM and returns the workstation ID for the
 * count info. Each test then inserts its own item rows under IDs of its own, so the tests do not
 * touch each other's items. The server calls follow the screens' order: read the ID code with
 * getUniqueItemInfoForScan, pass the result to the local processScan helper, then make any
 * follow-up call such as storage, rewash or storing the counts.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.garment.Flag;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * A soiled garment of a wearer is scanned in on the inscan screen and delivered back on the
 * outscan screen: the calls the screens (JGenericScanPanel, InScanForm, OutScanForm) make, in order.
 */
class ScanTest {

	/** The ID code of the garment: ten digits, as the unique ID configuration of the garments has it. */
	private static final String CODE = "0000009401";

	/**
	 * Runs a query and returns the first column of its first row as a long. The result of
	 * rs.next() is not checked, so the query has to yield a row, and a SQL NULL comes back as 0.
	 * Code columns such as TRANSACTIONTYPE.CODE and STATUS.CODE are also read through getLong, so
	 * the tests compare them as numbers.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Set only after every master-data insert has run, so later tests in the same JVM skip
	 * inserting the same fixed IDs again; a failure partway leaves it false, and the next call
	 * starts the inserts over from the top.
	 */
	private static boolean masterDataInserted;

	/**
	 * The rows the customer, wearer, product and unique ID configuration screens would have made: a customer with a
	 * kitchen (delivery point, department, distribution point), a wearer working there, a product; returns the ID of
	 * the seeded workstation.
	 */
	static synchronized long masterData(Statement st) throws Exception {
		// The check and the set both happen inside the synchronized method, so tests running in
		// parallel still insert the master data only once.
		if (!masterDataInserted) {
			// Parents go in before the rows that refer to them: currency before customer, customer
			// and cost center before department, department and delivery point before distribution
			// point, and so on down to the link rows.
			st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, EXCHANGERATE) values (9401, 'EUW', 'Euro', 2, 1)");
			// LANGUAGE_ID 1 and DEFAULTBUSINESSUNIT_ID 1 refer to rows the database has to hold
			// already; of this customer's references, only the currency is inserted here.
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, "
					+ "DATEINACTIVE, DEPOSITSTOCKALLOWED, OUTSCANCONFIRMWEARERCHNG, FLATRATEDTYPECHARGE, CHARGEPRECHARGES, CHARGEWASHFIRSTISSUE, "
					+ "SWINGSUITDELIVERY, INSCANBASEDFORECAST) values (9401, 9401, 'Hospital West', 'HOSPITAL WEST', 1, 9401, 1, 'Y', DATE '2026-01-01', "
					+ "DATE '2099-12-31', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
			st.execute("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9401, 9401, 'KI', 'Kitchen')");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9401, 9401, 'K1', 'Kitchen')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, COSTCENTER_ID) values (9401, 9401, 1, 'Kitchen', 9401)");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
					+ "values (9401, 9401, 9401, 1, 'Kitchen', 'Y', 9401)");
			// The employment row places wearer number 12 in department, delivery point and
			// distribution point 9401, which is what ties garments with a UNIQUEITEMNONPOOL row to
			// this customer.
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL) "
					+ "values (9401, 9401, 12, 'Jan', 'Jan Kok', 'KOK', DATE '2026-01-01', DATE '2099-12-31', 'N')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, WEARERNUMBER, SEQUENCENUMBER) "
					+ "values (9401, 9401, 9401, 9401, 9401, 9401, 12, 1)");
			st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, TYPE) values (9401, 'W60', 1)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (9401, '52', 'Size 52', 'N', 'N')");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9401, 'HG')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, WASHINGPROCESS_ID, ACTIVE) "
					+ "values (9401, 'CHEF', 'Chef jacket', 9401, 9401, 'Y')");
			// The configuration the ID code check runs against: length 10, range '0000000001' to
			// '9999999999'. A code such as '0000009401' matches it because it also has length 10,
			// and for strings of equal length compareTo gives '0000000001' <= '0000009401' <=
			// '9999999999'.
			st.execute("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, IDLENGTH, IDFORMAT, MINIMUMRANGE, MAXIMUMRANGE, "
					+ "PACKAGETYPE, PRIMARYID, GENERATEIDCODES) values (9401, 1, 10, 1, '0000000001', '9999999999', 1, 'Y', 'N')");
			// the link rows the customer, wearer, product and item jobs write beside their rows
			st.execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9401, 9401, 9401, 'Hospital West')");
			st.execute("insert into DEPARTMENT_LINK (DEPARTMENT_LINK_ID, DEPARTMENT_ID, CUSTOMER_LINK_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9401, 9401, 9401, 1, 'Kitchen')");
			st.execute("insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
					+ "values (9401, 9401, 9401, 1, 'Kitchen')");
			// The link rows chain customer to department to distribution point to wearer
			// employment through their link IDs, all of them 9401.
			st.execute("insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_LINK_ID, SEQUENCENUMBER, WEARERNUMBER, "
					+ "WEARERNAME, WEARERSEARCHNAME) values (9401, 9401, 9401, 1, 12, 'Jan Kok', 'KOK')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (9401, 'CHEF', 9401)");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (9401, '52', 9401)");
			masterDataInserted = true;
		}
		// Looked up on every call, outside the flag, so each test gets the workstation ID even
		// when the inserts were skipped; nothing here inserts workstation WS01, so it has to exist
		// in the database already.
		return one(st, "select WORKSTATION_ID from WORKSTATION where CODE = 'WS01'");
	}

	/** The scan accepted, as JGenericScanPanel.processScan sends it (no flags, the planned or determined outgoing route). */
	private static ArrayList processScan(IScanMgr scanMgr, UniqueItemScanInfo uisi, int scanType, CountInfo countInfo) throws Exception {
		// Each route, date and stop argument comes from the planned fields when the scan info says
		// the outgoing route is planned, and from the determined fields otherwise. The flag list
		// is always empty and the accepted argument always true, while the customer container and
		// weight come from the count info and the scan info. The returned list holds the print
		// queues.
		return scanMgr.processScan(uisi.getId(), new ArrayList(), scanType, true, null, ABSUtil.fromDateToLong(null), -1L, -1L,
				ABSUtil.fromDateToLong(null), uisi.isOutgoingRouteIsPlanned() ? uisi.getPlannedOutRouteID() : uisi.getOutRouteID(),
				ABSUtil.fromDateToLong(uisi.isOutgoingRouteIsPlanned() ? uisi.getPlannedOutDate() : uisi.getOutRouteDate()),
				uisi.isOutgoingRouteIsPlanned() ? uisi.getPlannedOutStopID() : uisi.getOutStopID(), null, countInfo.getCustomerContainer(),
				uisi.getProductWeight());
	}

	@Test
	void aGarmentIsScannedInDeliveredAndSentBackToRewash() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		// The seed rows go in over a separate JDBC connection, which is closed before any server
		// call, so the server reads them through its own connection.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			wsID = masterData(st);
			// Status and stay IDs are looked up by type and code rather than written as numbers,
			// so the item row uses whatever IDs the database holds; this garment starts at stay
			// number 10.
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10");
			// POOLITEM 2 together with the UNIQUEITEMNONPOOL row below ties the garment to wearer
			// employment 9401. WASHESTOTAL starts at 3, so the inscan's wash count can be seen
			// going to 4.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (9401, '0000009401', 1, 1, 2, " + status + ", " + stay + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (9401, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			// The SCAN and DELIVERYSCAN rows checked later are keyed by this link ID, not by the
			// item ID; here both are 9401.
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (9401, 9401)");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) "
					+ "values (9401, 9401, 'N', 'N')");
		}
		IScanMgr scanMgr = proxy.getScanMgr();

		// the inscan screen opens (JGenericScanPanel constructor, scan type 1)
		ArrayList configurations = proxy.getConfigurationMgrHelper().getAllUniqueIdConfigurations(1, 1);
		// Count info of this workstation for scan type 1. Its totals are raised on the client and
		// reach the server only through updateCountInfo when the screen closes.
		CountInfo countInfo = proxy.getConfigurationMgr().getCountInfo(wsID, 1);
		scanMgr.getShowFlagsPerDialog(1);
		scanMgr.getFlagSoundsForDialog(1);
		proxy.getIntegerSettingValue("SCANMESSAGETIME");

		// the ID code field accepts codes of the garments' configuration only (JIDCodeField)
		assertTrue(configurations.stream().anyMatch(c -> ((UniqueIdConfiguration) c).getLength() == CODE.length()
				&& ((UniqueIdConfiguration) c).getMinimumRange().compareTo(CODE) <= 0 && ((UniqueIdConfiguration) c).getMaximumRange().compareTo(CODE) >= 0));

		// the ID code is read (scanPerformed)
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan(CODE, 1, ABSUtil.fromDateToLong(null), -1L);
		// what the inscan screen shows of it (InScanForm.actionIDCodeScanned)
		assertEquals(9401, uisi.getId());
		// The customer fields come through employment 9401: customer 9401, department number 1,
		// wearer number 12 and the wearer's full name.
		assertEquals(9401, uisi.getCustomerID());
		assertEquals(9401, uisi.getCustomerNumber());
		assertEquals("Hospital West", uisi.getCustomerName());
		assertEquals(1, uisi.getDepartmentNumber());
		// POOLITEM 2 reads back as not a pool item.
		assertEquals(false, uisi.isPoolItem());
		assertEquals(12, uisi.getWearerConsNumber());
		assertEquals("Jan Kok", uisi.getWearerConsDescription());
		assertEquals("CHEF", uisi.getProductCode());
		// Still 3, because reading the code does not count a wash; the wash is counted once
		// processScan runs.
		assertEquals(3, uisi.getWashes());
		// Each accepted scan raises the batch and day totals by one on the client.
		countInfo.setBatchTotal(countInfo.getBatchTotal() + 1);
		countInfo.setDayTotal(countInfo.getDayTotal() + 1);
		// The max-washes auto flag is tried only when this setting is 0. The flags are refreshed
		// only when that flag exists and attachMaxXXWashesFlag returns true; otherwise uisi keeps
		// the flags it was read with.
		int useTreatmentCheck = proxy.getIntegerSettingValue("USETREATMENTCHECK");
		if (useTreatmentCheck == 0) {
			Flag maxWashes = scanMgr.getAutoFlag(6);
			if (maxWashes != null && scanMgr.attachMaxXXWashesFlag(uisi.getId(), 1))
				uisi.setFlags(scanMgr.getAndRefreshUniqueItemFlagsPerDialog(uisi.getId(), 1));
		}
		// Scan type 1 is the inscan; the print queues it returns go straight to label printing, as
		// on the screen.
		ArrayList printQueues = processScan(scanMgr, uisi, 1, countInfo);
		proxy.printLabelDirectly(printQueues);
		// the label of the item is printed again (F6, JGenericScanPanel.reprintLabel)
		UniqueItem item = (UniqueItem) scanMgr.getUniqueItem(CODE, false, false);
		assertEquals(9401, item.getID());

		// the screen closes (actionDestroy): the counts of the workstation are kept
		proxy.getConfigurationMgr().updateCountInfo(countInfo);
		// Reading the count info again after updateCountInfo gives back the client's day total,
		// which shows the total was stored.
		assertEquals(countInfo.getDayTotal(), proxy.getConfigurationMgr().getCountInfo(wsID, 1).getDayTotal());

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// After the inscan there is one scan row for the link ID, with transaction type code
			// 1.
			assertEquals(1, one(st, "select count(*) from SCAN where UNIQUEITEM_LINK_ID = 9401"));
			assertEquals(1, one(st, "select T.CODE from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID and S.UNIQUEITEM_LINK_ID = 9401"));
			// in the plant now, and washed once more (the washes are counted at the inscan: COUNTWASHESAT I)
			assertEquals(30, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 9401"));
			assertEquals(4, one(st, "select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 9401"));
		}

		// the outscan screen opens (JGenericScanPanel and OutScanForm constructors, scan type 2)
		proxy.getConfigurationMgrHelper().getAllUniqueIdConfigurations(1, 1);
		// A fresh count info for scan type 2, since the inscan's count info is not reused. Its
		// current batch number sets scan mode 0 on the scan manager before any code is read.
		countInfo = proxy.getConfigurationMgr().getCountInfo(wsID, 2);
		scanMgr.setScanMode(0, countInfo.getCurrentBatchNo());

		// the ID code is read
		uisi = scanMgr.getUniqueItemInfoForScan(CODE, 2, ABSUtil.fromDateToLong(null), -1L);
		// Reading the same code for scan type 2 finds the same item and customer.
		assertEquals(9401, uisi.getId());
		assertEquals(9401, uisi.getCustomerID());
		// The same count and flag steps as the inscan, this time for scan type 2.
		countInfo.setBatchTotal(countInfo.getBatchTotal() + 1);
		countInfo.setDayTotal(countInfo.getDayTotal() + 1);
		useTreatmentCheck = proxy.getIntegerSettingValue("USETREATMENTCHECK");
		if (useTreatmentCheck == 0) {
			Flag maxWashes = scanMgr.getAutoFlag(6);
			if (maxWashes != null && scanMgr.attachMaxXXWashesFlag(uisi.getId(), 2))
				uisi.setFlags(scanMgr.getAndRefreshUniqueItemFlagsPerDialog(uisi.getId(), 2));
		}
		// The outscan takes its route, date and stop from the scan info through the helper.
		// updateCountInfo follows at once, because no screen close is played here.
		printQueues = processScan(scanMgr, uisi, 2, countInfo);
		proxy.printLabelDirectly(printQueues);
		proxy.getConfigurationMgr().updateCountInfo(countInfo);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two scan rows now, one of them with transaction type code 2. The stay number goes
			// from 30 to 20, and one delivery scan is written.
			assertEquals(2, one(st, "select count(*) from SCAN where UNIQUEITEM_LINK_ID = 9401"));
			assertEquals(1, one(st, "select count(*) from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
					+ "and S.UNIQUEITEM_LINK_ID = 9401 and T.CODE = '2'"));
			// delivered to the wearer's distribution point: back at the customer
			assertEquals(20, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 9401"));
			assertEquals(1, one(st, "select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 9401"));
		}

		// the operator sends the item scanned back to be washed again (OutScanForm, Rewash)
		scanMgr.rewashFromOutscanSortBatch(uisi.getPrimaryID());
		// Rewash is called with the primary ID of the item last read on the outscan. It moves the
		// stay number from 20 back to 30, removes the delivery scan and adds a scan with
		// transaction type code 0.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// back in the plant, the delivery undone, the undo registered as a scan of its own
			assertEquals(30, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 9401"));
			assertEquals(0, one(st, "select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 9401"));
			assertEquals(1, one(st, "select count(*) from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
					+ "and S.UNIQUEITEM_LINK_ID = 9401 and T.CODE = '0'"));
		}
	}

	@Test
	void aPoolItemOfAConsumptionPointIsScannedInButNotOut() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			wsID = masterData(st);
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			// This item starts at stay number 20 rather than 10.
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20");
			// POOLITEM 1, no UNIQUEITEMNONPOOL row, and distribution point 9401 on the item
			// itself: among the rows seeded here, that column is the item's only tie to customer
			// 9401.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (9402, '0000009402', 1, 1, 1, " + status + ", " + stay + ", 9401, 9401, 9401, 9401, 0, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (9402, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (9402, 9402)");
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		// Only the inscan count info is fetched; this test neither raises its totals nor stores
		// them.
		CountInfo countInfo = proxy.getConfigurationMgr().getCountInfo(wsID, 1);
		// scanned in on a date chosen on the screen (JGenericScanPanel.setDateForInscan)
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan("0000009402", 1, ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), -1L);
		// Scanned in on the chosen date, the item reads as a pool item of customer 9401, with
		// wearer/consumption number 1, the same number as the seeded department and distribution
		// point.
		assertTrue(uisi.isPoolItem());
		assertEquals(9401, uisi.getCustomerID());
		assertEquals(1, uisi.getWearerConsNumber());
		// Processed as an inscan, the item gets one scan row and moves from stay number 20 to 30.
		processScan(scanMgr, uisi, 1, countInfo);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(1, one(st, "select count(*) from SCAN where UNIQUEITEM_LINK_ID = 9402"));
			assertEquals(30, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 9402"));
		}
		// pool items go out on delivery notes: the outscan screen refuses them
		assertThrows(ScanException.class, () -> scanMgr.getUniqueItemInfoForScan("0000009402", 2, 0L, -1L));
	}

	@Test
	void aMatOfACustomerIsStoredInAFreeActiveStockLocation() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			wsID = masterData(st);
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			// The mats start at stay number 10.
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10");
			// a mat kept in active stock (product screen), back from the customer it belongs to
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, WASHINGPROCESS_ID, ACTIVE, STOREACTIVESTOCKLOCATION) "
					+ "values (77101, 'MAT77101', 'Mat', 77101, 9401, 'Y', 'Y')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (77101, 'MAT77101', 77101)");
			// two mats, two locations (M-1, M-2)
			for (int id = 77101; id <= 77102; id++) {
				// PRIMARYID is '00000' plus the ID, so 77101 gives '0000077101', ten digits inside
				// the configuration's range. RELATEDCUSTOMER_ID 9401 ties each mat to the
				// customer.
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, RELATEDCUSTOMER_ID, STATUS_ID, STAY_ID, "
						+ "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
						+ "values (" + id + ", '00000" + id + "', 1, 1, 1, 9401, " + status + ", " + stay + ", 77101, 9401, 9401, 3, 0, 0, 'N', 'N')");
				st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
						+ "values (" + id + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
				st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + id + ", " + id + ")");
				// The location is the ID less 77100, so 77101 gets '1' and 77102 gets '2'. Both
				// are in section M with the same priority 1, so which one is offered depends on
				// which is free.
				st.execute("insert into ACTIVESTOCKLOCATION (ACTIVESTOCKLOCATION_ID, SECTION, LOCATION, PRIORITY) values (" + id + ", 'M', '" + (id - 77100) + "', 1)");
			}
			// delivered to the customer's kitchen by a standard delivery line
			st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (77101, 9401, 77101, 9401, 9401)");
			// The standard delivery line links the mat product to the kitchen's distribution point
			// through the product-list row above.
			st.execute("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (77101, 77101, DATE '2026-01-01', DATE '2099-12-31')");
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		// the storage scan of the mat storage station (StorageScanDialog, scan type 14)
		CountInfo countInfo = proxy.getConfigurationMgr().getCountInfo(wsID, 14);
		// Scan type 14 is the storage scan. Both mats share one count info, which this test never
		// stores.
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan("0000077101", 14, ABSUtil.fromDateToLong(null), -1L);
		processScan(scanMgr, uisi, 14, countInfo);
		// The location is determined only after processScan. It is then passed to
		// processStorageScan with an empty flag list, which records it on the item.
		ActiveStockLocation location = scanMgr.determineActiveStockLocation(uisi.getId());
		scanMgr.processStorageScan(uisi.getId(), new ArrayList(), location);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The item now holds the offered location, stay number 34 and one scan with
			// transaction type code 7.
			assertEquals(location.getID(), one(st, "select ACTIVESTOCKLOCATION_ID from UNIQUEITEM where UNIQUEITEM_ID = 77101"));
			assertEquals(34, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 77101"));
			assertEquals(7, one(st, "select T.CODE from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
					+ "and S.UNIQUEITEM_LINK_ID = 77101"));
		}
		// the second mat is not offered the location the first is stored in
		uisi = scanMgr.getUniqueItemInfoForScan("0000077102", 14, ABSUtil.fromDateToLong(null), -1L);
		// The second mat is only processed and offered a location, never stored. It gets location
		// 77102 because the first mat now holds 77101.
		processScan(scanMgr, uisi, 14, countInfo);
		assertEquals(77102, scanMgr.determineActiveStockLocation(uisi.getId()).getID());
	}

	@Test
	void aStoredMatIsScannedOutOnTheDeliveryOfItsRouteControl() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			wsID = masterData(st);
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			// This mat starts at stay number 34, where the storage scan leaves a mat.
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 34");
			// the delivery note's customer as the customer screen makes it: its own master account, its flags written
			st.execute("update CUSTOMER set MASTERACCOUNT_ID = CUSTOMER_ID, PAYMENTMETHOD = 1, SPLITINVOICES = 0, TAXABLE = 'Y', PASSERBYCUSTOMER = 'N', WEEKLYMININVAMOUNT = 'N', CHARGELOSSCHARGE = 'N', "
					+ "OCCUPANCYFROMSTOCKCOUNT = 'N', SOILCOUNT = 'N', INTERNETORDERING = 'N', IMPORTOCCUPANCYHHT = 'N', "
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
					+ "SPLITINVOICESPERACTIVITY = 'N', CHARGESERVICECOSTS = 'N', MININVOICEPERSPLITGROUP = 'N' where CUSTOMER_ID = 9401");
			// The product is both kept in active stock and marked UNIQUEPOOLITEM. The item has
			// neither RELATEDCUSTOMER_ID nor a wearer, so only the delivery chosen below links it
			// to the customer.
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, WASHINGPROCESS_ID, ACTIVE, STOREACTIVESTOCKLOCATION, UNIQUEPOOLITEM) "
					+ "values (77201, 'MAT77201', 'Mat', 77201, 9401, 'Y', 'Y', 'Y')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (77201, 'MAT77201', 77201)");
			// a mat stored on location M-21 by the storage scan
			st.execute("insert into ACTIVESTOCKLOCATION (ACTIVESTOCKLOCATION_ID, SECTION, LOCATION, PRIORITY) values (77201, 'M', '21', 1)");
			// ACTIVESTOCKLOCATION_ID 77201 puts the mat on location M-21.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK, ACTIVESTOCKLOCATION_ID) "
					+ "values (77201, '0000077201', 1, 1, 1, " + status + ", " + stay + ", 77201, 9401, 9401, 3, 0, 0, 'N', 'N', 77201)");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (77201, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (77201, 77201)");
			// the kitchen's delivery note on the route of today asks for two mats
			st.execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (77201, 72, 'Mats', 1, 3, 'Y')");
			// Route control 77201 is for the current date. The packing note below belongs to it,
			// with stop number 3 for the kitchen's distribution and delivery points.
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, PACKINGSTATUS, ROUTESETTLEMENTPRINTED, "
					+ "ACTIVESTOCKCOMPLETED, BULKPUTUPROUTECOMPLETED) values (77201, 77201, 1, CURRENT_DATE, CURRENT_DATE, 1, 'N', 'N', 'N')");
			// The insert selects the ID of packing-note status code 10, so no status ID is
			// hard-coded; the outscan later moves the note to code 20.
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, ROUTECONTROL_ID, STOPNUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, DELIVERYDATE, "
					+ "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUS_ID) select 77201, 77201, 77201, 3, 9401, 9401, CURRENT_DATE, 1, 1, STATUS_ID "
					+ "from STATUS where STATUSTYPE = 'PN' and CODE = '10'");
			// The line asks for 2 mats and has 0 delivered; the outscan of one mat should raise
			// the delivered amount to 1.
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDAMOUNT, DELIVEREDAMOUNT) "
					+ "values (77201, 77201, 77201, 9401, 9401, 2, 0)");
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		// the mat station's outscan from storage (OutscanDialog, mode 1): the route control's deliveries, one chosen
		ArrayList deliveries = scanMgr.getActiveStockDeliveries(77201, 1);
		assertEquals(1, deliveries.size());
		ActiveStockDelivery delivery = (ActiveStockDelivery) deliveries.get(0);
		assertEquals(3, delivery.getStopNumber());
		// Asking again still returns one delivery, so a repeated lookup yields no second delivery.
		assertEquals(1, scanMgr.getActiveStockDeliveries(77201, 1).size());
		// The chosen delivery is set before the code is read for scan type 15, as the dialog does,
		// so the outscan books the mat on that delivery.
		scanMgr.setActiveStockOutscanDelivery(delivery.getID(), 1);
		CountInfo countInfo = proxy.getConfigurationMgr().getCountInfo(wsID, 15);
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan("0000077201", 15, ABSUtil.fromDateToLong(null), -1L);
		processScan(scanMgr, uisi, 15, countInfo);

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// One mat out: the active-stock delivery shows 1 delivered and a detail row names the
			// code with its old location. The item's location is cleared and its stay number goes
			// from 34 to 20. A delivery scan points at the packing note, the line's delivered
			// amount goes from 0 to 1, and the note's status code goes from 10 to 20.
			assertEquals(1, one(st, "select QUANTITYDELIVERED from ACTIVESTOCKDELIVERY where PACKINGNOTELINE_ID = 77201"));
			assertEquals(1, one(st, "select count(*) from ACTIVESTOCKDELIVERYDETAIL where UNIQUEID = '0000077201' and ACTIVESTOCKLOCATION_ID = 77201"));
			assertEquals(1, one(st, "select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 77201 and ACTIVESTOCKLOCATION_ID is null"));
			assertEquals(20, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 77201"));
			assertEquals(1, one(st, "select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 77201 and PACKINGNOTE_ID = 77201"));
			assertEquals(1, one(st, "select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 77201"));
			assertEquals(20, one(st, "select S.CODE from PACKINGNOTE P, STATUS S where S.STATUS_ID = P.STATUS_ID and P.PACKINGNOTE_ID = 77201"));
		}
	}

	@Test
	void theInscanScreenShowsTheStatusAndStayOfTheItem() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			masterData(st);
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (81001, '0000081001', 1, 1, 2, " + status + ", " + stay + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (81001, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (81001, 81001)");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (81001, 9401, 'N', 'N')");
		}
		// the ID code read on the inscan screen: its Status and Last stay fields (InScanForm.actionIDCodeScanned)
		UniqueItemScanInfo uisi = proxy.getScanMgr().getUniqueItemInfoForScan("0000081001", 1, ABSUtil.fromDateToLong(null), -1L);
		// In the seeded database, status code 20 of type UI reads as "In circulation" and stay
		// number 10 as "In plant".
		assertEquals("In circulation", uisi.getStatusDescription());
		assertEquals("In plant", uisi.getStayDescription());
	}

	/**
	 * The outscan screen reads a garment that was scanned out an hour ago: it is refused within the hours of the
	 * plant's OUTSCANALLOWHOURINTERVAL (ScanProceduresHelper.getUniqueItemForOutScan), not scanned out again.
	 */
	@Test
	void aGarmentScannedOutIsNotScannedOutAgainWithinTheHoursOfTheSetting() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			masterData(st);
			// LASTOUTSCANDATE is set to one hour before the current timestamp, and the garment is
			// already at stay number 20.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK, LASTOUTSCANDATE) "
					+ "values (37101, '0000037101', 1, 1, 2, " + one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'") + ", "
					+ one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20") + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N', DATEADD('HOUR', -1, CURRENT_TIMESTAMP))");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (37101, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (37101, 37101)");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (37101, 9401, 'N', 'N')");
		}
		// Reading the code for the outscan must throw. The assertion accepts any Exception, but
		// the cast to ScanException below fails the test with a ClassCastException if another type
		// is thrown.
		Exception e = assertThrows(Exception.class, () -> proxy.getScanMgr().getUniqueItemInfoForScan("0000037101", 2, ABSUtil.fromDateToLong(null), -1L));
		// String.valueOf stops a null message from throwing here, so a missing text fails the test
		// through the assertion.
		assertTrue(String.valueOf(e.getMessage()).contains("scanned less than 24"), e.getMessage());
		// without an out route the message names none ("0 null"); the screen shows the garment's status and stay
		assertTrue(!e.getMessage().contains("null"), e.getMessage());
		// The scan info of the refused garment travels on the exception, so the screen can still
		// show its status and stay.
		UniqueItemScanInfo shown = ((ScanException) e).getUiScanInfo();
		assertEquals("In circulation", shown.getStatusDescription());
		// The stay shown is the seeded stay number 20.
		assertEquals("Delivered to the customer", shown.getStayDescription());
	}
}
