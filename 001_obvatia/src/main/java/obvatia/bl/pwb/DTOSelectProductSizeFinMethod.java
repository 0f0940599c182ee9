/*
 * Serializable result of IPWBMgr.getPSFMForExactMatchingShortCode: the IDs of a product, a size
 * and a finishing method, the same triple many IPWBMgr calls take as productID, sizeID and
 * finMethID, plus the product and finishing method codes and descriptions to show.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class DTOSelectProductSizeFinMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The three IDs are primitive longs, so a missing one reads 0 and can't be null.
	 */
	private long productID;
	/**
	 * The size has only its ID here, with no code or description, unlike the product and the
	 * finishing method.
	 */
	private long sizeID;
	private long finishingMethodID;
	private String productCode;
	private String productDescription;
	private String finishingMethodCode;
	private String finishingMethodDescription;

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescription() {
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

}
