package obvatia.comm;

import java.util.ArrayList;

/**
 * The configuration of a TagSys STX NG reader (read from TagSysConfig.xml of the user): the poll
 * interval, the events it reports, its read modes and the steps of its antenna multiplexer.
 */
public class TagSysReaderConfiguration {

	public enum EventMask {
		READ, NEW, TAGIN, TAGOUT
	}

	public enum ReadModeMask {
		MULTIPLEXER, TUNNEL
	}

	private int pollInterval;
	private ArrayList<EventMask> eventMasks = new ArrayList<EventMask>();
	private ArrayList<ReadModeMask> readModeMasks = new ArrayList<ReadModeMask>();
	private ArrayList<TagSysMuxPattern> muxPatterns = new ArrayList<TagSysMuxPattern>();

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	public ArrayList<EventMask> getEventMasks() {
		return eventMasks;
	}

	public void setEventMasks(ArrayList<EventMask> eventMasks) {
		this.eventMasks = eventMasks;
	}

	public ArrayList<ReadModeMask> getReadModeMasks() {
		return readModeMasks;
	}

	public void setReadModeMasks(ArrayList<ReadModeMask> readModeMasks) {
		this.readModeMasks = readModeMasks;
	}

	public ArrayList<TagSysMuxPattern> getMuxPatterns() {
		return muxPatterns;
	}

	public void setMuxPatterns(ArrayList<TagSysMuxPattern> muxPatterns) {
		this.muxPatterns = muxPatterns;
	}
}
