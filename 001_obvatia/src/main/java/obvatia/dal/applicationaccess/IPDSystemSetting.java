/*
 * Adds system setting reads to the generic delegate: an hours value for graph display per plant, a
 * nested table of all settings, and a filtered list.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.Hashtable;

public interface IPDSystemSetting extends IPersistenceDelegate<SystemSetting> {

	public int getNumberOfHoursForGraphDisplay(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * Nests settings first by Plant, then by a String key, each holding a SystemSettingMin.
	 */
	public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingList(Transaction trans) throws ServerArchipelException;

	/**
	 * Filters by plant, group name and search text; the server flag is passed through to the
	 * implementation.
	 */
	public ArrayList<SystemSetting> getAllSystemSettings(Transaction trans, long plantID, String groupName, String searchText, boolean server) throws ServerArchipelException;

}
