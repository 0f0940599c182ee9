/*
 * Holds one row of figures under a StatusQuoHeader: counts of active and inactive wearers and
 * employments, of active ones with garments or with a function, and of lockers in use, each with a
 * matching variation count. The row is linked to the customer, department, distribution point and
 * wearer function it covers. Every method only stores or returns its field, and nothing derives
 * one count from another, so whatever fills the object must set each count and its variation
 * itself. Of the variation counts, only variationActiveWearersWithFunction and
 * variationLockersInUse can be read back through a getter.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

/**
 * SQWearer, a persistent object of the garment area.
 */
public class SQWearer extends PersistentObject {

	/**
	 * Fixed serial version, so serialized objects stay readable as long as the class keeps a
	 * compatible field layout.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Counts are primitive ints that default to 0, so a row that was never filled reads as zero
	 * everywhere rather than failing; no setter checks for negative values.
	 */
	private int activeEmployments;
	private int activeEmploymentsWithGarments;
	private int activeWearers;
	private int activeWearersWithFunction;
	private int activeWearersWithGarments;
	/**
	 * Customer, department and distribution point are null until set, and their getters hand back
	 * the stored reference itself.
	 */
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private int inactiveEmployments;
	private int inactiveWearers;
	private int lockersInUse;
	/**
	 * The header is stored and returned as the same object, so rows set with one header instance
	 * all see a change made to it.
	 */
	private StatusQuoHeader statusQuoHeader;
	/**
	 * Each variation field pairs with the count of the same name above, e.g. variationLockersInUse
	 * with lockersInUse; the two are separate ints that no code here keeps consistent.
	 */
	private int variationActiveEmployments;
	private int variationActiveEmploymentsWithGarments;
	private int variationActiveWearers;
	private int variationActiveWearersWithFunction;
	private int variationActiveWearersWithGarments;
	private int variationInactiveEmployments;
	private int variationInactiveWearers;
	private int variationLockersInUse;
	private WearerFunction wearerFunction;

	/**
	 * Leaves the ID to whatever the no-argument constructor of PersistentObject sets.
	 */
	public SQWearer() {
		super();
	}

	/**
	 * Passes the given ID on to PersistentObject.
	 */
	public SQWearer(long id) {
		super(id);
	}

	public int getActiveEmployments() {
		return activeEmployments;
	}

	public void setActiveEmployments(int activeEmployments) {
		this.activeEmployments = activeEmployments;
	}

	public int getActiveEmploymentsWithGarments() {
		return activeEmploymentsWithGarments;
	}

	public void setActiveEmploymentsWithGarments(int activeEmploymentsWithGarments) {
		this.activeEmploymentsWithGarments = activeEmploymentsWithGarments;
	}

	public int getActiveWearers() {
		return activeWearers;
	}

	public void setActiveWearers(int activeWearers) {
		this.activeWearers = activeWearers;
	}

	public int getActiveWearersWithFunction() {
		return activeWearersWithFunction;
	}

	public void setActiveWearersWithFunction(int activeWearersWithFunction) {
		this.activeWearersWithFunction = activeWearersWithFunction;
	}

	public int getActiveWearersWithGarments() {
		return activeWearersWithGarments;
	}

	public void setActiveWearersWithGarments(int activeWearersWithGarments) {
		this.activeWearersWithGarments = activeWearersWithGarments;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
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

	public int getInactiveEmployments() {
		return inactiveEmployments;
	}

	public void setInactiveEmployments(int inactiveEmployments) {
		this.inactiveEmployments = inactiveEmployments;
	}

	public int getInactiveWearers() {
		return inactiveWearers;
	}

	public void setInactiveWearers(int inactiveWearers) {
		this.inactiveWearers = inactiveWearers;
	}

	public int getLockersInUse() {
		return lockersInUse;
	}

	public void setLockersInUse(int lockersInUse) {
		this.lockersInUse = lockersInUse;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public void setVariationActiveEmployments(int variationActiveEmployments) {
		this.variationActiveEmployments = variationActiveEmployments;
	}

	public void setVariationActiveEmploymentsWithGarments(int variationActiveEmploymentsWithGarments) {
		this.variationActiveEmploymentsWithGarments = variationActiveEmploymentsWithGarments;
	}

	public void setVariationActiveWearers(int variationActiveWearers) {
		this.variationActiveWearers = variationActiveWearers;
	}

	public void setVariationActiveWearersWithFunction(int variationActiveWearersWithFunction) {
		this.variationActiveWearersWithFunction = variationActiveWearersWithFunction;
	}

	public void setVariationActiveWearersWithGarments(int variationActiveWearersWithGarments) {
		this.variationActiveWearersWithGarments = variationActiveWearersWithGarments;
	}

	public void setVariationInactiveEmployments(int variationInactiveEmployments) {
		this.variationInactiveEmployments = variationInactiveEmployments;
	}

	public void setVariationInactiveWearers(int variationInactiveWearers) {
		this.variationInactiveWearers = variationInactiveWearers;
	}

	public void setVariationLockersInUse(int variationLockersInUse) {
		this.variationLockersInUse = variationLockersInUse;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Department getDepartment() {
		return department;
	}

	public int getVariationActiveWearersWithFunction() {
		return variationActiveWearersWithFunction;
	}

	public int getVariationLockersInUse() {
		return variationLockersInUse;
	}

}
