/*
 * Compares application user profiles with directory domain users for two reports. The first
 * returns the IDs of profiles whose domain user is blank or fails verification. The second returns
 * the domain user names that have no matching profile, sorted ignoring case.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.ldap.DomainUsersFactory;
import obvatia.ldap.LDAPException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

public class DomainUsersClient
{
	public List<Long> getAbsUsersNotInDomainForReport(Boolean activeABSUsers) throws NamingException
	{
		List<Long> absUsersNotInDomain = new ArrayList<>();

		try
		{
			SelectionCriteria conditions = new SelectionCriteria();
			
			// A null argument throws on unboxing. When the argument is true, only profiles whose
			// active field is "Y" are loaded.
			if(activeABSUsers)
				conditions.addCondition("active", 1, "Y", 9);

			ArrayList<SysUserProfile> allABSSystemUsers = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(conditions, SysUserProfile.class);
		
			for (SysUserProfile user : allABSSystemUsers)
			{
				if((user.getDomainUser() != null) && (user.getDomainUser().length() > 0))
				{
					try
					{
						// Any LDAPException puts the profile ID on the list, as does an empty or
						// missing domain user.
						new DomainUsersFactory().getDomainUsers().verifyDomainUser(user.getDomainUser());
					}
					catch (LDAPException e)
					{
						absUsersNotInDomain.add(user.getID());
					}
				}
				else
					absUsersNotInDomain.add(user.getID());
			}
		}
		catch (ServerArchipelException e)
		{
			// A server error is handled here, and whatever IDs were collected so far are returned.
			ExceptionHandler.handle(e);//signal an application error
		}
	
		return absUsersNotInDomain;
	}

	public List<String> getUsersInDomainNotInABSForReport(Boolean activeDomainUsers)
	{
		Set<String> usersInDomainNotInABS = null;

		try
		{
			if(activeDomainUsers)
				usersInDomainNotInABS = new DomainUsersFactory().getDomainUsers().getActiveUsersFromDomainObvaTia();
			else
				usersInDomainNotInABS = new DomainUsersFactory().getDomainUsers().getUsersFromDomainObvaTia();
				
			// The server returns the names that already have profiles; removing them leaves only
			// the unmatched domain names.
			Set<String> domainUsersInAbs = ProxyAppServer.getInstance().getApplicationAccessMgr().getDomainUsersThatHaveABSUsers(usersInDomainNotInABS);
			for (String domainUserInAbs : domainUsersInAbs)
			{
				usersInDomainNotInABS.remove(domainUserInAbs);
			}
		}
		catch (ServerArchipelException e)
		{
			ExceptionHandler.handle(e);//signal an application error
		}
	
		List<String> orderedList = new ArrayList<>(usersInDomainNotInABS);
		// Case-insensitive order puts "Alice" before "bob".
		Collections.sort(orderedList, (o1, o2) -> o1.compareToIgnoreCase(o2));
	
		return orderedList;
	}
}
