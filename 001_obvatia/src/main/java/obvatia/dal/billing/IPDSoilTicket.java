package obvatia.dal.billing;

import obvatia.bl.billing.SoilTicket;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SoilTicket.
 */
public interface IPDSoilTicket extends IPersistenceDelegate<SoilTicket> {
}
