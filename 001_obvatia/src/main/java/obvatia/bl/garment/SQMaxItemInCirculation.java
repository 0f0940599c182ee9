/*
 * Holds one maximum-items-in-circulation row for a status quo, keyed by cost center, finishing
 * method, product and size and tied to a StatusQuoHeader. The adjustment and rent-stop counts are
 * longs and the rented-per-piece figure is a double. All values pass through unchecked accessors,
 * with the getters grouped before the setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQMax Item In Circulation, a persistent object of the garment area.
 */
public class SQMaxItemInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private CostCenter costCenter;
	private FinishingMethod finishingMethod;
	private Product product;
	/**
	 * The three adjustment counts and qtyRentStop start at 0 and accept any long, negatives
	 * included; nothing here combines qtyMinAdjust and qtyPlusAdjust into a net figure.
	 */
	private long qtyMinAdjust;
	private long qtyPlusAdjust;
	private long qtyPlusAdjustRentStop;
	private long qtyRentStop;
	/**
	 * The only fractional value in the row, so it can hold a figure such as 2.5 that the long
	 * counts cannot.
	 */
	private double qtyRentedPerPiece;
	private SizeDefinition sizeDefinition;
	private StatusQuoHeader statusQuoHeader;

	public SQMaxItemInCirculation() {
		super();
	}

	public SQMaxItemInCirculation(long id) {
		super(id);
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public long getQtyMinAdjust() {
		return qtyMinAdjust;
	}

	public long getQtyPlusAdjust() {
		return qtyPlusAdjust;
	}

	public long getQtyPlusAdjustRentStop() {
		return qtyPlusAdjustRentStop;
	}

	public long getQtyRentStop() {
		return qtyRentStop;
	}

	public double getQtyRentedPerPiece() {
		return qtyRentedPerPiece;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQtyMinAdjust(long qtyMinAdjust) {
		this.qtyMinAdjust = qtyMinAdjust;
	}

	public void setQtyPlusAdjust(long qtyPlusAdjust) {
		this.qtyPlusAdjust = qtyPlusAdjust;
	}

	public void setQtyPlusAdjustRentStop(long qtyPlusAdjustRentStop) {
		this.qtyPlusAdjustRentStop = qtyPlusAdjustRentStop;
	}

	public void setQtyRentStop(long qtyRentStop) {
		this.qtyRentStop = qtyRentStop;
	}

	public void setQtyRentedPerPiece(double qtyRentedPerPiece) {
		this.qtyRentedPerPiece = qtyRentedPerPiece;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

}
