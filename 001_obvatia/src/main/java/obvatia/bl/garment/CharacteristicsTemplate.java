package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Characteristics Template, a persistent object of the garment area.
 */
public class CharacteristicsTemplate extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public CharacteristicsTemplate() {
		super();
	}

	public CharacteristicsTemplate(long id) {
		super(id);
	}

}
