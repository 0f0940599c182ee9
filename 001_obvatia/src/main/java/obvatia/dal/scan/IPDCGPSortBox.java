/*
 * Declares the contract for CGP sort boxes. Beyond generic persistence, it checks that a box
 * exists and picks box numbers: the highest overall, or, per customer and sort string, the one
 * with the fewest extra bags or the lowest where a volume fits. It also finds a unique item's box,
 * returns a long for a given box, removes a box when it is empty and updates a volume by box
 * number.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCGPSortBox extends IPersistenceDelegate<CGPSortBox>
{
	boolean existsCGPSortBox(Transaction trans, long cgpSortBoxID) throws ServerArchipelException;

	int getBoxNumberWithFewestExtraBags(Transaction trans, long customerID, String sortString) throws ServerArchipelException;

	int getMaxBoxNumber(Transaction trans) throws ServerArchipelException;

	int getMinBoxNumberWhereThisFits(Transaction trans, long customerID, String sortString, float volume) throws ServerArchipelException;

	CGPSortBox getSortBoxForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException;

	long getUnique(Transaction trans, CGPSortBox sortBox) throws ServerArchipelException;

	void removeIfEmpty(Transaction trans, long sortBoxID) throws ServerArchipelException;

	void updateVolume(Transaction trans, float volume, int boxNumber) throws ServerArchipelException;
}
