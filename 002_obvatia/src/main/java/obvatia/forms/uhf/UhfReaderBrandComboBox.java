/*
 * Offers the UHF reader brands in a combo box, each shown with its brand number and name. The box
 * owns its UhfReaderBrandComboModel, and refresh reloads it from the application server.
 */
package obvatia.forms.uhf;

import obvatia.bl.uhf.UhfReaderBrand;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the UHF reader brands: number and name.
 */
public class UhfReaderBrandComboBox extends JABSComboBox {

	private UhfReaderBrandComboModel cmbModel;

	/**
	 * Reached only through createEmptyComboBox.
	 */
	private UhfReaderBrandComboBox(UhfReaderBrandComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it. */
	public static UhfReaderBrandComboBox createEmptyComboBox() {
		return new UhfReaderBrandComboBox(new UhfReaderBrandComboModel());
	}

	/** Loads the rows the criteria select (all with null). */
	public void refresh(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, UhfReaderBrand.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed load is reported and leaves the box empty rather than holding the previous
			// rows.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: number and name. */
	static class UhfReaderBrandComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return column == 0 ? Long.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			UhfReaderBrand obj = (UhfReaderBrand) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// The brand number is boxed as a Long to match the class given for column 0.
			return column == 0 ? (Object) Long.valueOf(obj.getBrandNumber()) : obj.getName();
		}
	}
}
