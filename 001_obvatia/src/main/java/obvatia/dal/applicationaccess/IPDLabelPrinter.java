/*
 * Delegate for label printers that can pick the printer configured for a label layout at a given
 * workstation.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLabelPrinter extends IPersistenceDelegate<LabelPrinter> {

	public LabelPrinter getConfiguredLabelPrinter(Transaction trans, long labelLayoutID, long workstationID) throws ServerArchipelException;

}
