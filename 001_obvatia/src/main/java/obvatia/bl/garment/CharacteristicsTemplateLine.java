package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Characteristics Template Line, a persistent object of the garment area.
 */
public class CharacteristicsTemplateLine extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public CharacteristicsTemplateLine() {
		super();
	}

	public CharacteristicsTemplateLine(long id) {
		super(id);
	}

}
