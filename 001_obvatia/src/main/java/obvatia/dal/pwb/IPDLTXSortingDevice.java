/*
 * Binds LTXSortingDevice to the generic persistence delegate and adds no operations.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortingDevice extends IPersistenceDelegate<LTXSortingDevice> {

}
