/*
 * Switches a purchase requisition to another supplier product size and brings the data that
 * depends on it in line. It copies the requisition, sets the new size, fills in the supplier
 * details and stores the requisition. It then recalculates make-up prices for both the old and the
 * new state and points the linked back order execution records at the new size.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public class SelectPurchaseRequisitionAlternativeSupplierProductProcessing extends MethodObject {

	private IPDPurchaseRequisition pdPurchaseRequisition;
	private IPDBackOrderExecutionWOL pdBackOrderExecutionWOL;
	private IPDBackOrderExecutionWOLE pdBackOrderExecutionWOLE;

	public void  selectPurchaseRequisitionAlternativeSupplierProduct(
			Transaction trans,PurchaseRequisition purchaseRequisition,long aggSupplierProductSizeID) throws ServerArchipelException {
	
	
		// The copy is taken before any change, so the make-up price of the previous supplier
		// product can still be updated from it.
		PurchaseRequisition oldPurchaseRequisition = (PurchaseRequisition) purchaseRequisition.makeCopy();
		purchaseRequisition.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
		SelectPurchaseRequisitionAlternativeSupplierProcessing selectPREQAlternativeSupplierProcessing =
				new SelectPurchaseRequisitionAlternativeSupplierProcessing();

		// Runs before store, so whatever it sets on purchaseRequisition is saved with it.
		selectPREQAlternativeSupplierProcessing.fillSuplierProductSizeInfo(trans, purchaseRequisition);

		pdPurchaseRequisition.store(trans, purchaseRequisition);

		// update make-up prices for the previous and the new supplier product
		PurchaseRequisitionProcessing purchaseRequisitionProcessing = new PurchaseRequisitionProcessing();
		purchaseRequisitionProcessing.updateMakeUpPREQPrice(trans, oldPurchaseRequisition,true);
		purchaseRequisitionProcessing.updateMakeUpPREQPrice(trans, purchaseRequisition,true);

		// Both back order updates are keyed by the requisition ID and receive the new size ID.
		pdBackOrderExecutionWOL.updateBOEWOLSupplierProductSize(trans, purchaseRequisition.getID(),
				aggSupplierProductSizeID);
		pdBackOrderExecutionWOLE.updateBOEWOLESupplierProductSize(trans, purchaseRequisition.getID(),
				aggSupplierProductSizeID);
	}
}
