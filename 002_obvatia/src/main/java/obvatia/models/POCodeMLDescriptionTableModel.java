package obvatia.models;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOCodeMLDescription;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Table (and combo box) model of objects shown by their code and their description in the user's
 * language.
 */
public class POCodeMLDescriptionTableModel extends ABSPOTableModel {

	public POCodeMLDescriptionTableModel() {
		this(true);
	}

	public POCodeMLDescriptionTableModel(boolean nullAllowed) {
		this.setNullAllowed(nullAllowed);
	}

	public int getColumnCount() {
		return 2;
	}

	@Override
	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		Object obj = this.getObjectAt(row);
		if (!(obj instanceof IPOCodeMLDescription)) {
			return null;
		}
		IPOCodeMLDescription po = (IPOCodeMLDescription) obj;
		switch (column) {
		case 0:
			return po.getCode();
		case 1:
			DescriptionObject d = po.getDescription(ABSSettings.getCurrentLanguage());
			return d == null ? null : d.getDescription();
		default:
			return null;
		}
	}
}
