/*
 * Holds one contract of a customer: its code, purchase order, active and inactive dates, next
 * anniversary date, account manager and sales person, the contact person, and the reasons and
 * competitor recorded for gaining or losing it. Apart from isActive, every method reads or stores
 * one field without checking it.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

public class ContractsPerCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date nextAnniversaryDate;
	private Employee accountManager;
	private Date dateInactive;
	private String code;
	private Date dateActive;
	private String purchaseOrder;
	private Employee salesPerson;
	private Customer customer;
	// the contact person of the contract, the reasons it was gained and lost, and the competitor it was lost to
	private ContactPerson contactPerson;
	private GainLostReason gainReason;
	private GainLostReason lostReason;
	private Competitor lostCompetitor;

	public ContractsPerCustomer()
	{
	}

	public ContractsPerCustomer(long id)
	{
		super(id);
	}

	public Date getNextAnniversaryDate()
	{
		return nextAnniversaryDate;
	}

	public void setNextAnniversaryDate(Date nextAnniversaryDate)
	{
		this.nextAnniversaryDate = nextAnniversaryDate;
	}

	public Employee getAccountManager()
	{
		return accountManager;
	}

	public void setAccountManager(Employee accountManager)
	{
		this.accountManager = accountManager;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public String getCode()
	{
		return code;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public String getPurchaseOrder()
	{
		return purchaseOrder;
	}

	public Employee getSalesPerson()
	{
		return salesPerson;
	}

	/**
	 * Decides from the two dates alone: a null date is never active, a start after the date means
	 * not yet active, and the inactive date still counts as active on its own day. With dateActive
	 * 1 March and dateInactive 31 March, 31 March gives true, 1 April false and 28 February false;
	 * with both dates null any non-null date gives true. Customer.isActiveAlsoConsideringDates
	 * differs: it also needs the active flag, treats the inactive day as inactive and accepts a
	 * null date.
	 */
	public boolean isActive(Date date)
	{
		if (date == null)
			return false;
		if (dateActive != null && dateActive.after(date))
			return false;
		return dateInactive == null || !dateInactive.before(date);
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public void setPurchaseOrder(String purchaseOrder)
	{
		this.purchaseOrder = purchaseOrder;
	}

	public void setSalesPerson(Employee salesPerson)
	{
		this.salesPerson = salesPerson;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public GainLostReason getGainReason()
	{
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason)
	{
		this.gainReason = gainReason;
	}

	public GainLostReason getLostReason()
	{
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason)
	{
		this.lostReason = lostReason;
	}

	public Competitor getLostCompetitor()
	{
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor)
	{
		this.lostCompetitor = lostCompetitor;
	}
}
