/*
 * Code-and-description model that swaps in the description of the current language from
 * ABSSettings. It reads that description through the multi-language lookup of whichever of two
 * entity types the object is.
 */
package obvatia.swing.table;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOCodeMLDescription;
import obvatia.bl.PersistentObjectDesc;
import obvatia.swing.ABSSettings;

/**
 * Combo box (and table) model of entities shown by their code and their description in the user's
 * language (the description of the entity when it has none in that language).
 */
public class ABSCodeMLDescriptionTableModel extends ABSCodeDescriptionTableModel {

	protected String getDescription(Object obj) {
		DescriptionObject d = null;
		if (obj instanceof IPOCodeMLDescription) {
			d = ((IPOCodeMLDescription) obj).getDescription(ABSSettings.getCurrentLanguage());
		} else if (obj instanceof PersistentObjectDesc) {
			d = ((PersistentObjectDesc) obj).getDescription(ABSSettings.getCurrentLanguage());
		}
		// With no description in the current language, or an object of neither type, this falls
		// back to the parent: a PersistentObjectDesc's plain description, or toString().
		if (d != null) {
			return d.getDescription();
		}
		return super.getDescription(obj);
	}
}
