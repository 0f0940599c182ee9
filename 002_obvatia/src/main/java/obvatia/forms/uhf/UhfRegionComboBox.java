/*
 * Offers the UHF regions in a combo box by name. refresh reloads the box's own single-column
 * UhfRegionComboModel from the application server; on failure the error is reported and the box is
 * emptied.
 */
package obvatia.forms.uhf;

import obvatia.bl.uhf.UhfRegion;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the UHF regions: name.
 */
public class UhfRegionComboBox extends JABSComboBox {

	private UhfRegionComboModel cmbModel;

	/**
	 * Private, so every box is made by createEmptyComboBox with its own model.
	 */
	private UhfRegionComboBox(UhfRegionComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it. */
	public static UhfRegionComboBox createEmptyComboBox() {
		return new UhfRegionComboBox(new UhfRegionComboModel());
	}

	/** Loads the rows the criteria select (all with null). */
	public void refresh(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, UhfRegion.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: name. */
	static class UhfRegionComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			// The one column always holds the region name, so every column index answers String.
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			UhfRegion obj = (UhfRegion) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return obj.getName();
		}
	}
}
