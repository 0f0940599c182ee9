/*
 * Writes a sort session whose two locations are both closed, puts it into a new sort device screen
 * by reflection, and runs the F5 New location action directly. A background thread watches for a
 * dialog with the button's title, records its message and disposes it, so a modal message cannot
 * block the test. The test passes only if no such message appeared.
 */
package obvatia.ts.pwb;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.ButtonTS;
import obvatia.util.ABSResourceBundle;

/** The sort device station's F5 New location (ScreenSortDeviceScan). */
class SortDeviceNewLocationTest {

	@Test
	void f5NamesNoLocationOnceAllAreClosed() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the station's screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		// a session whose two locations hold items and were both closed by New location (status 1)
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			st.execute("insert into LTXSORTSESSION (LTXSORTSESSION_ID, BATCH_ID, LTXSORTINGSTATION_ID, SORTTYPE) values (20501, 20501, 20501, 1)");
			for (int position = 1; position <= 2; position++) {
				// For position 1 and 2, concatenation gives the IDs 20501 and 20502, position
				// codes '1' and '2' and sort strings '91' and '92', all in row '9' with one item
				// each.
				st.execute("insert into LTXSORTSESSIONLOCATION (LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, ROWCODE, POSITIONCODE, ITEMSINLOCATION, SORTSTRING, STATUS) "
						+ "values (2050" + position + ", 20501, '9', '" + position + "', 1, '9" + position + "', 1)");
				st.execute("insert into LTXSORTSESSIONLOCCONTENTS (LTXSORTSESSIONLOCCONTENTS_ID, LTXSORTSESSIONLOCATION_ID) values (2050" + position + ", 2050" + position + ")");
			}
		}
		ScreenSortDeviceScan screen = new ScreenSortDeviceScan();
		// currentSession and btnNewLocation are private, so reflection sets the session and reads
		// the button; renaming either field makes this test fail at run time.
		Field session = ScreenSortDeviceScan.class.getDeclaredField("currentSession");
		session.setAccessible(true);
		session.set(screen, proxy.getPWBMgr().genericGet(20501, LTXSortSession.class));
		Field button = ScreenSortDeviceScan.class.getDeclaredField("btnNewLocation");
		button.setAccessible(true);

		// F5: its message naming a location (titled as the button) would wait for OK; it is read and closed
		final String title = ABSResourceBundle.getBundle("TSSortDeviceScan_Res").getString("btnNewLocation");
		// A one-element array lets the lambda store its result, because a captured local must be
		// effectively final.
		final Object[] shown = { null };
		Thread reader = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
						// Assumes the dialog's first content component is the JOptionPane; with
						// any other layout the cast throws and ends the reader thread.
						shown[0] = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
						w.dispose();
					}
				}
				try {
					// Polls every 100 ms; an interrupt during the sleep ends the thread.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		reader.start();
		try {
			((ButtonTS) button.get(screen)).getAction().actionPerformed(null);
		} finally {
			// Stops the reader once the action returns; a message shown and dismissed before this
			// point is already recorded in shown.
			reader.interrupt();
		}
		assertNull(shown[0], "F5 named a closed location");
	}
}
