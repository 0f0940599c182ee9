/*
 * Combo box of every scan transaction type. Its model has two text columns: the code, and the
 * description in the current language. The static factory builds the box around a new model and
 * loads it at once. refreshAll can be called later to reload. A load that fails is passed to
 * ExceptionHandler and leaves the box empty.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.TransactionType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the transaction types of the scans, in the order of their keys (the report takes
 * the range between two of them): code and description.
 */
public class TransactionTypeComboBox extends JABSComboBox {

	/**
	 * The same model handed to the superclass. It is kept here so refreshAll can replace its rows.
	 */
	private TransactionTypeComboModel cmbModel;

	private TransactionTypeComboBox(TransactionTypeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every transaction type; a failed load leaves it empty. */
	public static TransactionTypeComboBox createComboBox() {
		TransactionTypeComboBox cmb = new TransactionTypeComboBox(new TransactionTypeComboModel());
		cmb.refreshAll();
		return cmb;
	}

	/** Loads every transaction type again. */
	public void refreshAll() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getScanMgr().genericGetAll(null, TransactionType.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// The rows are replaced with an empty list rather than left as they were, so a failed
			// reload never keeps showing an earlier set of types.
			cmbModel.setDataArray(new ArrayList());
		}
	}

	/** Rows of the box. */
	static class TransactionTypeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			TransactionType obj = (TransactionType) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			switch (column) {
			case 0:
				return obj.getCode();
			case 1:
				// When the type has no description in the current language, this falls back to the
				// factory description. The language lookup is done twice on the way.
				return obj.getDescription(ABSSettings.getCurrentLanguage()) != null ? obj.getDescription(ABSSettings.getCurrentLanguage()).getDescription()
						: obj.getFactoryDescription();
			default:
				return null;
			}
		}
	}
}
