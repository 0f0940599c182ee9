/*
 * Fills a combo box with every modification group that the product manager returns, shown as code
 * and description. The constructor is private, so createComboBox is the only way to get a box, and
 * it loads the rows at once. refresh can be called again later to reload them.
 */
package obvatia.forms.product;

import obvatia.bl.product.ModificationGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the modification groups: code and description.
 */
public class ModificationGroupComboBox extends JABSComboBox {

	private ModificationGroupComboModel cmbModel;

	private ModificationGroupComboBox(ModificationGroupComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every row. */
	public static ModificationGroupComboBox createComboBox() {
		// Creates the model and the box together so that the box and cmbModel share the same
		// model.
		ModificationGroupComboBox cmb = new ModificationGroupComboBox(new ModificationGroupComboModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads every modification group. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, ModificationGroup.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class ModificationGroupComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			// A row with no object shows as blank in both columns, not as an error.
			ModificationGroup obj = (ModificationGroup) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
