/*
 * Adds to the WorkflowStep delegate bulk storing and listing of the steps of one workflow, plus
 * reading the highest display sequence.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDWorkflowStep extends IPersistenceDelegate<WorkflowStep> {

	public int getMaxDisplaySequenceForWorkflow(Transaction trans) throws ServerArchipelException;

	/**
	 * Takes a List, while getWorkflowStepsForWorkflow returns an ArrayList, so steps read back can
	 * be passed straight in.
	 */
	public void storeAllForWorkflow(Transaction trans, long workflowID, List<WorkflowStep> steps) throws ServerArchipelException;

	public ArrayList<WorkflowStep> getWorkflowStepsForWorkflow(Transaction trans, long workflowID) throws ServerArchipelException;

}
