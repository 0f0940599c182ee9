package obvatia.dal.delivery;

import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PnLinePerDelSchemeNonSee.
 */
public interface IPDPnLinePerDelSchemeNonSee extends IPersistenceDelegate<PnLinePerDelSchemeNonSee> {
}
