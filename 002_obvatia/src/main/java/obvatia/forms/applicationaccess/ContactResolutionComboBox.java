/*
 * Combo box listing all contact resolutions with their code and description. They are read from
 * the application access manager when the box is built through createComboBox and again on each
 * refresh.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the resolutions of a contact: their code and description.
 */
public class ContactResolutionComboBox extends JABSComboBox {

	private ContactResolutionComboBoxModel cmbModel;

	private ContactResolutionComboBox(ContactResolutionComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static ContactResolutionComboBox createComboBox() {
		// The constructor is private, so the box exists only through this factory and is loaded
		// before it is returned.
		ContactResolutionComboBox cmb = new ContactResolutionComboBox(new ContactResolutionComboBoxModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads the rows again. */
	public void refresh() {
		// Empty criteria put no condition on the read, so every resolution is loaded.
		SelectionCriteria sc = new SelectionCriteria();
		load(sc);
	}

	private void load(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, ContactResolution.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// On failure, the error is reported and the rows are replaced by an empty list, so no
			// stale resolutions stay.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class ContactResolutionComboBoxModel extends ABSPOTableModel {

		private static final Class[] COLUMN_CLASSES = {String.class, String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			ContactResolution obj = (ContactResolution) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getCode();
			case 1:
				return obj.getDescription();
			// Columns beyond code and description give null.
			default:
				return null;
			}
		}
	}
}
