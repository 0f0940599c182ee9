/*
 * Opens one UHF reader configuration from the configurations table in a data entry window, with
 * the title from the UhfReaderConfiguration_Res bundle.
 */
package obvatia.forms.uhf;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window of a UHF reader configuration (JUhfReaderConfiguration), opened from the list of the
 * configurations.
 */
public class UhfReaderConfigurationDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	public UhfReaderConfigurationDialog(int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel);
		setTitleForm(ABSResourceBundle.getBundle("UhfReaderConfiguration_Res").getString("titleUHFReaderConfiguration"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		// A new screen is created for each call.
		return new JUhfReaderConfiguration(this);
	}
}
