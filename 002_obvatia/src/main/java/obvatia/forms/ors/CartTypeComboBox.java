/*
 * Fills a combo box with all cart types, showing each type's category and maximum volume.
 * Instances come only from createComboBox, which loads the model right away, and refresh reloads
 * it.
 */
package obvatia.forms.ors;

import java.util.ArrayList;

import obvatia.bl.ors.CartType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the cart types: category (1 OR, 2 cleanroom) and maximum volume.
 */
public class CartTypeComboBox extends JABSComboBox {

	private CartTypeComboBoxModel cmbModel;

	private CartTypeComboBox(CartTypeComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static CartTypeComboBox createComboBox() {
		CartTypeComboBox cmb = new CartTypeComboBox(new CartTypeComboBoxModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads the rows again. */
	public void refresh() {
		// Empty criteria, so every cart type is loaded.
		SelectionCriteria sc = new SelectionCriteria();
		load(sc);
	}

	private void load(SelectionCriteria sc) {
		try {
			// The list from genericGetAll is passed straight to the model.
			cmbModel.setDataArray(ProxyAppServer.getInstance().getOrsMgr().genericGetAll(sc, CartType.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// On failure the box is emptied rather than keeping its old rows.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class CartTypeComboBoxModel extends ABSPOTableModel {

		/**
		 * Column 0 is the category as Integer. Column 1 holds the maximum volume as returned,
		 * typed Object.
		 */
		private static final Class[] COLUMN_CLASSES = {Integer.class, Object.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			CartType obj = (CartType) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return Integer.valueOf(obj.getCategory());
			case 1:
				return obj.getMaxVolume();
			default:
				return null;
			}
		}
	}
}
