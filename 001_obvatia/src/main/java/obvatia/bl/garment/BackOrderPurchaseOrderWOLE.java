/*
 * Ties one BackOrderExecutionWOLE to one PurchaseOrderLineDetail, mirroring
 * BackOrderPurchaseOrderWOL for the WOLE side. Both ends are plain references with no null or
 * consistency check. The id constructor passes the key to PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back Order Purchase Order WOLE, a persistent object of the garment area.
 */
public class BackOrderPurchaseOrderWOLE extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BackOrderExecutionWOLE backOrderExecutionWOLE;
	/**
	 * The same PurchaseOrderLineDetail type as the WOL link uses, so one line detail may be
	 * referenced from either side.
	 */
	private PurchaseOrderLineDetail purchaseOrderLineDetail;

	public BackOrderPurchaseOrderWOLE() {
		super();
	}

	public BackOrderPurchaseOrderWOLE(long id) {
		super(id);
	}

	public void setBackOrderExecutionWOLE(BackOrderExecutionWOLE backOrderExecutionWOLE) {
		this.backOrderExecutionWOLE = backOrderExecutionWOLE;
	}

	public void setPurchaseOrderLineDetail(PurchaseOrderLineDetail purchaseOrderLineDetail) {
		this.purchaseOrderLineDetail = purchaseOrderLineDetail;
	}

	public BackOrderExecutionWOLE getBackOrderExecutionWOLE() {
		return backOrderExecutionWOLE;
	}

	public PurchaseOrderLineDetail getPurchaseOrderLineDetail() {
		return purchaseOrderLineDetail;
	}

}
