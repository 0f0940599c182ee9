package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;

/**
 * The scheduled export to the garment dispensers (process 19) of a customer whose dispensers read the KR file
 * (interface 2): the file written in the customer's DOWNLOAD folder under the setting PATHFORTRANSFERGDINFO.
 */
class GarmentDispenserExportTest {

	/** A customer that is not enhanced gets no entitlement records (600, 601) in its file. */
	@Test
	void aCustomerNotEnhancedGetsNoEntitlementRecords() throws Exception {
		RunningServer.admin();
		File folder = Files.createTempDirectory("gdexport").toFile();
		SystemSetting path = new SystemSetting();
		path.setPlant(new Plant(1));
		path.setName("PATHFORTRANSFERGDINFO");
		path.setSettingType('S');
		path.setValue(folder.getPath());
		RunningServer.admin().getAppServerMgr().updateSystemSettingsList(path);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CUSTOMERTYPE, DEFAULTBUSINESSUNIT_ID, DATEACTIVE) values (47501, 47501, "
					+ "'Klinik Ost', 0, 1, DATE '2020-01-01')");
			st.execute("insert into CUSTOMERGARMENTDISPENSER (CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, EXPORTTOGD, ENHANCED, INTERFACEI, USEWEARERIDFIELD) "
					+ "values (47501, 47501, 'Y', 'N', 2, 0)");
			for (int type = 50; type <= 52; type++)
				st.execute("insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, BUSINESSUNIT_ID, GDTRANSACTIONTYPE, WEARERNUMBER, CREDIT, CHANGESPERWEEK, "
						+ "CREATIONDATE, STATUS_ID) select " + (47451 + type) + ", 47501, 1, " + type + ", 7, 2, 1, CURRENT_TIMESTAMP, STATUS_ID from STATUS "
						+ "where STATUSTYPE = 'GD' and CODE = '10'");
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP) select 19, 'ExportGarmentDispenser', "
					+ "'ExportGarmentDispenser', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = 19)");
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (47501, 1, 0, 19, 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		PlantProcess process = new PlantProcess(47501);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());

		File[] files = new File(folder, "47501" + File.separator + "DOWNLOAD").listFiles((dir, name) -> name.endsWith(".TXT"));
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals(2, lines.size(), lines.toString());
		assertEquals("999", lines.get(1));
	}

	/** Sets the export folder, runs the plant's export process (19) as the scheduler does and returns the folder. */
	private static File export(long plantProcessID, String... rows) throws Exception {
		RunningServer.admin();
		File folder = Files.createTempDirectory("gdexport").toFile();
		SystemSetting path = new SystemSetting();
		path.setPlant(new Plant(1));
		path.setName("PATHFORTRANSFERGDINFO");
		path.setSettingType('S');
		path.setValue(folder.getPath());
		RunningServer.admin().getAppServerMgr().updateSystemSettingsList(path);
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String row : rows)
				st.execute(row);
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP) select 19, 'ExportGarmentDispenser', "
					+ "'ExportGarmentDispenser', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = 19)");
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (" + plantProcessID + ", 1, 0, 19, 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		PlantProcess process = new PlantProcess(plantProcessID);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());
		return folder;
	}

	/**
	 * A Walk'n'Closet customer (interface 6) whose dispenser uses secondary IDs: a return (21) of an item that is not
	 * found and has no secondary ID is written with its primary ID and the customer's number, and the export goes on.
	 */
	@Test
	void aWalkAndClosetReturnWithoutSecondaryIdIsWrittenWithItsPrimaryId() throws Exception {
		File folder = export(77930,
				"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CUSTOMERTYPE, DEFAULTBUSINESSUNIT_ID, DATEACTIVE) values (77930, 77930, "
						+ "'Klinik Nord', 0, 1, DATE '2020-01-01')",
				"insert into CUSTOMERGARMENTDISPENSER (CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, EXPORTTOGD, ENHANCED, INTERFACEI, USEWEARERIDFIELD) "
						+ "values (77930, 77930, 'Y', 'N', 6, 0)",
				"insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, CODE, DISPENSERNUMBER, USESECONDARY_ID, USEDFORPOOL) "
						+ "values (77930, 77930, 'WNC77930', 1, 'Y', 'N')",
				"insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, BUSINESSUNIT_ID, GDTRANSACTIONTYPE, PRIMARYID, GARMENTDISPENSERCODE, "
						+ "CREATIONDATE, STATUS_ID) select 77931, 77930, 1, 21, 'P77931', 'WNC77930', CURRENT_TIMESTAMP, STATUS_ID from STATUS "
						+ "where STATUSTYPE = 'GD' and CODE = '10'");

		File[] files = new File(folder, "DOWNLOAD").listFiles((dir, name) -> name.startsWith("Exp2WNC_"));
		assertEquals(1, files.length);
		assertEquals(List.of("51;77931;P77931;77930;"), Files.readAllLines(files[0].toPath()));
	}

	/**
	 * An ABS standard customer (interface 5) whose wearer's dispenser uses secondary IDs: its item scanned in since the
	 * export last ran is written to the scans file with the item's secondary ID and in-scan time.
	 */
	@Test
	void anItemScannedInForASecondaryIdDispenserIsWrittenToTheScansFile() throws Exception {
		RunningServer.admin();
		File folder = Files.createTempDirectory("gdexport").toFile();
		SystemSetting path = new SystemSetting();
		path.setPlant(new Plant(1));
		path.setName("PATHFORTRANSFERGDINFO");
		path.setSettingType('S');
		path.setValue(folder.getPath());
		RunningServer.admin().getAppServerMgr().updateSystemSettingsList(path);
		String[] rows = {
				"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CUSTOMERTYPE, DEFAULTBUSINESSUNIT_ID, DATEACTIVE) values (77800, 77800, "
						+ "'Klinik West', 0, 1, DATE '2020-01-01')",
				"insert into CUSTOMERGARMENTDISPENSER (CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, EXPORTTOGD, ENHANCED, INTERFACEI, USEWEARERIDFIELD) "
						+ "values (77800, 77800, 'Y', 'N', 5, 0)",
				"insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, CODE, DISPENSERNUMBER, USESECONDARY_ID, USEDFORPOOL) "
						+ "values (77800, 77800, 'ABS77800', 1, 'Y', 'N')",
				"insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PARENTPRODUCT_ID, ACTIVE, TYPEOFMERCHANDISE) values (77800, 'COAT778', 'Coat', 77800, 'Y', 2)",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM) values (77800, 'M778', 'Medium', 'N', 'N')",
				"insert into DEPARTMENT (DEPARTMENT_ID, DEPARTMENTNUMBER, DESCRIPTION, CUSTOMER_ID, ACTIVE) values (77800, 1, 'Ward', 77800, 'Y')",
				"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID, COSTCENTER_ID) "
						+ "values (77800, 77800, 1, 'Nurses', 'Y', 0, 0)",
				"insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (77800, 77800, 1, 'B. Nurse')",
				"insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, GARMENTDISPENSER_ID) "
						+ "values (77800, 77800, 77800, 1, 1, 77800, 77800)",
				"insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
						+ "FINISHINGMETHOD_ID, CUSTOMEROWNED, DELIVERYFROMSTOCK, LASTINSCANDATE) values (77801, 'P77801', 1, 2, (select STATUS_ID from STATUS "
						+ "where STATUSTYPE = 'UI' and CODE = '20'), (select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20), 77800, 77800, 1, 'N', 'N', "
						+ "TIMESTAMP '2024-03-05 10:15:00')",
				"insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, TEMPORARYID) values (77801, DATE '2024-03-01', 'N')",
				"insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, FREEEXTRAGARMENT, CUSTOMEROWNED) values (77801, 77800, 'N', 'N')",
				"insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID, BUSINESSUNIT_ID) values (77801, 'S77801', 1)",
				"insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, BUSINESSUNIT_ID, GDTRANSACTIONTYPE, WEARERNUMBER, CREATIONDATE, STATUS_ID) "
						+ "select 77802, 77800, 1, 12, 1, CURRENT_TIMESTAMP, STATUS_ID from STATUS where STATUSTYPE = 'GD' and CODE = '10'",
				"insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP) select 19, 'ExportGarmentDispenser', "
						+ "'ExportGarmentDispenser', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = 19)",
				"insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, LASTRUN, SYSTEMUSER_ID) "
						+ "values (77800, 1, 0, 19, 1, 'N', CURRENT_TIMESTAMP, TIMESTAMP '2024-03-04 22:00:00', 1)" };
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			for (String row : rows)
				st.execute(row);
		}
		PlantProcess process = new PlantProcess(77800);
		Session session = AppServer.getInstance().getSessionByWorkStation("WS01");
		AppServer.startNestedSession(session);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
			new GarmentDispenserInterface(session).exportToGarmentDispenser(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			AppServer.endNestedSession();
		}

		File[] files = new File(folder, "77800" + File.separator + "DOWNLOAD").listFiles((dir, name) -> name.startsWith("ABSSCANS_77800_"));
		assertEquals(1, files.length);
		assertEquals(List.of("200;S77801;2024-03-05 10:15:00.0;"), Files.readAllLines(files[0].toPath()));
	}
}
