/*
 * Persistent record that links a process name to the AbsLogProcessJob it belongs to. It holds data
 * only: it is created empty or with a known key, then filled through the setters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AbsLogProcessJobPart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public AbsLogProcessJobPart() {
		super();
	}

	/**
	 * Chains to the no-argument constructor before setting the key, so both constructors share one
	 * initialisation path.
	 */
	public AbsLogProcessJobPart(long id) {
		this();
		setID(id);
	}

	private AbsLogProcessJob absLogProcessJob;
	private String processName;

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}


	public String getProcessName() {
		return processName;
	}

}
