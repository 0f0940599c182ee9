/*
 * Exercises the application access manager's generic create, list, load, update and delete calls
 * on UHF reader configurations, as the configuration screens use them. One test builds a
 * configuration with a model, a region looked up by name and two antennas. It then finds it in the
 * list, reloads it, drops one antenna through its DB flag, changes the port and deletes it, with a
 * JDBC count confirming the antenna rows are gone. Other tests cover a workstation link inserted
 * with SQL, brands and their models found by criteria, and the antenna table model's conversion
 * from hundredths of a dB.
 */
package obvatia.bl.uhf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

/**
 * A UHF reader is configured on JUhfReaderConfiguration (list UhfReaderConfigurationTable) with its antennas
 * (JUhfAntennaConfiguration): the calls the screens make.
 */
class UhfReaderConfigurationTest {

	/**
	 * Builds an active antenna with actual tx power 3000 and sensitivity -70. Cable loss, like the
	 * powers, is in hundredths of a dB, so 2 is 0.02 dB and 150 is 1.5 dB, as the table model test
	 * shows.
	 */
	private static UhfAntennaConfiguration antenna(int number, int cableLoss) {
		UhfAntennaConfiguration a = new UhfAntennaConfiguration();
		a.setAntennaNumber(number);
		a.setActive(true);
		a.setCableLoss(cableLoss);
		a.setTxPowerActual(3000);
		a.setRxSensitivity(-70);
		// added in the antenna table: inserted with the configuration
		a.setDbFlag('I');
		return a;
	}

	/** The brand and model of a reader, as Discover on JUhfReaderConfiguration learns them from the reader. */
	private static UhfReaderModel model(ProxyAppServer proxy, int brandNumber) throws Exception {
		// The brand is stored first and its generated ID written back, so the model refers to a
		// saved brand. Each caller passes its own brand number, which keeps the brands apart,
		// since every model is number 1 named "Model 1".
		UhfReaderBrand brand = new UhfReaderBrand();
		brand.setBrandNumber(brandNumber);
		brand.setName("Brand " + brandNumber);
		// genericCreate returns the new row's ID; without setID the object would still carry no ID
		// when the model is saved with it.
		brand.setID(proxy.getApplicationAccessMgr().genericCreate(brand));
		UhfReaderModel model = new UhfReaderModel();
		model.setUhfBrand(brand);
		model.setBrandNumber(brandNumber);
		model.setModelNumber(1);
		model.setName("Model 1");
		model.setID(proxy.getApplicationAccessMgr().genericCreate(model));
		return model;
	}

	@Test
	void aReaderIsConfiguredWithItsAntennasAndChanged() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The region is resolved through the server by name, and the returned object replaces the
		// local one, so the configuration refers to a stored region.
		UhfRegion region = new UhfRegion();
		region.setName("Region 17001");
		region.setMaxPower(30.0);
		// the region the reader reports is kept (JUhfReaderConfiguration, Discover)
		region = proxy.getApplicationAccessMgr().getUniqueUhfRegionByName(region, true);

		UhfReaderConfiguration conf = new UhfReaderConfiguration();
		conf.setUhfreadermodel(model(proxy, 17002));
		conf.setUhfRegion(region);
		UhfDeviceCapabilities capabilities = new UhfDeviceCapabilities();
		capabilities.setReaderFirmwareVersion("5.1");
		conf.setAdditionalDeviceCapabilities(capabilities);
		conf.setPlant(new Plant(1));
		conf.setDescription("Dock door 17001");
		conf.setIpAddress("127.0.0.1");
		conf.setPortNumber(5084);
		conf.setSingleMulti("M");
		conf.setTimeOutPeriod(500);
		ArrayList<UhfAntennaConfiguration> antennas = new ArrayList<UhfAntennaConfiguration>();
		antennas.add(antenna(1, 2));
		antennas.add(antenna(2, 3));
		conf.setAllUhfAntennaConfiguration(antennas);
		// One genericCreate call stores the configuration together with both antennas flagged 'I',
		// and returns the new ID, which must be positive.
		long id = proxy.getApplicationAccessMgr().genericCreate(conf);
		assertTrue(id > 0);

