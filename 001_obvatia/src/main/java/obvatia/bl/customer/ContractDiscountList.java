/*
 * Persistent assignment of a GeneralDiscountList to a Contract between a start and an end date.
 * Both dates are stored as given and may be null. They are not checked for order, nor for overlap
 * with other assignments of the same contract.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class ContractDiscountList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private GeneralDiscountList generalDiscountList;
	private Contract contract;
	private Date startDate;
	private Date endDate;

	public ContractDiscountList()
	{
	}

	public ContractDiscountList(long id)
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
