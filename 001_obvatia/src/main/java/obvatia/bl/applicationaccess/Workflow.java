/*
 * Persistent workflow with a code, a display position and an active flag. It holds its steps and
 * the business units and user groups it is linked to, and only stores them.
 */
package obvatia.bl.applicationaccess;

import java.util.List;

import obvatia.bl.PersistentObjectDesc;

public class Workflow extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public Workflow() {
		super();
	}

	public Workflow(long id) {
		this();
		setID(id);
	}

	private String code;
	/**
	 * The lists start as null, not empty, until a setter gives them a value, so callers must test
	 * for null before iterating.
	 */
	private List<WorkflowStep> workflowSteps;
	private int displaySequence;
	private boolean active;
	private List<BusinessUnitPerWorkflow> businessUnitsPerWorkflow;
	private List<UserGroupPerWorkflow> userGroupsPerWorkflow;
	/**
	 * Held apart from displaySequence and set only through its setter; nothing here derives it
	 * from other workflows.
	 */
	private int maxDisplaySequenceNumber;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<WorkflowStep> getWorkflowSteps() {
		// Returns the held list itself, so changes made through it change this workflow's steps.
		return workflowSteps;
	}

	public void setWorkflowSteps(List<WorkflowStep> workflowSteps) {
		this.workflowSteps = workflowSteps;
	}

	public int getDisplaySequence() {
		return displaySequence;
	}

	public void setDisplaySequence(int displaySequence) {
		this.displaySequence = displaySequence;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<BusinessUnitPerWorkflow> getBusinessUnitsPerWorkflow() {
		return businessUnitsPerWorkflow;
	}

	public void setBusinessUnitsPerWorkflow(List<BusinessUnitPerWorkflow> businessUnitsPerWorkflow) {
		this.businessUnitsPerWorkflow = businessUnitsPerWorkflow;
	}

	public List<UserGroupPerWorkflow> getUserGroupsPerWorkflow() {
		return userGroupsPerWorkflow;
	}

	public void setUserGroupsPerWorkflow(List<UserGroupPerWorkflow> userGroupsPerWorkflow) {
		this.userGroupsPerWorkflow = userGroupsPerWorkflow;
	}

	public int getMaxDisplaySequenceNumber() {
		return maxDisplaySequenceNumber;
	}

	public void setMaxDisplaySequenceNumber(int maxDisplaySequenceNumber) {
		this.maxDisplaySequenceNumber = maxDisplaySequenceNumber;
	}

}
