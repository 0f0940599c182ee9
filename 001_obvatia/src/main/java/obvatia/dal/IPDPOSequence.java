package obvatia.dal;

import obvatia.bl.PersistentObject;

/**
 * A delegate of child entities that keep an order of their own (IPOSequence); storeAll writes
 * them in that order.
 */
public interface IPDPOSequence<T extends PersistentObject> extends IPDPOChild<T>
{
}
