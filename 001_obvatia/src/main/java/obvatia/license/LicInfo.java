/*
 * A serializable licence value: two codes fixed at construction and a raw list of plants, which is
 * replaced by an empty list when null, so getPlants never returns null. The list itself is
 * returned, so changes a caller makes to it show in the licence.
 */
package obvatia.license;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a licence grants: the database (by its code) it is for, the language of the company and
 * the plants (PlantInfo) with their modules and limits.
 */
public class LicInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String databaseCode;
	private final String languageCode;
	private final ArrayList plants;

	public LicInfo(String databaseCode, String languageCode, ArrayList plants) {
		this.databaseCode = databaseCode;
		this.languageCode = languageCode;
		this.plants = plants == null ? new ArrayList() : plants;
	}

	public String getDatabaseCode() {
		return databaseCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	/** The licensed plants (PlantInfo). */
	public ArrayList getPlants() {
		return plants;
	}
}
