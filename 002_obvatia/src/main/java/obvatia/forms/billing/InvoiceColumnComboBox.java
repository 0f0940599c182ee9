/*
 * Reads the settings GARMENTRENTCOLUMN1 to 5 once, in the constructor, so a setting changed later
 * shows only in a box created after the change. A setting of only spaces counts as empty, and a
 * setting "Shirts" for column 2 shows as "2 - Shirts".
 */
package obvatia.forms.billing;

import obvatia.proxy.ProxyAppServer;

import javax.swing.JComboBox;

/**
 * The five quantity columns of the garment rent invoice (index 0 is column 1), each shown with its
 * name from the system setting GARMENTRENTCOLUMN1..5, or with its number when the setting is empty.
 */
public class InvoiceColumnComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public static final int NO_OF_COLUMNS = 5;

	public InvoiceColumnComboBox() {
		super();
		for (int i = 1; i <= NO_OF_COLUMNS; i++) {
			String name = ProxyAppServer.getInstance().getStringSettingValue("GARMENTRENTCOLUMN" + i);
			addItem(name == null || name.trim().length() == 0 ? String.valueOf(i) : i + " - " + name);
		}
	}
}
