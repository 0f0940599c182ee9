/*
 * Pushes a stored configuration to the reader as carriage-return-ended text commands through init
 * of BarcodeTCPReader. The configuration is held in one static field, so setReaderConfiguration
 * affects every instance whose initReader runs afterwards.
 */
package obvatia.comm;

import java.io.IOException;

/**
 * A TagSys STX NG HF reader over TCP/IP. Once connected it gets the configuration of the user
 * (TagSysConfig.xml): one command line each for the poll interval ("POLL &lt;ms&gt;"), the events reported
 * ("EVENTS &lt;masks&gt;"), the read modes ("MODES &lt;masks&gt;") and every step of the antenna multiplexer
 * ("MUX &lt;tag type&gt; &lt;emit&gt; &lt;receive&gt; &lt;pi shift&gt; &lt;power&gt; &lt;time&gt; &lt;rounds&gt;").
 */
public class TCPTagSysSTXNGPort extends BarcodeTCPReader {

	/**
	 * Shared by all instances; null means initReader sends nothing.
	 */
	private static TagSysReaderConfiguration readerConfiguration;

	public TCPTagSysSTXNGPort(boolean autoStartReading) {
		super(TCPReaderProtocols.TAGSYSSTXNG, autoStartReading);
	}

	/**
	 * The configuration sent to the readers opened after; null for none (the reader keeps its own).
	 */
	public static void setReaderConfiguration(TagSysReaderConfiguration configuration) {
		readerConfiguration = configuration;
	}

	/**
	 * The order is POLL, EVENTS, MODES, then one MUX per pattern in list order; an IOException
	 * from any init stops the rest.
	 */
	public void initReader() throws IOException {
		// Read once into a local, so the whole sequence uses one configuration even if it is
		// replaced meanwhile.
		TagSysReaderConfiguration cfg = readerConfiguration;
		if (cfg == null) {
			return;
		}
		init("POLL " + cfg.getPollInterval() + "\r");
		StringBuilder events = new StringBuilder("EVENTS");
		// The enum names follow one another, separated by spaces; an empty list sends just
		// "EVENTS\r".
		for (TagSysReaderConfiguration.EventMask mask : cfg.getEventMasks()) {
			events.append(' ').append(mask.name());
		}
		init(events + "\r");
		StringBuilder modes = new StringBuilder("MODES");
		for (TagSysReaderConfiguration.ReadModeMask mask : cfg.getReadModeMasks()) {
			modes.append(' ').append(mask.name());
		}
		init(modes + "\r");
		for (TagSysMuxPattern p : cfg.getMuxPatterns()) {
			// A null tag type leaves that field empty, giving two spaces after "MUX".
			init("MUX " + (p.getTagype() == null ? "" : p.getTagype().name()) + " " + p.getEmitMask() + " "
					+ p.getReceiveMask() + " " + p.getPiShiftMask() + " " + p.getPower() + " " + p.getTime() + " "
					+ p.getRounds() + "\r");
		}
	}
}
