/*
 * Per-client tracker that remembers which log entries it has already delivered and on each poll
 * hands back only the new ones. Its cache maps entry ids to LogEntry objects and is pruned to the
 * ids still held by CallbackStorage.
 */
package obvatia.reportserver.callback;

import obvatia.reportserver.MainReportServer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CallbackObjectReportServer
{
	
	ICallbackObjectReportServerElements callbackObjectReportServerElements = null;
	
	private HashMap cachedLogEntries = new HashMap();
	
	public CallbackObjectReportServer()
	{
	    super();
	}
	

	
	
	
	public ICallbackObjectReportServerElements createCallbackObjectReportServerUpdate () throws RemoteException
	{
	    // The log list of the elements object from MainReportServer is overwritten with this
	    // client's new entries before it is returned.
	    callbackObjectReportServerElements = MainReportServer.getInstance().getCallbackObjectReportServerElements();
	    callbackObjectReportServerElements.setLogs(collectChangedLogEntries(callbackObjectReportServerElements, cachedLogEntries));
	    return callbackObjectReportServerElements;
	}

	


	
	
	/**
	 * Static and synchronized, so collection for all clients runs one at a time. Example: cached
	 * ids {1, 2} and stored ids {2, 3} return the text of entry 3 and leave the cache holding {2,
	 * 3}.
	 */
	protected
	static 
	synchronized 
	ArrayList collectChangedLogEntries(ICallbackObjectReportServerElements anElement, HashMap anEntries) throws RemoteException
	{
		Vector currentLogEntries = CallbackStorage.getInstance().getRealTimeLogEntries();
	    ArrayList updatedLogEntries = new ArrayList();
	    HashMap currentLogEntriesHashMap = new HashMap();
	    Iterator it = currentLogEntries.iterator();
	    while (it.hasNext()) {
	    	LogEntry logEntry = (LogEntry) it.next();
	    	currentLogEntriesHashMap.put(logEntry.getId(), logEntry);
	    	if(!anEntries.containsKey(logEntry.getId())) {
	    		updatedLogEntries.add(logEntry.getLogEntry());
	    		anEntries.put(logEntry.getId(), logEntry);
	    	}
	    }
	    
	    cleanUpCache(anEntries,currentLogEntriesHashMap);
	    
	    return updatedLogEntries;
	}

	
	/**
	 * Stale keys are gathered first and removed afterwards, since removing while iterating the key
	 * set would throw; keys must be Long.
	 */
	private static void cleanUpCache(HashMap cachedEntries, HashMap currentEntries)
	{
	    Iterator it = cachedEntries.keySet().iterator();
	    
	    
	    ArrayList markForCleanupEntries = new ArrayList();
	    while (it.hasNext()) {
	    	Long index = (Long) it.next();
	    	if(!currentEntries.containsKey(index)) {
	    		markForCleanupEntries.add(index);
	    	}
	    }
	    
	    
	    it = markForCleanupEntries.iterator();
	    while (it.hasNext()) {
	    	Long index = (Long) it.next();
	    	cachedEntries.remove(index);
	    }
	}

	
}
