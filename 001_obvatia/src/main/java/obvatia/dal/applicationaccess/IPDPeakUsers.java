package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPeakUsers extends IPersistenceDelegate<PersistentObject> {

	public void updateTotalPeakUsers(Transaction trans) throws ServerArchipelException;
	public void storeLicenses(Transaction trans, long stl, long ftl) throws ServerArchipelException;
	public void addPeakUsersTotalsRow(Transaction trans) throws ServerArchipelException;
	public void storeUsers(Transaction trans, long singleUsers, long fullUsers) throws ServerArchipelException;

	public boolean checkLogin(Transaction trans, boolean singleTaskSysUser) throws ServerArchipelException;

}
