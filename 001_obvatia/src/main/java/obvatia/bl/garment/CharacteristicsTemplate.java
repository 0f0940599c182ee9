/*
 * A template identified by a code. It groups the characteristics it asks for as
 * CharacteristicsTemplateLine objects in a raw list.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;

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

	/**
	 * Declared between the accessors. It is null until setCharacteristicsTemplateLines is called,
	 * and its elements need a cast to CharacteristicsTemplateLine.
	 */
	private ArrayList characteristicsTemplateLines;

	/** The characteristics the template asks for (CharacteristicsTemplateLine), in order. */
	public ArrayList getCharacteristicsTemplateLines() {
		return characteristicsTemplateLines;
	}

	public void setCharacteristicsTemplateLines(ArrayList characteristicsTemplateLines) {
		this.characteristicsTemplateLines = characteristicsTemplateLines;
	}

	/**
	 * No check for null or duplicates.
	 */
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
