/*
 * Persistent entry for one channel of a UHF reader configuration: the channel index and whether it
 * is active, with a link back to the configuration whose frequency list holds it.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfReaderFrequency extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfReaderFrequency() {
		super();
	}

	public UhfReaderFrequency(long id) {
		this();
		setID(id);
	}

	private UhfReaderConfiguration uhfReaderConfiguration;
	/**
	 * Stored as given; no channel range is checked here.
	 */
	private int channelIndex;
	private boolean active;

	public UhfReaderConfiguration getUhfReaderConfiguration() {
		return uhfReaderConfiguration;
	}

	public void setUhfReaderConfiguration(UhfReaderConfiguration uhfReaderConfiguration) {
		this.uhfReaderConfiguration = uhfReaderConfiguration;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}


	public int getChannelIndex() {
		return channelIndex;
	}

}
