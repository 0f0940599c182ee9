package obvatia.dal.ldap;

import obvatia.bl.ldap.LDAPSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of LDAPSettings (table LDAPSETTINGS).
 */
public interface IPDLDAPSettings extends IPersistenceDelegate<LDAPSettings>
{
}
