/*
 * Persistence delegate contract for ApplicationServer records, extended with database queries and
 * updates that each take the caller's Transaction as first argument. It covers registered server
 * lookup per cluster, name or port and the server timestamp update, database and Oracle version
 * checks, consistency checks, reference lookups (language, plant, first address, country and
 * user), settings and logging settings, and license-driven deactivation of plants and dialogs. A
 * group of generic methods works on any flat table given its name, ID column and parallel arrays
 * of column names and values.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public interface IPDApplicationServer extends IPersistenceDelegate<ApplicationServer>
{
	/**
	 * The cluster is passed as an int here, while the fail-over contract takes cluster IDs as
	 * long.
	 */
	public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(Transaction trans, int clusterID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers cast the elements themselves.
	 */
	public ArrayList getRegisteredServerNames(Transaction trans) throws ServerArchipelException;

	/**
	 * Returns nothing; the outcome can only come back through the given PersistentObject or an
	 * exception.
	 */
	public void getRegisteredServer(Transaction trans, PersistentObject po) throws ServerArchipelException;

	public ApplicationServer getRegisteredServer(Transaction trans, String serverName, int port) throws ServerArchipelException;

	/**
	 * Runs the given count statement and returns a single numeric result.
	 */
	public long getResult(Transaction trans, String sqlCountStatement)throws ServerArchipelException;

	/**
	 * Updates the timestamp of the server row with the given server_id to the current time.
	 */
	public void updateServerTimestamp(Transaction trans, long server_id)throws ServerArchipelException;

	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck(Transaction trans)throws ServerArchipelException;

	/**
	 * Both version methods may throw SQLException directly as well as ServerArchipelException.
	 */
	public VersionDto fillDatabaseVersion(Transaction trans) throws SQLException, ServerArchipelException;

	public VersionDto fillOracleVersion(Transaction trans) throws ServerArchipelException, SQLException ;

	public Language getLanguageFromHiddenTable(Transaction trans, String lanCode) throws ServerArchipelException;

	public Language getLanguage(Transaction trans, String code) throws ServerArchipelException;

	public Plant getPlant(Transaction trans, String plantCode) throws ServerArchipelException;

	public Address getFirstAddress(Transaction trans) throws ServerArchipelException;

	public Country getFirstCountry(Transaction trans) throws ServerArchipelException;

	/**
	 * Declares plain Exception, so callers must handle any checked exception.
	 */
	public void setInactivePlants(Transaction trans, LicInfo licInfo) throws Exception;

	public SysUserProfile getFirstSysUserID(Transaction trans) throws ServerArchipelException;

	/**
	 * This method and getNLSTerritory, updateDatabaseEnvironmentSetting and
	 * updateDatabaseLoggingSettings declare no checked exceptions, so callers cannot catch
	 * database failures from them as checked exceptions.
	 */
	public void checkDatabaseSettingsNlsTerritory(Transaction trans);

	public ArrayList<String> getNLSTerritory(Transaction trans);

	public String getMessageAtLogin(Transaction trans)throws ServerArchipelException, SQLException;

	public Workstation getExistingWorkstation(Transaction trans, String description) throws ServerArchipelException;

	public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin(Transaction trans) throws ServerArchipelException;

	public void updateDatabaseEnvironmentSetting(Transaction trans, String environment);

	public void testDatabaseConnection(Transaction trans) throws Exception;

	public void updateDatabaseLoggingSettings(Transaction trans, DatabaseSettingsLoggingInfo dsli);

	public void fillTimezoneInPlantTable(Transaction trans, String timeZoneID) throws ServerArchipelException, SQLException;

	/**
	 * Sets inactive the dialogs whose code is not in strCodes. When isDeliveryNote is false, the
	 * statement is written to the log before it runs.
	 */
	public void updateWithInactiveDialogsThatDoNotHaveLicense(Transaction trans, boolean isDeliveryNote, StringBuilder strCodes) throws ServerArchipelException, SQLException;

	public void deleteFromFlagOptions(Transaction trans) throws SQLException;

	public DatabaseSettings getDatabaseSettings(Transaction trans) throws ServerArchipelException, SQLException;

	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings(Transaction trans) throws SQLException;


	/**
	 * Counts rows in the named table, filtered on one column against param.
	 */
	public long getNumberOfLines(Transaction trans, String flatTable, String column, Object param) throws ServerArchipelException;

	/**
	 * fieldNames, values and operators are parallel arrays of column names, values and operator
	 * codes; pairs is how many of them are used.
	 */
	public long getIDByCode(Transaction trans, String flatTable, String idFieldName, int pairs, String fieldNames[], Object values[], Object operators[]) throws ServerArchipelException;

	/**
	 * Single-column form of the lookup: one field name and one value instead of parallel arrays.
	 */
	public long getFirstID(Transaction trans, String flatTable, String idFieldName, String fieldName, Object value) throws ServerArchipelException;

	/**
	 * updatableFieldsHM is a raw HashMap of the columns to change on the row whose idFieldName
	 * equals id.
	 */
	public int updateColumns(Transaction trans, String flatTable, String idFieldName, long id, HashMap updatableFieldsHM) throws ServerArchipelException;

	/**
	 * Overload that takes a servweb flag in place of the operators array; the same parallel-array
	 * and pairs rule applies.
	 */
	public long getIDByCode(Transaction trans, String flatTable, String idFieldName, int pairs, String fieldNames[], Object values[], boolean servweb) throws ServerArchipelException;

	/**
	 * Uses columns and tuple as the parallel name and value arrays, with pairs counting the used
	 * entries.
	 */
	public long getIdByCodeWithinTrans(Transaction trans, String flatTable, String idFieldName, int pairs, String columns[], Object tuple[]) throws ServerArchipelException;

	/**
	 * Same matching arguments as getIDByCode, but returns an Object rather than a long ID.
	 */
	public Object getObjectByCode(Transaction trans, String flatTable, String idFieldName, int pairs, String fieldNames[], Object values[]) throws ServerArchipelException;

}
