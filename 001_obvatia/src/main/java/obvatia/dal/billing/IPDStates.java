package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for States.
 */
public interface IPDStates extends IPersistenceDelegate<States> {
}
