package obvatia.dal.ldap;

public interface IPDLDAPSettings extends obvatia.dal.IPersistenceDelegate<obvatia.bl.ldap.LDAPSettings>
{
}