		// the list of the configurations (UhfReaderConfigurationTable)
		assertTrue(proxy.getApplicationAccessMgr().genericGetAll(new SelectionCriteria(), UhfReaderConfiguration.class).stream()
				.anyMatch(o -> ((UhfReaderConfiguration) o).getID() == id));

		// opened again (JUhfReaderConfiguration.load): the reader with its antennas
		UhfReaderConfiguration loaded = (UhfReaderConfiguration) proxy.getApplicationAccessMgr().genericLoad(id, UhfReaderConfiguration.class);
		assertEquals("Dock door 17001", loaded.getDescription());
		assertEquals("127.0.0.1", loaded.getIpAddress());
		assertEquals(5084, loaded.getPortNumber());
		// Both antennas saved with flag 'I' come back with the configuration.
		assertEquals(2, loaded.getAllUhfAntennaConfiguration().size());

		// the second antenna is taken off and the port changed
		loaded.getAllUhfAntennaConfiguration().stream().filter(a -> a.getAntennaNumber() == 2).forEach(a -> a.setDbFlag('D'));
		loaded.setPortNumber(5085);
		// genericUpdate acts on each antenna's flag: the one flagged 'D' is removed while the port
		// change is stored.
		proxy.getApplicationAccessMgr().genericUpdate(loaded);
		loaded = (UhfReaderConfiguration) proxy.getApplicationAccessMgr().genericLoad(id, UhfReaderConfiguration.class);
		assertEquals(5085, loaded.getPortNumber());
		assertEquals(1, loaded.getAllUhfAntennaConfiguration().size());
		// The remaining antenna is number 1, cable loss 2; antenna 2, cable loss 3, was the one
		// flagged 'D'.
		assertEquals(2, loaded.getAllUhfAntennaConfiguration().get(0).getCableLoss());

		// After the delete, the list no longer holds the ID, and the SQL below checks that no
		// antenna rows still point at it.
		proxy.getApplicationAccessMgr().genericDelete(id, UhfReaderConfiguration.class);
		assertTrue(proxy.getApplicationAccessMgr().genericGetAll(new SelectionCriteria(), UhfReaderConfiguration.class).stream()
				.noneMatch(o -> ((UhfReaderConfiguration) o).getID() == id));
		// with its antennas
		try (java.sql.Connection c = RunningServer.database(); java.sql.ResultSet rs = c.createStatement()
				.executeQuery("select count(*) from UHFANTENNACONFIGURATION where UHFREADERCONFIGURATION_ID = " + id)) {
			// count(*) always yields exactly one row, so next() is called once without checking
			// its result.
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/**
	 * No screen sets a workstation's reader: a WORKSTATIONUHFREADER row made with SQL (README) is
	 * the reader the workstation's multi-read screens use (ABSSettings.getUhfReaderConfiguration), and the reader
	 * configuration shows the workstation as "Used by".
	 */
	@Test
	void aReaderSetForAWorkstationWithSqlIsItsReaderAndShowsItAsUsedBy() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		UhfRegion region = new UhfRegion();
		region.setName("Region 46001");
		region.setMaxPower(30.0);
		UhfReaderConfiguration conf = new UhfReaderConfiguration();
		conf.setUhfreadermodel(model(proxy, 46001));
		// The region is resolved by name, as in the first test, before it is set on the
		// configuration.
		conf.setUhfRegion(proxy.getApplicationAccessMgr().getUniqueUhfRegionByName(region, true));
		conf.setAdditionalDeviceCapabilities(new UhfDeviceCapabilities());
		conf.setPlant(new Plant(1));
		conf.setDescription("Table 46001");
		conf.setIpAddress("localhost");
		conf.setPortNumber(4601);
		conf.setSingleMulti("M");
		conf.setTimeOutPeriod(500);
		// An empty antenna list: this configuration is saved without antennas.
		conf.setAllUhfAntennaConfiguration(new ArrayList<UhfAntennaConfiguration>());
		long id = proxy.getApplicationAccessMgr().genericCreate(conf);
		try (java.sql.Connection c = RunningServer.database(); java.sql.Statement st = c.createStatement()) {
			// The link takes its key from SEQ_WORKSTATIONUHFREADER and its workstation ID from the
			// WORKSTATION row coded WS01. If that row is missing, the insert adds nothing and the
			// assertions below fail.
			st.execute("insert into WORKSTATIONUHFREADER (WORKSTATIONUHFREADER_ID, UHFREADERCONFIGURATION_ID, WORKSTATION_ID, USEFILTER) "
					+ "select SEQ_WORKSTATIONUHFREADER.NEXTVAL, " + id + ", WORKSTATION_ID, 'N' from WORKSTATION where CODE = 'WS01'");
		}
		SelectionCriteria sc = new SelectionCriteria();
		// The links are selected for WORKSTATION_ID with the value 1, so this relies on WS01
		// having ID 1.
		sc.addCondition("WORKSTATION_ID", 1, Long.valueOf(1), 0);
		ArrayList readers = proxy.getApplicationAccessMgr().genericGetAll(sc, WorkstationUHFReader.class);
		// The workstation may have other links as well, so the test only checks that this
		// configuration's link is among them.
		assertTrue(readers.stream().anyMatch(r -> ((WorkstationUHFReader) r).getUhfReaderConfiguration().getID() == id));
		UhfReaderConfiguration loaded = (UhfReaderConfiguration) proxy.getApplicationAccessMgr().genericLoad(id, UhfReaderConfiguration.class);
		// Loading the configuration resolves the link back to its workstation, whose code is WS01.
		assertEquals("WS01", loaded.getAttachedWorkstation().getCode());
	}

