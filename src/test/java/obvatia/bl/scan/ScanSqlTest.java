/*
 * Runs scan and residential manager queries on the schema with minimal seeded rows and checks what
 * they return or store. The cases are a secondary ID code, counts per distribution point, a
 * garment's sort address, product totals of a batch and the special scans of an empty batch.
 * customerWithProductLine seeds a whole customer chain under one ID, and one reads single numbers
 * back. Seeding always finishes on its own connection before the manager call, and stored rows are
 * read on a new connection.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * The SQL of the scan and residential screens, run on the schema: a
 * secondary ID code given to a garment (AddSecondaryIDCode), the scans and counts of a
 * distribution point (ProductScansAndCountsTable), the sort address of a garment (JUniqueItem),
 * and on the residential station the products counted in a batch (CountProductsScreen) and its
 * special scans (ScreenOutscan, ActionSpecialScans).
 */
class ScanSqlTest {

	/**
	 * Returns the first column of the first row as a long. The query must return a row, since
	 * next() is not checked.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A customer with a department, a distribution point and one product line (product, size, finishing method all id). */
	private static void customerWithProductLine(Statement st, long id) throws Exception {
		// Every row takes the same id as its key and as each foreign key, so all rows join on id.
		// That covers the customer, department, delivery point, distribution point, product, size,
		// finishing method and product line. Codes are the id with a letter prefix, for example
		// P37511. The customer and the line are active from 2026-01-01 to 2099-12-31.
		st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) "
				+ "values (" + id + ", " + id + ", 'Clinic " + id + "', 'CLINIC', 1, 1, 'Y', DATE '2026-01-01', DATE '2099-12-31')");
		st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (" + id + ", " + id + ", 1, 'Ward')");
		st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (" + id + ", " + id + ", 'D" + id + "', 'Dock')");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
				+ "values (" + id + ", " + id + ", " + id + ", 1, 'Linen room', 'Y', 0)");
		st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE, UNIQUEPOOLITEM) values (" + id + ", 'P" + id + "', 'Sheet', 1, 'N')");
		st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (" + id + ", 'S" + id + "', 'Single', 'N', 'N')");
		st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (" + id + ", 'F" + id + "')");
		st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
				+ "values (" + id + ", " + id + ", " + id + ", " + id + ", " + id + ", DATE '2026-01-01', DATE '2099-12-31')");
	}

	@Test
	void aGarmentGetsASecondaryIdCode() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			// The garment row holds only its key columns and status 20. The UniqueItem passed to
			// the manager carries just the ID and the primary ID.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID) values (37501, '0000037501', 1, 1, " + status + ")");
		}
		UniqueItem item = new UniqueItem(37501);
		item.setPrimaryID("0000037501");
		// AddSecondaryIDCode: the code typed for the garment is kept with who gave it
		proxy.getScanMgr().addSecondaryID(item, "SEC37501");
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select SECONDARYID, SYSTEMUSER_ID, TIMESTAMP from SECONDARYUNIQUEITEM where UNIQUEITEM_ID = 37501")) {
			// One SECONDARYUNIQUEITEM row must exist. The user is only checked to be positive and
			// the timestamp to be set, because their exact values depend on the session and the
			// clock.
			assertTrue(rs.next());
			assertEquals("SEC37501", rs.getString(1));
			assertTrue(rs.getLong(2) > 0);
			assertTrue(rs.getTimestamp(3) != null);
		}
	}

	@Test
	void theCountsOfADistributionPointAreShownPerProduct() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long plant;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			customerWithProductLine(st, 37511);
			// four sheets counted in (origin 1) for the distribution point
			st.execute("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, ORIGIN, DELIVERYDATE) "
					+ "values (37511, 37511, 37511, 37511, 37511, 4, 1, DATE '2026-03-02')");
			// The plant is read from business unit 1 rather than assumed, and it is passed as
			// PROCESSING_PLANT_ID.
			plant = one(st, "select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = 1");
		}
		// ProductScansAndCountsTable.buildSelectionCriteria
		SelectionCriteria sc = new SelectionCriteria();
		// The conditions follow the screen's own criteria, with the operator and type arguments
		// passed as they stand. The next delivery date, 2026-03-04, is two days after the seeded
		// delivery date.
		sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(37511), 9);
		sc.addCondition("DISTRIBUTION_POINT_ID", 1, Long.valueOf(37511), 9);
		sc.addCondition("DELIVERY_POINT_ID", 1, Long.valueOf(37511), 9);
		sc.addCondition("NEXT_DELIVERY_DATE", 1, Date.valueOf("2026-03-04"), 9);
		sc.addCondition("PROCESSING_PLANT_ID", 1, Long.valueOf(plant), 9);
		sc.addCondition("PROCESSING_BUSINESSUNIT_ID", 1, Long.valueOf(1), 9);
		sc.addCondition("PROCESSING_PLANTDEPARTMENT_ID", 1, Long.valueOf(-1), 9);
		ArrayList lines = proxy.getScanMgr().getScansAndCountsPerDistributionPoint(sc);
		assertEquals(1, lines.size());
		ScanAndCount line = (ScanAndCount) lines.get(0);
		assertEquals(37511, line.getProductListPerCustomer().getProduct().getID());
		assertEquals(4, line.getCountsIN());
	}

	@Test
	void aGarmentShowsTheSortAddressOfItsProductLine() throws Exception {
		// The sort address is stored per product list line and plant. The garment sits on
		// distribution point 37521 with the line's product, size and finishing method, so looking
		// up garment 37521 must reach R37 through that line.
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			customerWithProductLine(st, 37521);
			long plant = one(st, "select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = 1");
			st.execute("insert into SORTADDRESSPERPRODPERCUST (PRODUCTLISTPERCUSTOMER_ID, PLANT_ID, SORTADDRESS) values (37521, " + plant + ", 'R37')");
			long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (37521, '0000037521', 1, 1, " + status + ", 37521, 37521, 37521, 37521)");
		}
		// JUniqueItem: the sort address field of a garment in circulation
		assertEquals("R37", proxy.getScanMgr().getSortAdressForUniqueItem(37521));
	}

	@Test
	void theResidentialStationCountsTheProductsOfABatch() throws Exception {
		// Two delivery notes of batch 37531 each carry a line for the same product, size and
		// finishing method, so the two lines must be summed into a single row.
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID) values (37531, 37531)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (37531, 'BLOUSE', 'Blouse')");
			st.execute("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (37531, 'M', 37531)");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (37531, 'FOLD')");
			st.execute("insert into BATCH (BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID) values (37531, 37531, 1)");
			st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID) values (37531, 37531, 37531)");
			st.execute("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID) values (37532, 37532, 37531)");
			st.execute("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
					+ "QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT) values (37531, 37531, 37531, 37531, 37531, 2, 1, 0, 0)");
			st.execute("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
					+ "QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT) values (37532, 37532, 37531, 37531, 37531, 3, 0, 1, 0)");
		}
		// CountProductsScreen: one row per product, size and finishing method with the summed quantities
		ArrayList rows = proxy.getPWBMgr().getProductsInBatch(37531);
		assertEquals(1, rows.size());
		ArrayList row = (ArrayList) rows.get(0);
		// Index 3 holds the scanned-in total, 2 + 3 = 5. Indexes 4 and 5 both expect 1: counted in
		// sums to 1 + 0 and scanned out to 0 + 1, while counted out sums to 0.
		assertEquals(5L, row.get(3));
		assertEquals(1L, row.get(4));
		assertEquals(1L, row.get(5));
	}

	@Test
	void theOutscanStationLooksForSpecialScansInABatch() throws Exception {
		// The batch has no lines, so both calls must agree: the existence check returns false and
		// the full list, fetched with false as its second argument, is empty.
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into BATCH (BATCH_ID, BATCHNUMBER, BUSINESSUNIT_ID) values (37541, 37541, 1)");
		}
		// ScreenOutscan and ActionSpecialScans: the items of the batch's residents whose stay asks
		// for a special scan (within the hours and days of the settings); none in this batch
		assertFalse(proxy.getPWBMgr().existsResidentialSpecialScansForBatch(37541));
		assertTrue(proxy.getPWBMgr().getAllResidentialSpecialScansForBatch(37541, false).isEmpty());
	}
}
