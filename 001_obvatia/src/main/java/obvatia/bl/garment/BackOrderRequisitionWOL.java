/*
 * Ties one BackOrderExecutionWOL to one PurchaseRequisition. An execution can thus be linked to
 * requisitions as well as to purchase order lines (BackOrderPurchaseOrderWOL). Both references
 * start null and are set without checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back Order Requisition WOL, a persistent object of the garment area.
 */
public class BackOrderRequisitionWOL extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BackOrderExecutionWOL backOrderExecutionWOL;
	private PurchaseRequisition purchaseRequisition;

	public BackOrderRequisitionWOL() {
		super();
	}

	public BackOrderRequisitionWOL(long id) {
		super(id);
	}

	public void setBackOrderExecutionWOL(BackOrderExecutionWOL backOrderExecutionWOL) {
		this.backOrderExecutionWOL = backOrderExecutionWOL;
	}

	public void setPurchaseRequisition(PurchaseRequisition purchaseRequisition) {
		this.purchaseRequisition = purchaseRequisition;
	}

	public BackOrderExecutionWOL getBackOrderExecutionWOL() {
		return backOrderExecutionWOL;
	}

	public PurchaseRequisition getPurchaseRequisition() {
		return purchaseRequisition;
	}

}
