/*
 * Persistent record holding a URL string and an autoOpen flag. The flag starts false and the URL
 * null until their setters run, and neither value is validated.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class WorkflowStepUrl extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WorkflowStepUrl() {
		super();
	}

	public WorkflowStepUrl(long id) {
		this();
		setID(id);
	}

	private String url;
	private boolean autoOpen;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAutoOpen() {
		return autoOpen;
	}

	public void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}

}
