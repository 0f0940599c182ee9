package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class ContractsPerCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date nextAnniversaryDate;
	private String accountManager;
	private Date dateInactive;
	private String code;
	private Date dateActive;
	private int purchaseOrder;
	private String salesPerson;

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

	public String getAccountManager()
	{
		return accountManager;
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

	public int getPurchaseOrder()
	{
		return purchaseOrder;
	}

	public String getSalesPerson()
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
