/*
 * Sets up, by direct SQL, two locations in the test stock room and four jackets without ID code on
 * one stock reservation, then drives the stock room manager through the admin proxy. One test
 * lists the locations to move from and to, the other moves the whole first location.
 * stockAtFirstLocation must run before each test: it creates locations, stock definition and
 * reservation only once, but always resets the quantity at FROM to four, so either test can run
 * first. value and at read the results straight back from the database.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * Stock moved from one location of a stock room to another, as MoveStockWithinStockroomForm's move thread asks the
 * server to (a whole location, the screen's "move completely").
 */
class StockMoveTest {

	/**
	 * FROM and RESERVATION share a number but are keys of different tables; the same number also
	 * keys the location type, stock definition and quantity rows inserted below.
	 */
	static final long FROM = 12701, TO = 12702, RESERVATION = 12701;

	private static long value(String sql) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Gives -1 when the query returns no row; the aggregate queries used here always
			// return one.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** Two locations of the stock room and four jackets without ID code at the first. */
	private static synchronized void stockAtFirstLocation() throws Exception {
		// The stock room from PurchaseOrderTest must exist first, since both locations and the
		// stock definition refer to it.
		PurchaseOrderTest.supplierAndStockRoom();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The inserts run only while location FROM is missing, so later calls against the same
			// database skip them; synchronized keeps two callers from both passing this check and
			// inserting the same keys.
			if (value("select count(*) from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = " + FROM) == 0) {
				st.execute("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, ACTIVE, PRIORITY) values (12701, 'ST12701', 'Y', 1)");
				st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONTYPE_ID, LOCATIONCODE, OVERFLOWLOCATION) values (" + FROM + ", "
						+ PurchaseOrderTest.STOCKROOM + ", 12701, 'A-12701', 'N')");
				// Only TO is flagged as an overflow location, which is why it is the single move
				// target found by theLocationsToMoveFromAndToAreListed.
				st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONTYPE_ID, LOCATIONCODE, OVERFLOWLOCATION) values (" + TO + ", "
						+ PurchaseOrderTest.STOCKROOM + ", 12701, 'B-12702', 'Y')");
				st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED)"
						+ " values (12701, " + PurchaseOrderTest.STOCKROOM + ", " + WearerTest.jacketID + ", 12001, null, 'N')");
				st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values ("
						+ RESERVATION + ", 12701, 1, 4)");
			}
			// Deleting and reinserting puts all four jackets back at FROM, undoing an earlier move
			// that left them at TO.
			st.execute("delete from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION);
			st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (12701, "
					+ RESERVATION + ", " + FROM + ", 4)");
		}
	}

	/**
	 * nvl makes a location without quantity rows read as 0 rather than an empty sum.
	 */
	private static long at(long location) throws Exception {
		return value("select nvl(sum(QTYNONUNIQUE), 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION
				+ " and STOCKROOMLOCATION_ID = " + location);
	}

	/** As the move screen sends it by default: a selection of all stock (stock type 3 of StockUniqueRBBtnGroup). */
	private static void move(ProxyAppServer proxy, boolean testRun, long reasonID) throws Exception {
		// FROM is the location emptied, TO the target, 3 the stock type, reasonID the reason
		// recorded on the transaction, and testRun whether anything is saved.
		proxy.getStockRoomMgr().moveStockWithinStockroomProcess(new CallbackObject("move"), FROM, false, null, null, null, null, 0, 3, false, false,
				false, -1, -1, TO, false, false, null, reasonID, testRun, null, null, false, false, false);
	}

	/** The screen's location boxes: the locations of the stock room and type; as target, the overflow locations but the one moved from. */
	@Test
	void theLocationsToMoveFromAndToAreListed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		stockAtFirstLocation();
		SelectionCriteria sc = new SelectionCriteria();
		// Both conditions narrow the result to the two locations created for type 12701 in the
		// test stock room.
		sc.addCondition("stockRoom", 1, Long.valueOf(PurchaseOrderTest.STOCKROOM), 9);
		sc.addCondition("locationType", 1, Long.valueOf(12701), 9);
		ArrayList locations = proxy.getStockRoomMgr().genericGetAll(sc, StockRoomLocation.class);
		assertEquals(2, locations.size());
		// the stock room's Define locations lists them with their location type's code
		assertEquals("ST12701", ((StockRoomLocation) locations.get(0)).getLocationType().getCode());
		// FROM is passed as the location moved from, so it is left out; TO is the only remaining
		// overflow location.
		ArrayList targets = proxy.getStockRoomMgr().getAllStockRoomLocationsForMoveStockWithinStockRoom(PurchaseOrderTest.STOCKROOM, 12701, null, true, FROM,
				null, false, false, -1, -1);
		assertEquals(1, targets.size());
		assertEquals(TO, ((StockRoomLocation) targets.get(0)).getID());
	}

	@Test
	void stockIsMovedWithinTheStockRoom() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		stockAtFirstLocation();
		ReasonCode reason = new ReasonCode();
		reason.setCode("MV12701");
		reason.setGarmentReason(true);
		// genericCreate returns the new key, stored on the reason so the moves can pass it.
		reason.setID(proxy.getGarmentMgr().genericCreate(reason));

		// a test run reports what it would move and changes nothing
		move(proxy, true, reason.getID());
		assertEquals(4, at(FROM));
		assertEquals(0, at(TO));

		move(proxy, false, reason.getID());
		assertEquals(0, at(FROM));
		assertEquals(4, at(TO));
		// Moving between locations shifts quantity rows only; the reservation's total stays at
		// four.
		assertEquals(4, value("select sum(QTYNONUNIQUE) from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION));
		// The reason is new in every run, so exactly one transaction with it shows that the test
		// run recorded none.
		assertEquals(1, value("select count(*) from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = " + RESERVATION + " and REASONCODE_ID = " + reason.getID()));
	}
}
