/*
 * Shows Intrastat codes in a two-column combo box. The codes are loaded in full from the product
 * manager when the box is created and on each refresh, and each load replaces all rows.
 */
package obvatia.forms.product;

import obvatia.bl.product.Intrastat;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the Intrastat (goods nomenclature) codes: code and description.
 */
public class IntrastatComboBox extends JABSComboBox {

	private IntrastatComboModel cmbModel;

	private IntrastatComboBox(IntrastatComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every row. */
	public static IntrastatComboBox createComboBox() {
		IntrastatComboBox cmb = new IntrastatComboBox(new IntrastatComboModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads every Intrastat code. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Intrastat.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed load is reported and leaves no rows, rather than the rows of an earlier
			// load.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class IntrastatComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Intrastat obj = (Intrastat) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// Column 0 gives the code; every other index gives the description.
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
