/*
 * Decides once, at construction, whether the current user gets full or limited access to
 * customers. The no-argument constructor loads the user's profile from the application server and
 * fetches the licensed menu items with code "Customer" for the user's group and the current
 * business unit's plant. It grants full access if any of those items is not read only. Any failure
 * goes to ExceptionHandler and leaves access limited, while the other constructor takes the answer
 * from the caller.
 */
package obvatia.forms;

import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tells how far the user may change customers: full access when a menu item of the user's group
 * opens the customer screen for changes, limited access otherwise (the customer can be opened from
 * other screens, but its main data is then read only).
 */
public class AccessControllerCustomer {

	private static final String CUSTOMER_DIALOG = "Customer";

	/**
	 * Starts false, so a null list, an empty list or an exception during the lookup all mean
	 * limited access.
	 */
	private boolean fullAccess = false;

	public AccessControllerCustomer() {
		try {
			SysUserProfile user = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr()
					.genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
			// The ABSADM group is looked up with -999 as its group id, as MainFrame does.
			long userGroupId = user.getUserGroup().getGroupName().equals("ABSADM") ? -999 : user.getUserGroup().getID();
			ArrayList<MenuItem> items = ProxyAppServer.getInstance().getApplicationAccessMgr()
					.getAllLicensedMenuItemsForCode(userGroupId, ABSSettings.getCurrentBusinessUnit().getPlant().getID(), CUSTOMER_DIALOG);
			if (items != null) {
				for (Iterator<MenuItem> it = items.iterator(); it.hasNext();) {
					// One writable item is enough, so the loop stops at the first one.
					if (!it.next().isReadOnly()) {
						fullAccess = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/** The access of the screen opened from a menu item of its own (full when that item opens it for changes). */
	public AccessControllerCustomer(boolean fullAccess) {
		this.fullAccess = fullAccess;
	}

	public boolean isFullAccess() {
		return fullAccess;
	}

	public boolean isLimitedAccess() {
		return !fullAccess;
	}
}
