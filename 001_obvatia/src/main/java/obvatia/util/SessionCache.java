/*
 * Keeps per-session values in a static map keyed by the Session object, which AppServer reports as
 * current for the calling thread. Values are stored under the owning class's name and a variable
 * name, so two classes can use the same name without clashing. All access is synchronized on the
 * map.
 */
package obvatia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

/**
 * Values that a server class keeps for the session of the current call (for instance the label
 * printer manager of a session), by the class and a name; they go with the session.
 */
public class SessionCache {

	/**
	 * WeakHashMap lets a session's values be dropped once nothing else holds the session; it is
	 * not thread-safe, hence the synchronized blocks. When the current session is null, all such
	 * callers share one entry.
	 */
	private static final Map<Session, HashMap<String, Object>> variables = new WeakHashMap<Session, HashMap<String, Object>>();

	private SessionCache() {
	}

	private static String key(Class<?> owner, String name) {
		// For owner obvatia.x.Foo and name "printer", the key is "obvatia.x.Foo#printer".
		return owner.getName() + "#" + name;
	}

	public static Object getSessionVariable(Class<?> owner, String name) {
		return getSessionVariable(owner, name, null);
	}

	/** The value of the current session, or the default when it has none. */
	public static Object getSessionVariable(Class<?> owner, String name, Object defaultValue) {
		Session session = AppServer.getCurrentSession();
		synchronized (variables) {
			HashMap<String, Object> m = variables.get(session);
			if (m == null || !m.containsKey(key(owner, name)))
				return defaultValue;
			return m.get(key(owner, name));
		}
	}

	/** Keeps the value for the current session (null removes it). */
	public static void setSessionVariable(Class<?> owner, String name, Object value) {
		Session session = AppServer.getCurrentSession();
		synchronized (variables) {
			HashMap<String, Object> m = variables.get(session);
			if (m == null) {
				// Removing a value from a session that has none stored creates no empty map.
				if (value == null)
					return;
				m = new HashMap<String, Object>();
				variables.put(session, m);
			}
			if (value == null)
				m.remove(key(owner, name));
			else
				m.put(key(owner, name), value);
		}
	}
}
