/*
 * Runs server queries end to end against the shared server from RunningServer. Each test logs in
 * through admin() and, where it needs data, seeds rows straight into the database over JDBC. It
 * then calls the manager that a client screen, a station or a scheduled job would call, and
 * asserts on the answer or on the rows left behind. Each test uses its own ID block (50001, 56001,
 * 56101) and never deletes what it inserts, so those IDs must stay clear of every other test's
 * seeds in the one database of the run.
 */
package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * Queries that a client, station or scheduled process
 * reaches, each through the path that reaches it.
 */
class ClientStationJobQueriesTest {

	@Test
	void anUnknownIdCodeAtTheResidentialOutscanGetsTheCodesOwnMessage() throws Exception {
		// admin() starts the shared server and database on first use and logs in only once; every
		// later call in the run reuses that session.
		ProxyAppServer proxy = RunningServer.admin();
		// as the residential outscan station asks for an item it reads (ScreenOutscan.getURI)
		ServerArchipelException e = assertThrows(ServerArchipelException.class,
				() -> proxy.getPWBMgr().getURIforOUTSCAN("UNKNOWNID50001", 0, false, false, 0, true));
		// assertThrows alone would pass on any server error, so the message must also name the
		// code. The message is passed as the failure text so that a mismatch shows the actual
		// wording.
		assertTrue(e.getMessage().contains("Unknown ID code UNKNOWNID50001"), e.getMessage());
	}

	@Test
	void aWorkstationRegisteredAtLogOnIsStoredAndFoundByItsCode() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// as the log-on registers an unknown workstation (MainFrame with WorkstationFrame): code,
		// description and business unit typed, the plant of the unit
		Workstation ws = new Workstation();
		ws.setCode("WS50001");
		ws.setDescription("Workstation 50001");
		ws.setBusinessUnit(new BusinessUnit(1));
		ws.setPlant(new Plant(1));
		// addWorkstation returns the new row's ID, which the lookup by code must give back below.
		long id = proxy.getConfigurationMgr().addWorkstation(ws);

