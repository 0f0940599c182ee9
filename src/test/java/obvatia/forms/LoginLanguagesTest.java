/*
 * Logs on through JABSLogin.actionOK against a running client without showing the dialog, and
 * checks that the system user's two languages end up in ABSSettings.
 */
package obvatia.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.swing.ABSSettings;

/**
 * The client's log-on (JABSLogin.actionOK) keeps the languages of the system user as the stations do
 * (ABSTSApplication): the screens read them for their foreign descriptions (the product screen's Foreign
 * descriptions tab shows only with more than one).
 */
class LoginLanguagesTest {

	@Test
	void theLogOnKeepsTheConfiguredLanguages() throws Exception {
		RunningServer.client();
		ABSSettings.getInstance();
		// Clears the language list first, so the size checked below can only come from the log-on;
		// the finally block clears it again.
		ABSSettings.setAllConfiguredLanguagesForMenu(null);
		// the dialog's log-on without its window (the constructor shows it modal)
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		// allocateInstance creates the dialog without running its constructor. Only the fields
		// that actionOK reads are then set by hand, the user name through the static txtUserName.
		JABSLogin login = (JABSLogin) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, JABSLogin.class);
		login.txtPassword = new JPasswordField("absadm");
		login.stationNumber = "WS01";
		JABSLogin.txtUserName.setText("ABSADM");
		// The default locale is saved here and restored in finally, so later tests see it
		// unchanged whatever the log-on sets.
		java.util.Locale locale = java.util.Locale.getDefault();
		try {
			login.actionOK();
			assertEquals("ABSADM", login.userName);
			// the seed's two languages for the system user, EN and NL
			assertEquals(2, ABSSettings.getAllConfiguredLanguages().size());
		} finally {
			java.util.Locale.setDefault(locale);
			ABSSettings.setAllConfiguredLanguagesForMenu(null);
		}
	}
}
