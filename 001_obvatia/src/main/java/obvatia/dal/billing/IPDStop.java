package obvatia.dal.billing;

import obvatia.bl.billing.Stop;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for Stop.
 */
public interface IPDStop extends IPersistenceDelegate<Stop> {
}
