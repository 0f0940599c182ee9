/*
 * Lists and checks directory accounts through the LdapContext held by LDAPInfo. Each DomainUsers
 * query runs a subtree search from the context's base with an objectClass=person filter. It reads
 * the naming attribute from the LDAPSettings (sAMAccountName when none is set) and collects its
 * values into a case-insensitive sorted set. A missing connection or a failed search becomes an
 * LDAPException with a localized message, so setLdapContext must have been called first.
 */
package obvatia.ldap;

import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import obvatia.bl.ldap.LDAPSettings;

/** Gives the users of the directory the client is connected to (see LDAPInfo). */
public class DomainUsersFactory {

	/** The accounts of the directory, by the naming attribute of the settings. */
	public static class DomainUsers {

		/** userAccountControl flag of a disabled account. */
		private static final int ACCOUNT_DISABLED = 2;

		/** Throws LDAPException when the directory has no such user (or cannot be asked). */
		public void verifyDomainUser(String domainUser) throws LDAPException {
			// The name is escaped before it goes into the filter, so characters such as * or (
			// match literally instead of widening the search.
			Set<String> found = search("(&(objectClass=person)(" + rdn() + "=" + escape(domainUser) + "))", false);
			if (found.isEmpty())
				throw new LDAPException("Domain user " + domainUser + " not found", null);
		}

		/** Every user of the directory. */
		public Set<String> getUsersFromDomainObvaTia() throws LDAPException {
			return search("(objectClass=person)", false);
		}

		/** The users of the directory whose account is not disabled. */
		public Set<String> getActiveUsersFromDomainObvaTia() throws LDAPException {
			return search("(objectClass=person)", true);
		}

		private String rdn() {
			LDAPSettings s = LDAPInfo.getInstance().getLdapSettings();
			String rdn = s == null ? null : s.getRdnAttribute();
			// A blank or missing setting falls back to sAMAccountName; any other value is trimmed.
			return rdn == null || rdn.trim().length() == 0 ? "sAMAccountName" : rdn.trim();
		}

		private Set<String> search(String filter, boolean onlyActive) throws LDAPException {
			LdapContext ctx = LDAPInfo.getInstance().getLdapContext();
			if (ctx == null)
				throw new LDAPException(LDAPInfo.getInstance().getString("msgErrorLDAPConnection"), null);
			String rdn = rdn();
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] { rdn, "userAccountControl" });
			// With case-insensitive order, names that differ only in case count once: JSmith and
			// jsmith give one entry.
			TreeSet<String> users = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			try {
				NamingEnumeration<SearchResult> results = ctx.search("", filter, sc);
				while (results.hasMore()) {
					Attributes attrs = results.next().getAttributes();
					Attribute name = attrs.get(rdn);
					// Entries without the naming attribute are skipped instead of failing the
					// search.
					if (name == null || name.get() == null)
						continue;
					Attribute uac = attrs.get("userAccountControl");
					// An account is dropped only when active users are asked for and bit 2 is set:
					// a value of 514 is skipped and 512 is kept. Accounts without
					// userAccountControl count as active.
					if (onlyActive && uac != null && uac.get() != null && (Integer.parseInt(uac.get().toString()) & ACCOUNT_DISABLED) != 0)
						continue;
					users.add(name.get().toString());
				}
			}
			catch (NamingException | NumberFormatException e) {
				// A non-numeric userAccountControl also ends the whole search with an
				// LDAPException, not just that one entry.
				throw new LDAPException(LDAPInfo.getInstance().getString("msgErrorLDAPConnection"), e.toString());
			}
			return users;
		}

		/** Escapes the characters that have a meaning in a search filter. */
		private static String escape(String value) {
			StringBuilder sb = new StringBuilder();
			// Each special character becomes a backslash and its two hex digits: a(b* becomes
			// a\28b\2a.
			for (char c : value.toCharArray()) {
				switch (c) {
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
				}
			}
			return sb.toString();
		}
	}

	public DomainUsers getDomainUsers() {
		return new DomainUsers();
	}
}
