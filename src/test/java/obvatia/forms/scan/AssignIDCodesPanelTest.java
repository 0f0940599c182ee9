package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/** The scan / generate ID codes panel of the issue screens (AssignIDCodesPanel). */
class AssignIDCodesPanelTest {

	/** With DEFAULTSCANORGENERATE 0 (scan), a new panel proposes Scan ID code. */
	@Test
	void theSettingScanPreselectsScan() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		setting(proxy, "0");
		try {
			assertFalse(new AssignIDCodesPanel().isGenerateSelected());
		} finally {
			setting(proxy, "1");
		}
	}

	/** The workstation's scanner is on TCP/IP when the pool issue opens its ports: the ID field built for it is on the panel. */
	@Test
	void theIDFieldBuiltForTCPIPIsOnThePanel() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		Workstation ws = (Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class);
		ABSSettings.setWorkstationSettings(ws);
		try {
			AssignIDCodesPanel panel = new AssignIDCodesPanel(false, new IssuePoolGarmentsDirectForm(null));
			ws.setMultiReadScannerAttached(true);
			ws.setIPAddress("127.0.0.1");
			ws.setPortNumber(1);
			panel.openCOMPorts();
			assertSame(panel, panel.txtIDCode.getParent());
		} finally {
			ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		}
	}

	private static void setting(ProxyAppServer proxy, String value) throws Exception {
		SystemSetting setting = (SystemSetting) proxy.getConfigurationMgr().getAllSystemSettings(1, null, "DEFAULTSCANORGENERATE", false).get(0);
		setting.setValue(value);
		proxy.getConfigurationMgr().genericUpdate(setting);
		proxy.getAppServerMgr().updateSystemSettingsList(setting);
	}
}
