/*
 * Persistent filter settings for scanned UHF tags: a prefix to filter scans on, a container-tag
 * flag, a prefix to replace with its replacement, and an RSSI offset. The fields are only stored
 * and returned; no matching or replacing happens in this class.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UHFTagFilter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UHFTagFilter() {
		super();
	}

	public UHFTagFilter(long id) {
		this();
		setID(id);
	}

	private String scanPrefixFilter;
	private boolean containerTag;
	private String replacePrefix;
	private String replaceWith;
	/**
	 * Reached through two accessor pairs, getRSSIOffset/setRSSIOffset and
	 * getRssiOffset/setRssiOffset, which both read and write this one field, so a value set
	 * through either pair is seen by both.
	 */
	private int rssiOffset;

	public String getScanPrefixFilter() {
		return scanPrefixFilter;
	}

	public void setScanPrefixFilter(String scanPrefixFilter) {
		this.scanPrefixFilter = scanPrefixFilter;
	}

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setContainerTag(boolean containerTag) {
		this.containerTag = containerTag;
	}

	public String getReplacePrefix() {
		return replacePrefix;
	}

	public void setReplacePrefix(String replacePrefix) {
		this.replacePrefix = replacePrefix;
	}

	public String getReplaceWith() {
		return replaceWith;
	}

	public void setReplaceWith(String replaceWith) {
		this.replaceWith = replaceWith;
	}

	public int getRSSIOffset() {
		return rssiOffset;
	}

	public void setRSSIOffset(int rssiOffset) {
		this.rssiOffset = rssiOffset;
	}


	public int getRssiOffset() {
		return rssiOffset;
	}

	public void setRssiOffset(int rssiOffset) {
		this.rssiOffset = rssiOffset;
	}

}
