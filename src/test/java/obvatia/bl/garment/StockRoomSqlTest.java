/*
 * Inserts rows straight into the stock room and purchase order tables, then asks the stock room
 * manager, reached through the admin proxy, for the figures it derives from them, checked against
 * sums worked by hand. run gets the admin proxy before opening its connection and executes its
 * statements in the order given. Each test uses its own block of keys (44001, 44011, 44021, 44031
 * and up), so no test sees another's rows.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;

/**
 * The stock room and purchase order SQL on the stand-in database, run
 * through the managers as the client's proxy calls them: counted stock, garments in transit between stock
 * rooms, received lot numbers, and the supply chain rules that keep a supplier in a stock room.
 */
class StockRoomSqlTest {

	private static void run(String... statements) throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String sql : statements)
				st.execute(sql);
		}
	}

	/** The counted quantity of a stock reservation row is the sum over its stock quantities, no other row's. */
	@Test
	void sumOfQuantityCountedOfAStockReservation() throws Exception {
		// Reservation 44001 gets counts 3 and 4, reservation 44002 gets 9; the expected 7 is 3 +
		// 4, leaving the 9 out.
		run("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, QTYCOUNTED) values (44001, 44001, 3)",
				"insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, QTYCOUNTED) values (44002, 44001, 4)",
				"insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, QTYCOUNTED) values (44003, 44002, 9)");
		IStockRoomMgr mgr = RunningServer.admin().getStockRoomMgr();
		assertEquals(7, mgr.getSumOfQtyCounted(44001));
		// A reservation with no quantity rows answers 0.
		assertEquals(0, mgr.getSumOfQtyCounted(44009));
	}

	/**
	 * A transfer line counts shipped less accepted less rejected as in transit, into its target stock room and
	 * out of its source; only lines of the kind asked for (0 without ID code, 2 with) count.
	 */
	@Test
	void garmentsInTransitBetweenStockRooms() throws Exception {
		// The line shipped 10, accepted 6 and rejected 1, so 10 - 6 - 1 = 3 are in transit;
		// UNIQUELYCODED 0 marks it as without ID code.
		run("insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, SOURCESTOCKROOM_ID, TARGETSTOCKROOM_ID, ACCEPTED) values (44011, 44011, 44012, 'N')",
				"insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMER_LINK_ID, "
						+ "CUSTOMEROWNED, UNIQUELYCODED, QUALITYGRADE_ID, QTYSHIPPED, QTYACCEPTED, QTYREJECTED) values (44011, 44011, 44011, 44011, 44011, 'N', 0, 1, 10, 6, 1)");
		IStockRoomMgr mgr = RunningServer.admin().getStockRoomMgr();
		// Asked inwards for the target stock room 44012, the 3 count.
		assertEquals(3, mgr.getTransitInOut(44012, 44011, 44011, 44011, 1, true, true, 0, false));
		// Asked outwards for the source stock room 44011, the same 3 count.
		assertEquals(3, mgr.getTransitInOut(44011, 44011, 44011, 44011, 1, true, false, 0, false));
		// Asking for kind 2 (with ID code) skips the line, whose kind is 0.
		assertEquals(0, mgr.getTransitInOut(44012, 44011, 44011, 44011, 1, true, true, 2, false));
		// Inwards for 44011 finds nothing, since 44011 is only the source.
		assertEquals(0, mgr.getTransitInOut(44011, 44011, 44011, 44011, 1, true, true, 0, false));
	}

	/** A lot number received into stock of the business unit for the product and size is known, in any case. */
	@Test
	void lotNumberReceivedIntoStock() throws Exception {
		// The lot is stored in mixed case as 'Lot-44021'.
		run("insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITY, LOTNUMBER) "
				+ "values (44021, 1, 44021, 44021, 5, 'Lot-44021')");
		IStockRoomMgr mgr = RunningServer.admin().getStockRoomMgr();
		// The upper-case query still matches, so the lot comparison ignores case.
		assertTrue(mgr.isLotReceived(1, 44021, 44021, "LOT-44021"));
		assertFalse(mgr.isLotReceived(1, 44021, 44021, "LOT-44022"));
		// Same lot but size 44022 is not found; the size must match too.
		assertFalse(mgr.isLotReceived(1, 44021, 44022, "LOT-44021"));
	}

	/**
	 * A supplier preferred by a supply chain rule of a product of the stock room (level 2) or of a stock item of
	 * it (level 3) cannot be removed from the stock room; the answer names the level.
	 */
	@Test
	void supplierPreferredByASupplyChainRuleStaysInTheStockRoom() throws Exception {
		// Stock room 44031 gets a product rule (level 2) preferring external supplier 44031; stock
		// room 44032 gets a stock item rule (level 3) preferring internal supplier 44032.
		run("insert into STOCKROOMPRODUCT (STOCKROOMPRODUCT_ID, STOCKROOM_ID) values (44031, 44031)",
				"insert into SUPPLYCHAINRULES (SUPPLYCHAINRULES_ID, STOCKROOMPRODUCT_ID, PREFERREDEXTERNALSUPPLIER_ID, DEFINITIONLEVEL) values (44031, 44031, 44031, 2)",
				"insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, CUSTOMEROWNED) values (44032, 44032, 'N')",
				"insert into SUPPLYCHAINRULES (SUPPLYCHAINRULES_ID, STOCKDEFINITIONPERITEM_ID, PREFERREDINTERNALSUPPLIER_ID, DEFINITIONLEVEL) values (44032, 44032, 44032, 3)");
		IStockRoomMgr mgr = RunningServer.admin().getStockRoomMgr();
		// The level 2 rule answers 4.
		assertEquals(4, mgr.canDeleteStockRoomSupplier(44031, 44031));
		// The level 3 rule answers 8.
		assertEquals(8, mgr.canDeleteStockRoomSupplier(44032, 44032));
		// Supplier 44032 is preferred by no rule of stock room 44031, so 0 lets it be removed.
		assertEquals(0, mgr.canDeleteStockRoomSupplier(44031, 44032));
	}
}
