/*
 * Drives the route assistant's log-on and web service calls over RMI, the way a front end sends
 * them. It looks up the RemoteBridge in the registry on the server's RMI port and wraps it in
 * proxies of IAppServerMgr and IWebservicesMgr, whose calls all go through bridge::invoke. Between
 * log-on attempts it inserts first the device and then its driver, so each refusal code is met in
 * turn. The web service proxy carries the UUID of the session the log-on returns, so it can only
 * be made after loginMobileUser succeeds, and it is used before logoutMobileUser.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.webservices.IWebservicesMgr;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSCripto;
import obvatia.proxy.IAppServerMgr;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServer;

/**
 * The route assistant's web service calls, sent to the running server on this machine through its
 * RemoteBridge as a web service front end sends them: the mobile user logs on with plant and device
 * (IAppServerMgr.loginMobileUser), then IWebservicesMgr is called in that session. The log-on is refused
 * for an unknown plant, an unknown device and a device without a driver; the download of the route data
 * is refused while the route assistant module is not licensed.
 */
class RouteAssistantServiceTest {

	/**
	 * Each log-on refusal is met in order, with the missing row added before the next attempt, and
	 * then a web service call is made in the session that results.
	 */
	@Test
	void theRouteAssistantGetsItsAnswers() throws Exception {
		RunningServer.client();
		IRemoteBridge bridge = (IRemoteBridge) LocateRegistry.getRegistry("localhost", RunningServer.rmiPort()).lookup("RemoteBridge");
		// Every IAppServerMgr call goes through bridge::invoke; the third argument is the session
		// UUID, which is null here because no one has logged on yet.
		IAppServerMgr appServer = (IAppServerMgr) ProxyAppServer.createProxy(IAppServerMgr.class, bridge::invoke, null);
		// The password goes over encrypted, as a front end sends it, and the same value serves
		// every attempt below.
		String password = ABSCripto.encryptPassword("user1");

		// No plant has the code NOPLANT, so the log-on stops at the plant with ERR_LOGIN_002.
		WebServicesException e = assertThrows(WebServicesException.class, () -> appServer.loginMobileUser("3.0", "USER1", password, "NOPLANT", "PDA17001"));
		assertEquals("ERR_LOGIN_002", e.getMessage());
		// Plant P01 is known, but no device has the code PDA17001 yet, hence ERR_LOGIN_003.
		e = assertThrows(WebServicesException.class, () -> appServer.loginMobileUser("3.0", "USER1", password, "P01", "PDA17001"));
		assertEquals("ERR_LOGIN_003", e.getMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// The device is put in plant 1 with the code the log-on sends, which moves the refusal
			// on to the missing driver.
			st.execute("insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, BUSINESSUNIT_ID, CODE) values (17001, 1, 1, 'PDA17001')");
		}
		// The device is now known but no employee points at it, hence ERR_LOGIN_004.
		e = assertThrows(WebServicesException.class, () -> appServer.loginMobileUser("3.0", "USER1", password, "P01", "PDA17001"));
		assertEquals("ERR_LOGIN_004", e.getMessage());
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			// An employee active over the whole test period, with MOBILEDEVICE_ID 17001, becomes
			// the device's driver, which is the last check that failed above.
			st.execute("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, DATEINACTIVE, MOBILEDEVICE_ID) "
					+ "values (17002, 1, 17002, 'Driver', DATE '2026-01-01', DATE '2099-12-31', 17001)");
		}

		UserSession session = appServer.loginMobileUser("3.0", "USER1", password, "P01", "PDA17001");
		// The web service proxy carries this session's UUID, so its calls run as the mobile user
		// who just logged on.
		IWebservicesMgr ws = (IWebservicesMgr) ProxyAppServer.createProxy(IWebservicesMgr.class, bridge::invoke, session.getSessionUUID());
		assertEquals("OK", ws.testConnection("USER1", "P01", "PDA17001"));
		// the device and its driver are known; the route assistant module is not licensed here
		e = assertThrows(WebServicesException.class, () -> ws.downloadAllData("3.0", "downloadAllData", "USER1", "P01", "PDA17001"));
		assertEquals("ERR_LOGIN_011", e.getMessage());
		appServer.logoutMobileUser(session.getSessionUUID());
	}
}
