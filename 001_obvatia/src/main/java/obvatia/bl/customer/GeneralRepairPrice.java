/*
 * Binds a repair price, including the price per minute from GenericRepairPrice, to one repair type
 * that stays null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

public class GeneralRepairPrice extends GenericRepairPrice
{
	private static final long serialVersionUID = 1L;

	private RepairType repairType;

	public GeneralRepairPrice()
	{
	}

	public GeneralRepairPrice(long id)
	{
		super(id);
	}

	public RepairType getRepairType()
	{
		return repairType;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}
}
