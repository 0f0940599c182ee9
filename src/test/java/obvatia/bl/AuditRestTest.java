package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;

/**
 * Faults that the whole SQL audit's last run left and that a client, station or scheduled process
 * reaches, each through the path that reaches it.
 */
class AuditRestTest {

	@Test
	void anUnknownIdCodeAtTheResidentialOutscanGetsTheCodesOwnMessage() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// as the residential outscan station asks for an item it reads (ScreenOutscan.getURI)
		ServerArchipelException e = assertThrows(ServerArchipelException.class,
				() -> proxy.getPWBMgr().getURIforOUTSCAN("AUDITREST50001", 0, false, false, 0, true));
		assertTrue(e.getMessage().contains("Unknown ID code AUDITREST50001"), e.getMessage());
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
		long id = proxy.getConfigurationMgr().addWorkstation(ws);

		Workstation found = proxy.getConfigurationMgr().getWorkstation("WS50001", false);
		assertNotNull(found);
		assertEquals(id, found.getID());
		assertEquals("Workstation 50001", found.getDescription());
	}
}
