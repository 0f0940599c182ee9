/*
 * Extends the generic DatabaseScript delegate with a single check by script ID.
 */
package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of DatabaseScript (table DATABASESCRIPT).
 */
public interface IPDDatabaseScript extends IPersistenceDelegate<DatabaseScript>
{
	/**
	 * PDDatabaseScript answers false both for an inactive script and for an unknown ID.
	 */
	public boolean getActiveScript(Transaction trans, long databaseScriptID) throws ServerArchipelException;
}
