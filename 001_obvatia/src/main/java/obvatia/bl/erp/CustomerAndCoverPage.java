/*
 * Extends Customer with the cover page information read together with it from the ERP, so both can
 * be carried as one object.
 */
package obvatia.bl.erp;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCoverPageInfo;

/**
 * A customer as it comes from the ERP, together with the cover page information of its
 * invoices.
 */
public class CustomerAndCoverPage extends Customer
{
	private static final long serialVersionUID = 1L;

	private CustomerCoverPageInfo customerCoverPageInfo;

	/**
	 * The empty body still runs Customer's no-argument constructor implicitly.
	 */
	public CustomerAndCoverPage()
	{
	}

	public CustomerAndCoverPage(long id)
	{
		super(id);
	}

	public CustomerCoverPageInfo getCustomerCoverPageInfo()
	{
		return customerCoverPageInfo;
	}

	public void setCustomerCoverPageInfo(CustomerCoverPageInfo customerCoverPageInfo)
	{
		this.customerCoverPageInfo = customerCoverPageInfo;
	}
}
