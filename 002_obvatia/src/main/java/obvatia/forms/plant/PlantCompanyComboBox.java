/*
 * Offers all plant companies in a combo box, code and name per row, loaded on construction and
 * again by refresh; a failed load reports the error and empties the box.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.PlantCompany;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the plant companies: code and name. It loads them when created.
 */
public class PlantCompanyComboBox extends JABSComboBox {

	private PlantCompanyComboModel cmbModel;

	public PlantCompanyComboBox() {
		// The private constructor sets cmbModel before refresh runs, which needs it.
		this(new PlantCompanyComboModel());
		refresh();
	}

	private PlantCompanyComboBox(PlantCompanyComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** Loads every plant company. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null, PlantCompany.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and name. */
	static class PlantCompanyComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			PlantCompany obj = (PlantCompany) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// Any column other than 0 gives the name.
			return column == 0 ? obj.getCode() : obj.getName();
		}
	}
}
