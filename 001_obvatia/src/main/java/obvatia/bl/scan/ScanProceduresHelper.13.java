package obvatia.bl.scan;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public class ScanProceduresHelper extends GenericScanProcedures {

	/**
	 * easy overload if unique item is already known
	 */
	public UniqueItem getUniqueItemForOutScan( final Transaction trans, final UniqueItem ui, ScheduledProcessLogFile log )
            throws ServerArchipelException, ScanException
	{
		// ui must not be null, nor its business unit; its ID and primary ID are read from it and
		// the item itself is passed on.
		return getUniqueItemForOutScan(
                        trans,
			ui.getBusinessUnit().getID(),
			ui.getPrimaryID(),
			ui, log);
	}
	
	
	/**
	 * Used when UniqueItem not known for incomming or outgoing scan
	 */
	protected UniqueItem getUniqueItemForOutScan(final Transaction trans, final long businessUnitID, final String IDCode) 
            throws ServerArchipelException, ScanException
	{
        		
             // No known item and no log are passed here, only the business unit and ID code.
             return getUniqueItemForOutScan(
			trans, businessUnitID, IDCode, null, null);
		
	}



}
