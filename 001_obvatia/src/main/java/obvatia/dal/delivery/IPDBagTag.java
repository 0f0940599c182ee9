package obvatia.dal.delivery;

import obvatia.bl.delivery.BagTag;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for BagTag.
 */
public interface IPDBagTag extends IPersistenceDelegate<BagTag> {
}
