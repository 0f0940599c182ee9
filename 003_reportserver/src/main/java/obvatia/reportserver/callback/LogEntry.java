package obvatia.reportserver.callback;

/**
 * A line of the report server's log, numbered in the order it was written.
 */
public class LogEntry {

	private final Integer id;
	private final String logEntry;

	public LogEntry(int id, String logEntry) {
		this.id = id;
		this.logEntry = logEntry;
	}

	public Integer getId() {
		return id;
	}

	public String getLogEntry() {
		return logEntry;
	}
}
