/*
 * A combo box backed by an ABSCodeDescriptionTableModel, which refresh fills with every
 * WorkOrderReferenceNumber record. It is filled only while a customer ID above 0 is given. The
 * private constructor makes createComboBox the only way to build one, which keeps the model the
 * box uses in cmbModel for refresh.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the fixed work order reference numbers (number and description), offered once the
 * work order has a customer.
 */
public class WorkOrderReferenceNumberComboBox extends JABSComboBox {

	private ABSCodeDescriptionTableModel cmbModel;

	private WorkOrderReferenceNumberComboBox(ABSCodeDescriptionTableModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refresh fills it. */
	public static WorkOrderReferenceNumberComboBox createComboBox() {
		return new WorkOrderReferenceNumberComboBox(new ABSCodeDescriptionTableModel());
	}

	/**
	 * The reference numbers (none without a customer).
	 */
	public void refresh(long customerID, boolean onlyActive) {
		// Without a customer the list is emptied and the server is not called.
		if (customerID <= 0) {
			cmbModel.setDataArray(new ArrayList());
			return;
		}
		// the numbers are kept in one list (screen WorkOrderReferenceNumber), without customer or active flag
		SelectionCriteria sc = new SelectionCriteria();
		try {
			ArrayList numbers = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, WorkOrderReferenceNumber.class);
			// A null answer from the server becomes an empty list.
			cmbModel.setDataArray(numbers != null ? numbers : new ArrayList());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// On a failure the list is emptied, so rows from an earlier refresh do not stay
			// behind.
			cmbModel.setDataArray(new ArrayList());
		}
	}
}
