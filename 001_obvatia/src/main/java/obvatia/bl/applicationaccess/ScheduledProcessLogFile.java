package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class ScheduledProcessLogFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private long absLogProcessJobPartID;
	private String logFileName;

	public long getAbsLogProcessJobPartID() {
		return absLogProcessJobPartID;
	}

	public void setAbsLogProcessJobPartID(long absLogProcessJobPartID) {
		this.absLogProcessJobPartID = absLogProcessJobPartID;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

}
