/*
 * Checks the client proxy's log-on. A wrong administrator password is refused with
 * InvalidSysUserException, and an ordinary user is refused with LicenseException. The
 * administrator session from RunningServer.admin then carries a session UUID and the ABSADM
 * profile.
 */
package obvatia.bl.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.LicenseException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSCripto;

/** Logging on to the application server from the client, as the login dialog does. */
class LoginTest {

	@Test
	void theAdministratorLogsOnAndOtherUsersNeedALicence() throws Exception {
		ProxyAppServer proxy = RunningServer.client();
		// Both refused calls use workstation WS01 and the same flags, so only the user name and
		// password differ and each exception is tied to them.
		assertThrows(InvalidSysUserException.class,
				() -> proxy.login("ABSADM", ABSCripto.encryptPassword("wrong"), false, "WS01", 0, false, false, false, false));
		// no licence file: no connections but the administrator's
		assertThrows(LicenseException.class,
				() -> proxy.login("USER1", ABSCripto.encryptPassword("user1"), false, "WS01", 0, false, false, false, false));
		ProxyAppServer admin = RunningServer.admin();
		assertNotNull(admin.getLocalSessionUUID());
		assertEquals("ABSADM", admin.getSysUserProfile().getName());
	}
}
