/*
 * Drives the treatment scan against a running server in the order the screens call it. Each test
 * seeds its rows through a plain JDBC statement, calls the proxy's scan and garment managers, and
 * then reads the tables back to check what was stored. garmentAndTreatmentTypes builds on
 * ScanTest.masterData and adds one garment under the id it is given. Each test therefore uses its
 * own garment id (18001, 18002, 62001, 37301). All of them share the treatment types, which are
 * inserted only once per database.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;

/**
 * A garment in the plant is scanned on the treatment scan screen (TreatmentScanForm, scan type 25) and a treatment
 * is registered for it in the register dialog (RegisterTreatmentScanDialog): the calls the screen makes, in order.
 */
class TreatmentScanTest {

	/**
	 * Returns the first column of the first row as a long; every query given to it is a count or a
	 * single-row lookup. If a lookup finds no row, rs.next() is false and getLong throws, so a
	 * missing seed row fails the test here instead of yielding a default value.
	 */
	private static long one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A garment of the wearer of ScanTest's master data, in the plant (stay 30); treatment types of the business unit, one inactive, one not registered at the treatment scan. */
	private static void garmentAndTreatmentTypes(Statement st, long id) throws Exception {
		// Master data comes first because the garment rows point at its product, size, finishing
		// method and wearer employment 9401, and at business unit 1.
		ScanTest.masterData(st);
		// Status and stay are looked up by type and code, since only their codes are fixed by the
		// seed; their ids are not.
		long status = one(st, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		long stay = one(st, "select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 30");
		// The primary id is "00000" followed by the id, so id 18001 gives the ID code 0000018001
		// that the tests scan. POOLITEM 2 is the value WearerItemTest expects of a wearer's item,
		// matching the UNIQUEITEMNONPOOL row added below.
		st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, IDCODESEQUENCENUMBER, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, "
				+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WASHESTOTAL, REPAIRSTOTAL, REWASHTOTAL, CUSTOMEROWNED, DELIVERYFROMSTOCK) "
				+ "values (" + id + ", '00000" + id + "', 1, 1, 2, " + status + ", " + stay + ", 9401, 9401, 9401, 3, 0, 0, 'N', 'N')");
		st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE, NUMBEROFISSUES, TEMPORARYID, LOSSCHARGEINVOICELINE_ID) "
				+ "values (" + id + ", DATE '2026-01-05', DATE '2026-01-10', DATE '2026-01-10', 1, 'N', 0)");
		// The link row takes the same id as the item, which is why the SCAN queries later filter
		// UNIQUEITEM_LINK_ID on the garment id.
		st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (" + id + ", " + id + ")");
		st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (" + id + ", 9401, 'N', 'N')");
		// The treatment types, template and characteristic have fixed ids shared by every test, so
		// they are inserted only while 18001 is absent. A second garment in the same database
		// reuses them instead of colliding on their keys.
		if (one(st, "select count(*) from TREATMENTTYPE where TREATMENTTYPE_ID = 18001") == 0) {
			// registered at the treatment scan: a characteristics template (JTreatmentType's "treatment scan"), asking the agent used
			st.execute("insert into CHARACTERISTICSTEMPLATE (CHARACTERISTICSTEMPLATE_ID, CODE, ACTIVE, FLEXFIELDS) values (18001, 'T18001', 'Y', 'N')");
			st.execute("insert into CHARACTERISTIC (CHARACTERISTIC_ID, CODE, DATATYPE, LENGTH, MANDATORY, KEEPVALUE, DECIMALS) values (18001, 'AGENT', 2, 20, 'N', 'N', 0)");
			st.execute("insert into CHARACTERISTICSTEMPLATELINE (CHARACTERISTICSTEMPLATE_ID, CHARACTERISTIC_ID, SEQUENCENUMBER) values (18001, 18001, 1)");
			st.execute("insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE, ACTIVE, EXTERNAL, CHARACTERISTICSTEMPLATE_ID) values (18001, 'IMP', 'Y', 'N', 18001)");
			// 18002 carries the same template as 18001 but is inactive. It is therefore listed
			// when onlyActive is null and dropped when onlyActive is TRUE.
			st.execute("insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE, ACTIVE, EXTERNAL, CHARACTERISTICSTEMPLATE_ID) values (18002, 'OLD', 'N', 'N', 18001)");
			// not registered at the treatment scan
			st.execute("insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE, ACTIVE, EXTERNAL) values (18003, 'STE', 'Y', 'N')");
			// Every type gets a row for business unit 1, so the only difference the data leaves
			// between 18003 and the others is its missing template.
			st.execute("insert into TREATMENTTYPEPERBU (TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID, REGISTERBYDEFAULT) values (18003, 18003, 1, 'N')");
			// Only 18001 is registered by default; the other rows say 'N'.
			st.execute("insert into TREATMENTTYPEPERBU (TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID, REGISTERBYDEFAULT) values (18001, 18001, 1, 'Y')");
			st.execute("insert into TREATMENTTYPEPERBU (TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID, REGISTERBYDEFAULT) values (18002, 18002, 1, 'N')");
		}
	}

	@Test
	void aTreatmentIsRegisteredForAGarmentInThePlant() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The seeding connection is closed before the server is asked anything, so the server
			// reads the rows through its own connection.
			garmentAndTreatmentTypes(st, 18001);
		}
		IScanMgr scanMgr = proxy.getScanMgr();

		// the ID code is read (JGenericScanPanel.scanPerformed, scan type 25)
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan("0000018001", 25, ABSUtil.fromDateToLong(null), -1L);
		assertEquals(18001, uisi.getId());
		assertEquals("Hospital West", uisi.getCustomerName());
		// no treatment flag on the item: the register dialog is opened by F2 and offers every treatment type
		assertTrue(scanMgr.getAllTreatmentTypesForUniqueItem(uisi.getId()).isEmpty());
		// Loading by id must give back the same item that the scan info pointed at.
		assertEquals(uisi.getId(), ((UniqueItem) scanMgr.getUniqueItem(uisi.getId())).getID());

		// the dialog's panel lists the treatment types (RegisterTreatmentsPanel.loadDefaultData: no type IDs, onlyActive null)
		ArrayList types = proxy.getGarmentMgr().getAllTreatmentsAndCharacteristicsForTreatmentScan(null, null);
		assertTrue(types.stream().anyMatch(t -> ((TreatmentTypePerBU) t).getTreatmentType().getID() == 18001));
		assertTrue(types.stream().anyMatch(t -> ((TreatmentTypePerBU) t).getTreatmentType().getID() == 18002));
		assertTrue(types.stream().noneMatch(t -> ((TreatmentTypePerBU) t).getTreatmentType().getID() == 18003));
		// with the characteristics the dialog asks (RegisterTreatmentsPanel.buildCharacteristicsPanel)
		assertEquals(1, ((TreatmentTypePerBU) types.get(0)).getTreatmentType().getCharacteristicsTemplate().getCharacteristicsTemplateLines().size());
		// only the active ones when asked, only those given when given
		ArrayList active = proxy.getGarmentMgr().getAllTreatmentsAndCharacteristicsForTreatmentScan("18001,18002", Boolean.TRUE);
		assertEquals(1, active.size());
		assertEquals("IMP", ((TreatmentTypePerBU) active.get(0)).getTreatmentType().getCode());

		// the operator registers the treatment and the screen sends it (TreatmentScanForm.actionRegisterTreatment)
		Date today = new Date(System.currentTimeMillis());
		// The treatment to register is built the way the register dialog fills it: the type by id,
		// today's date and a note.
		TreatmentScan ts = new TreatmentScan();
		ts.setTreatmentType(new TreatmentType(18001));
		ts.setTreatmentDate(today);
		ts.setNotes("Impregnated");
		ArrayList registered = new ArrayList();
		registered.add(ts);
		// true with an empty first list and the registered treatment in the second is the accepted
		// path. The batch number B18001 and the date reappear in the SCAN row checked below, and
		// the call is expected to return 0.
		assertEquals(0, scanMgr.processTreatmentScan(uisi.getId(), true, new ArrayList(), registered, "B18001", ABSUtil.fromDateToLong(today)));

		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// the treatment scan is registered with its batch and treatment, the garment is treated (stay 38)
			assertEquals(1, one(st, "select count(*) from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
					+ "and S.UNIQUEITEM_LINK_ID = 18001 and T.CODE = '63' and S.TREATMENTTYPE_ID = 18001 and S.BATCHNUMBER = 'B18001'"));
			// The note reaches the TREATMENTSCAN row joined to that scan.
			assertEquals(1, one(st, "select count(*) from TREATMENTSCAN TS, SCAN S where S.SCAN_ID = TS.SCAN_ID and S.UNIQUEITEM_LINK_ID = 18001 "
					+ "and TS.TREATMENTTYPE_ID = 18001 and TS.NOTES = 'Impregnated'"));
			// The stay moves from the seeded 30 to 38.
			assertEquals(38, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 18001"));
		}
		// scanned again, the screen sees the stay and asks before treating it again (TreatmentScanForm.processScan)
		assertEquals(38, scanMgr.getUniqueItemInfoForScan("0000018001", 25, ABSUtil.fromDateToLong(null), -1L).getStayNr());
	}

	@Test
	void aRefusedTreatmentScanOnlyLogsTheScan() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			garmentAndTreatmentTypes(st, 18002);
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan("0000018002", 25, ABSUtil.fromDateToLong(null), -1L);
		// the flag pane was refused: nothing registered, the garment keeps its stay
		scanMgr.processTreatmentScan(uisi.getId(), false, new ArrayList(), new ArrayList(), null, ABSUtil.fromDateToLong(null));
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The only trace is one scan of transaction code 0.
			assertEquals(1, one(st, "select count(*) from SCAN S, TRANSACTIONTYPE T where T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
					+ "and S.UNIQUEITEM_LINK_ID = 18002 and T.CODE = '0'"));
			assertEquals(0, one(st, "select count(*) from TREATMENTSCAN TS, SCAN S where S.SCAN_ID = TS.SCAN_ID and S.UNIQUEITEM_LINK_ID = 18002"));
			// The stay stays 30, as seeded.
			assertEquals(30, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 18002"));
		}
	}

	/**
	 * A garment scanned out (stay 20) on a delivery note dated tomorrow is not taken back for a treatment (F2, OK): the
	 * server refuses with its text (ScanProcedures.undoOutscanSortBatch reads it from its bundle, ServerMessages_Res) and
	 * stores nothing.
	 */
	@Test
	void aGarmentOnADeliveryNoteDatedAheadIsRefusedWithTheText() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			garmentAndTreatmentTypes(st, 62001);
			// The seeded garment is moved from stay 30 to stay 20 before the delivery rows are
			// added.
			st.execute("update UNIQUEITEM set STAY_ID = (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20) where UNIQUEITEM_ID = 62001");
			// The delivery date is CURRENT_DATE + 1, the day after the run, which meets the
			// server's "today or later" condition on any day the test runs.
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STOPNUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, DELIVERYDATE, "
					+ "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUS_ID) select 62001, 62001, 1, 9401, 9401, CURRENT_DATE + 1, 1, 1, STATUS_ID "
					+ "from STATUS where STATUSTYPE = 'PN' and CODE = '10'");
			// The delivery scan ties garment 62001 to packing note 62001, so the server finds the
			// note when it tries to undo the out scan.
			st.execute("insert into DELIVERYSCAN (BUSINESSUNIT_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
					+ "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, PLANTDEPARTMENT_ID, SCANTIMESTAMP, PACKINGNOTE_ID, CHARGEWASHING, FROMSTOCK, "
					+ "OUTSCANNODELIVERY) values (1, 62001, 9401, 9401, 9401, 9401, 9401, 9401, 1, CURRENT_TIMESTAMP, 62001, 'Y', 'N', 0)");
		}
		IScanMgr scanMgr = proxy.getScanMgr();
		UniqueItemScanInfo uisi = scanMgr.getUniqueItemInfoForScan("0000062001", 25, ABSUtil.fromDateToLong(null), -1L);
		// The scan is sent with today's date and no treatments. The server throws instead of
		// returning, and the message is compared word for word.
		ServerArchipelException refused = assertThrows(ServerArchipelException.class, () -> scanMgr.processTreatmentScan(uisi.getId(), true,
				new ArrayList(), new ArrayList(), null, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));
		assertEquals("The garment was scanned out on a delivery note dated today or later: its out scan cannot be undone for a treatment scan",
				refused.getMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The refusal leaves everything as seeded: no scan at all, stay still 20, and the
			// delivery scan in place.
			assertEquals(0, one(st, "select count(*) from SCAN where UNIQUEITEM_LINK_ID = 62001"));
			assertEquals(20, one(st, "select S.STAYNR from UNIQUEITEM U, STAY S where S.STAY_ID = U.STAY_ID and U.UNIQUEITEM_ID = 62001"));
			assertEquals(1, one(st, "select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 62001 and PACKINGNOTE_ID = 62001"));
		}
	}

	/** The treatment batch control's grid (TreatmentBatchControlTableModel) shows the batch's treatment type and plant department by their codes. */
	@Test
	void theTreatmentBatchesComeWithTheirTreatmentTypeAndPlantDepartment() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			garmentAndTreatmentTypes(st, 37301);
			// The batch takes treatment type 18003 and plant department 1 by id; the test checks
			// that both come back as objects with their codes.
			st.execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, BUSINESSUNIT_ID, BATCHSTATUS, CREATIONDATE, CREATIONUSER_ID, "
					+ "PLANTDEPARTMENT_ID, TREATMENTTYPE_ID) values (37301, 37301, 1, 1, CURRENT_TIMESTAMP, 1, 1, 18003)");
		}
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		// The idcode criterion with the value 37301 matches the batch number inserted above;
		// get(0) throws if nothing matches.
		sc.addCondition("idcode", 16, "37301", 10);
		obvatia.bl.ors.CleanroomBatch batch = proxy.getScanMgr().getAllCleanroomBatches(sc).get(0);
		assertEquals("STE", batch.getTreatmentType().getCode());
		assertEquals("PD01", batch.getPlantDepartment().getCode());
	}

	/**
	 * A treatment type saved on its screen (JTreatmentType) with "Treatment scan" and "Register by default" serves the
	 * current business unit: the treatment scan's register dialog offers it, ticked; unticked and saved again, it stays
	 * offered, not ticked, and the screen shows it so.
	 */
	@Test
	void aTreatmentTypeSavedOnItsScreenIsOfferedAtTheTreatmentScan() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The template must exist before the screen saves a treatment type that points at it.
			st.execute("insert into CHARACTERISTICSTEMPLATE (CHARACTERISTICSTEMPLATE_ID, CODE, ACTIVE, FLEXFIELDS) values (46001, 'T46001', 'Y', 'N')");
		}
		// The settings are created before the business unit is set on them. The screen saves the
		// type's per-BU row for that current business unit, so the listing below finds it.
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((obvatia.bl.plant.BusinessUnit) proxy.getPlantMgr().genericLoad(1, obvatia.bl.plant.BusinessUnit.class));
		obvatia.forms.product.JTreatmentType screen = new obvatia.forms.product.JTreatmentType();
		TreatmentType tt = (TreatmentType) screen.getCurrentObject();
		tt.setCode("W46");
		tt.setActive(true);
		tt.setCharacteristicsTemplate(new obvatia.bl.garment.CharacteristicsTemplate(46001));
		tt.setRegisterByDefault(true);
		// create stores the type with its per-BU row. tt then carries the new id that the lookups
		// below use.
		screen.create();

		// Asking by the new type's id alone means only this type can be returned, whatever else is
		// in the database.
		ArrayList offered = proxy.getGarmentMgr().getAllTreatmentsAndCharacteristicsForTreatmentScan(String.valueOf(tt.getID()), null);
		assertEquals(1, offered.size());
		assertTrue(((TreatmentTypePerBU) offered.get(0)).isRegisterByDefault());

		tt.setRegisterByDefault(false);
		// store saves the changed flag on the same per-BU row; the size check of 1 afterwards
		// shows that no second row was added.
		screen.store();
		offered = proxy.getGarmentMgr().getAllTreatmentsAndCharacteristicsForTreatmentScan(String.valueOf(tt.getID()), null);
		assertEquals(1, offered.size());
		assertEquals(false, ((TreatmentTypePerBU) offered.get(0)).isRegisterByDefault());
		// Loading through the screen shows that the flag round-trips as false.
		assertEquals(false, ((TreatmentType) screen.load(tt.getID())).isRegisterByDefault());
	}
}
