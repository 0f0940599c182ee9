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

	private Object instruction;
	private WorkflowStep workflowStep;

	public Object getInstruction() {
		return instruction;
	}

	public void setInstruction(Object instruction) {
		this.instruction = instruction;
	}

	public void setWorkflowStep(WorkflowStep workflowStep) {
		this.workflowStep = workflowStep;
	}

	private Language language;

	public void setLanguage(Language language) {
		this.language = language;
	}

}
