/*
 * Holds, in one eagerly created singleton, the current directory settings, the open LdapContext
 * and a lazily loaded resource bundle. Every accessor is synchronized on the instance. getString
 * loads the MainFrame_Res bundle on first use, and languageChanged drops it, so the next message
 * is read in the newly chosen language.
 */
package obvatia.ldap;

import javax.naming.ldap.LdapContext;

import obvatia.bl.ldap.LDAPSettings;
import obvatia.util.ABSResourceBundle;

/**
 * The directory (LDAP) the client logs on with: its settings, the connection made with the
 * bind user of the settings, and the texts of its messages in the language of the user.
 */
public class LDAPInfo {

	private static final LDAPInfo instance = new LDAPInfo();

	private LDAPSettings ldapSettings;
	private LdapContext ldapContext;
	private ABSResourceBundle res;

	private LDAPInfo() {
	}

	public static LDAPInfo getInstance() {
		return instance;
	}

	public synchronized LDAPSettings getLdapSettings() {
		return ldapSettings;
	}

	public synchronized void setLdapSettings(LDAPSettings ldapSettings) {
		this.ldapSettings = ldapSettings;
	}

	public synchronized LdapContext getLdapContext() {
		return ldapContext;
	}

	public synchronized void setLdapContext(LdapContext ldapContext) {
		this.ldapContext = ldapContext;
	}

	/** The user chose another language: the texts are read again in it. */
	public synchronized void languageChanged() {
		res = null;
	}

	/** The text of the message key in the language of the user. */
	synchronized String getString(String key) {
		if (res == null)
			res = ABSResourceBundle.getBundle("MainFrame_Res");
		return res.getString(key);
	}
}
