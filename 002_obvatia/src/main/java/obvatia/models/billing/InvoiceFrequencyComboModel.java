/*
 * Single-column combo model of invoice frequencies. Each row shows the description in the user's
 * language, and a missing row shows nothing.
 */
package obvatia.models.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the invoice frequencies: the description in the user's language.
 */
public class InvoiceFrequencyComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 1;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		InvoiceFrequency f = (InvoiceFrequency) getObjectAt(row);
		if (f == null) {
			return null;
		}
		DescriptionObject d = f.getDescription(ABSSettings.getCurrentLanguage());
		// Without a text in the current language, the description loaded with the frequency is
		// shown instead.
		return d == null ? f.getDescription() : d.getDescription();
	}
}
