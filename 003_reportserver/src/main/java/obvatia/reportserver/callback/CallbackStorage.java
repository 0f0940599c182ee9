/*
 * Process-wide singleton buffer of recent log entries, each tagged with an id from a static
 * counter that only increases; readers get a shallow copy of the list.
 */
package obvatia.reportserver.callback;

import java.util.Vector;

public class CallbackStorage {

	private static CallbackStorage instance = null;
		
	private static int logEntryIndex = 0;
	
	private Vector realTimeLogEntries = new Vector();

	private CallbackStorage() {
	}

	public static CallbackStorage getInstance() {
		if (instance == null) {
			instance = new CallbackStorage();
		}
		return instance;
	}
	
	public Vector getRealTimeLogEntries() {
		return (Vector) realTimeLogEntries.clone();
	}

	public synchronized void addLogEntry(String aLogEntry) {
		LogEntry logEntry = new LogEntry(logEntryIndex, aLogEntry);
		realTimeLogEntries.add(logEntry);
		logEntryIndex++;
		final int MAXNUMBEROFLOGENTRIES = 50;
		// Trimming at 50 removes index 0, so with 49 stored, adding one makes 50 and the oldest is
		// dropped, leaving at most 49 entries.
		if (realTimeLogEntries.size() >= MAXNUMBEROFLOGENTRIES) {
			realTimeLogEntries.remove(realTimeLogEntries.size() - MAXNUMBEROFLOGENTRIES);
		}
	}
	
}
