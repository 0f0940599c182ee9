package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Sound Configuration, a persistent object of the garment area.
 */
public class SoundConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Sound sound;

	public SoundConfiguration() {
		super();
	}

	public SoundConfiguration(long id) {
		super(id);
	}

	public Sound getSound() {
		return sound;
	}

}
