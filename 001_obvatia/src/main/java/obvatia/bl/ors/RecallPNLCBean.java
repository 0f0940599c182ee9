/*
 * Serializable bean rather than a persistent object, so it carries no ID of its own. It names a
 * packing note line and a product, size definition and finishing method, with an int quantity. All
 * fields are primitives defaulting to 0, so an unset reference reads as 0 rather than null.
 */
package obvatia.bl.ors;

import java.io.Serializable;

public class RecallPNLCBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long packingNoteLineID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private int quantity;

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
