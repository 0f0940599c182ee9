/*
 * Caches by business unit and package type under a key made of the two values joined by a slash;
 * for example, unit 5 and type 2 give "5/2". The first call for a key asks the server and stores
 * its list. Later calls return that same list object, and nothing here clears it. The method is
 * synchronized, so concurrent first calls ask the server only once.
 */
package obvatia.proxy;

import java.util.ArrayList;
import java.util.HashMap;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The unique ID configurations (the kinds of ID codes a scan field accepts) as the client
 * keeps them: read from the configuration manager once for each business unit and package
 * type, then taken from memory.
 */
public class ConfigurationMgrHelper {

	private final ProxyAppServer proxy;
	private final HashMap<String, ArrayList> configurations = new HashMap<String, ArrayList>();

	ConfigurationMgrHelper(ProxyAppServer proxy) {
		this.proxy = proxy;
	}

	/** The configurations of the package type for the business unit (of every business unit for a business unit ID of 0 or less). */
	public synchronized ArrayList getAllUniqueIdConfigurations(long businessUnitID, int packageType) throws ServerArchipelException {
		String key = businessUnitID + "/" + packageType;
		ArrayList list = configurations.get(key);
		if (list == null) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("packageType", 1, Integer.valueOf(packageType), 9);
			// Every unit ID of 0 or below runs the same query, but 0 and -1 still get separate
			// cache entries.
			if (businessUnitID > 0)
				sc.addCondition("businessUnit", 1, Long.valueOf(businessUnitID), 9);
			list = proxy.getConfigurationMgr().getAllUniqueIdConfigurations(sc);
			// A null answer is stored but still reads as missing, so the next call for the key
			// asks again.
			configurations.put(key, list);
		}
		return list;
	}
}