		Workstation found = proxy.getConfigurationMgr().getWorkstation("WS50001", false);
		assertNotNull(found);
		// Comparing IDs shows that the lookup found the row just added and not some other
		// workstation with a similar code.
		assertEquals(id, found.getID());
		assertEquals("Workstation 50001", found.getDescription());
	}

	@Test
	void theCleanroomBatchStatusControlSelectsByBatchNumbersAndCreationDates() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The three inserts share this column list and differ only in ID, batch number and
			// creation time.
			String insert = "insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, BUSINESSUNIT_ID, BATCHSTATUS, CREATIONDATE, CREATIONUSER_ID, "
					+ "PLANTDEPARTMENT_ID) values ";
			// made today; made ten days ago; made today with a number beyond the range
			st.execute(insert + "(56001, 56001, 1, 0, CURRENT_TIMESTAMP, 1, 1)");
			st.execute(insert + "(56002, 56002, 1, 0, CURRENT_TIMESTAMP - 10, 1, 1)");
			st.execute(insert + "(56003, 56003, 1, 0, CURRENT_TIMESTAMP, 1, 1)");
		}
		// as CleanroomBatchStatusControlTable.prepareSelectionCriteriaForCleanroomBatchControlSelection: batches
		// 56001 to 56002 typed, made from today to today
		SelectionCriteria sc = new SelectionCriteria();
		// Traced against the seed: the batch number pair rules out 56003 and the creation date
		// pair rules out 56002, which is ten days old, so only 56001 is left. The numbers are
		// passed as strings, as the screen passes the text it reads from its fields.
		sc.addCondition("cleanroombatchnumber", 4, "56001", 9);
		sc.addCondition("cleanroombatchnumber", 5, "56002", 9);
		// Both date bounds use the same java.sql.Date, so the creation window is today alone.
		Date today = new Date(System.currentTimeMillis());
		sc.addCondition("CREATIONDATE", 4, today, 9);
		sc.addCondition("CREATIONDATE", 5, today, 9);
		List<DTOCleanroomBatch> batches = proxy.getOrsMgr().getCollectionForCleanroomBatchControl(sc);
		// Exactly one row proves that both filters took effect. If either pair were ignored, two
		// batches would come back.
		assertEquals(1, batches.size());
		assertEquals(56001, batches.get(0).getBatchNumber());
	}

	@Test
	void aCustomerOutsideTheStockRoomsOfTheUnitIsExplainedInItsSearchField() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// Unit 56001 is new, and the customer's default unit and both activity units point
			// only to it. From unit 1 the customer therefore meets neither rule of the search
			// field.
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (56001, 'BU56001', 'Unit 56001', 1)");
			st.execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (56001, 'Am Hafen 1', '20457', 'Hamburg')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, VISITADDRESS_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE) "
					+ "values (56001, 56001, 'Clinic of unit 56001', 1, 56001, 56001, 'Y')");
			st.execute("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (56001, 56001, 56001, 56001)");
		}
		// the customer number typed in a search field that shows the customers processed in the current unit or
		// in a unit served by its stock rooms (JABSCustomerSearchField.filterForProcessedOrDefaultBUviaSR): the
		// customer of another unit is not found, and the field says why
		SelectionCriteria sc = new SelectionCriteria();
		// The unit condition carries the current unit 1 under the stock room variant of the
		// column, and the number condition picks the one seeded customer.
		sc.addCondition("DPbusinessunit_id_sr", 1, Long.valueOf(1), 9);
		sc.addCondition("customernumber", 1, Long.valueOf(56001), 9);
		// Any exception type is accepted; what matters is that the search fails instead of
		// returning an empty list, and what its message says.
		Exception e = assertThrows(Exception.class, () -> proxy.getCustomerMgr().getAllCustomersForSearchField(null, sc, false, false));
		assertTrue(e.getMessage().contains("The customer is not processed by this business unit"), e.getMessage());
		// Both reasons must appear, one for each rule the field applies: processed by this unit,
		// or processed by a unit that its stock rooms serve.
		assertTrue(e.getMessage().contains("The customer is not processed by a business unit served by a stock room of this business unit"), e.getMessage());
	}

	@Test
	void theAutoReplacementJobFlagsTheItemsPastTheirLifetimeAndDelay() throws Exception {
		// This call only makes sure the server and its application context are up. The job itself
		// runs in this JVM, not through the proxy.
		RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the scheduled process of the auto replacement flag (process 13) and the automatic flag it sets
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID) select 13, 'Auto replacement flag', 'AutoReplacementFlag', 1 "
					+ "from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = 13)");
			// Plant process 56101 is the row that the test loads and runs by hand below.
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (56101, 1, 0, 13, 1, 'N', CURRENT_TIMESTAMP, 1)");
			st.execute("insert into FLAG (FLAG_ID, FLAGTYPE, CODE, PRIORITY, INCLUDEINCOMPLETNESSCHECK, SHOWALWAYS, EXPORTTOGARMENTDISPENSER, USEINWEBAPPLICATION, "
					+ "EXPORTTOPDA, SHOWONWASHLIST, RECALLITEMFROMGARMDISP, ASSIGNFLAGCANCELSCAN, PROHIBITDELIVERY) values (56101, 1, 'REPL56', 1, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
			// This automatic flag ties the new flag 56101 to plant 1. The result is later read
			// back by that flag ID alone.
			st.execute("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENT, PLANT_ID, FLAG_ID, SELECTABLE) values (56101, '2', 1, 56101, 'Y')");
			// a customer's shirts replaced automatically after their lifetime: flagged 7 days after it, when last issued 4 weeks ago
			st.execute("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONWEEKS, FLAGDELAY) values (56101, 'RV56101', 4, 7)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (56101, 56101, 'Hotel 56101', 1, 1, 'Y')");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE) values (56101, 1, 'Kitchen', 56101, 'Y')");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID, COSTCENTER_ID) values (56101, 56101, 1, 'Cooks', 'Y', 0, 0)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (56101, 56101, 1, 'A. Cook')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (56101, 56101, 56101, 1, 1, 56101)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, ACTIVE) values (56101, 'SHIRT56', 'Chef shirt', 56101, 'Y')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (56101, 'L56', 'Large', 'N', 'N')");
			// AUTOREPLAFTERLIFETIME 'Y' and the link to scheme 56101 are what make this customer's
			// shirts subject to the job. The active window encloses the current date.
			st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, "
					+ "AUTOREPLAFTERLIFETIME, RESIDUALVALUESCHEME_ID) values (56101, 56101, 56101, 56101, 1, DATE '2026-01-01', DATE '2099-12-31', 'Y', 56101)");
			// in circulation: one past its lifetime 30 days ago, one only since yesterday
			for (int i = 1; i <= 2; i++) {
				// The loop makes items 56101 and 56102; PRIMARYID pads each with "000", giving
				// "00056101" and "00056102".
				long item = 56100 + i;
				// The status is looked up by type 'UI' and code '20' instead of being given as a
				// fixed ID, so it follows whatever ID the seed assigned.
				st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CUSTOMEROWNED) "
						+ "values (" + item + ", '000" + item + "', 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'), 56101, 56101, 1, 'N')");
				// Item 56101's full rent ended 30 days ago and item 56102's ended 1 day ago. With
				// a flag delay of 7 days, only 56101 is past its end plus the delay (30 > 7, while
				// 1 < 7).
				st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, ENDDATEFULLRENT) values (" + item + ", CURRENT_DATE - 60, CURRENT_DATE - "
						+ (i == 1 ? 30 : 1) + ")");
				// Both items are bound to wearer employment 56101, which places them with the
				// customer's wearer and its product list entry.
				st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (" + item + ", 56101, 'N', 'N')");
			}
		}
		// the scheduler's run of the plant process
		PlantProcess process = new PlantProcess(56101);
		// A server transaction is taken only for the load and is released in finally, so a failing
		// load still gives it back.
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			// The bean is taken from Main's application context, which exists because the server
			// was started in this JVM. load fills the process from its row by ID.
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		// run() executes on the test thread. A failure is reported through getException instead of
		// being thrown, so the assertion after it is what catches one.
		task.run();
		assertNull(task.getException());

		// Exactly one flag row must exist, and it must be item 56101. The assertFalse guards
		// against 56102 being flagged as well.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select UNIQUEITEM_ID from UNIQUEITEMFLAG where FLAG_ID = 56101")) {
			assertTrue(rs.next());
			assertEquals(56101, rs.getLong(1));
			assertFalse(rs.next());
		}
	}
}
