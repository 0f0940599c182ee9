/*
 * Holds the header of a pick list: who created and picked it, where it is processed (business
 * unit, stockroom, workstation, mobile device), its route control, status, number, type and
 * timing. Lines point to it through PickListLine.getPickList, so it keeps no list of its own
 * lines. Every member is a plain accessor with no validation; references start as null and numbers
 * as 0.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/**
 * Pick List, a persistent object of the garment area.
 */
public class PickList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String areaCode;
	private BusinessUnit businessUnit;
	private Date completionDate;
	/**
	 * creationTimestamp is a java.sql.Timestamp and keeps the time of day, while completionDate
	 * and inprocessStarted are java.sql.Date values.
	 */
	private Timestamp creationTimestamp;
	private SysUserProfile creationUser;
	private Date inprocessStarted;
	private MobileDevice mobileDevice;
	/**
	 * origin and pickListType are raw int codes whose meanings are not defined in this class.
	 */
	private int origin;
	private int pickListType;
	private SysUserProfile pickUser;
	/**
	 * The pick list number is a separate long from the persistent id supplied by PersistentObject,
	 * and nothing here keeps the two equal.
	 */
	private long picklistNumber;
	private StockRoom processingStockroom;
	private RouteControl routeControl;
	private Status status;
	private Workstation inprocessatWorkstation;

	public PickList() {
		super();
	}

	public PickList(long id) {
		super(id);
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setCreationUser(SysUserProfile creationUser) {
		this.creationUser = creationUser;
	}

	public void setInprocessStarted(Date inprocessStarted) {
		this.inprocessStarted = inprocessStarted;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getPickListType() {
		return pickListType;
	}

	public void setPickListType(int pickListType) {
		this.pickListType = pickListType;
	}

	public void setPickUser(SysUserProfile pickUser) {
		this.pickUser = pickUser;
	}

	public long getPicklistNumber() {
		return picklistNumber;
	}

	public void setPicklistNumber(long picklistNumber) {
		this.picklistNumber = picklistNumber;
	}

	public StockRoom getProcessingStockroom() {
		return processingStockroom;
	}

	public void setProcessingStockroom(StockRoom processingStockroom) {
		this.processingStockroom = processingStockroom;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * This pair and getInprocessatWorkstation/setInprocessatWorkstation below read and write the
	 * same inprocessatWorkstation field, so either spelling can be used and both see the same
	 * value.
	 */
	public Workstation getinprocessatWorkstation() {
		return inprocessatWorkstation;
	}

	public void setinprocessatWorkstation(Workstation inprocessatWorkstation) {
		this.inprocessatWorkstation = inprocessatWorkstation;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public SysUserProfile getCreationUser() {
		return creationUser;
	}

	public Date getInprocessStarted() {
		return inprocessStarted;
	}

	public SysUserProfile getPickUser() {
		return pickUser;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	/**
	 * Uses the same field as getinprocessatWorkstation, so a change made through either setter
	 * shows in both getters.
	 */
	public Workstation getInprocessatWorkstation() {
		return inprocessatWorkstation;
	}

	public void setInprocessatWorkstation(Workstation inprocessatWorkstation) {
		this.inprocessatWorkstation = inprocessatWorkstation;
	}

}
