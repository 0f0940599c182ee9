package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDWorkflowStep extends IPersistenceDelegate<WorkflowStep> {

	public int getMaxDisplaySequenceForWorkflow(Transaction trans) throws ServerArchipelException;

	public ArrayList<WorkflowStep> getWorkflowStepsForWorkflow(Transaction trans, long workflowID) throws ServerArchipelException;

}
