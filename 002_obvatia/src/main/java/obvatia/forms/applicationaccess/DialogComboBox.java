/*
 * Combo box of all dialogs with their code and description, loaded from the application access
 * manager through createComboBox and refresh. refreshForDialogTypes narrows the loaded rows to
 * chosen types and, optionally, to active dialogs. A failed read is reported and empties the box.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the dialogs (screens and reports) of the menu: their code and description.
 */
public class DialogComboBox extends JABSComboBox {

	private DialogComboBoxModel cmbModel;

	private DialogComboBox(DialogComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static DialogComboBox createComboBox() {
		DialogComboBox cmb = new DialogComboBox(new DialogComboBoxModel());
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
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, Dialogs.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/**
	 * Loads the dialogs of the types (0 screen, 1 report, ...).
	 * @param onlyActive only the active dialogs
	 */
	public void refreshForDialogTypes(boolean onlyActive, int[] dialogTypes) {
		// Reloads everything first, so each call filters the full list and never a list narrowed
		// by an earlier call.
		refresh();
		ArrayList rows = new ArrayList();
		for (Object o : cmbModel.getDataArray()) {
			Dialogs d = (Dialogs) o;
			if (onlyActive && !d.isActive()) {
				continue;
			}
			// A dialog is kept when its type equals any entry, and break stops at the first match,
			// so listing a type twice adds no duplicate row. For example, types {0, 1} with
			// onlyActive true keep the active dialogs of type 0 or 1 and drop all others. An empty
			// array keeps none.
			for (int type : dialogTypes) {
				if (d.getDialogType() == type) {
					rows.add(d);
					break;
				}
			}
		}
		cmbModel.setDataArray(rows);
	}

	/** Rows of the box. */
	static class DialogComboBoxModel extends ABSPOTableModel {

		private static final Class[] COLUMN_CLASSES = {String.class, String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			Dialogs obj = (Dialogs) getObjectAt(row);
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
