/*
 * Fills a two-column combo box with every division from the plant manager, loaded as soon as
 * createComboBox builds it. refresh reloads the rows and, on failure, reports the error and
 * empties the box. The model shows the code and the description in the current language.
 */
package obvatia.forms.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.Division;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of divisions: code and description.
 */
public class DivisionComboBox extends JABSComboBox {

	private DivisionComboModel cmbModel;

	private DivisionComboBox(DivisionComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every division. */
	public static DivisionComboBox createComboBox() {
		DivisionComboBox cmb = new DivisionComboBox(new DivisionComboModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads every division. */
	public void refresh() {
		try {
			// Null criteria fetch all divisions, with no filter.
			cmbModel.setDataArray(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null, Division.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box. */
	static class DivisionComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Division obj = (Division) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			if (column == 0) {
				return obj.getCode();
			}
			// Column 1 reads the description for the language set at the moment of painting, so a
			// division without a description in that language shows an empty cell.
			DescriptionObject description = obj.getDescription(ABSSettings.getCurrentLanguage());
			return description == null ? null : description.getDescription();
		}
	}
}
