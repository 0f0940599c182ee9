/*
 * An immutable pair of a sequence number and its text. The long passed in is boxed into a Long, so
 * getId never returns null.
 */
package obvatia.reportserver.callback;

/**
 * A line of the report server's log, numbered in the order it was written.
 */
public class LogEntry {

	private final Long id;
	private final String logEntry;

	public LogEntry(long id, String logEntry) {
		this.id = id;
		this.logEntry = logEntry;
	}

	public Long getId() {
		return id;
	}

	public String getLogEntry() {
		return logEntry;
	}
}
