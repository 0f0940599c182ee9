/*
 * Carries one row of material-in-circulation figures for a status quo, keyed by customer,
 * department, distribution point, finishing method, product and size, and tied to a
 * StatusQuoHeader. It holds eight long quantities and four long variation values named after four
 * of them: free season, rent stop, rented and sample. Each value has a plain getter and setter
 * with no checks or arithmetic, so the class keeps no relation between a quantity and its
 * variation, and whoever fills the row decides both.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQMat In Circulation, a persistent object of the garment area.
 */
public class SQMatInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Reference fields start as null and may stay null; nothing here requires any of them to be
	 * set before the row is used.
	 */
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private Product product;
	/**
	 * The quantities are longs that start at 0; the setters accept any value, negatives included,
	 * without clamping.
	 */
	private long qtyChargeableStock;
	private long qtyFreeOfCharge;
	private long qtyFreeSeason;
	private long qtyLoan;
	private long qtyNominalStock;
	private long qtyRentStop;
	private long qtyRented;
	private long qtySample;
	private SizeDefinition sizeDefinition;
	/**
	 * Links the row to its StatusQuoHeader; like the other references it is stored as given and
	 * read back unchanged.
	 */
	private StatusQuoHeader statusQuoHeader;
	/**
	 * The variation fields share their suffix with qtyFreeSeason, qtyRentStop, qtyRented and
	 * qtySample, but no method here computes one from the other: setting qtyRented to 10 leaves
	 * variationQtyRented unchanged.
	 */
	private long variationQtyFreeSeason;
	private long variationQtyRentStop;
	private long variationQtyRented;
	private long variationQtySample;

	public SQMatInCirculation() {
		super();
	}

	public SQMatInCirculation(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getQtyChargeableStock() {
		return qtyChargeableStock;
	}

	public void setQtyChargeableStock(long qtyChargeableStock) {
		this.qtyChargeableStock = qtyChargeableStock;
	}

	public long getQtyFreeOfCharge() {
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(long qtyFreeOfCharge) {
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public long getQtyFreeSeason() {
		return qtyFreeSeason;
	}

	public void setQtyFreeSeason(long qtyFreeSeason) {
		this.qtyFreeSeason = qtyFreeSeason;
	}

	public long getQtyLoan() {
		return qtyLoan;
	}

	public void setQtyLoan(long qtyLoan) {
		this.qtyLoan = qtyLoan;
	}

	public long getQtyNominalStock() {
		return qtyNominalStock;
	}

	public void setQtyNominalStock(long qtyNominalStock) {
		this.qtyNominalStock = qtyNominalStock;
	}

	public long getQtyRentStop() {
		return qtyRentStop;
	}

	public void setQtyRentStop(long qtyRentStop) {
		this.qtyRentStop = qtyRentStop;
	}

	public long getQtyRented() {
		return qtyRented;
	}

	public void setQtyRented(long qtyRented) {
		this.qtyRented = qtyRented;
	}

	public long getQtySample() {
		return qtySample;
	}

	public void setQtySample(long qtySample) {
		this.qtySample = qtySample;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public long getVariationQtyFreeSeason() {
		return variationQtyFreeSeason;
	}

	public void setVariationQtyFreeSeason(long variationQtyFreeSeason) {
		this.variationQtyFreeSeason = variationQtyFreeSeason;
	}

	public long getVariationQtyRentStop() {
		return variationQtyRentStop;
	}

	public void setVariationQtyRentStop(long variationQtyRentStop) {
		this.variationQtyRentStop = variationQtyRentStop;
	}

	public long getVariationQtyRented() {
		return variationQtyRented;
	}

	public void setVariationQtyRented(long variationQtyRented) {
		this.variationQtyRented = variationQtyRented;
	}

	public long getVariationQtySample() {
		return variationQtySample;
	}

	public void setVariationQtySample(long variationQtySample) {
		this.variationQtySample = variationQtySample;
	}

}
