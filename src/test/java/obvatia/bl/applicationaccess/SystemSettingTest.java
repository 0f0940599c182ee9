/*
 * Reads and changes plant 1's system settings through the configuration manager, filtered by group
 * or by search text as the settings screen does. find() walks the list returned for a search and
 * returns the first exact name match, or null when none matches. The change test updates a setting
 * and reads it back through the listing. It then passes the setting to the app server manager and
 * reads it through that manager's own getter.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.proxy.ProxyAppServer;

/** The system settings of a plant, listed and changed as the system setting screen (SystemSettingTable) does. */
class SystemSettingTest {

	private static SystemSetting find(ProxyAppServer proxy, String search, String name) throws Exception {
		// The search text narrows the list on the server; the name is then matched exactly, and
		// case-sensitively, with equals.
		for (SystemSetting s : proxy.getConfigurationMgr().getAllSystemSettings(1, null, search, false))
			if (s.getName().equals(name))
				return s;
		return null;
	}

	@Test
	void aSettingOfThePlantIsChangedAndReadBack() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ArrayList<SystemSetting> all = proxy.getConfigurationMgr().getAllSystemSettings(1, null, null, false);
		SystemSetting setting = find(proxy, null, "CLEANUPLOGSDAYS");
		// The lowercase search text still returns exactly one setting.
		assertEquals(1, proxy.getConfigurationMgr().getAllSystemSettings(1, null, "cleanuplogsdays", false).size());
		setting.setValue("7");
		proxy.getConfigurationMgr().genericUpdate(setting);
		assertEquals("7", find(proxy, "CLEANUPLOGS", "CLEANUPLOGSDAYS").getValue());
		// The app server manager is given the updated setting before its getter is queried; the
		// next assertion depends on that order.
		proxy.getAppServerMgr().updateSystemSettingsList(setting);
		assertEquals("7", proxy.getAppServerMgr().getStringSettingValue(setting.getPlant(), "CLEANUPLOGSDAYS"));
		// The total count is unchanged after the update, so the row was changed in place and no
		// setting was added.
		assertEquals(all.size(), proxy.getConfigurationMgr().getAllSystemSettings(1, null, null, false).size());
	}

	/** The screen lists a setting by its group: the settings the garment, customer and delivery jobs switch on are in one. */
	@Test
	void theSettingsTheJobsSwitchOnAreInTheGroupsTheScreenOffers() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ArrayList<String> names = new ArrayList<>();
		for (String group : new String[] { "Garment settings", "Customer settings", "Delivery settings" })
			for (SystemSetting s : proxy.getConfigurationMgr().getAllSystemSettings(1, group, null, false))
				names.add(s.getName());
		for (String name : new String[] { "REGISTERPICKINGFROMSTOCK", "STORENONUNIQUEPERLOCATION", "AUTOMPROCINTPO", "REASONCODEFORPICKING", "CPLPENDINGDELIVERIES", "BOXLABELSUSAGE" })
			assertEquals(true, names.contains(name), name);
	}
}
