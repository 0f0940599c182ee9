/*
 * Persistent record that ties a text string to one WorkflowStep and one Language. Each setter
 * stores the reference it is given, with no null or consistency check between the three values.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.customer.Language;

import obvatia.bl.PersistentObject;

public class WorkflowStepText extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WorkflowStepText() {
		super();
	}

	/**
	 * Runs the no-argument constructor first, so any setup done there also applies, then assigns
	 * the id through setID.
	 */
	public WorkflowStepText(long id) {
		this();
		setID(id);
	}

	private String text;
	private WorkflowStep workflowStep;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public WorkflowStep getWorkflowStep() {
		return workflowStep;
	}

	public void setWorkflowStep(WorkflowStep workflowStep) {
		this.workflowStep = workflowStep;
	}

	private Language language;

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

}
