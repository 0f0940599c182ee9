/*
 * Persistent instruction text of a workflow step in one language, with a link back to its step.
 * WorkflowStep.getInstruction picks the entry whose language ID matches.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.customer.Language;

import obvatia.bl.PersistentObject;

public class WorkflowStepInst extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WorkflowStepInst() {
		super();
	}

	public WorkflowStepInst(long id) {
		this();
		setID(id);
	}

	private String instruction;
	/**
	 * Back reference to the owning step; nothing here keeps it in line with that step's
	 * instruction list.
	 */
	private WorkflowStep workflowStep;

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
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
