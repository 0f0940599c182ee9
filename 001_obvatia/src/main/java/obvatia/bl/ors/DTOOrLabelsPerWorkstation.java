/*
 * Serializable value holder for one label entry at a workstation: a product, a size definition and
 * a finishing method identify the item, and a quantity counts it. All fields are set and read
 * through plain accessors.
 */
package obvatia.bl.ors;

import java.io.Serializable;

public class DTOOrLabelsPerWorkstation implements Serializable {

	/**
	 * Fixed so that deserialization does not reject instances whose class would otherwise compute
	 * a different ID.
	 */
	private static final long serialVersionUID = 1L;

	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	/**
	 * Held as a double, so fractional quantities pass through unchanged; the primitive long IDs
	 * default to 0 until they are set.
	 */
	private double quantity;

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

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	private long workstationID;

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

}
