/*
 * Checks rules the scan manager applies, each against seeded rows: residual value by weeks in
 * circulation, the customer relation of a pool issue on a work order, what a processed scan
 * stores, the grades kept on an issue from stock, and the missing items report. Tests seed with
 * plain SQL, often on top of ScanTest.masterData or fixtures taken by reflection from PickListTest
 * and WearerItemTest. They then call the admin proxy's managers and read results back through the
 * managers or with fresh SQL. garment builds a complete non-pool garment of wearer employment
 * 9401, and one reads single numbers back.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;
import obvatia.util.ABSUtil;

/**
 * The rules the scan jobs rest on, as the scan procedures and screens read them.
 */
class ScanRulesTest {

	/**
	 * Same single-value reader as in the other scan tests: the first column of the first row as a
	 * long. Every query passed in must return a row, since next() is not checked.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A garment of the wearer of ScanTest, issued daysAgo days ago after daysBefore days in an earlier issue. */
	private static void garment(Statement st, long id, int daysBefore, int daysAgo) throws Exception {
		// Looks up status code 20 and stay 30 of stay type 1 by their codes rather than by ID. The
		// primary ID is '00000' followed by the ID, so 63001 gives 0000063001. The garment is
		// always product 63001, so the caller must seed that product first.
		long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 30");
		st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
				+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
				+ "values (" + id + ", '00000" + id + "', 1, 1, 2, " + status + ", " + stay + ", 63001, 9401, 9401, 30, 0, 0, 'N', 'N')");
		// LASTISSUEDATE is today minus daysAgo through DATEADD, and DAYSINCIRCPREVISSUE is
		// daysBefore. The residual value test expects these two periods to be added together.
		st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, DAYSINCIRCPREVISSUE, NUMBEROFISSUES, TEMPORARYID, "
				+ "LOSSCHARGEINVOICELINE_ID) values (" + id + ", DATE '2024-01-05', DATE '2024-01-10', DATEADD('DAY', -" + daysAgo + ", CURRENT_DATE), " + daysBefore
				+ ", 2, 'N', 0)");
		// The link row and the non-pool row tie the garment to wearer employment 9401.
		st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + id + ", " + id + ")");
		st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (" + id + ", 9401, 'N', 'N')");
	}

	/**
	 * The residual value of a garment (return to stock, rag, sale): the weeks in circulation are the days of the
	 * earlier issues and those since the last issue, the product line without a finishing method holds the scheme,
	 * and an age past every range of the scheme is worth nothing.
	 */
	@Test
	void residualValueCountsTheWeeksInCirculation() throws Exception {
		// Seeds one product whose scheme has a single range, weeks 0 to 52, falling from 100 % to
		// 48 %. The scheme is hung on the customer's product line for that product, and two
		// garments of the product are valued.
		IScanMgr scanMgr = RunningServer.admin().getScanMgr();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			ScanTest.masterData(st);
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, WASHINGPROCESS_ID, ACTIVE) values (63001, 'RV63001', 'Coat', 63001, 9401, 'Y')");
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID) values (63001, 'RV63001', 63001)");
			st.execute("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS) values (63001, 'RV63001', 1)");
			st.execute("insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, RANGESTART, RANGEEND, STARTPERCENTAGE, "
					+ "ENDPERCENTAGE, FIXEDPERCENTAGE) values (63001, 63001, 0, 52, 100, 48, 0)");
			// Customer 9401 and size 9401 come from the master data. The line sets no
			// FINISHINGMETHOD_ID column.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, DATEINACTIVE, "
					+ "RESIDUALVALUESCHEME_ID) values (63001, 9401, 63001, 9401, DATE '2024-01-01', DATE '2099-12-31', 63001)");
			// First garment: 14 days of earlier issues plus 56 days since the last issue, 70 days
			// in all. Second garment: 0 plus 420 days.
			garment(st, 63001, 14, 56);
			garment(st, 63002, 0, 420);
		}
		long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
		// 14 + 56 days: 10 weeks, on the line from 100 % to 48 % over weeks 0 to 52
		ArrayList value = scanMgr.getResidualValueWithLinearDepreciation(scanMgr.getUniqueItemForReturnToStock("0000063001"), today);
		// Worked through, 70 / 7 = 10 weeks, and 100 - (100 - 48) x 10 / 52 = 100 - 10 = 90. The
		// first element is expected to be 52, the same as the range end seeded above.
		assertEquals(52, value.get(0));
		assertEquals(90.0, (Double) value.get(1), 0.001);
		// 60 weeks: past the scheme
		value = scanMgr.getResidualValueWithLinearDepreciation(scanMgr.getUniqueItemForReturnToStock("0000063002"), today);
		// 420 / 7 = 60 weeks lies beyond week 52, where the only range ends, so the value is 0.
		assertEquals(0.0, (Double) value.get(1), 0.001);
	}

	/**
	 * JIssuePoolItem: a pool garment issued on a work order line (PickListTest's order) becomes related to the order's
	 * customer, and its issue history line is customer related, as the other histories of an item with a related customer
	 * and the stock queries (PDIssueHistory.getMaxAssignDate) have it.
	 */
	@Test
	void aPoolGarmentIssuedForACustomerIsIssuedCustomerRelated() throws Exception {
		// Takes PickListTest's approved work order and shirt product by reflection, because
		// approvedOrder and shirtID are private there. The order's first line supplies the line ID
		// and the reason code for the issue.
		ProxyAppServer proxy = RunningServer.admin();
		Class<?> pickListTest = Class.forName("obvatia.bl.garment.PickListTest");
		java.lang.reflect.Method approvedOrder = pickListTest.getDeclaredMethod("approvedOrder", ProxyAppServer.class, long.class);
		approvedOrder.setAccessible(true);
		// invoke with a null target works because approvedOrder is static; 63001L is passed as its
		// argument.
		WorkOrder wo = (WorkOrder) approvedOrder.invoke(null, proxy, 63001L);
		java.lang.reflect.Field shirt = pickListTest.getDeclaredField("shirtID");
		shirt.setAccessible(true);
		long shirtID = shirt.getLong(null);
		WorkOrderLine line = (WorkOrderLine) wo.getAllWorkOrderLines().get(0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the shirt's supplier, as the product screen keeps it: the new garment takes its currency
			st.execute("insert into SUPPLIER (SUPPLIER_ID, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE) values (63001, 'Shirt Mill', 63001, 0, 1000, "
					+ "DATE '2000-01-01', DATE '2999-12-31')");
			// The update only fills in a missing supplier, so a supplier the shirt already has
			// stays as it is.
			st.execute("update PRODUCT set SUPPLIER_ID = 63001 where SUPPLIER_ID is null and PRODUCT_ID = " + shirtID);
		}
		// Issues ID code 0000063101 on the order, its line, the order's customer and the shirt,
		// with the maximum ABS date. The other arguments are passed as they stand.
		proxy.getScanMgr().issuePoolItem(true, false, false, 1, wo.getID(), line.getID(), wo.getCustomer().getID(), shirtID, 12001, 1,
				line.getReasonCode().getID(), 1, 1, "0000063101", -1, -1, null, ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()), false, false, -1, false, false,
				0, false, ABSUtil.fromDateToLong(null), null, false, null, 0, false, -1, -1, false, null, 0, -1, null, null, -999);
		// Joins the history line to the garment by primary ID. next() is not checked, so the
		// assertions rely on the issue having written a history line.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select U.RELATEDCUSTOMER_ID, H.CUSTOMERRELATED from ISSUEHISTORY H, UNIQUEITEM U "
						+ "where U.PRIMARYID = H.PRIMARYID and H.PRIMARYID = '0000063101'")) {
			rs.next();
			assertEquals(wo.getCustomer().getID(), rs.getLong(1));
			assertEquals("Y", rs.getString(2));
		}
	}

	/**
	 * The inscan of a wearer's garment (ScanTest's customer) is kept with the workstation, the customer and the wearer,
	 * as the scans tab of the unique item screen (ScanTable) lists them.
	 */
	@Test
	void aScanKeepsItsWorkstationCustomerAndWearer() throws Exception {
		// Seeds a wearer's garment with status 20 and stay 10 and fetches its scan info. It runs
		// processScan with the route, stop and weight from that info and the customer container
		// from the workstation's count info. The stored Scan is then checked through the manager
		// and by SQL.
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// masterData returns the workstation ID that getCountInfo needs.
			wsID = ScanTest.masterData(st);
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (63201, '0000063201', 1, 1, 2, " + status + ", " + stay + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (63201, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (63201, 63201)");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (63201, 9401, 'N', 'N')");
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		CountInfo countInfo = proxy.getConfigurationMgr().getCountInfo(wsID, 1);
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan("0000063201", 1, ABSUtil.fromDateToLong(null), -1L);
		scanMgr.processScan(uisi.getId(), new ArrayList(), 1, true, null, ABSUtil.fromDateToLong(null), -1L, -1L, ABSUtil.fromDateToLong(null),
				uisi.getOutRouteID(), ABSUtil.fromDateToLong(uisi.getOutRouteDate()), uisi.getOutStopID(), null, countInfo.getCustomerContainer(),
				uisi.getProductWeight());

		// Loads the scans of garment link 63201 through the generic loader. Exactly one must
		// exist, so processScan wrote a single row.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("uniqueItemLink", 1, Long.valueOf(63201), 9);
		ArrayList scans = scanMgr.genericGetAll(sc, Scan.class);
		assertEquals(1, scans.size());
		Scan scan = (Scan) scans.get(0);
		assertEquals("WS01", scan.getScanStation());
		assertEquals(9401, scan.getCustomerLink().getCustomerNumber());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The wearer link is read by SQL as the raw WEAREREMPLOYMENT_LINK_ID column, which
			// must be 9401.
			assertEquals(9401, one(st, "select WEAREREMPLOYMENT_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = 63201"));
			// the stay and the status the scan left the garment in, each its own
			assertEquals(one(st, "select STAY_ID from SCAN where UNIQUEITEM_LINK_ID = 63201"), scan.getStay().getID());
			// Stay and status are each compared with their own column of the same row. A Scan
			// whose stay and status were filled from the wrong columns would therefore fail.
			assertEquals(one(st, "select STATUS_ID from SCAN where UNIQUEITEM_LINK_ID = 63201"), scan.getStatus().getID());
		}
	}
	/**
	 * JWIIssueGarments, issue from unique stock: a used garment on stock is issued to the wearer (WearerItemTest's inventory line)
	 * who asked for a new one. Its issue history line keeps the grade asked for and the grade it went out in (the garment's own),
	 * which the stock status run (StatusQuoScheduledProcess) counts as a new or a used issue.
	 */
	@Test
	void aGarmentIssuedFromUniqueStockIsIssuedInItsOwnGrade() throws Exception {
		// Runs WearerItemTest's private rows seeding by reflection, then adds a used grade, a
		// stockroom location and a stock garment in that grade. The garment is then issued against
		// a request for grade 1.
		ProxyAppServer proxy = RunningServer.admin();
		java.lang.reflect.Method rows = WearerItemTest.class.getDeclaredMethod("rows", Statement.class);
		rows.setAccessible(true);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			rows.invoke(null, st);
			// NEWGARMENT 'N' makes grade 67001 the used grade the garment holds.
			st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, DEFECTITEM, NEWGARMENT, STOCKVALUATIONMETHOD) values (67001, 'USED67001', 67, 'N', 'N', 0)");
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (67001, 'SR67001', 'Used stock', 1)");
			st.execute("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, ACTIVE, PRIORITY) values (67001, 'ST67001', 'Y', 1)");
			st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONTYPE_ID, LOCATIONCODE, OVERFLOWLOCATION) values (67001, 67001, 67001, 'U-67001', 'N')");
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '10'");
			long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 10");
			// POOLITEM 0, status 10 and stay 10 describe the stock garment. Unlike the other
			// garments in these tests it gets no UNIQUEITEMNONPOOL row.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (67001, '0000067001', 1, 1, 0, " + status + ", " + stay + ", 9401, 9401, 9401, 20, 0, 0, 'N', 'N')");
			// The garment's own grade 67001 and its stockroom location 67001 are kept in its fixed
			// info.
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, "
					+ "LOSSCHARGEINVOICELINE_ID, QUALITYGRADE_ID, STOCKROOMLOCATION_ID) values (67001, DATE '2025-01-05', DATE '2025-01-10', DATE '2025-06-10', 1, 'N', 0, 67001, 67001)");
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (67001, 67001)");
		}
		long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
		long none = ABSUtil.fromDateToLong(null);
		// asked for: new (the seed's grade 1); the garment read from stock is used
		proxy.getScanMgr().issueNonPoolItemFromStock(today, -1L, 16001, 1, true, 16001, 1, 67001, Integer.valueOf(1), today, none, none, false, false, false, true,
				true, new ArrayList(), "0000067001", 1, null, null, -1L, -1L, new ArrayList(), false, 0, false, none, null, null, null, false, false, null, 9401, 9401,
				-1L, -1L, null, null);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// REQUESTEDGRADE_ID keeps the 1 that was asked for, and ISSUEGRADE_ID keeps the
			// garment's 67001, so the two differ when a used garment fills a request for a new
			// one.
			assertEquals(1, one(st, "select REQUESTEDGRADE_ID from ISSUEHISTORY where PRIMARYID = '0000067001'"));
			assertEquals(67001, one(st, "select ISSUEGRADE_ID from ISSUEHISTORY where PRIMARYID = '0000067001'"));
		}
	}

	/**
	 * The missing items report (ReportMissingItemsForm) with every range on "All" (" " to "ZZZZZZ", the stay "0") lists a
	 * garment of a customer without chain and without flags that was not scanned since the date.
	 */
	@Test
	void theMissingItemsReportOnAllListsAGarmentNotScannedSinceTheDate() throws Exception {
		// Seeds a garment of wearer employment 9401 last scanned on 2026-02-01 and runs the report
		// with the widest ranges and 2026-03-01 as the cut-off. 2026-02-01 is before the cut-off,
		// so the garment must be listed.
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			ScanTest.masterData(st);
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK, LASTSCANDATE) values (37401, "
					+ "'0000037401', 1, 1, 2, " + one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'") + ", "
					+ one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20") + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N', DATE '2026-02-01')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (37401, DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (37401, 9401, 'N', 'N')");
		}
		// Text ranges run from a space to ZZZZZZ and numbers go up to 999999. A space sorts before
		// digits and letters, so no seeded customer, wearer, product or size code falls outside.
		DTOMissingItemsParameters p = new DTOMissingItemsParameters();
		p.setMinChainCode(" ");
		p.setMaxChainCode("ZZZZZZ");
		p.setMaxCustomerNo(999999);
		p.setMaxDepartmentNo(999999);
		p.setMaxWearerNo(999999);
		p.setMinProductCode(" ");
		p.setMaxProductCode("ZZZZZZ");
		p.setMinSizeCode(" ");
		p.setMaxSizeCode("ZZZZZZ");
		p.setMinStayCode("0");
		p.setMaxStayCode("99");
		p.setMinFinCode(" ");
		p.setMaxFlagCode("ZZZZZZ");
		// Status code 20 matches the status the garment was seeded with.
		p.setStatusCode("20");
		p.setNotScannedAfter(java.sql.Date.valueOf("2026-03-01"));
		List items = proxy.getScanMgr().calculateUniqueItemsForReportMissingItems(p);
		// The list is passed as the failure message, so a miss shows what the report did return.
		assertTrue(items.stream().anyMatch(o -> ((UniqueItem) o).getID() == 37401), String.valueOf(items));
	}
}
