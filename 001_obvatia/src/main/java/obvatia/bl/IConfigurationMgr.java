/*
 * Declares the configuration calls that clients make; ConfigurationMgr runs each database call in
 * a transaction of the caller's session and forwards the workstation calls to the application
 * server.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * The configuration of the installation for the clients: company, database, workstations, and
 * who changed a row last.
 */
public interface IConfigurationMgr extends IGenericManager
{
	public String getCompanyShortName() throws ServerArchipelException;

	public String getDBSid() throws ServerArchipelException;

	/**
	 * The user and time of the last change of the row with the key in the table (key column
	 * TABLE_ID).
	 */
	public POUpdateInfo getPOUpdateInfo(String table, long id) throws ServerArchipelException;

	public Workstation getWorkstation(String stationNumber, boolean searchSettingsByComputerName) throws ServerArchipelException;

	/**
	 * Returns the key the application server gives the added workstation.
	 */
	public long addWorkstation(Workstation workstation) throws ServerArchipelException;

	public void updateWorkstation(Workstation workstation) throws ServerArchipelException;

	/**
	 * The configurations of the unique ID codes that the criteria select.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The counts returned may have just been created, so this call can write even though it reads.
	 */
	public CountInfo getCountInfo(long workstationID, int dialogType) throws ServerArchipelException;

	public void updateCountInfo(CountInfo countInfo) throws ServerArchipelException;

	public ArrayList<SystemSetting> getAllSystemSettings(long plantID, String groupName, String searchText, boolean server) throws ServerArchipelException;

	/** Sends a test mail to the address with the mail settings of the plant (SMTP server, port, user). */
	public void sendTestEmail(long plantID, String toAddress) throws ServerArchipelException;

	public ArrayList<Integer> getAllDistinctIDLengths(long plantID, int type) throws ServerArchipelException;

	/**
	 * Zero unless the module check gives 0 and the module's value is a whole number.
	 */
	public long getGarmentDispenserLicenses(String plantCode) throws ServerArchipelException;
}
