/*
 * Offers all expiration codes in a combo box whose rows come from a three-column table model. The
 * static factory builds the box and loads it at once, and refresh reloads the full list from the
 * server with empty criteria.
 */
package obvatia.forms.ors;

import java.util.ArrayList;

import obvatia.bl.ors.ExpirationCode;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the expiration codes of OR packs: code, description and days until a pack expires.
 */
public class ExpirationCodeComboBox extends JABSComboBox {

	private ExpirationCodeComboBoxModel cmbModel;

	/**
	 * Private, so boxes come only from createComboBox, which always loads the rows before
	 * returning.
	 */
	private ExpirationCodeComboBox(ExpirationCodeComboBoxModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	public static ExpirationCodeComboBox createComboBox() {
		ExpirationCodeComboBox cmb = new ExpirationCodeComboBox(new ExpirationCodeComboBoxModel());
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
			cmbModel.setDataArray(ProxyAppServer.getInstance().getOrsMgr().genericGetAll(sc, ExpirationCode.class));
		} catch (Exception ex) {
			// After the error is reported, the model is given an empty list, so the box shows no
			// rows instead of stale ones.
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class ExpirationCodeComboBoxModel extends ABSPOTableModel {

		/**
		 * Column order is code, description, expiration days; the length of this array sets the
		 * column count.
		 */
		private static final Class[] COLUMN_CLASSES = {String.class, String.class, Integer.class};

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			ExpirationCode obj = (ExpirationCode) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getCode();
			case 1:
				return obj.getDescription();
			case 2:
				return Integer.valueOf(obj.getExpirationDays());
			default:
				return null;
			}
		}
	}
}
