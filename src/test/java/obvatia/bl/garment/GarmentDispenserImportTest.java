package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;

/**
 * The scheduled import from the garment dispensers (process 20) of a customer whose dispensers write the ABS standard
 * files (interface 5) into the customer's UPLOAD folder under the setting PATHFORTRANSFERGDINFO.
 */
class GarmentDispenserImportTest {

	/** An UPLOAD folder without a gd2abs or gdscans file imports nothing, and no import is recorded for the customer. */
	@Test
	void anEmptyUploadFolderRecordsNoImport() throws Exception {
		RunningServer.admin();
		File folder = Files.createTempDirectory("gdimport").toFile();
		assertTrue(new File(folder, "47511" + File.separator + "UPLOAD").mkdirs());
		SystemSetting path = new SystemSetting();
		path.setPlant(new Plant(1));
		path.setName("PATHFORTRANSFERGDINFO");
		path.setSettingType('S');
		path.setValue(folder.getPath());
		RunningServer.admin().getAppServerMgr().updateSystemSettingsList(path);
		SystemSetting secondary = new SystemSetting();
		secondary.setPlant(new Plant(1));
		secondary.setName("EXPORTSECONDARYIDCODE");
		secondary.setSettingType('B');
		secondary.setValue("N");
		RunningServer.admin().getAppServerMgr().updateSystemSettingsList(secondary);
		// the customer as the customer screen adds it
		Customer customer = new Customer();
		customer.setNumber(47511);
		customer.setName("Klinik West");
		customer.setSearchName("KLINIK WEST");
		customer.setDefaultBU(new BusinessUnit(1));
		customer.setDefaultInvoiceBU(new BusinessUnit(1));
		customer.setLanguage(new Language(1));
		customer.setOwnDebtor(true);
		customer.setDebtor(new Debtor(-1));
		customer.setCountry(new Country(1));
		customer.setCurrency(new Currency(1000));
		customer.setMarketSegment(new MarketSegment(1));
		customer.setSalesArea(new SalesArea(1));
		customer.setCommunicationMethod(new CommunicationMethod(1));
		customer.setDeliveryNoteLayout(new FormLayout(1));
		customer.setInvoiceLayout(new FormLayout(2));
		customer.setMailAddress(new Address());
		customer.setVisitAddress(new Address());
		long id = RunningServer.admin().getCustomerMgr().addCustomer(null, customer, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), null,
				new ArrayList(), new ArrayList(), null, 0, new ArrayList());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into CUSTOMERGARMENTDISPENSER (CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, IMPORTGARMTRANS, ENHANCED, INTERFACEI, USEWEARERIDFIELD) "
					+ "values (" + id + ", " + id + ", 'Y', 'N', 5, 0)");
			st.execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP) select 20, 'ImportGarmentDispenser', "
					+ "'ImportGarmentDispenser', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = 20)");
			st.execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, STATUS, PROCESS_ID, FREQUENCY, ACTIVE, SCHEDULEDDATETIME, SYSTEMUSER_ID) "
					+ "values (47511, 1, 0, 20, 1, 'N', CURRENT_TIMESTAMP, 1)");
		}
		PlantProcess process = new PlantProcess(47511);
		Transaction trans = TransactionManager.getInstance().getServerTransaction();
		try {
			Main.applicationContext.getBean(IPDPlantProcess.class).load(trans, process);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		TaskScheduledProcess task = new TaskScheduledProcess(process, null, null, null);
		task.run();
		assertNull(task.getException());

		try (Connection con = RunningServer.database(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select LASTIMPORT from CUSTOMERGARMENTDISPENSER where CUSTOMERGARMENTDISPENSER_ID = " + id)) {
			assertTrue(rs.next());
			assertNull(rs.getDate(1));
		}
	}
}
