/*
 * A locker identified by bank and locker number, belonging to a customer and delivery point,
 * optionally tied to a wearer employment, with key combination, status, remark and sort address.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

/**
 * Locker, a persistent object of the garment area.
 */
public class Locker extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Bank and locker number are the pair that LockerAlreadyExistsException reports as a
	 * duplicate; InterfaceIndaut writes both into its export lines, reached through the wearer
	 * employment's locker.
	 */
	private String bank;
	/**
	 * The wearer employment this locker is connected to.
	 */
	private WearerEmployment connectedWearerEmp;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	/**
	 * A long ID held as given, with no lookup in this class.
	 */
	private long dummyExternalLockerID;
	private String keyCombination;
	private String locker;
	/**
	 * Status held as a short; its codes are not defined in this class.
	 */
	private short lockerStatus;
	private String remark;
	/**
	 * Sort address as free text next to bank and locker number.
	 */
	private String sortAddress;

	public Locker() {
		super();
	}

	public Locker(long id) {
		super(id);
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public WearerEmployment getConnectedWearerEmp() {
		return connectedWearerEmp;
	}

	public void setConnectedWearerEmp(WearerEmployment connectedWearerEmp) {
		this.connectedWearerEmp = connectedWearerEmp;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public void setDummyExternalLockerID(long dummyExternalLockerID) {
		this.dummyExternalLockerID = dummyExternalLockerID;
	}

	public String getKeyCombination() {
		return keyCombination;
	}

	public void setKeyCombination(String keyCombination) {
		this.keyCombination = keyCombination;
	}

	public String getLocker() {
		return locker;
	}

	public void setLocker(String locker) {
		this.locker = locker;
	}

	public void setLockerStatus(short lockerStatus) {
		this.lockerStatus = lockerStatus;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public long getDummyExternalLockerID() {
		return dummyExternalLockerID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public short getLockerStatus() {
		return lockerStatus;
	}

}
