/*
 * Ties a GeneralPriceList to a Contract for a period given by a start and an end date. The
 * accessors store and return the fields as given; nothing here checks that the start lies before
 * the end or that either date or reference is set.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class ContractPriceList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private GeneralPriceList generalPriceList;
	private Contract contract;
	private Date startDate;
	private Date endDate;

	public ContractPriceList()
	{
	}

	public ContractPriceList(long id)
	{
		super(id);
	}

	public GeneralPriceList getGeneralPriceList()
	{
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList)
	{
		this.generalPriceList = generalPriceList;
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}
