/*
 * Supplies reason codes to a combo box as two text columns, the code and its description.
 */
package obvatia.models.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of reason codes: code and description in the user's language.
 */
public class ReasonCodeComboModel extends ABSPOTableModel {

	/** The row object that stands for "no reason code" in the box, if the box has one. */
	protected Object nullValue;

	public int getColumnCount() {
		return 2;
	}

	@Override
	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		ReasonCode rc = (ReasonCode) this.getObjectAt(row);
		if (rc == null) {
			return null;
		}
		if (column == 0) {
			return rc.getCode();
		}
		// Any column other than 0 gives the description, in the current language when one exists,
		// else the reason code's default one.
		DescriptionObject d = rc.getDescription(ABSSettings.getCurrentLanguage());
		return d == null ? rc.getDescription() : d.getDescription();
	}
}
