package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for WeighingTicketLine.
 */
public interface IPDWeighingTicketLine extends IPersistenceDelegate<WeighingTicketLine> {
}
