/*
 * Fills a combo box with the carts of the plant the current business unit belongs to, showing each
 * cart's number and status description. Instances come only from createComboBox, which builds the
 * model and loads it at once. refresh reloads with the same plant condition.
 */
package obvatia.forms.ors;

import java.util.ArrayList;

import obvatia.bl.ors.Cart;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the carts of the plant of the current business unit: number and status.
 */
public class CartComboBox extends JABSComboBox {

	private CartComboBoxModel cmbModel;

	/**
	 * Private, so createComboBox is the only way in and every box is loaded once at creation.
	 */
	private CartComboBox(CartComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static CartComboBox createComboBox() {
		CartComboBox cmb = new CartComboBox(new CartComboBoxModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads the rows again. */
	public void refresh() {
		SelectionCriteria sc = new SelectionCriteria();
		// Needs a current business unit that has a plant. The plant is read again on each refresh.
		sc.addCondition("plant", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);
		load(sc);
	}

	private void load(SelectionCriteria sc) {
		try {
			// The server's collection is copied into a new ArrayList for the model.
			cmbModel.setDataArray(new ArrayList(ProxyAppServer.getInstance().getOrsMgr().getCollectionForCartComboBox(sc)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// After a failure the box is emptied rather than keeping its old rows.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class CartComboBoxModel extends ABSPOTableModel {

		private static final Class[] COLUMN_CLASSES = {Integer.class, String.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			Cart obj = (Cart) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return Integer.valueOf(obj.getCartNumber());
			case 1:
				// Status text in the current language, or null when the cart has no status or no
				// description in that language.
				return obj.getStatus() == null || obj.getStatus().getDescription(ABSSettings.getCurrentLanguage()) == null ? null
						: obj.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription();
			default:
				return null;
			}
		}
	}
}
