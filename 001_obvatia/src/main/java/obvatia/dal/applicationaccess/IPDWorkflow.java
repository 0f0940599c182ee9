/*
 * Generic persistence delegate for Workflow with no operations of its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Workflow;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWorkflow extends IPersistenceDelegate<Workflow> {

}
