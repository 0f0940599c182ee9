/*
 * Persistence contract for UhfAntennaModel that adds no methods of its own.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfAntennaModel;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfAntennaModel extends IPersistenceDelegate<UhfAntennaModel> {

}
