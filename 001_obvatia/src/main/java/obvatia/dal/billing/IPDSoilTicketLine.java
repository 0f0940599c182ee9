package obvatia.dal.billing;

import obvatia.bl.billing.SoilTicketLine;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SoilTicketLine.
 */
public interface IPDSoilTicketLine extends IPersistenceDelegate<SoilTicketLine> {
}
