package obvatia.dal.delivery;

import obvatia.bl.delivery.Container;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for Container.
 */
public interface IPDContainer extends IPersistenceDelegate<Container> {
}
