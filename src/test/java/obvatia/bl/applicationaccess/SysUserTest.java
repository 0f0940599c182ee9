/*
 * Exercises users and menus through the administrator's proxy. One test creates a user in group 1,
 * loads it back, then tries two logins on the same proxy. Another reads the menu tree of group 1.
 * The last asks the domain users client which users lack a domain account. Every test starts from
 * RunningServer.admin(), whose proxy is logged in as ABSADM. The login test relies on that session
 * surviving both refused logins.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.customer.Language;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.LicenseException;
import obvatia.forms.applicationaccess.DomainUsersClient;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSCripto;

/** Users with their profile (user group), and the menu of a group as the client's menu bar reads it. */
class SysUserTest {

	@Test
	void aUserWithAProfileIsMadeAndStopsOnlyAtTheLicence() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		SysUserProfile user = new SysUserProfile();
		user.setName("CLERK");
		user.setFullName("Clerk of the front desk");
		user.setPassword("clerk");
		user.setUserGroup(new UserGroup(1));
		user.setLanguage(new Language(1));
		user.setActive(true);
		// genericCreate returns the new row's id, which genericLoad then uses to read the user
		// back.
		long id = proxy.getApplicationAccessMgr().genericCreate(user);
		SysUserProfile stored = (SysUserProfile) proxy.getApplicationAccessMgr().genericLoad(id, SysUserProfile.class);
		assertEquals("CLERK", stored.getName());
		assertEquals(1, stored.getUserGroup().getID());

		// a wrong password is refused as such; the right one passes up to the licence check, which lets no
		// one but the administrator on without a licence file (a refused login leaves the proxy's session)
		assertThrows(InvalidSysUserException.class,
				() -> proxy.login("CLERK", ABSCripto.encryptPassword("wrong"), false, "WS01", 0, false, false, false, false));
		assertThrows(LicenseException.class,
				() -> proxy.login("CLERK", ABSCripto.encryptPassword("clerk"), false, "WS01", 0, false, false, false, false));
		assertEquals("ABSADM", proxy.getSysUserProfile().getName());
	}

	@Test
	void theMenuOfAProfileIsReadFromTheMenuRows() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// With the arguments (1, 1) exactly one top-level Menu is expected, and it must carry at
		// least one group.
		ArrayList<Menu> menus = proxy.getApplicationAccessMgr().getMenuTreeForUserGroup(1, 1);
		assertEquals(1, menus.size());
		ArrayList groups = menus.get(0).getMenuGroups();
		assertFalse(groups.isEmpty());
		// no module is licensed: the groups show without their screens
		for (Object group : groups)
			assertTrue(((MenuGroup) group).getMenuItems() == null || ((MenuGroup) group).getMenuItems().isEmpty());
	}

	@Test
	void usersWithoutADomainAccountAreReportedAsNotInTheDomain() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		long admin = proxy.getSysUserProfile().getID();
		// The administrator's own id must appear in the report list built with the flag true.
		assertTrue(new DomainUsersClient().getAbsUsersNotInDomainForReport(true).contains(admin));
	}
}
