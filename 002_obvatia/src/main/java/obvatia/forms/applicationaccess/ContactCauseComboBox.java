/*
 * Combo box listing all causes of a contact with their code and description. It is loaded when
 * created through createComboBox and again on refresh. getFirstContactCause and
 * setDefaultContactCause both work on the rows loaded last, so they see a newer state only after
 * refresh.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.ContactCause;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the causes of a contact: their code and description.
 */
public class ContactCauseComboBox extends JABSComboBox {

	private ContactCauseComboBoxModel cmbModel;

	private ContactCauseComboBox(ContactCauseComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static ContactCauseComboBox createComboBox() {
		// The constructor is private, so every box comes from here, already loaded.
		ContactCauseComboBox cmb = new ContactCauseComboBox(new ContactCauseComboBoxModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads the rows again. */
	public void refresh() {
		SelectionCriteria sc = new SelectionCriteria();
		load(sc);
	}

	private void load(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, ContactCause.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed read is reported and leaves the box empty, so getFirstContactCause then
			// returns null.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** The first cause of the box, null when it is empty. */
	public ContactCause getFirstContactCause() {
		// The first row is the first cause in the order the server returned.
		return cmbModel.getRowCount() == 0 ? null : (ContactCause) cmbModel.getObjectAt(0);
	}

	/** Selects the cause marked as the default one (none when no cause is). */
	public void setDefaultContactCause() {
		// Stops at the first flagged cause in load order, so a second flagged one is never chosen.
		for (Object o : cmbModel.getDataArray()) {
			if (((ContactCause) o).isDefaultCause()) {
				setSelectedItem(o);
				return;
			}
		}
		setSelectedNullItem();
	}

	/** Rows of the box. */
	static class ContactCauseComboBoxModel extends ABSPOTableModel {

		private static final Class[] COLUMN_CLASSES = {String.class, String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			ContactCause obj = (ContactCause) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getCode();
			case 1:
				return obj.getDescription();
			default:
				return null;
			}
		}
	}
}
