/*
 * Holds one detail row of a purchase order line as a plain mutable record with accessors only. It
 * points back to its PurchaseOrderLine and to a CustomerLink, and it carries int quantities and
 * codes that no method here checks or combines. Both constructors defer to PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

/**
 * Purchase Order Line Detail, a persistent object of the garment area.
 */
public class PurchaseOrderLineDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private CustomerLink customerLink;
	private boolean customerOwned;
	/**
	 * origin and prewash are bare int codes with no range check; they default to 0, and their
	 * meaning is decided outside this class.
	 */
	private int origin;
	private int prewash;
	/**
	 * A back reference to the owning line. Setting it does not add this detail to that line's
	 * allPurchaseOrderLineDetail list, so the caller must link both sides.
	 */
	private PurchaseOrderLine purchaseOrderLine;
	private int quantityCancelled;
	/**
	 * The two back-order counters are kept apart and never summed or compared with quantityOrdered
	 * here. For example, 5 and 7 against an order of 10 is stored unchanged.
	 */
	private int quantityOnBackOrderExecutionWOL;
	private int quantityOnBackOrderExecutionWOLE;
	private int quantityOrdered;

	public PurchaseOrderLineDetail() {
		super();
	}

	public PurchaseOrderLineDetail(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getPrewash() {
		return prewash;
	}

	public void setPrewash(int prewash) {
		this.prewash = prewash;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityOnBackOrderExecutionWOL() {
		return quantityOnBackOrderExecutionWOL;
	}

	public void setQuantityOnBackOrderExecutionWOL(int quantityOnBackOrderExecutionWOL) {
		this.quantityOnBackOrderExecutionWOL = quantityOnBackOrderExecutionWOL;
	}

	public int getQuantityOnBackOrderExecutionWOLE() {
		return quantityOnBackOrderExecutionWOLE;
	}

	public void setQuantityOnBackOrderExecutionWOLE(int quantityOnBackOrderExecutionWOLE) {
		this.quantityOnBackOrderExecutionWOLE = quantityOnBackOrderExecutionWOLE;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

}
