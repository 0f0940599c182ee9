/*
 * Records one scan of a unique residential item as a persistent object. The main constructor takes
 * a snapshot at scan time. It copies the item's client, status, stay, product, size and finishing
 * method, and takes the business unit, workstation code and user profile from the session. It then
 * stamps the current time, plus year, week and day numbers computed from that time. Batch,
 * delivery note line, employee and flag fields are not filled there and stay null or 0 until a
 * caller sets them. Values are copied as references, so reassigning a property on the item
 * afterwards does not update the scan.
 */
package obvatia.bl.pwb;

import obvatia.util.ABSUtil;
import obvatia.bl.session.UserSession;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;

import obvatia.bl.PersistentObject;

public class ResidentialItemScan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ResidentialItemScan() {
		super();
	}

	/**
	 * A scan of the residential item now, at the workstation of the user session, with the item's
	 * client, stay, status and production data.
	 */
	public ResidentialItemScan(UserSession userSession, UniqueResidentialItemProduct item, Route route, TransactionType transactionType) {
		// Both userSession and item are dereferenced without checks, so passing null for either
		// throws a NullPointerException. By contrast, route and transactionType are stored as
		// given and may be null.
		this();
		// The clock is read once and that instant is reused for scanTimestamp and the inherited
		// timestamp, so the two always match. Reading the clock twice could leave them
		// milliseconds apart.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Built from the same milliseconds, so the year, week and day numbers below describe the
		// exact scan instant. This holds even for a scan just before midnight.
		java.util.Date today = new java.util.Date(now.getTime());
		setScanTimestamp(now);
		setTimestamp(now);
		// The item arrives as a UniqueResidentialItemProduct but is stored through the
		// UniqueResidentialItem setter. This compiles only because the first type is assignable to
		// the second.
		setUniqueResidentialItem(item);
		setBusinessUnit(userSession.getBusinessUnit());
		setPrimaryID(item.getPrimaryid());
		setClient(item.getClient());
		// When the item has no client, the customer is left null instead of failing on
		// getCustomer.
		if (item.getClient() != null) {
			setCustomer(item.getClient().getCustomer());
		}
		// instanceof is false for null, so no separate null check is needed. Only resident clients
		// contribute a department room; for any other client it stays null.
		if (item.getClient() instanceof ClientResident) {
			setDepartmentRoom(((ClientResident) item.getClient()).getDepartmentRoom());
		}
		setStatus(item.getStatus());
		setStay(item.getStay());
		setProduct(item.getProduct());
		setSizeDefinition(item.getSizeDefinition());
		setFinishingMethod(item.getFinishingMethod());
		// A session with no workstation leaves scanStation null rather than throwing.
		if (userSession.getWorkstation() != null) {
			setScanStation(userSession.getWorkstation().getCode());
		}
		setRoute(route);
		// All three calendar values come from ABSUtil using the same today value, so they can
		// never straddle two different days.
		setYear(ABSUtil.getYearNumber(today));
		setWeek(ABSUtil.getWeekNumber(today));
		setDayNo(ABSUtil.getABSDayOfWeek(today));
		setTransactionType(transactionType);
		// Without a user profile the scan records -1 as its system user ID. A stored -1 therefore
		// marks a scan made with no profile attached.
		setSystemUserID(userSession.getSysUserProfile() != null ? userSession.getSysUserProfile().getID() : -1);
	}

	public ResidentialItemScan(long id) {
		this();
		setID(id);
	}

	private Batch batch;
	private ClientDeliveryNoteLine clientDeliveryNoteLine;
	private Timestamp scanTimestamp;
	private UniqueResidentialItem uniqueResidentialItem;
	private String scanStation;
	private Route route;
	private int year;
	private int week;
	private int dayNo;
	/**
	 * A primitive, so a scan built by the main constructor holds 0 here until a caller sets it.
	 */
	private long employeeNumber;
	/**
	 * Unlike employeeNumber, these are boxed numbers, so an unset batch or delivery note number
	 * reads as null rather than 0.
	 */
	private Long batchNumber;
	private Long clientDeliveryNoteNumber;
	private Stay stay;
	private Client client;
	private DepartmentRoom departmentRoom;
	/**
	 * A raw ArrayList, and the getter hands back this same list. Changes a caller makes to it
	 * therefore show up in the scan.
	 */
	private ArrayList allFlags;
	private BusinessUnit businessUnit;
	private Customer customer;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private Status status;
	private TransactionType transactionType;
	private String primaryID;

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public ClientDeliveryNoteLine getClientDeliveryNoteLine() {
		return clientDeliveryNoteLine;
	}

	public void setClientDeliveryNoteLine(ClientDeliveryNoteLine clientDeliveryNoteLine) {
		this.clientDeliveryNoteLine = clientDeliveryNoteLine;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(int dayNo) {
		this.dayNo = dayNo;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public Long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Long getClientDeliveryNoteNumber() {
		return clientDeliveryNoteNumber;
	}

	public void setClientDeliveryNoteNumber(Long clientDeliveryNoteNumber) {
		this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public DepartmentRoom getDepartmentRoom() {
		return departmentRoom;
	}

	public void setDepartmentRoom(DepartmentRoom departmentRoom) {
		this.departmentRoom = departmentRoom;
	}

	public ArrayList getAllFlags() {
		return allFlags;
	}

	public void setAllFlags(ArrayList allFlags) {
		this.allFlags = allFlags;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

}
