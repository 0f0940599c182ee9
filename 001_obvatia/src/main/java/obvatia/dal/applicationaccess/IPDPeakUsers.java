/*
 * Declares how licence counts and connected-user counts are written and then checked.
 * storeLicenses and storeUsers each take separate single task and full counts. The totals and peak
 * methods take only the transaction, and checkLogin answers for one user kind at a time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The licensed and the connected users of the cumulative licence, and their peaks.
 */
public interface IPDPeakUsers extends IPersistenceDelegate<PersistentObject> {

	public void updateTotalPeakUsers(Transaction trans) throws ServerArchipelException;

	public void storeLicenses(Transaction trans, long singleTaskLicenses, long fullTaskLicenses) throws ServerArchipelException;

	public void addPeakUsersTotalsRow(Transaction trans) throws ServerArchipelException;

	/**
	 * Single and full users are passed as two counts, mirroring the two licence kinds in
	 * storeLicenses.
	 */
	public void storeUsers(Transaction trans, long singleUsers, long fullUsers) throws ServerArchipelException;

	/**
	 * 0 when a licence is free for one more user of the kind; -1 no single task licence is free,
	 * -2 no full licence is free, -3 the licence holds no users at all. NoDataFoundException when
	 * no licences are stored.
	 */
	public int checkLogin(Transaction trans, boolean singleTaskSysUser) throws ServerArchipelException;

}
