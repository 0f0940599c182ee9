/*
 * Binds LTXSortSession to the generic persistence delegate and adds no operations.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSession;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortSession extends IPersistenceDelegate<LTXSortSession> {

}