	@Test
	void theReaderBrandsAndTheirModelsAreOffered() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The helper saves brand 17001 with its single model, and the brand is taken back from the
		// model.
		UhfReaderBrand brand = model(proxy, 17001).getUhfBrand();

		// the brand box (UhfReaderBrandComboBox.refresh(null)) and the models of the brand chosen (refreshReaderModels)
		assertTrue(proxy.getApplicationAccessMgr().genericGetAll(null, UhfReaderBrand.class).stream()
				.anyMatch(o -> ((UhfReaderBrand) o).getName().equals("Brand 17001")));
		SelectionCriteria sc = new SelectionCriteria();
		// Models are filtered on BRAND_ID equal to the new brand's generated ID, so exactly the
		// one model saved by the helper comes back.
		sc.addCondition("BRAND_ID", 1, Long.valueOf(brand.getID()), 9);
		ArrayList models = proxy.getApplicationAccessMgr().genericGetAll(sc, UhfReaderModel.class);
		assertEquals(1, models.size());
		assertEquals("Model 1", ((UhfReaderModel) models.get(0)).getName());
	}

	@Test
	void theAntennaListShowsCableLossAndPowersInDecibelsAsTheAntennaScreenDoes() {
		// held in hundredths of a dB (JUhfAntennaConfiguration divides them by 100 to show them)
		UhfAntennaConfiguration a = antenna(1, 150);
		a.setTxPowerCalculated(2650);
		ArrayList rows = new ArrayList();
		rows.add(a);
		// The table model is filled directly from a list, with no server call.
		obvatia.models.uhf.UhfAntennaConfigurationTableModel list = new obvatia.models.uhf.UhfAntennaConfigurationTableModel();
		list.setDataArray(rows);
		// Each column divides by 100: column 2 is cable loss 150 → 1.5, column 3 is actual tx
		// power 3000 → 30.0, and column 4 is calculated tx power 2650 → 26.5.
		assertEquals(1.5, list.getValueAt(0, 2));
		assertEquals(30.0, list.getValueAt(0, 3));
		assertEquals(26.5, list.getValueAt(0, 4));
	}
}
