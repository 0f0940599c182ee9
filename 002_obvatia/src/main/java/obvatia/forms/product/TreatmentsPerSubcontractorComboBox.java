/*
 * Shows, in a combo box, the treatment-per-subcontractor links of one subcontractor, loaded from
 * the product manager. Each row shows its treatment type's code and description. The box starts
 * empty, and refresh replaces its contents or empties it on failure.
 */
package obvatia.forms.product;

import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the treatments a subcontractor performs: treatment type code and description.
 */
public class TreatmentsPerSubcontractorComboBox extends JABSComboBox {

	private TreatmentsPerSubcontractorComboModel cmbModel;

	/**
	 * Private; the empty-box factory is the only way in.
	 */
	private TreatmentsPerSubcontractorComboBox(TreatmentsPerSubcontractorComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it for a subcontractor. */
	public static TreatmentsPerSubcontractorComboBox createEmptyComboBox() {
		return new TreatmentsPerSubcontractorComboBox(new TreatmentsPerSubcontractorComboModel());
	}

	/** Loads the treatments of the subcontractor. */
	public void refresh(long subcontractorID) {
		try {
			// The manager's collection is wrapped in a new ArrayList for the model.
			cmbModel.setDataArray(new ArrayList(ProxyAppServer.getInstance().getProductMgr().getAllTreatmentsTypePerSubcontractor(subcontractorID)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description of the treatment type. */
	static class TreatmentsPerSubcontractorComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			TreatmentsPerSubcontractor obj = (TreatmentsPerSubcontractor) getObjectAt(row);
			// A link without a treatment type shows as an empty row instead of failing.
			if (obj == null || obj.getTreatmentType() == null) {
				return null;
			}
			return column == 0 ? obj.getTreatmentType().getCode() : obj.getTreatmentType().getDescription();
		}
	}
}
