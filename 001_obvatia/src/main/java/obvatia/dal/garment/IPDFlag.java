package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseFlagDTO;
import obvatia.dto.ra.FlagDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Persistence for flags; several lookups open their own connection, and others take a Transaction.
 */
public interface IPDFlag extends IPersistenceDelegate<Flag> {

	/**
	 * Overloads differ only in filtering by one language ID or by a list of plant IDs.
	 */
	ArrayList getAllSelectableFlagsForDialog(short flagType, String dialogCode, boolean selectable, boolean subSelect) throws ServerArchipelException;

	ArrayList getAllSelectableFlagsForDialog(short flagType, ArrayList dialogCode, boolean selectable, boolean subSelect) throws ServerArchipelException;

	ArrayList getNoAutomaticFlagCollection(Transaction tr, SelectionCriteria sc, long languageID)  throws ServerArchipelException;

	/**
	 * Matching overloads, with and without a caller-supplied Transaction.
	 */
	ArrayList getAllFlagsNoAutomatic(short flagType, boolean onlyActiveFlags) throws ServerArchipelException;

	ArrayList getAllFlagsNoAutomatic(Transaction trans, short flagType, boolean onlyActiveFlags) throws ServerArchipelException;

	/**
	 * Returns an ArrayList with the flags for the web
	 * @param connection DAL transaction
	 * @param languageID
	 * @param orderTypeID
	 * @param distValue
	 * @return ArrayList
	 */
	ArrayList<Flag> getAllFlagsForWeb(Transaction connection, int languageID, long orderTypeID, boolean distValue) throws ServerArchipelException;

	/**
	 * Returns whether flags for the web are available
	 * @param trans DAL transaction
	 * @return boolean
	 */
	boolean areFlagsForWebAvailable(Transaction trans) throws ServerArchipelException;

	Flag getFlagForPlantFlagSettings(Transaction connection, long settingsID) throws ServerArchipelException ;

	/**
	 * Returns the ID of the flag used to flag garments.
	 *
	 * @param plantCode
	 * @return long
	 */
	long getFlagForFlagGarments(String plantCode) throws ServerArchipelException;

	Flag getFlagForAutomaticFlagID(Transaction trans, long flagID) throws ServerArchipelException;

	/**
	 * Returns the flag options as a short for pool scans in the packing assistant of one plant.
	 */
	short getFlagOptsForPackingAssistantPoolScan(Transaction connection, long plantID) throws ServerArchipelException ;
	
	ArrayList<FlagDTO> getAllFlagsForRA(Transaction trans) throws ServerArchipelException;

	List<ItemDispenseFlagDTO> getAllFlagsForGarments(Transaction trans, long languageId) throws ServerArchipelException;

	int readDataIntoObject(ResultSet rs, Flag obj, int col) throws SQLException;
}
