package obvatia.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/** Makes the connections to the directory (LDAP). */
public class LDAPConnectionFactory {

	/** A connection to the directory for a bind user. */
	public static class LDAPConnection {

		/**
		 * Connects to the directory at hostPort ("host:port") as the bind user and returns the
		 * context. The bind user is given as it is when it holds "=" or "@"; else as
		 * rdnAttribute=user in the domain (domain\\user for sAMAccountName). The password is
		 * checked by the directory (a wrong one throws AuthenticationException).
		 */
		public LdapContext authenticate(String hostPort, String bindUser, String bindPassword, String rdnAttribute, String fqDomainName, String domain) throws NamingException {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + hostPort + "/" + baseDN(fqDomainName));
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal(bindUser, rdnAttribute, fqDomainName, domain));
			// A null password is put in as an empty string, because a Hashtable cannot hold a null
			// value.
			env.put(Context.SECURITY_CREDENTIALS, bindPassword == null ? "" : bindPassword);
			// The connect timeout is in milliseconds.
			env.put("com.sun.jndi.ldap.connect.timeout", "10000");
			return new InitialLdapContext(env, null);
		}
	}

	/** "dc=example,dc=com" for "example.com". */
	static String baseDN(String fqDomainName) {
		// Without a domain the base is empty, so the URL ends in a bare slash and principal adds
		// no base.
		if (fqDomainName == null || fqDomainName.trim().length() == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		// Each dot-separated label becomes one dc component, and the components are joined by
		// commas: sub.example.com gives dc=sub,dc=example,dc=com.
		for (String part : fqDomainName.trim().split("\\.")) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append("dc=").append(part);
		}
		return sb.toString();
	}

	private static String principal(String user, String rdnAttribute, String fqDomainName, String domain) {
		if (user == null)
			return "";
		if (user.contains("=") || user.contains("@") || user.contains("\\"))
			return user;
		if (rdnAttribute == null || rdnAttribute.equalsIgnoreCase("sAMAccountName"))
			return domain != null && domain.length() > 0 ? domain + "\\" + user : user + "@" + fqDomainName;
		String base = baseDN(fqDomainName);
		// Any other attribute gives a DN: uid with example.com yields uid=user1,dc=example,dc=com.
		return rdnAttribute + "=" + user + (base.length() > 0 ? "," + base : "");
	}

	public LDAPConnection getLDAPConnection() {
		return new LDAPConnection();
	}
}
