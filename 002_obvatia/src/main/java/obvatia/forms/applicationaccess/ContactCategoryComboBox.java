/*
 * Combo box listing all contact categories with their code and description. It is loaded from the
 * application access manager when created through createComboBox and again on each refresh.
 * setDefaultContactCategory picks the category flagged as default from the rows loaded last.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the contact categories: their code and description.
 */
public class ContactCategoryComboBox extends JABSComboBox {

	private ContactCategoryComboBoxModel cmbModel;

	private ContactCategoryComboBox(ContactCategoryComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static ContactCategoryComboBox createComboBox() {
		// The constructor is private, so every box is made here and is already loaded when
		// returned.
		ContactCategoryComboBox cmb = new ContactCategoryComboBox(new ContactCategoryComboBoxModel());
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
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, ContactCategory.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// After a failed read, the error is reported and the box is left empty instead of
			// holding the old rows.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Selects the category marked as the default one (none when no category is). */
	public void setDefaultContactCategory() {
		// The first flagged category in load order wins; with none flagged, or an empty box, the
		// selection is cleared.
		for (Object o : cmbModel.getDataArray()) {
			if (((ContactCategory) o).isDefaultContactCategory()) {
				setSelectedItem(o);
				return;
			}
		}
		setSelectedNullItem();
	}

	/** Rows of the box. */
	static class ContactCategoryComboBoxModel extends ABSPOTableModel {

		private static final Class[] COLUMN_CLASSES = {String.class, String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			ContactCategory obj = (ContactCategory) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getCode();
			case 1:
				return obj.getDescription();
			// Only columns 0 and 1 exist, and any other index gives null.
			default:
				return null;
			}
		}
	}
}
