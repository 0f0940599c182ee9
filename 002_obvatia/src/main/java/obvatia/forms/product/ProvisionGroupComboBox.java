/*
 * Builds a combo box over provision groups. The box starts empty, and refreshForActive fills it
 * from the product manager with a condition on DATEINACTIVE against today's date. A failed load is
 * reported and empties the box. Each row shows code and then description.
 */
package obvatia.forms.product;

import obvatia.bl.product.ProvisionGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;

/**
 * Combo box of the provision groups: code and description.
 */
public class ProvisionGroupComboBox extends JABSComboBox {

	private ProvisionGroupComboModel cmbModel;

	private ProvisionGroupComboBox(ProvisionGroupComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refreshForActive fills it. */
	public static ProvisionGroupComboBox createComboBox() {
		// Nothing is loaded here; callers must call refreshForActive before the box has rows.
		return new ProvisionGroupComboBox(new ProvisionGroupComboModel());
	}

	/** Loads the provision groups that are active today. */
	public void refreshForActive() {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// The date is taken when refreshForActive runs, so a later refresh checks against that
			// later day.
			sc.addCondition("DATEINACTIVE", 4, new Date(System.currentTimeMillis()), 9);
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, ProvisionGroup.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Clearing on failure means no rows from an earlier load remain.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class ProvisionGroupComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			ProvisionGroup obj = (ProvisionGroup) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// The cast makes the conditional typed as Object for both columns.
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
