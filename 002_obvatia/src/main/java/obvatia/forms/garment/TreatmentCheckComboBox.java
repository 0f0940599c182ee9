/*
 * Fills a two-column combo box with the treatment check schemes the server returns for a filter on
 * active_YN, showing code and description. The factory wraps a new model in the box and loads it
 * unless asked not to. refresh asks the product manager through ProxyAppServer for all matching
 * schemes and hands the list to the model, whose getValueAt reads each row.
 */
package obvatia.forms.garment;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the active treatment check schemes.
 */
public class TreatmentCheckComboBox extends JABSComboBox {

	/**
	 * The same model passed to the superclass, kept so refresh can replace its rows.
	 */
	private TreatmentCheckComboModel cmbModel;

	private TreatmentCheckComboBox(TreatmentCheckComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** Creates a box holding every active finishing code. */
	public static TreatmentCheckComboBox createComboBox() {
		return createComboBox(true);
	}

	/** Without populate the box starts empty; the caller fills it (setModelData). */
	public static TreatmentCheckComboBox createComboBox(boolean withPopulate) {
		TreatmentCheckComboBox cmb = new TreatmentCheckComboBox(new TreatmentCheckComboModel());
		if (withPopulate) {
			cmb.refresh();
		}
		return cmb;
	}

	/** Loads the active treatment check schemes again; a failed load leaves the rows as they were. */
	public void refresh() {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("active_YN", 1, Boolean.TRUE, 9);
			ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, TreatmentCheckScheme.class);
			cmbModel.setDataArray(dataArray);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/** Rows of the box: code and description of a treatment check scheme. */
	static class TreatmentCheckComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			TreatmentCheckScheme tcs = (TreatmentCheckScheme) getObjectAt(row);
			if (tcs == null) {
				return null;
			}
			// Column 0 gives the code and every other column the description.
			return column == 0 ? tcs.getCode() : tcs.getDescription();
		}
	}
}
