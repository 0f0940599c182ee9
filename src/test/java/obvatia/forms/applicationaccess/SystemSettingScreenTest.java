/*
 * Loads the MAILPORT system setting into the setting screen and types a new value into its private
 * text field. It then checks that the screen reports a change and that, after storing, the server
 * returns the typed value.
 */
package obvatia.forms.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.swing.ABSSettings;

/** The system setting screen's window of a setting. */
class SystemSettingScreenTest {

	@Test
	void aTypedValueMarksTheSettingChangedSoThatLeavingItStoresIt() throws Exception {
		RunningServer.admin();
		ABSSettings.getInstance();
		SystemSettingDialog.JSystemSetting screen = new SystemSettingDialog.JSystemSetting();
		screen.setMode(2);
		// Takes the first setting the configuration manager returns for MAILPORT, and get(0)
		// throws IndexOutOfBoundsException when the list is empty.
		SystemSetting setting = (SystemSetting) screen.load(RunningServer.admin().getConfigurationMgr()
				.getAllSystemSettings(1, null, "MAILPORT", false).get(0).getID());
		screen.displayObject(setting);
		java.lang.reflect.Field value = SystemSettingDialog.JSystemSetting.class.getDeclaredField("txtValue");
		value.setAccessible(true);
		((javax.swing.JTextField) value.get(screen)).setText("587");
		// what makes the window ask "You made some changes" on > and Exit, and store on Yes
		assertTrue(screen.isSomethingChanged());
		// mapScreenToObject copies the typed text into the loaded setting ahead of store.
		screen.mapScreenToObject(setting);
		screen.store();
		assertEquals("587", RunningServer.admin().getConfigurationMgr().getAllSystemSettings(1, null, "MAILPORT", false).get(0).getValue());
	}
}
