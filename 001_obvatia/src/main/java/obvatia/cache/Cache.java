/*
 * Keeps values in a HashMap behind synchronized methods, so one Cache can be shared between
 * threads. A persistent object used as a key or value is stored under a text key of its class name
 * and ID, for example obvatia.bl.customer.Customer#42. Two instances of the same row therefore
 * find the same entry. addToCache asks accepts first, which defers to the owning CacheManager. put
 * and containsKey use the key as given, and put stores without that check.
 */
package obvatia.cache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import obvatia.bl.PersistentObject;

/**
 * A store of values by key, kept for the time of a process. Persistent objects are kept under
 * their class and ID. A cache that belongs to a CacheManager keeps values only while the manager
 * is enabled, and persistent objects only of the classes it caches.
 */
public class Cache {

	private final CacheManager manager;
	private HashMap<Object, Object> values = new HashMap<Object, Object>();

	public Cache() {
		this(null);
	}

	/**
	 * Package-private, so only CacheManager builds caches bound to a manager. The public
	 * constructor gives an unbound cache that accepts every value.
	 */
	Cache(CacheManager manager) {
		this.manager = manager;
	}

	/** Starts with an empty cache. */
	public synchronized void initialize() {
		values = new HashMap<Object, Object>();
	}

	public synchronized void clear() {
		values.clear();
	}

	public synchronized boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public synchronized Object get(Object key) {
		return values.get(keyOf(key));
	}

	public synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	/** Whether a value is kept under the key (a persistent object stands for its class and ID). */
	public synchronized boolean isCached(Object key) {
		return values.containsKey(keyOf(key));
	}

	/** Keeps the value under the key. */
	public synchronized void addToCache(Object key, Object value) {
		if (accepts(value))
			values.put(keyOf(key), value);
	}

	/** Keeps a persistent object under its class and ID (any other value under itself). */
	public synchronized void addToCache(Object value) {
		if (accepts(value))
			values.put(keyOf(value), value);
	}

	/** Copies the fields of the cached object of the class of target and the ID into target. */
	public synchronized void copyValues(PersistentObject target, long id) {
		// The key is built the same way keyOf builds it, so only a persistent object stored by
		// addToCache under its class and ID is found.
		Object cached = values.get(target.getClass().getName() + "#" + id);
		if (cached == null)
			return;
		// Walks the class and its superclasses up to Object and copies every non-static, non-final
		// field. The target then holds the same references as the cached object for those fields.
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				try {
					f.setAccessible(true);
					f.set(target, f.get(cached));
				}
				catch (IllegalAccessException | RuntimeException e) {
					// a field that cannot be reached keeps its value
				}
			}
		}
	}

	private static Object keyOf(Object key) {
		if (key instanceof PersistentObject)
			return key.getClass().getName() + "#" + ((PersistentObject) key).getID();
		return key;
	}

	private boolean accepts(Object value) {
		if (manager == null)
			return true;
		// Suppose the manager is enabled and only Customer is cacheable. Then a Customer is kept,
		// a RouteStop is refused and a plain String is kept. While the manager is disabled,
		// nothing is kept.
		return manager.isEnabled() && (!(value instanceof PersistentObject) || manager.isCacheable(value.getClass()));
	}
}
