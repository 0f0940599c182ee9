/*
 * Adds to the ReportParam delegate three operations: creating parameters from a raw list, which
 * returns a long; deleting parameters by report run ID; and a cleanup that takes only the
 * transaction.
 */
package obvatia.dal.applicationaccess;


import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.IPersistenceDelegate;

public interface IPDReportParam extends IPersistenceDelegate<ReportParam> {

	public long createReportParams(Transaction trans, ArrayList parameters) throws ServerArchipelException;
	public void cleanUpReportParam(Transaction trans) throws ServerArchipelException;

	public void deleteReportParams(Transaction trans, long reportRunID) throws ServerArchipelException;

}
