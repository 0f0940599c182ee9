package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicket;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for WeighingTicket.
 */
public interface IPDWeighingTicket extends IPersistenceDelegate<WeighingTicket> {
}
