/*
 * Unpacks the server's replies to scans that made labels and sends the print queues they hold to
 * ProxyAppServer's printLabelDirectly. Both public methods return the ID found in the reply, or -1
 * when there is no reply.
 */
package obvatia.proxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;


/**
 * What the client does with the answer of a scan that made labels: the server answers with the
 * ID of what it made (the key) and the print queues of its labels (the value); the labels that
 * print directly are printed here.
 */
public class ScanMgrHelper {

	private ScanMgrHelper() {
	}

	/**
	 * Prints the labels of an issue: the answer holds the new status ID first, then the print
	 * queues (alone or in lists); returns the status ID (-1 without answer).
	 */
	public static long printLabelsForIssue(ArrayList idAndPrintQueues) {
		long id = -1L;
		if (idAndPrintQueues == null || idAndPrintQueues.isEmpty())
			return id;
		// If the first element is not a Number, the ID stays -1, but the print queues are still
		// printed.
		if (idAndPrintQueues.get(0) instanceof Number)
			id = ((Number) idAndPrintQueues.get(0)).longValue();
		ArrayList printQueues = new ArrayList();
		for (int i = 1; i < idAndPrintQueues.size(); i++) {
			Object o = idAndPrintQueues.get(i);
			// Nested collections are flattened one level and null entries are dropped. For
			// example, [7, q1, [q2, q3], null] yields ID 7 and the queues q1, q2, q3.
			if (o instanceof Collection)
				printQueues.addAll((Collection) o);
			else if (o != null)
				printQueues.add(o);
		}
		// Called even when the list of queues is empty, as for a reply that holds only the ID.
		ProxyAppServer.getInstance().printLabelDirectly(printQueues);
		return id;
	}

	/** Prints the labels of an outscan on a delivery note; returns the ID of the delivery note line (-1 without answer). */
	public static long printLabelsOutscanOnDeliveryNote(HashMap<Long, ArrayList> idAndPrintQueues) {
		return printLabels(idAndPrintQueues);
	}

	private static long printLabels(HashMap<Long, ArrayList> idAndPrintQueues) {
		long id = -1L;
		if (idAndPrintQueues == null)
			return id;
		for (Map.Entry<Long, ArrayList> e : idAndPrintQueues.entrySet()) {
			// The queues of every entry are printed. The ID returned is the key of the last entry
			// iterated, so for a map with a single entry it is that key.
			if (e.getKey() != null)
				id = e.getKey().longValue();
			ProxyAppServer.getInstance().printLabelDirectly(e.getValue());
		}
		return id;
	}
}
