/*
 * Drives the scan manager of a running server through the calls of the multi read stack check and
 * checks the database after each one. The garments are seeded over JDBC first, then a batch is
 * created, tags are registered, contents are read, purged and processed, and the batch is deleted;
 * each call needs the batch id the one before it returned. Two further tests run the stacker link
 * thread against a local server socket and the conveyor valve thread against a reader whose output
 * calls are recorded. Each test uses its own garment ids (18201…, 18211…) so its rows stay apart
 * from the other tests' rows.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.forms.scan.WilgengroepInterfaceThread;
import obvatia.proxy.ProxyAppServer;

/**
 * A stack of garments passes the UHF reader of the multi read stack check (JMultiReadStackCheck, screen type 5):
 * the tags read are registered in a batch, shown with what the database knows of them, and the stack is processed
 * against the number counted: the calls the screen's threads make, in order.
 */
class MultiReadTest {

	/**
	 * Returns the first column of the first row; the query must yield a row, which a count(*)
	 * always does.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Garments of the wearer of ScanTest's master data, in the plant (stay 30). */
	private static void garments(Statement st, long... ids) throws Exception {
		ScanTest.masterData(st);
		// Status and stay ids are looked up by their codes, so the inserts point at whatever rows
		// masterData created.
		long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 30");
		for (long id : ids) {
			// PRIMARYID is '00000' plus the id, so id 18201 becomes '0000018201', the
			// ten-character code the tests pass as read tags.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
					+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
					+ "values (" + id + ", '00000" + id + "', 1, 1, 2, " + status + ", " + stay + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
					+ "values (" + id + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
			// Every garment gets one row in each of the four tables under its own id, so a lookup
			// by tag can join them.
			st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + id + ", " + id + ")");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (" + id + ", 9401, 'N', 'N')");
		}
	}

	/** The batch the validate thread makes for the first tags read (JMultiReadStackCheck.validateMultipleItems). */
	private static long newBatch(ProxyAppServer proxy, long wsID) throws Exception {
		// Only the business unit, workstation, user and time are set before genericCreate, which
		// returns the id of the stored batch.
		MultiReadScanBatch batch = new MultiReadScanBatch();
		batch.setBusinessUnit(new BusinessUnit(1));
		batch.setWorkstation(new Workstation(wsID));
		batch.setSystemUserID(proxy.getCurrentSysUserID());
		batch.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		return proxy.getScanMgr().genericCreate(batch);
	}

	@Test
	void aStackIsReadCheckedAndProcessed() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			wsID = ScanTest.masterData(st);
			garments(st, 18201, 18202);
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		long batchID = newBatch(proxy, wsID);
		assertTrue(batchID > 0);

		// the reader reads the two garments of the stack and a tag that no garment has
		List<String> read = Arrays.asList("0000018201", "0000018202", "0000018299");
		// 5 is the screen type named in the class comment; the batch id ties the three tags to the
		// batch created just above.
		scanMgr.registerScannedTagsForMultiRead(5, read, batchID, 1, 1, null, false);
		List<MultiReadStackCheckStackContents> contents = scanMgr.getBatchContentsForStackCheck(batchID, 1);
		// All three tags are in the contents, the one no garment has included.
		assertEquals(3, contents.size());
		MultiReadStackCheckStackContents known = contents.stream().filter(c -> c.getIDCode().equals("0000018201")).findFirst().get();
		assertEquals(9401, known.getProductID());
		assertEquals(9401, known.getSizeDefinitionID());
		// 0 is what a tag of a known garment carries here, while the unknown tag below carries 1.
		assertEquals(0, known.getMultiReadExceptionID());
		// the unknown tag shows with its exception reason
		assertEquals(1, contents.stream().filter(c -> c.getIDCode().equals("0000018299")).findFirst().get().getMultiReadExceptionID());

		// the purge thread forgot the unknown tag: only the validated tags stay in the batch (deleteBatchContent)
		scanMgr.deleteContentsForBatch(batchID, new ArrayList<>(Arrays.asList("0000018201", "0000018202")));
		// The count drops from 3 to 2: the list given holds the tags to keep.
		assertEquals(2, scanMgr.getBatchContentsForStackCheck(batchID, 1).size());

		// the stack of two counted two: it is processed, then the batch is removed
		scanMgr.doStackCheckProcessing(batchID, 2, 0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Two counted against two read leaves no content row of the batch with an exception
			// set.
			assertEquals(0, one(st, "select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = " + batchID
					+ " and MULTIREADEXCEPTION_ID is not null"));
		}
		// The processing leaves the batch row in place; only this delete removes it, as the count
		// of 0 below shows.
		scanMgr.genericDelete(batchID, MultiReadScanBatch.class);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			assertEquals(0, one(st, "select count(*) from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = " + batchID));
		}
	}

	@Test
	void aStackOfTheWrongSizeIsRejected() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long wsID;
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			wsID = ScanTest.masterData(st);
			garments(st, 18211, 18212);
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		long batchID = newBatch(proxy, wsID);
		scanMgr.registerScannedTagsForMultiRead(5, Arrays.asList("0000018211", "0000018212"), batchID, 1, 1, null, false);
		// three were counted for the stack, two read: every garment of the stack gets the stack size reason
		scanMgr.doStackCheckProcessing(batchID, 3, 0);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Both garments read carry exception 4, so the count is the 2 read, not the 3 counted.
			assertEquals(2, one(st, "select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = " + batchID
					+ " and MULTIREADEXCEPTION_ID = 4"));
		}
	}

	/**
	 * The stack check's link to the stacker (WilgengroepInterfaceThread) ends when the stacker closes the connection,
	 * and when the screen stops it while no line comes.
	 */
	@Test
	void theStackerLinkEndsWhenThePeerClosesOrTheScreenStopsIt() throws Exception {
		// Port 0 lets the system choose a free port, which both links then use.
		try (ServerSocket stacker = new ServerSocket(0)) {
			WilgengroepInterfaceThread closed = new WilgengroepInterfaceThread(null, "localhost", stacker.getLocalPort());
			// Daemon threads cannot keep the test JVM alive if a link never ends; join(5000)
			// bounds each wait.
			closed.setDaemon(true);
			closed.start();
			// Closing the accepted socket at once gives the link thread end of stream, which must
			// end it.
			stacker.accept().close();
			closed.join(5000);
			assertFalse(closed.isAlive());

			WilgengroepInterfaceThread stopped = new WilgengroepInterfaceThread(null, "localhost", stacker.getLocalPort());
			stopped.setDaemon(true);
			try (Socket open = stacker.accept()) {
				stopped.start();
				// The pause gives the thread time to reach its wait for a line, so stopThread is
				// tested while it blocks.
				Thread.sleep(200);
				stopped.stopThread();
				stopped.join(5000);
				assertFalse(stopped.isAlive());
			}
		}
	}

	/**
	 * The valve of the stack check's conveyor (ConveyorBeltController), opened for a stack, is closed when the screen
	 * stops the valve threads while the open was still being waited for (before, the close queued at the stop came due
	 * before the worker reached it and was only logged, so the valve stayed open).
	 */
	@Test
	void anOpenValveIsClosedWhenTheConveyorStops() throws Exception {
		obvatia.swing.ABSSettings.getInstance();
		// Synchronized because the valve thread adds states while the test thread reads the list.
		List<Boolean> states = java.util.Collections.synchronizedList(new ArrayList<Boolean>());
		// Records each requested output state instead of driving a reader.
		obvatia.scan.JIDCodeField reader = new obvatia.scan.JIDCodeField(false) {
			@Override
			public Thread setGPOState(List<Integer> ports, boolean state) {
				states.add(state);
				return null;
			}
		};
		obvatia.forms.scan.ConveyorBeltController belt = new obvatia.forms.scan.ConveyorBeltController();
		belt.createAndStartValveThread(obvatia.forms.scan.ConveyorBeltController.VALVE1, reader, 1);
		// The open is due 200 ms from now, so closeValveThreads runs while it is still pending.
		belt.addItemToValve1(obvatia.forms.scan.ConveyorBeltController.OPEN_VALVE, System.currentTimeMillis() + 200);
		belt.closeValveThreads();
		// Exactly an open and then a close: the pending open is still carried out, and the valve
		// ends closed.
		assertEquals(Arrays.asList(true, false), states);
	}
}
