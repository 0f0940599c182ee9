package obvatia.dal.applicationaccess;

import java.sql.Timestamp;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.dal.IPersistenceDelegate;

public interface IPDAbsLogProcessJob extends IPersistenceDelegate<AbsLogProcessJob> {

	public Timestamp updateAbsLogProcessJobForEndTimestamp(Transaction trans, long absLogProcessJobID) throws ServerArchipelException;

}
