/*
 * Persistence delegate for process log job lines, with only the inherited operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.dal.IPersistenceDelegate;

public interface IPDAbsLogProcessJobLine extends IPersistenceDelegate<AbsLogProcessJobLine> {

}
