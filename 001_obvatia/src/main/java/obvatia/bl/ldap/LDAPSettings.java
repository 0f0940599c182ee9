/*
 * A persistent record of the settings for reaching an LDAP directory: the host and port, the
 * account and password to bind with, the domain in short and fully qualified form, the attribute
 * used as relative distinguished name, and an integer login type. It only stores and returns these
 * values, and no setter checks them.
 */
package obvatia.bl.ldap;

import obvatia.bl.PersistentObject;

public class LDAPSettings extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String bindPassword;
	private String bindUsername;
	private String domain;
	private String fqDomainName;
	private String hostname;
	/**
	 * A plain int with no constants in this class, so its meaning lies with the code that reads
	 * it; it is 0 until set, like the port number.
	 */
	private int loginType;
	private int portnumber;
	private String rdnAttribute;

	public LDAPSettings()
	{
	}

	public LDAPSettings(long id)
	{
		super(id);
	}

	public String getBindPassword()
	{
		return bindPassword;
	}

	public void setBindPassword(String bindPassword)
	{
		this.bindPassword = bindPassword;
	}

	public String getBindUsername()
	{
		return bindUsername;
	}

	public void setBindUsername(String bindUsername)
	{
		this.bindUsername = bindUsername;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getFqDomainName()
	{
		return fqDomainName;
	}

	public void setFqDomainName(String fqDomainName)
	{
		this.fqDomainName = fqDomainName;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public int getLoginType()
	{
		return loginType;
	}

	public void setLoginType(int loginType)
	{
		this.loginType = loginType;
	}

	public int getPortnumber()
	{
		return portnumber;
	}

	public void setPortnumber(int portnumber)
	{
		this.portnumber = portnumber;
	}

	public String getRdnAttribute()
	{
		return rdnAttribute;
	}

	public void setRdnAttribute(String rdnAttribute)
	{
		this.rdnAttribute = rdnAttribute;
	}
}
