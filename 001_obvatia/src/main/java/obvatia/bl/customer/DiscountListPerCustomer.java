package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DiscountListPerCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private GeneralDiscountList generalDiscountList;
	private int priority;

	public DiscountListPerCustomer()
	{
	}

	public DiscountListPerCustomer(long id)
	{
		super(id);
	}

	public GeneralDiscountList getGeneralDiscountList()
	{
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
	}

	public int getPriority()
	{
		return priority;
	}
}
