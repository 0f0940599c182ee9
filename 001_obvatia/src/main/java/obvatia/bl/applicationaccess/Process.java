/*
 * Besides the ID and descriptions from PersistentObjectDesc, it holds only logFileName, which
 * ProcessCleanUpLogs passes to the ScheduledProcessLogFile it opens for a run.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * A process that plants can schedule; its runs write to the log file named here.
 */
public class Process extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public Process() {
		super();
	}

	public Process(long id) {
		this();
		setID(id);
	}

	private String logFileName;

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

}
