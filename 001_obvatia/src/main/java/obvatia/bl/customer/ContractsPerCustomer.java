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

	public boolean isActive(Date date)
	{
		if (date == null)
			return false;
		if (dateActive != null && dateActive.after(date))
			return false;
		return dateInactive == null || !dateInactive.before(date);
	}
}
