/*
 * Keeps one process-wide map from unique ID to Transaction in a ConcurrentHashMap, so threads can
 * add and remove entries without further locking. getTransPool hands out the live map itself, so
 * readers see later changes.
 */
package obvatia.dal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transactions that hold a pooled connection, by their unique ID (for the open-transaction
 * views of the administrator's tools).
 */
public final class ConnectionPoolUtils
{
	private static final Map<String, Transaction> transPool = new ConcurrentHashMap<String, Transaction>();

	private ConnectionPoolUtils()
	{
	}

	public static void addInTransPool(String uniqueID, Transaction trans)
	{
		transPool.put(uniqueID, trans);
	}

	public static void removeFromTransPool(String uniqueID)
	{
		transPool.remove(uniqueID);
	}

	public static void clearTransPool()
	{
		transPool.clear();
	}

	public static Map<String, Transaction> getTransPool()
	{
		return transPool;
	}
}
