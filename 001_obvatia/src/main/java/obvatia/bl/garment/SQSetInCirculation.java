/*
 * Holds one set-in-circulation row for a status quo. It carries the customer, department,
 * distribution point, finishing method, product, size and wearer employment the row belongs to, a
 * weekly change count, inventory totals, employment counts, and a variation value for each total
 * and count. All values pass through plain accessors with no checks or derived figures.
 * fillDefaultValues returns every field to its starting state, so one instance can be filled again
 * for another row instead of creating a new one.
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
 * SQSet In Circulation, a persistent object of the garment area.
 */
public class SQSetInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * An int, unlike the long counts below; it starts at 0 and accepts any value.
	 */
	private int changesPerWeek;
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	/**
	 * Four inventory totals (free circulating, free maximum, maximum, total circulating) are kept
	 * as longs, and the setters do not check, for instance, that freeCircInv stays at or below
	 * totalCircInv.
	 */
	private long freeCircInv;
	private long freeMaxInv;
	private long maxInv;
	/**
	 * Starts as false; isNoDepartmentBudget reads it back with no link to the department field.
	 */
	private boolean noDepartmentBudget;
	/**
	 * Four employment counts, each with a variation field further down that has the same suffix.
	 */
	private long numberEmplCustRentStop;
	private long numberEmploymentsCharge;
	private long numberEmploymentsFree;
	private long numberEmploymentsRentStop;
	private Product product;
	private SizeDefinition sizeDefinition;
	private StatusQuoHeader statusQuoHeader;
	private long totalCircInv;
	/**
	 * Each variation field shares its suffix with one count or inventory total above, such as
	 * variationMaxInv with maxInv, but no method here derives or updates one from the other.
	 */
	private long variationEmplCustRentStop;
	private long variationEmploymentsCharge;
	private long variationEmploymentsFree;
	private long variationEmploymentsRentStop;
	private long variationFreeCircInv;
	private long variationFreeMaxInv;
	private long variationMaxInv;
	private long variationTotalCircInv;
	/**
	 * Starts as null like the other references and is cleared again by fillDefaultValues.
	 */
	private WearerEmployment wearerEmployment;

	public SQSetInCirculation() {
		super();
	}

	public SQSetInCirculation(long id) {
		super(id);
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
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

	public long getFreeCircInv() {
		return freeCircInv;
	}

	public void setFreeCircInv(long freeCircInv) {
		this.freeCircInv = freeCircInv;
	}

	public long getFreeMaxInv() {
		return freeMaxInv;
	}

	public void setFreeMaxInv(long freeMaxInv) {
		this.freeMaxInv = freeMaxInv;
	}

	public long getMaxInv() {
		return maxInv;
	}

	public void setMaxInv(long maxInv) {
		this.maxInv = maxInv;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public long getNumberEmplCustRentStop() {
		return numberEmplCustRentStop;
	}

	public void setNumberEmplCustRentStop(long numberEmplCustRentStop) {
		this.numberEmplCustRentStop = numberEmplCustRentStop;
	}

	public long getNumberEmploymentsCharge() {
		return numberEmploymentsCharge;
	}

	public void setNumberEmploymentsCharge(long numberEmploymentsCharge) {
		this.numberEmploymentsCharge = numberEmploymentsCharge;
	}

	public long getNumberEmploymentsFree() {
		return numberEmploymentsFree;
	}

	public void setNumberEmploymentsFree(long numberEmploymentsFree) {
		this.numberEmploymentsFree = numberEmploymentsFree;
	}

	public long getNumberEmploymentsRentStop() {
		return numberEmploymentsRentStop;
	}

	public void setNumberEmploymentsRentStop(long numberEmploymentsRentStop) {
		this.numberEmploymentsRentStop = numberEmploymentsRentStop;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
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

	public void setTotalCircInv(long totalCircInv) {
		this.totalCircInv = totalCircInv;
	}

	public long getVariationEmplCustRentStop() {
		return variationEmplCustRentStop;
	}

	public void setVariationEmplCustRentStop(long variationEmplCustRentStop) {
		this.variationEmplCustRentStop = variationEmplCustRentStop;
	}

	public long getVariationEmploymentsCharge() {
		return variationEmploymentsCharge;
	}

	public void setVariationEmploymentsCharge(long variationEmploymentsCharge) {
		this.variationEmploymentsCharge = variationEmploymentsCharge;
	}

	public long getVariationEmploymentsFree() {
		return variationEmploymentsFree;
	}

	public void setVariationEmploymentsFree(long variationEmploymentsFree) {
		this.variationEmploymentsFree = variationEmploymentsFree;
	}

	public long getVariationEmploymentsRentStop() {
		return variationEmploymentsRentStop;
	}

	public void setVariationEmploymentsRentStop(long variationEmploymentsRentStop) {
		this.variationEmploymentsRentStop = variationEmploymentsRentStop;
	}

	public long getVariationFreeCircInv() {
		return variationFreeCircInv;
	}

	public void setVariationFreeCircInv(long variationFreeCircInv) {
		this.variationFreeCircInv = variationFreeCircInv;
	}

	public long getVariationFreeMaxInv() {
		return variationFreeMaxInv;
	}

	public void setVariationFreeMaxInv(long variationFreeMaxInv) {
		this.variationFreeMaxInv = variationFreeMaxInv;
	}

	public long getVariationMaxInv() {
		return variationMaxInv;
	}

	public void setVariationMaxInv(long variationMaxInv) {
		this.variationMaxInv = variationMaxInv;
	}

	public long getVariationTotalCircInv() {
		return variationTotalCircInv;
	}

	public void setVariationTotalCircInv(long variationTotalCircInv) {
		this.variationTotalCircInv = variationTotalCircInv;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	/**
	 * Resets every value, so the object can be reused for the next row.
	 */
	public void fillDefaultValues() {
		// Assigns the values a freshly built object has: 0 for numbers, false for the flag and
		// null for references. Only fields declared in this class are reset, so whatever the
		// superclass holds, such as the value given to super(id), is kept. A field added to the
		// class but not to this list would carry over from the previous row.
		changesPerWeek = 0;
		customer = null;
		department = null;
		distributionPoint = null;
		finishingMethod = null;
		freeCircInv = 0;
		freeMaxInv = 0;
		maxInv = 0;
		noDepartmentBudget = false;
		numberEmplCustRentStop = 0;
		numberEmploymentsCharge = 0;
		numberEmploymentsFree = 0;
		numberEmploymentsRentStop = 0;
		product = null;
		sizeDefinition = null;
		statusQuoHeader = null;
		totalCircInv = 0;
		variationEmplCustRentStop = 0;
		variationEmploymentsCharge = 0;
		variationEmploymentsFree = 0;
		variationEmploymentsRentStop = 0;
		variationFreeCircInv = 0;
		variationFreeMaxInv = 0;
		variationMaxInv = 0;
		variationTotalCircInv = 0;
		wearerEmployment = null;
	}
}
