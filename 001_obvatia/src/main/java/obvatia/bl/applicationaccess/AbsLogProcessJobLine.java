/*
 * A PersistentObject holding one message with an integer priority and the AbsLogProcessJobPart it
 * belongs to; it has only getters and setters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AbsLogProcessJobLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public AbsLogProcessJobLine() {
		super();
	}

	/**
	 * Same order as the job class: base construction first, then setID.
	 */
	public AbsLogProcessJobLine(long id) {
		this();
		setID(id);
	}

	/**
	 * Stays 0 when never set.
	 */
	private int priority;
	private AbsLogProcessJobPart absLogProcessJobPart;
	private String message;

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) {
		this.absLogProcessJobPart = absLogProcessJobPart;
	}

	public void setMessage(String message) {
		this.message = message;
	}


	public int getPriority() {
		return priority;
	}

	public AbsLogProcessJobPart getAbsLogProcessJobPart() {
		return absLogProcessJobPart;
	}

	public String getMessage() {
		return message;
	}

}
