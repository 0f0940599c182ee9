/*
 * A lazily created singleton that maps each tag ID to its latest antenna, report count and highest
 * RSSI. All methods lock the one instance, so reader threads can add reports while others count.
 */
package obvatia.comm;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags the RFID readers of this client reported, per tag: the antenna that saw it last, its best
 * peak RSSI and how often it was reported. Cleared when another reader configuration is looked at.
 */
public class TagReportDataPool {

	private static TagReportDataPool instance;

	private final Map<String, TagReport> tags = new HashMap<String, TagReport>();

	private TagReportDataPool() {
	}

	public static synchronized TagReportDataPool getInstance() {
		if (instance == null) {
			instance = new TagReportDataPool();
		}
		return instance;
	}

	/**
	 * Records a report of the tag.
	 *
	 * @param rssi peak RSSI; null when the reader did not send it
	 */
	public synchronized void addTagReport(String tagID, int antennaID, Integer rssi) {
		// The first report creates an entry with count 0 and no RSSI yet.
		TagReport report = tags.get(tagID);
		if (report == null) {
			report = new TagReport();
			tags.put(tagID, report);
		}
		// The antenna is overwritten each time, so a tag that moves counts only for the antenna
		// that saw it last.
		report.antennaID = antennaID;
		report.count++;
		// For example, reports of -60, null and -55 keep -55; a null RSSI never clears the stored
		// value.
		if (rssi != null && (report.peakRSSI == null || rssi > report.peakRSSI)) {
			report.peakRSSI = rssi;
		}
	}

	/** The number of different tags the antenna saw last. */
	public synchronized int getNumberOfTags(int antennaID) {
		int n = 0;
		// Linear scan over all tags; each tag counts for exactly one antenna.
		for (TagReport report : tags.values()) {
			if (report.antennaID == antennaID) {
				n++;
			}
		}
		return n;
	}

	public synchronized void clearTagPool() {
		tags.clear();
	}

	private static class TagReport {
		int antennaID;
		Integer peakRSSI;
		int count;
	}
}
