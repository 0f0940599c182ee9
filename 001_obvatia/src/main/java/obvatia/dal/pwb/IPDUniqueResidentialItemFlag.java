/*
 * Handles flags of unique residential items as child records. It finds one flag by item and flag
 * ID, and loads flags in several ways: all, only active ones, or per web language.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.dal.IPDPOChild;

public interface IPDUniqueResidentialItemFlag extends IPDPOChild<UniqueResidentialItemFlag> {

	public UniqueResidentialItemFlag getUniqueItemFlag(Transaction trans, long uniqueResidentialItemID, long flagID) throws ServerArchipelException;
	/**
	 * Returns both active and non-active flags for the given ID.
	 */
	public ArrayList<UniqueResidentialItemFlag> loadAllActiveAndNonActiveForUniqueItemResidentailScan(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * justActive is passed as a flag; the result is a raw ArrayList.
	 */
	public ArrayList loadAll(Transaction trans, long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException;
	/**
	 * Takes a web user language ID next to the parent ID.
	 */
	public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(Transaction trans, long parentID, long webUserLangID) throws ServerArchipelException;

}
