package obvatia.dal.database;

import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of DatabaseScriptExecution (table DATABASESCRIPTEXECUTION).
 */
public interface IPDDatabaseScriptExecution extends IPersistenceDelegate<DatabaseScriptExecution>
{
}
