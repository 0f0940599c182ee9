/*
 * Serves emblem templates to a two-column combo box. Column 0 is the code, and any other column is
 * the description in the current language, falling back to the template's own description when
 * that language has none.
 */
package obvatia.models.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of emblem templates: code and description in the user's language.
 */
public class EmblemTemplateComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 2;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		EmblemTemplate et = (EmblemTemplate) getObjectAt(row);
		if (et == null) {
			return null;
		}
		if (column == 0) {
			return et.getCode();
		}
		DescriptionObject d = et.getDescription(ABSSettings.getCurrentLanguage());
		return d == null ? et.getDescription() : d.getDescription();
	}
}
