/*
 * Ties an event, named by a category and a name, to the Sound to use for it; both strings are
 * stored as given, with no check.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Sound Configuration, a persistent object of the garment area.
 */
public class SoundConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String eventCategory;
	private String eventName;
	/**
	 * Held by reference and null until set; one Sound object may be shared by several
	 * configurations.
	 */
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

	public void setSound(Sound sound) {
		this.sound = sound;
	}

	public String getEventCategory() {
		return eventCategory;
	}

	public void setEventCategory(String eventCategory) {
		this.eventCategory = eventCategory;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

}
