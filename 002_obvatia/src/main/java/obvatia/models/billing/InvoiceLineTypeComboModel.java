/*
 * Single-column combo model of invoice line types. Each row shows the description in the user's
 * language, and a missing row shows nothing.
 */
package obvatia.models.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the invoice line types: the description in the user's language.
 */
public class InvoiceLineTypeComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 1;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		InvoiceLineType t = (InvoiceLineType) getObjectAt(row);
		if (t == null) {
			return null;
		}
		DescriptionObject d = t.getDescription(ABSSettings.getCurrentLanguage());
		// Without a text in the current language, the description loaded with the type is shown
		// instead.
		return d == null ? t.getDescription() : d.getDescription();
	}
}
