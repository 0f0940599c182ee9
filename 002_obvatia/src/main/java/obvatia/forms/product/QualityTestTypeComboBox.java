/*
 * Builds a combo box over quality test types. Given criteria pick the rows at creation and on each
 * refresh, and null picks every type. A failed load is reported and leaves the box empty. Each row
 * shows only the code.
 */
package obvatia.forms.product;

import obvatia.bl.product.QualityTestType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of quality test types: code.
 */
public class QualityTestTypeComboBox extends JABSComboBox {

	private QualityTestTypeComboModel cmbModel;

	private QualityTestTypeComboBox(QualityTestTypeComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding the quality test types the criteria select (all with null). */
	public static QualityTestTypeComboBox createComboBox(SelectionCriteria sc) {
		QualityTestTypeComboBox cmb = new QualityTestTypeComboBox(new QualityTestTypeComboModel());
		// The box is filled at once with the creation criteria.
		cmb.refresh(sc);
		return cmb;
	}

	/** Loads the quality test types the criteria select (all with null). */
	public void refresh(SelectionCriteria sc) {
		try {
			// The criteria go to the manager unchanged.
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, QualityTestType.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Clearing on failure means no rows from an earlier load remain.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code. */
	static class QualityTestTypeComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			QualityTestType obj = (QualityTestType) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return obj.getCode();
		}
	}
}
