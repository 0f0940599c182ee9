/*
 * Drives RFIDReader against a UhfReader listening on a local port, built with the three TAGS. The
 * first test discovers the reader's capabilities and checks what it reports, resolves its model
 * and region on the server, chooses an antenna model for each antenna, and then saves and reloads
 * the configuration. The second starts continuous reading with a listener that collects tag
 * strings until all three are seen or five seconds pass. The last shows that discovery throws when
 * nothing listens on the port. The reader is closed in finally so its port is released even when
 * an assertion fails.
 */
package obvatia.bl.uhf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.Plant;
import obvatia.comm.DeviceEvent;
import obvatia.comm.DeviceListener;
import obvatia.comm.RFIDReader;
import obvatia.proxy.ProxyAppServer;
import uhfreader.UhfReader;

/**
 * A UHF reader on the network (its stand-in listening on this machine) is discovered on JUhfReaderConfiguration
 * (Discover: the brand, model, region, firmware, antennas and frequencies the reader reports), the configuration
 * is saved, and the test connection (TestReaderConnectionDialog) counts the tags in the reader's field.
 */
class UhfReaderTest {

	/**
	 * The tag IDs the reader is created with; the counting test expects exactly this set back.
	 */
	private static final List<String> TAGS = Arrays.asList("E20000000000000000017501", "E20000000000000000017502",
			"E20000000000000000017503");

	@Test
	void aReaderIsDiscoveredAndItsConfigurationKept() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// The reader is created with 0 and TAGS, and the tests connect to whatever getPort()
		// reports rather than to a fixed port.
		UhfReader reader = new UhfReader(0, TAGS);
		try {
			// JUhfReaderConfiguration.discoverReaderCapabilities through JIDCodeField
			RFIDReader rfid = new RFIDReader(null);
			// 1000 ms here, against 500 ms in the test where no reader answers.
			rfid.setTimeoutMilliSeconds(1000);
			UhfReaderConfiguration conf = rfid.discoverReaderCapabilitiesAndConfiguration("localhost", reader.getPort(), null);
			// The reader connection is closed right after discovery; everything after this talks
			// only to the server.
			rfid.disconnect();
			assertEquals("1.0.0", conf.getAdditionalDeviceCapabilities().getReaderFirmwareVersion());
			assertEquals(4, conf.getAllUhfAntennaConfiguration().size());
			assertEquals(4, conf.getAllUhfReaderFrequency().size());
			// In hundredths of a dB, the power range runs from 1000 to 3000 (10 to 30 dB) in steps
			// of 25, that is 0.25 dB.
			assertEquals(1000, conf.getMinPower());
			assertEquals(3000, conf.getMaxPower());
			assertEquals(25, conf.getIncrementPower());
			assertTrue(conf.getAdditionalDeviceCapabilities().getAvailableReaderModes().containsAll(Arrays.asList(0, 1000, 1001)));

			// the brand and model the reader reports are known ones; its region is found by name
			UhfReaderModel model = proxy.getApplicationAccessMgr().getUniqueUhfReaderModel(
					conf.getUhfreadermodel().getUhfBrand().getBrandNumber(), conf.getUhfreadermodel().getModelNumber(), false);
			// The brand and model numbers the reader reports must match a model already known to
			// the server, and the test fails here if none does.
			assertNotNull(model);
			assertEquals("Speedway R420", model.getName());
			conf.setUhfreadermodel(model);
			UhfRegion region = proxy.getApplicationAccessMgr().getUniqueUhfRegionByName(conf.getUhfRegion(), true);
			assertEquals("ETSI EN 302 208", region.getName());
			conf.setUhfRegion(region);

			// an antenna model chosen for each antenna (JUhfAntennaConfiguration), then Save
			ArrayList models = proxy.getApplicationAccessMgr().genericGetAll(null, UhfAntennaModel.class);
			// At least two antenna models must exist, though only the first is put on every
			// antenna.
			assertTrue(models.size() >= 2);
			for (UhfAntennaConfiguration a : conf.getAllUhfAntennaConfiguration()) {
				a.setUhfAntennaModel((UhfAntennaModel) models.get(0));
			}
			conf.setPlant(new Plant(1));
			conf.setDescription("Dock 17501");
			conf.setSingleMulti("S");
			// Address and port are never set in this test: they come from discovery, and the
			// reload below shows they were saved.
			long id = proxy.getApplicationAccessMgr().genericCreate(conf);

			UhfReaderConfiguration kept = (UhfReaderConfiguration) proxy.getApplicationAccessMgr().genericLoad(id, UhfReaderConfiguration.class);
			assertEquals("localhost", kept.getIpAddress());
			assertEquals(reader.getPort(), kept.getPortNumber());
			assertEquals(model.getID(), kept.getUhfreadermodel().getID());
			assertEquals(region.getID(), kept.getUhfRegion().getID());
			assertEquals("1.0.0", kept.getAdditionalDeviceCapabilities().getReaderFirmwareVersion());
			assertEquals(4, kept.getAllUhfAntennaConfiguration().size());
			// The antenna model chosen before saving comes back on the first antenna, compared by
			// ID.
			assertEquals(((UhfAntennaModel) models.get(0)).getID(), kept.getAllUhfAntennaConfiguration().get(0).getUhfAntennaModel().getID());
			assertEquals(4, kept.getAllUhfReaderFrequency().size());
		} finally {
			reader.close();
		}
	}

	@Test
	void theTestConnectionCountsTheTagsInTheReadersField() throws Exception {
		UhfReader reader = new UhfReader(0, TAGS);
		try {
			// The listener fills this set from the reader's side while the loop below polls its
			// size.
			Set<String> seen = new HashSet<String>();
			// as JIDCodeField.openRFID opens the reader of the configuration for TestReaderConnectionDialog
			RFIDReader rfid = new RFIDReader(new ArrayList<UHFTagFilter>());
			rfid.addBarCodeReaderListener(new DeviceListener() {
				// Only RFID events are collected; plain device messages are ignored.
				public void receiveMessage(DeviceEvent event) {
				}

				public void receiveMessageRFID(DeviceEvent event) {
					synchronized (seen) {
						seen.add(event.getString());
					}
				}
			});
			// run starts reading at the reader's port, and tags arrive through the listener
			// registered above.
			rfid.run("localhost", reader.getPort());
			// Waits up to 5000 ms, checking every 100 ms, and stops early once as many tags as
			// TAGS holds have been seen.
			long end = System.currentTimeMillis() + 5000;
			while (seen.size() < TAGS.size() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// Reading is stopped before the set is compared, so no further events can change it.
			rfid.stop();
			// each tag once, although the reader reports it every half second
			assertEquals(new HashSet<String>(TAGS), seen);
		} finally {
			reader.close();
		}
	}

	@Test
	void noReaderAtTheAddressIsAnError() throws Exception {
		int port;
		// A ServerSocket on port 0 is given a free port and closed at once, so nothing is
		// listening there when discovery tries to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RFIDReader rfid = new RFIDReader(null);
		// A short timeout keeps the failing connection attempt brief.
		rfid.setTimeoutMilliSeconds(500);
		// JUhfReaderConfiguration shows msgErrorUhfCapabillities with the exception's text
		assertThrows(Exception.class, () -> rfid.discoverReaderCapabilitiesAndConfiguration("localhost", port, null));
	}
}
