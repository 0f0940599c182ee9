/*
 * Keeps a Properties map whose entries come back in the order their keys were first put, so that
 * store writes them in that order. Every put records its key in a linked set before the map stores
 * it. entrySet then rebuilds the entries from that set, skipping keys no longer in the map.
 */
package obvatia.forms.scan;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep their keys in the order they were put or loaded, so that a stored file lists them in that
 * order.
 */
public class OrderedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are only ever added here, never removed, so a key removed from the map stays in this
	 * set and is skipped by entrySet.
	 */
	private final Set<Object> orderedKeys = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		// A key put again keeps its first place, because a LinkedHashSet does not move an element
		// that is already in it.
		orderedKeys.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized String get(Object key) {
		// The value is cast to String, so this get only works for maps that hold string values.
		return (String) super.get(key);
	}

	/**
	 * Used by store: the entries in the order their keys were first put.
	 */
	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
		for (Object key : orderedKeys) {
			// Skips keys that were removed from the map since they were put.
			if (super.containsKey(key)) {
				entries.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(key, super.get(key)));
			}
		}
		// A read-only snapshot: later puts do not show in it, and it cannot be used to change the
		// map.
		return Collections.unmodifiableSet(entries);
	}
}
