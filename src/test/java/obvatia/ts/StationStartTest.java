/*
 * Checks, against a running server logged in as admin, what a station gets at its start: its
 * workstation looked up by number, the start-maximized setting, its single special scan, and the
 * error for an unknown bag tag.
 */
package obvatia.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;

/** What a station program asks the server for at its start (ABSTSApplication, TSAppSpecialScans) and at its first scan (bag transfer). */
class StationStartTest {

	@Test
	void theStationFindsItsWorkstationAndItsSpecialScans() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		Workstation ws = proxy.getAppServerMgr().getWorkstationByNumber("WS01");
		assertEquals("BU01", ws.getBusinessUnit().getCode());
		// An unknown number does not give null: the lookup throws ExhaustedResultSetException, so
		// callers must catch it.
		assertThrows(ExhaustedResultSetException.class, () -> proxy.getAppServerMgr().getWorkstationByNumber("WS99"));
		// the settings the frame starts with (ABSTSApplication.retrieveSettings, MainApplicationTS1.complete): the touch screen fills the screen
		assertTrue(proxy.getConfigurationMgr().getWorkstation("WS01", false).isStartClientMaximized());

		// The raw list holds the special scan transactions set up for WS01 in the server's data;
		// exactly one is expected.
		ArrayList specialScans = proxy.getScanMgr().getAllTransactionsForWorkstation(ws.getID());
		assertEquals(1, specialScans.size());

		ServerArchipelException unknownBag = assertThrows(ServerArchipelException.class, () -> proxy.getScanMgr().getBagTagScanInfo("00001234"));
		// The message is compared exactly, so any caller that matches on it depends on this
		// wording.
		assertEquals("Bag tag not exist", unknownBag.getMessage());
	}
}
