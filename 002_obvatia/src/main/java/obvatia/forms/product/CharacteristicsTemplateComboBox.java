/*
 * Shows characteristics templates by code in a one-column combo box. The box starts empty and gets
 * rows only from refreshOnlyActiveAndNoFlexFields, which asks the garment manager for the matching
 * templates and replaces all rows.
 */
package obvatia.forms.product;

import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the characteristics templates: code.
 */
public class CharacteristicsTemplateComboBox extends JABSComboBox {

	private CharacteristicsTemplateComboModel cmbModel;

	private CharacteristicsTemplateComboBox(CharacteristicsTemplateComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refreshOnlyActiveAndNoFlexFields fills it. */
	public static CharacteristicsTemplateComboBox createComboBoxForEmptyModel() {
		return new CharacteristicsTemplateComboBox(new CharacteristicsTemplateComboModel());
	}

	/** Loads the active templates that ask for no flexible fields. */
	public void refreshOnlyActiveAndNoFlexFields() {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Both conditions go into one criteria object: ACTIVE with Y and FLEXFIELDS with N.
			sc.addCondition("ACTIVE", 1, "Y", 9);
			sc.addCondition("FLEXFIELDS", 1, "N", 9);
			cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, CharacteristicsTemplate.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed load is reported and leaves the box with no rows.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code. */
	static class CharacteristicsTemplateComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		/**
		 * Every column index gives the code, because there is only one column.
		 */
		public Object getValueAt(int row, int column) {
			CharacteristicsTemplate obj = (CharacteristicsTemplate) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return obj.getCode();
		}
	}
}
