/*
 * Integration tests that seed rows with plain SQL and then check what the application's queries
 * return, either through data-access beans taken from the application context or through the
 * proxy's stockroom manager. Each test logs in as admin through RunningServer and inserts its own
 * rows with IDs in the 48000 range. When a test takes a server transaction, it releases it in a
 * finally block, so the transaction goes back even when an assertion fails.
 */
package obvatia.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.DTOStockReservationPerGradeForProductsInStock;
import obvatia.bl.scan.MultiReadDirectIssuePoolBatchContents;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * Oracle's old outer join ((+) after the columns of the outer table) in the application's SQL, as the database
 * stand-in's driver hands it to H2 (a LEFT JOIN), one test per form the statements use; and a route's delivery scheme
 * read with the route's own ACTIVE (DELIVERYSCHEME has none).
 */
class OracleFormsTest {

	/**
	 * Runs the statements in order on one Statement and stops at the first one that throws. The
	 * connection and statement are closed before the test goes on to query.
	 */
	private static void run(String... statements) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String sql : statements)
				st.execute(sql);
		}
	}

	/**
	 * Looks up the server-side bean of the given type in Main.applicationContext, so the test
	 * calls the data-access layer directly instead of going through the proxy.
	 */
	private static <T> T server(Class<T> type) {
		return Main.applicationContext.getBean(type);
	}

	/** a.x = b.y(+) in the statement's own WHERE, before its GROUP BY: a note without lines is empty. */
	@Test
	void aPackingNoteWithoutLinesIsEmpty() throws Exception {
		RunningServer.admin();
		// Note 48001 gets no lines and note 48002 gets one line with amount 3, so exactly one of
		// the two notes should count as empty.
		run("insert into PACKINGNOTE (PACKINGNOTE_ID) values (48001)", "insert into PACKINGNOTE (PACKINGNOTE_ID) values (48002)",
				"insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, DELIVEREDAMOUNT) values (48002, 48002, 3)");
		// Released in the finally block below, so a failed assertion still returns the
		// transaction.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			assertTrue(server(IPDPackingNoteLine.class).isPackingNoteEmpty(trans, 48001));
			assertFalse(server(IPDPackingNoteLine.class).isPackingNoteEmpty(trans, 48002));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * b.y (+)= a.x, the outer table's column also in a condition of the WHERE: a garment that a stock transfer of the
	 * purchase order delivers is valid by its ID code, or by its secondary ID; one on no transfer of it is not.
	 */
	@Test
	void garmentsOfTheStockTransferOfThePurchaseOrderAreValidToReceive() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		run("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID) values (48011)",
				"insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, UNIQUEITEM) values (48011, 48011, 'Y')",
				"insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, INTERNALPURCHASEORDERHEADER_ID) values (48011, 48011)",
				"insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID) values (48011, 48011)",
				"insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (48011, 'OF48011', 48001)",
				"insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (48012, 'OF48012', 48001)",
				"insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (48013, 'OF48013', 48001)",
				"insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID, BUSINESSUNIT_ID) values (48013, 'OF48013S', 48001)",
				"insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID) values (48011, 48011, 48011)",
				"insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID) values (48013, 48011, 48013)");
		// as the multi-read screen validates the codes read for a transfer's purchase order line
		ArrayList validated = proxy.getStockRoomMgr().receiveIdCodesIntoStockPO(true, false, -1, -1, -1, 1, -1, false, -1, null, null, false, null, -1,
				false, 48011, 48011, true, null, new ArrayList<String>(Arrays.asList("OF48011", "OF48013S", "OF48012")), true, false);
		// Gives one result per code passed, in the same order. OF48011 is on the transfer by its
		// ID code, and OF48013S reaches garment 48013 by its secondary ID. OF48012 is on no
		// transfer, so only the third result fails, with IDCodeNotForThisPO.
		assertEquals(3, validated.size());
		assertTrue(((MultiReadDirectIssuePoolBatchContents) validated.get(0)).isValidatedOK());
		assertTrue(((MultiReadDirectIssuePoolBatchContents) validated.get(1)).isValidatedOK());
		assertFalse(((MultiReadDirectIssuePoolBatchContents) validated.get(2)).isValidatedOK());
		assertEquals("IDCodeNotForThisPO", ((MultiReadDirectIssuePoolBatchContents) validated.get(2)).getErrorMessage());
	}

	/** Marks in a select nested in the FROM, on several outer tables: stock of a product without group, customer or size grouping is listed. */
	@Test
	void stockOfAProductWithoutGroupOrCustomerIsListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The stock definition has no customer (CUSTOMER_ID is null) and no group row is seeded
		// for the product, so several outer tables of the nested select have nothing to join.
		// STOCKROOMSSERVICINGBU ties the stockroom to business unit 1.
		run("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (48021, 'OF48021', 'Apron', 'Y')",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (48021, 'S48021')",
				"insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (48021, 'SR48021', 'Apron stock', 1)",
				"insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY, PURCHASESTOCKROOM) values (1, 48021, 1, 'N')",
				"insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED) "
						+ "values (48021, 48021, 48021, 48021, null, 'N')",
				"insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (48021, 48021, 1, 0)");
		SelectionCriteria sc = new SelectionCriteria();
		// Filters the grid on SCODE for stockroom code SR48021, so only this test's stock
		// definition can match.
		sc.addCondition("SCODE", 1, "SR48021", 9);
		ArrayList rows = proxy.getStockRoomMgr().getProductsInStockForGrid(sc);
		assertEquals(1, rows.size());
		DTOStockReservationPerGradeForProductsInStock row = (DTOStockReservationPerGradeForProductsInStock) rows.get(0);
		// The single row carries the seeded ID 48021, a quantity of 0 and no out-of-service
		// product.
		assertEquals(48021, row.getID());
		assertEquals(0, row.getQtyOnStock());
		assertNull(row.getOutOfServiceProduct());
	}

	/** The route's ACTIVE is the route's: an active route of the driving day whose scheme delivers is valid for the day. */
	@Test
	void anActiveRouteOfTheDrivingDayIsValidForTheDay() throws Exception {
		RunningServer.admin();
		// Both routes share the plant, driving day, packing day and scheme and differ only in
		// ACTIVE. For route 48032 to drop out, the ACTIVE that is read must be the route's own.
		run("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (48031, 'W48031', 1, 0)",
				"insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE) "
						+ "values (48031, 48031, 'Harbour', 1, 48031, 48031, 48031, 'Y')",
				"insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE) "
						+ "values (48032, 48032, 'Old harbour', 1, 48031, 48031, 48031, 'N')");
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			// Only route 48031 is expected back; the inactive route 48032 is left out.
			ArrayList routes = server(IPDRoute.class).getAllRoutesValidForDay(trans, 48031, 1, "Y", Date.valueOf("2026-12-14"));
			assertEquals(1, routes.size());
			assertEquals(48031, ((Route) routes.get(0)).getID());
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
