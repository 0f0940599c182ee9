/*
 * Holds one status quo row of garments in circulation, keyed by customer, department, distribution
 * point, wearer employment, product, size, finishing method, emblem template and a year-week. It
 * stores counts of garments in circulation, assigned, rented in various ways, stopped, fully
 * amortized, replaced and substituted, with limits and changes per week. Almost every count has a
 * variation counterpart beside it. No method computes totals or variations, so each value is
 * exactly what a caller set. fillDefaultValues returns the object to its initial field values, so
 * one instance can be filled again for the next row.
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
 * SQItem In Circulation, a persistent object of the garment area.
 */
public class SQItemInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Absolute counts for the row. Each is a long with no range check, and none is derived from
	 * another here.
	 */
	private long beyondLifeTimeCirc;
	private long changesPerWeek;
	/**
	 * Flags of the row; both are false on a new object and after fillDefaultValues.
	 */
	private boolean chargeAfterDepreciation;
	private long cogCircInv;
	/**
	 * The keys of the row. Any of them may be null, since neither the setters nor the constructors
	 * check.
	 */
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private EmblemTemplate emblemTemplate;
	private FinishingMethod finishingMethod;
	private long freeIssuedCircInv;
	private long freeSeasonCircInv;
	private long maxFreeInv;
	private long maxInv;
	private boolean noDepartmentBudget;
	private Product product;
	private long qtyAssigned;
	private long qtyCustomerRentStop;
	private long qtyFullyAmortized;
	private long qtyRentEmblem;
	private long qtyRentStop;
	private long qtyRentedDepositStock;
	private long qtyRentedMinRent;
	private long qtyRentedOther;
	private long qtyRentedPerPiece;
	private long qtyRentedPerPiecePool;
	private long qtyRentedReturnRent;
	private long qtyReplacement;
	private long qtySubstitute;
	private SizeDefinition sizeDefinition;
	private StatusQuoHeader statusQuoHeader;
	/**
	 * Not kept as a sum of the other counts: setting qtyAssigned or the rented counts leaves it
	 * unchanged.
	 */
	private long totalCircInv;
	/**
	 * Variation counterparts, one for each absolute count above. They are longs with no sign
	 * check, so a drop can be stored as a negative number. The deposit, other, per-piece and
	 * per-piece-pool ones are named without "Qty"; for example, variationRentedOther pairs with
	 * qtyRentedOther.
	 */
	private long variationBeyondLifeTimeCirc;
	private long variationChangesPerWeek;
	private long variationCogCircInv;
	private long variationFreeIssuedCircInv;
	private long variationFreeSeasonCircInv;
	private long variationMaxFreeInv;
	private long variationMaxInv;
	private long variationQtyAssigned;
	private long variationQtyCustomerRentStop;
	private long variationQtyFullyAmortized;
	private long variationQtyRentEmblem;
	private long variationQtyRentStop;
	private long variationQtyRentedMinRent;
	private long variationQtyRentedReturnRent;
	private long variationQtyReplacement;
	private long variationQtySubstitute;
	private long variationRentedDepositStock;
	private long variationRentedOther;
	private long variationRentedPerPiece;
	private long variationRentedPerPiecePool;
	private long variationTotalCircInv;
	private WearerEmployment wearerEmployment;
	/**
	 * A single int, stored as given; this class does not split it into a year and a week.
	 */
	private int yearWeek;

	/**
	 * Starts with every count 0, every flag false and every reference null, the same field values
	 * fillDefaultValues restores.
	 */
	public SQItemInCirculation() {
		super();
	}

	/**
	 * For a row with a known id; the other fields start at their defaults.
	 */
	public SQItemInCirculation(long id) {
		super(id);
	}

	public long getBeyondLifeTimeCirc() {
		return beyondLifeTimeCirc;
	}

	public void setBeyondLifeTimeCirc(long beyondLifeTimeCirc) {
		this.beyondLifeTimeCirc = beyondLifeTimeCirc;
	}

	public long getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(long changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isChargeAfterDepreciation() {
		return chargeAfterDepreciation;
	}

	public void setChargeAfterDepreciation(boolean chargeAfterDepreciation) {
		this.chargeAfterDepreciation = chargeAfterDepreciation;
	}

	public long getCogCircInv() {
		return cogCircInv;
	}

	public void setCogCircInv(long cogCircInv) {
		this.cogCircInv = cogCircInv;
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

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public long getFreeIssuedCircInv() {
		return freeIssuedCircInv;
	}

	public void setFreeIssuedCircInv(long freeIssuedCircInv) {
		this.freeIssuedCircInv = freeIssuedCircInv;
	}

	public long getFreeSeasonCircInv() {
		return freeSeasonCircInv;
	}

	public void setFreeSeasonCircInv(long freeSeasonCircInv) {
		this.freeSeasonCircInv = freeSeasonCircInv;
	}

	public long getMaxFreeInv() {
		return maxFreeInv;
	}

	public void setMaxFreeInv(long maxFreeInv) {
		this.maxFreeInv = maxFreeInv;
	}

	public long getMaxInv() {
		return maxInv;
	}

	/**
	 * The limit is only stored; nothing in this class enforces it on the counts.
	 */
	public void setMaxInv(long maxInv) {
		this.maxInv = maxInv;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getQtyAssigned() {
		return qtyAssigned;
	}

	/**
	 * Stored as given, with no check against maxInv or maxFreeInv.
	 */
	public void setQtyAssigned(long qtyAssigned) {
		this.qtyAssigned = qtyAssigned;
	}

	public long getQtyCustomerRentStop() {
		return qtyCustomerRentStop;
	}

	public void setQtyCustomerRentStop(long qtyCustomerRentStop) {
		this.qtyCustomerRentStop = qtyCustomerRentStop;
	}

	public long getQtyFullyAmortized() {
		return qtyFullyAmortized;
	}

	public void setQtyFullyAmortized(long qtyFullyAmortized) {
		this.qtyFullyAmortized = qtyFullyAmortized;
	}

	public long getQtyRentEmblem() {
		return qtyRentEmblem;
	}

	public void setQtyRentEmblem(long qtyRentEmblem) {
		this.qtyRentEmblem = qtyRentEmblem;
	}

	public long getQtyRentStop() {
		return qtyRentStop;
	}

	public void setQtyRentStop(long qtyRentStop) {
		this.qtyRentStop = qtyRentStop;
	}

	public long getQtyRentedDepositStock() {
		return qtyRentedDepositStock;
	}

	public void setQtyRentedDepositStock(long qtyRentedDepositStock) {
		this.qtyRentedDepositStock = qtyRentedDepositStock;
	}

	public long getQtyRentedMinRent() {
		return qtyRentedMinRent;
	}

	public void setQtyRentedMinRent(long qtyRentedMinRent) {
		this.qtyRentedMinRent = qtyRentedMinRent;
	}

	public long getQtyRentedOther() {
		return qtyRentedOther;
	}

	public void setQtyRentedOther(long qtyRentedOther) {
		this.qtyRentedOther = qtyRentedOther;
	}

	public long getQtyRentedPerPiece() {
		return qtyRentedPerPiece;
	}

	public void setQtyRentedPerPiece(long qtyRentedPerPiece) {
		this.qtyRentedPerPiece = qtyRentedPerPiece;
	}

	public long getQtyRentedPerPiecePool() {
		return qtyRentedPerPiecePool;
	}

	public void setQtyRentedPerPiecePool(long qtyRentedPerPiecePool) {
		this.qtyRentedPerPiecePool = qtyRentedPerPiecePool;
	}

	public long getQtyRentedReturnRent() {
		return qtyRentedReturnRent;
	}

	public void setQtyRentedReturnRent(long qtyRentedReturnRent) {
		this.qtyRentedReturnRent = qtyRentedReturnRent;
	}

	public long getQtyReplacement() {
		return qtyReplacement;
	}

	public void setQtyReplacement(long qtyReplacement) {
		this.qtyReplacement = qtyReplacement;
	}

	public long getQtySubstitute() {
		return qtySubstitute;
	}

	public void setQtySubstitute(long qtySubstitute) {
		this.qtySubstitute = qtySubstitute;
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

	public long getTotalCircInv() {
		return totalCircInv;
	}

	/**
	 * Replaces only the total; the partial counts and variationTotalCircInv keep their values.
	 */
	public void setTotalCircInv(long totalCircInv) {
		this.totalCircInv = totalCircInv;
	}

	public long getVariationBeyondLifeTimeCirc() {
		return variationBeyondLifeTimeCirc;
	}

	public void setVariationBeyondLifeTimeCirc(long variationBeyondLifeTimeCirc) {
		this.variationBeyondLifeTimeCirc = variationBeyondLifeTimeCirc;
	}

	public long getVariationChangesPerWeek() {
		return variationChangesPerWeek;
	}

	public void setVariationChangesPerWeek(long variationChangesPerWeek) {
		this.variationChangesPerWeek = variationChangesPerWeek;
	}

	public long getVariationCogCircInv() {
		return variationCogCircInv;
	}

	public void setVariationCogCircInv(long variationCogCircInv) {
		this.variationCogCircInv = variationCogCircInv;
	}

	public long getVariationFreeIssuedCircInv() {
		return variationFreeIssuedCircInv;
	}

	public void setVariationFreeIssuedCircInv(long variationFreeIssuedCircInv) {
		this.variationFreeIssuedCircInv = variationFreeIssuedCircInv;
	}

	public long getVariationFreeSeasonCircInv() {
		return variationFreeSeasonCircInv;
	}

	public void setVariationFreeSeasonCircInv(long variationFreeSeasonCircInv) {
		this.variationFreeSeasonCircInv = variationFreeSeasonCircInv;
	}

	public long getVariationMaxFreeInv() {
		return variationMaxFreeInv;
	}

	public void setVariationMaxFreeInv(long variationMaxFreeInv) {
		this.variationMaxFreeInv = variationMaxFreeInv;
	}

	public long getVariationMaxInv() {
		return variationMaxInv;
	}

	public void setVariationMaxInv(long variationMaxInv) {
		this.variationMaxInv = variationMaxInv;
	}

	public long getVariationQtyAssigned() {
		return variationQtyAssigned;
	}

	public void setVariationQtyAssigned(long variationQtyAssigned) {
		this.variationQtyAssigned = variationQtyAssigned;
	}

	public long getVariationQtyCustomerRentStop() {
		return variationQtyCustomerRentStop;
	}

	public void setVariationQtyCustomerRentStop(long variationQtyCustomerRentStop) {
		this.variationQtyCustomerRentStop = variationQtyCustomerRentStop;
	}

	public long getVariationQtyFullyAmortized() {
		return variationQtyFullyAmortized;
	}

	public void setVariationQtyFullyAmortized(long variationQtyFullyAmortized) {
		this.variationQtyFullyAmortized = variationQtyFullyAmortized;
	}

	public long getVariationQtyRentEmblem() {
		return variationQtyRentEmblem;
	}

	public void setVariationQtyRentEmblem(long variationQtyRentEmblem) {
		this.variationQtyRentEmblem = variationQtyRentEmblem;
	}

	public long getVariationQtyRentStop() {
		return variationQtyRentStop;
	}

	public void setVariationQtyRentStop(long variationQtyRentStop) {
		this.variationQtyRentStop = variationQtyRentStop;
	}

	public long getVariationQtyRentedMinRent() {
		return variationQtyRentedMinRent;
	}

	public void setVariationQtyRentedMinRent(long variationQtyRentedMinRent) {
		this.variationQtyRentedMinRent = variationQtyRentedMinRent;
	}

	public long getVariationQtyRentedReturnRent() {
		return variationQtyRentedReturnRent;
	}

	public void setVariationQtyRentedReturnRent(long variationQtyRentedReturnRent) {
		this.variationQtyRentedReturnRent = variationQtyRentedReturnRent;
	}

	public long getVariationQtyReplacement() {
		return variationQtyReplacement;
	}

	public void setVariationQtyReplacement(long variationQtyReplacement) {
		this.variationQtyReplacement = variationQtyReplacement;
	}

	public long getVariationQtySubstitute() {
		return variationQtySubstitute;
	}

	public void setVariationQtySubstitute(long variationQtySubstitute) {
		this.variationQtySubstitute = variationQtySubstitute;
	}

	public long getVariationRentedDepositStock() {
		return variationRentedDepositStock;
	}

	public void setVariationRentedDepositStock(long variationRentedDepositStock) {
		this.variationRentedDepositStock = variationRentedDepositStock;
	}

	public long getVariationRentedOther() {
		return variationRentedOther;
	}

	public void setVariationRentedOther(long variationRentedOther) {
		this.variationRentedOther = variationRentedOther;
	}

	public long getVariationRentedPerPiece() {
		return variationRentedPerPiece;
	}

	public void setVariationRentedPerPiece(long variationRentedPerPiece) {
		this.variationRentedPerPiece = variationRentedPerPiece;
	}

	public long getVariationRentedPerPiecePool() {
		return variationRentedPerPiecePool;
	}

	public void setVariationRentedPerPiecePool(long variationRentedPerPiecePool) {
		this.variationRentedPerPiecePool = variationRentedPerPiecePool;
	}

	public long getVariationTotalCircInv() {
		return variationTotalCircInv;
	}

	/**
	 * Set independently of totalCircInv; nothing checks that it matches the difference from any
	 * earlier total.
	 */
	public void setVariationTotalCircInv(long variationTotalCircInv) {
		this.variationTotalCircInv = variationTotalCircInv;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public int getYearWeek() {
		return yearWeek;
	}

	public void setYearWeek(int yearWeek) {
		this.yearWeek = yearWeek;
	}

	/**
	 * Resets every value, so the object can be reused for the next row.
	 */
	public void fillDefaultValues() {
		// Assigns every field this class declares, in the order they are declared. A field added
		// to the class has to be added here too, or a reused object will carry the previous row's
		// value.
		beyondLifeTimeCirc = 0;
		changesPerWeek = 0;
		// Booleans go back to false, the same as on a new object.
		chargeAfterDepreciation = false;
		cogCircInv = 0;
		// Only the references are cleared. The Customer, Department and other objects are not
		// changed, so anything else holding them sees no difference.
		customer = null;
		department = null;
		distributionPoint = null;
		emblemTemplate = null;
		finishingMethod = null;
		freeIssuedCircInv = 0;
		freeSeasonCircInv = 0;
		maxFreeInv = 0;
		maxInv = 0;
		noDepartmentBudget = false;
		product = null;
		qtyAssigned = 0;
		qtyCustomerRentStop = 0;
		qtyFullyAmortized = 0;
		qtyRentEmblem = 0;
		qtyRentStop = 0;
		qtyRentedDepositStock = 0;
		qtyRentedMinRent = 0;
		qtyRentedOther = 0;
		qtyRentedPerPiece = 0;
		qtyRentedPerPiecePool = 0;
		qtyRentedReturnRent = 0;
		qtyReplacement = 0;
		qtySubstitute = 0;
		sizeDefinition = null;
		// The header link is cleared along with the other keys, so a refilled row carries no
		// header until setStatusQuoHeader is called.
		statusQuoHeader = null;
		totalCircInv = 0;
		// The variation counters are reset as well, so a reused row starts from zero change.
		variationBeyondLifeTimeCirc = 0;
		variationChangesPerWeek = 0;
		variationCogCircInv = 0;
		variationFreeIssuedCircInv = 0;
		variationFreeSeasonCircInv = 0;
		variationMaxFreeInv = 0;
		variationMaxInv = 0;
		variationQtyAssigned = 0;
		variationQtyCustomerRentStop = 0;
		variationQtyFullyAmortized = 0;
		variationQtyRentEmblem = 0;
		variationQtyRentStop = 0;
		variationQtyRentedMinRent = 0;
		variationQtyRentedReturnRent = 0;
		variationQtyReplacement = 0;
		variationQtySubstitute = 0;
		variationRentedDepositStock = 0;
		variationRentedOther = 0;
		variationRentedPerPiece = 0;
		variationRentedPerPiecePool = 0;
		variationTotalCircInv = 0;
		// The inherited id is not touched here, so a reused object keeps its id unless a caller
		// sets a new one.
		wearerEmployment = null;
		// Last field; a reused object holds 0 here until setYearWeek is called.
		yearWeek = 0;
	}
}
