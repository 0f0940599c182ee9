/*
 * Ties one BackOrderExecutionWOL to one PurchaseOrderLineDetail. Several instances therefore
 * express a one-to-many relation between an execution and purchase order lines. The id constructor
 * hands the key to PersistentObject, and the no-argument one leaves it at the superclass default.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back Order Purchase Order WOL, a persistent object of the garment area.
 */
public class BackOrderPurchaseOrderWOL extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BackOrderExecutionWOL backOrderExecutionWOL;
	/**
	 * May be null until set, since neither constructor fills it.
	 */
	private PurchaseOrderLineDetail purchaseOrderLineDetail;

	public BackOrderPurchaseOrderWOL() {
		super();
	}

	public BackOrderPurchaseOrderWOL(long id) {
		super(id);
	}

	public BackOrderExecutionWOL getBackOrderExecutionWOL() {
		return backOrderExecutionWOL;
	}

	public void setBackOrderExecutionWOL(BackOrderExecutionWOL backOrderExecutionWOL) {
		this.backOrderExecutionWOL = backOrderExecutionWOL;
	}

	public PurchaseOrderLineDetail getPurchaseOrderLineDetail() {
		return purchaseOrderLineDetail;
	}

	public void setPurchaseOrderLineDetail(PurchaseOrderLineDetail purchaseOrderLineDetail) {
		this.purchaseOrderLineDetail = purchaseOrderLineDetail;
	}

}
