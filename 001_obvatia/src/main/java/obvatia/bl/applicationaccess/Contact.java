/*
 * Holds one contact record as a plain persistent bean: call number, status and priority, the dates
 * it was created, put in progress, followed up and closed, the users tied to each of those steps,
 * and links to customer, department, contact person, stop and business unit. Every member is a
 * bare field with a getter and setter, so the object enforces no rules of its own. The add, update
 * and delete contact calls of IApplicationAccessMgr take these objects.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.billing.Stop;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;

import obvatia.bl.PersistentObject;

public class Contact extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public Contact() {
		super();
	}

	/**
	 * Sets only the ID after this() has run the superclass setup; every other field keeps its Java
	 * default (0, false or null) until a setter fills it.
	 */
	public Contact(long id) {
		this();
		setID(id);
	}

	/**
	 * A plain long; nothing here checks that it is unique or positive.
	 */
	private long callNumber;
	/**
	 * status and priority are raw ints, and any int value is stored without a check.
	 */
	private int status;
	private Date newDate;
	private int priority;
	/**
	 * The only field here that is a Timestamp; the other dates are java.sql.Date and so carry no
	 * time of day.
	 */
	private Timestamp followUpdate;
	/**
	 * Each SysUserProfile reference (created, follow-up, in-progress and closed by) has a matching
	 * String name field. The setters never sync a pair, so a caller that changes one side must set
	 * the other itself.
	 */
	private SysUserProfile createdByUser;
	private CustomerLink customerLink;
	private SysUserProfile followUpByUser;
	private Date inprogressDate;
	private Date closeDate;
	/**
	 * A plain flag, false for a new object until set.
	 */
	private boolean showOnRouteList;
	/**
	 * contactPersonName, further down, sits beside this reference and is set on its own, so the
	 * two can differ.
	 */
	private ContactPerson contactPerson;
	private ContactCategory contactCategory;
	private String contactNotes;
	private DepartmentLink departmentLink;
	private String attachment;
	private String followUpNotes;
	/**
	 * Points to the separate ContactWav object that holds the contact and follow-up byte arrays.
	 */
	private ContactWav contactWav;
	private ContactCause contactCause;
	private ContactResolution contactResolution;
	private String contactPersonName;
	private Stop stop;
	private String followUpByUserName;
	private SysUserProfile inProgressByUser;
	private SysUserProfile closedByUser;
	private BusinessUnit businessUnit;
	private String closedByUserName;
	private String inProgressByUserName;

	public long getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(long callNumber) {
		this.callNumber = callNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getNewDate() {
		return newDate;
	}

	public void setNewDate(Date newDate) {
		this.newDate = newDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Timestamp getFollowUpdate() {
		return followUpdate;
	}

	public void setFollowUpdate(Timestamp followUpdate) {
		this.followUpdate = followUpdate;
	}

	public SysUserProfile getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(SysUserProfile createdByUser) {
		this.createdByUser = createdByUser;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public SysUserProfile getFollowUpByUser() {
		return followUpByUser;
	}

	public void setFollowUpByUser(SysUserProfile followUpByUser) {
		this.followUpByUser = followUpByUser;
	}

	public Date getInprogressDate() {
		return inprogressDate;
	}

	public void setInprogressDate(Date inprogressDate) {
		this.inprogressDate = inprogressDate;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public boolean isShowOnRouteList() {
		return showOnRouteList;
	}

	public void setShowOnRouteList(boolean showOnRouteList) {
		this.showOnRouteList = showOnRouteList;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public ContactCategory getContactCategory() {
		return contactCategory;
	}

	public void setContactCategory(ContactCategory contactCategory) {
		this.contactCategory = contactCategory;
	}

	public String getContactNotes() {
		return contactNotes;
	}

	public void setContactNotes(String contactNotes) {
		this.contactNotes = contactNotes;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getFollowUpNotes() {
		return followUpNotes;
	}

	public void setFollowUpNotes(String followUpNotes) {
		this.followUpNotes = followUpNotes;
	}

	public ContactWav getContactWav() {
		return contactWav;
	}

	public void setContactWav(ContactWav contactWav) {
		this.contactWav = contactWav;
	}

	public ContactCause getContactCause() {
		return contactCause;
	}

	public void setContactCause(ContactCause contactCause) {
		this.contactCause = contactCause;
	}

	public ContactResolution getContactResolution() {
		return contactResolution;
	}

	public void setContactResolution(ContactResolution contactResolution) {
		this.contactResolution = contactResolution;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public String getFollowUpByUserName() {
		return followUpByUserName;
	}

	public void setFollowUpByUserName(String followUpByUserName) {
		this.followUpByUserName = followUpByUserName;
	}

	public void setInProgressByUser(SysUserProfile inProgressByUser) {
		this.inProgressByUser = inProgressByUser;
	}

	public void setClosedByUser(SysUserProfile closedByUser) {
		this.closedByUser = closedByUser;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setClosedByUserName(String closedByUserName) {
		this.closedByUserName = closedByUserName;
	}

	public void setInProgressByUserName(String inProgressByUserName) {
		this.inProgressByUserName = inProgressByUserName;
	}

	/**
	 * Declared apart from the other fields, but it forms the created-by pair with createdByUser.
	 */
	private String createdByUserName;

	public void setCreatedByUserName(String createdByUserName) {
		this.createdByUserName = createdByUserName;
	}


	public SysUserProfile getInProgressByUser() {
		return inProgressByUser;
	}

	public SysUserProfile getClosedByUser() {
		return closedByUser;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public String getClosedByUserName() {
		return closedByUserName;
	}

	public String getInProgressByUserName() {
		return inProgressByUserName;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}
}
