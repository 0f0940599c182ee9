/*
 * Generic persistence delegate for Process with no operations of its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Process;
import obvatia.dal.IPersistenceDelegate;

public interface IPDProcess extends IPersistenceDelegate<Process> {

}
