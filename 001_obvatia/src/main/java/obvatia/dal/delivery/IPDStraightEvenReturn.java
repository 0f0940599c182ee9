package obvatia.dal.delivery;

import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for StraightEvenReturn.
 */
public interface IPDStraightEvenReturn extends IPersistenceDelegate<StraightEvenReturn> {
}
