/*
 * Holds numbered caches and the rules they share: each Cache made here asks this manager's
 * isEnabled and isCacheable before it keeps a value. Caching starts disabled, so values passed to
 * addToCache are dropped until setEnabled(true) is called. The class arrays name groups of
 * persistent classes to turn on together.
 */
package obvatia.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.delivery.RouteStop;

/**
 * The caches of a transaction (see Transaction.startCaching): numbered caches that keep values
 * while caching is on, persistent objects only of the classes being cached.
 */
public class CacheManager {

	/** Every persistent object. */
	public static final Class[] OBJECTS = { PersistentObject.class };
	/** What the processing of a batch of delivery notes reads again and again. */
	public static final Class[] BATCHDELIVERYNOTES = { Customer.class, GenericPrice.class, RouteStop.class };
	/** What an invoice job reads again and again. */
	public static final Class[] PROC_INVOICE_JOB = { Customer.class, GenericPrice.class };

	private final HashMap<Integer, Cache> caches = new HashMap<Integer, Cache>();
	private final ArrayList<Class> cacheableObjects = new ArrayList<Class>();
	private boolean enabled = false;

	/**
	 * The first request for a number creates its cache, so callers never get null.
	 */
	public synchronized Cache getCache(int number) {
		Cache cache = caches.get(number);
		if (cache == null) {
			cache = new Cache(this);
			caches.put(number, cache);
		}
		return cache;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	synchronized boolean isEnabled() {
		return enabled;
	}

	/** The classes of persistent objects to cache (added to those set before). */
	public synchronized void setCacheableObjects(Class[] classes) {
		if (classes != null)
			for (Class c : classes)
				if (!cacheableObjects.contains(c))
					cacheableObjects.add(c);
	}

	/** Stops caching the classes. */
	public synchronized void removeCacheableObjects(Class[] classes) {
		if (classes != null)
			cacheableObjects.removeAll(Arrays.asList(classes));
	}

	synchronized boolean isCacheable(Class<?> c) {
		// Subclasses count too, so with OBJECTS set every PersistentObject subclass is cacheable.
		for (Class cc : cacheableObjects)
			if (cc.isAssignableFrom(c))
				return true;
		return false;
	}

	/** Empties every cache. */
	public synchronized void clear() {
		for (Cache c : caches.values())
			c.clear();
		// Caches still held by callers are emptied. The map is then dropped, so later getCache
		// calls create new caches.
		caches.clear();
	}
}
