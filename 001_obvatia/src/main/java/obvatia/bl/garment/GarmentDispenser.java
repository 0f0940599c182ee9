/*
 * Describes one garment dispenser: its code and number, the customer and delivery point it belongs
 * to, two sort address strings, an interface type, and the flags useSecondaryID and usedForPool.
 * It extends PersistentObjectDesc rather than PersistentObject, unlike the other garment records
 * beside it. Every field is a plain bean property with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

/**
 * Garment Dispenser, a persistent object of the garment area.
 */
public class GarmentDispenser extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private int dispenserNumber;
	/**
	 * Stored and set as a long, but getInterfaceType casts it to int, so only values within int
	 * range come back unchanged; GarmentDispenserMessage keeps its interface type as an int.
	 */
	private long interfaceType;
	private String sortAddress1;
	private String sortAddress2;
	private boolean useSecondaryID;
	private boolean usedForPool;

	public GarmentDispenser() {
		super();
	}

	public GarmentDispenser(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Customer getCustomer() {
		return customer;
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

	public int getDispenserNumber() {
		return dispenserNumber;
	}

	public void setDispenserNumber(int dispenserNumber) {
		this.dispenserNumber = dispenserNumber;
	}

	public int getInterfaceType() {
		return (int) interfaceType;
	}

	public void setInterfaceType(long interfaceType) {
		this.interfaceType = interfaceType;
	}

	public String getSortAddress1() {
		return sortAddress1;
	}

	public void setSortAddress1(String sortAddress1) {
		this.sortAddress1 = sortAddress1;
	}

	public String getSortAddress2() {
		return sortAddress2;
	}

	public void setSortAddress2(String sortAddress2) {
		this.sortAddress2 = sortAddress2;
	}

	public boolean isUseSecondaryID() {
		return useSecondaryID;
	}

	public void setUseSecondaryID(boolean useSecondaryID) {
		this.useSecondaryID = useSecondaryID;
	}

	public boolean isUsedForPool() {
		return usedForPool;
	}

	public void setUsedForPool(boolean usedForPool) {
		this.usedForPool = usedForPool;
	}

}
