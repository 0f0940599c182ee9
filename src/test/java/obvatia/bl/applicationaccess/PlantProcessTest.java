/*
 * Runs scheduled database processes end to end. Each test first seeds rows over plain JDBC. run()
 * then registers the process, loads the plant process through the IPDPlantProcess bean inside a
 * server transaction and starts a TaskScheduledProcess as the scheduler would. The task runs on
 * the test thread, and any exception it records is checked afterwards. Result checks read the
 * tables directly over a new connection after the run.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;

/**
 * The plant processes that run database procedures of PACK_SCHEDULEDPROCESS, as the scheduler starts them
 * (TaskScheduledProcess, ApplicationAccessService.runProcessWithinTrans).
 */
class PlantProcessTest {

	/** The scheduler's run of the plant's process. */
	private static void run(int process) throws Exception {
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The PROCESS row is inserted only when absent (insert-select from DUAL guarded by not
			// exists), so tests sharing a process number do not clash on its key. The PLANTPROCESS
			// row below has no such guard.
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID) select " + process + ", 'Process " + process + "', 'Process" + process
					+ "', 1 from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = " + process + ")");
			// The plant process id is the process number plus 101000, e.g. process 122 gives
			// 101122. The row is bound to plant 1, marked inactive ('N') and scheduled at the
			// current timestamp.
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (" + (101000 + process) + ", 1, 0, " + process + ", 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		// Only the id is set here; the load below fills the object from the row inserted above.
		PlantProcess plantProcess = new PlantProcess(101000 + process);
		// The server transaction is taken only for the load and is returned in the finally block,
		// even when the load throws.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, plantProcess);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(plantProcess, null, null, null);
		// run() is called directly, so the process executes on the test thread and has finished
		// before the check below.
		task.run();
		// A recorded failure is only visible through getException, so this null check is what
		// makes a failed procedure fail the test.
		assertNull(task.getException());
	}

	/** The plant logs nowhere (LOGDESTINATION -1, as seeded), so the run has no log job: the revenue growth (87) still completes. */
	@Test
	void theRevenueGrowthRunsWithoutALogJob() throws Exception {
		RunningServer.admin();
		run(87);
	}

	/**
	 * A ward delivered in bundles of five has a finalized note for tomorrow with a line of towels; three more towels
	 * and three sheets wait to be added to it, and one towel for the day after, which has no note. Process 122 adds
	 * the towels to their line and the sheets as a new line of one bundle; the towel of no note loses its flag.
	 */
	@Test
	void theVariationsLeftForAnExistingNoteAreAddedToIt() throws Exception {
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (101001, 101001, 'Clinic 101001', 1, 1, 'Y')");
			st.execute("insert into ACTIVITY (ACTIVITY_ID, CODE) values (101001, 'OR101')");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (101001, 101001, 1, 1)");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVE, ACTIVITY_ID) values (101001, 'OR101', 'Y', 101001)");
			// Both products get a PACKINGAMOUNT of 5, the bundle size the sheet line is expected
			// to round up to. Their PACKINGSEQUENCE follows i, so towel comes first.
			for (int i = 1; i <= 2; i++)
				st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PRODUCTGROUP_ID, PACKINGAMOUNT, PACKINGSEQUENCE) values (10100" + i + ", 'P10100" + i
						+ "', '" + (i == 1 ? "Towel" : "Sheet") + "', 'Y', 101001, 5, " + i + ")");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (101001, 'S101', 'One size', 'N', 'N')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE, STANDARDPACKAMOUNT) values (101001, 1, 'Ward', 101001, 'Y', 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID, COSTCENTER_ID) values (101001, 101001, 1, 'Ward', 'Y', 0, 0)");
			// The note is due tomorrow (CURRENT_DATE + 1). Its status id is looked up by type and
			// code, so a matching STATUS row must already exist.
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, PLANTDEPARTMENT_ID, STATUS_ID) "
					+ "values (101001, 101001, 101001, CURRENT_DATE + 1, 1, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'))");
			// The existing towel line starts at 10 to be delivered and no variation; the
			// assertions add 3 to this base.
			st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TOBEDELIVEREDAMOUNT, VARIATIONAMOUNT) "
					+ "values (101001, 101001, 101001, 101001, 1, 10, 0)");
			String dv = "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, "
					+ "ORIGIN, AMOUNT, PROCESSED, ADDTOEXISTINGPN, UPDATERENTQTY, SYSTEMUSER_ID) values ";
			// Towel +3 for tomorrow, the date of the note's existing towel line.
			st.execute(dv + "(101001, 101001, 101001, 101001, 1, CURRENT_DATE + 1, 1, 3, 'N', 'Y', 'N', 1)");
			// Sheet +3 for tomorrow; the note has no sheet line yet.
			st.execute(dv + "(101002, 101001, 101002, 101001, 1, CURRENT_DATE + 1, 1, 3, 'N', 'Y', 'N', 1)");
			// Towel +1 two days out, a date with no note. All three rows are unprocessed and
			// flagged ADDTOEXISTINGPN 'Y'.
			st.execute(dv + "(101003, 101001, 101001, 101001, 1, CURRENT_DATE + 2, 1, 1, 'N', 'Y', 'N', 1)");
		}
		run(122);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Ordering by PRODUCT_ID puts the towel line (101001) before the sheet line (101002).
			try (ResultSet rs = st.executeQuery("select PRODUCT_ID, TOBEDELIVEREDAMOUNT, VARIATIONAMOUNT, BUNDLEQTY from PACKINGNOTELINE where PACKINGNOTE_ID = 101001 order by PRODUCT_ID")) {
				assertTrue(rs.next());
				// Worked sum: 10 already to be delivered plus the 3 towels gives 13, and
				// VARIATIONAMOUNT records the 3 added.
				assertEquals(13, rs.getInt(2));
				assertEquals(3, rs.getInt(3));
				assertTrue(rs.next());
				assertEquals(101002, rs.getLong(1));
				// The 3 sheets asked for become one whole bundle of 5, both as amount and as
				// BUNDLEQTY.
				assertEquals(5, rs.getInt(2), "a new line of one whole bundle");
				assertEquals(5, rs.getInt(4));
			}
			try (ResultSet rs = st.executeQuery("select DELIVERYVARIATIONS_ID, PROCESSED, PACKINGNOTE_ID, ADDTOEXISTINGPN from DELIVERYVARIATIONS "
					+ "where DISTRIBUTIONPOINT_ID = 101001 order by DELIVERYVARIATIONS_ID")) {
				// Rows come in id order, so the first two are tomorrow's towel and sheet. Both
				// must be processed and linked to note 101001.
				for (int i = 1; i <= 2; i++) {
					assertTrue(rs.next());
					assertEquals("Y", rs.getString(2));
					assertEquals(101001, rs.getLong(3));
				}
				// The third row, whose date has no note, stays unprocessed and has its
				// ADDTOEXISTINGPN flag turned to 'N'.
				assertTrue(rs.next());
				assertEquals("N", rs.getString(2));
				assertEquals("N", rs.getString(4));
			}
		}
	}
}
