/*
 * A one-column combo box of finishing codes read through the product manager. createComboBox()
 * fills it at once, while createComboBox(false) leaves it empty for the caller. refresh sends an
 * empty SelectionCriteria, so every FinishingCode record is loaded, and refresh(boolean) ignores
 * its flag and does the same.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.FinishingCode;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the active finishing codes.
 */
public class FinishingCodeComboBox extends JABSComboBox {

	private FinishingCodeComboModel cmbModel;

	private FinishingCodeComboBox(FinishingCodeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** Creates a box holding every active finishing code. */
	public static FinishingCodeComboBox createComboBox() {
		return createComboBox(true);
	}

	/** Without populate the box starts empty; the caller fills it (setModelData). */
	public static FinishingCodeComboBox createComboBox(boolean withPopulate) {
		FinishingCodeComboBox cmb = new FinishingCodeComboBox(new FinishingCodeComboModel());
		if (withPopulate) {
			// The load happens in the factory, so a failed load is reported while the box is being
			// built.
			cmb.refresh();
		}
		return cmb;
	}

	/** Loads the finishing codes again (they have no active flag); a failed load leaves the rows as they were. */
	public void refresh() {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, FinishingCode.class);
			// The manager's list is handed to the model as it is.
			cmbModel.setDataArray(dataArray);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/** Loads the finishing codes again; they have no active flag, so onlyActive selects them all. */
	public void refresh(boolean onlyActive) {
		refresh();
	}

	/** Rows of the box: the code of a finishing code. */
	static class FinishingCodeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			FinishingCode fc = (FinishingCode) getObjectAt(row);
			// A missing row object shows null; otherwise the row shows its code.
			return fc == null ? null : fc.getCode();
		}
	}
}
