/*
 * A persisted repair price that extends GenericRepairPrice with the customer and repair type it
 * applies to, both assigned only through setters.
 */
package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

public class CustomerRepairPrice extends GenericRepairPrice
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private RepairType repairType;

	public CustomerRepairPrice()
	{
	}

	public CustomerRepairPrice(long id)
	{
		super(id);
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}
}
