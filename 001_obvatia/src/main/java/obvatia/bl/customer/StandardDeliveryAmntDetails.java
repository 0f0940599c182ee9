/*
 * Holds one quantity of a standard delivery line for one day, with an item number and a raw list
 * of instructions. StandardDeliveryLine.getAllAmountsDetails(int) selects these details by
 * comparing their dayID with a day number.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class StandardDeliveryAmntDetails extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private StandardDeliveryLine standardDeliveryLine;
	/**
	 * Stored as a long but compared with an int day number when a line filters its details.
	 */
	private long dayID;
	private int quantity;
	private int itemNumber;
	private ArrayList instructions;

	public StandardDeliveryAmntDetails()
	{
	}

	public StandardDeliveryAmntDetails(long id)
	{
		super(id);
	}

	public StandardDeliveryLine getStandardDeliveryLine()
	{
		return standardDeliveryLine;
	}

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine)
	{
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public long getDayID()
	{
		return dayID;
	}

	public void setDayID(long dayID)
	{
		this.dayID = dayID;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public int getItemNumber()
	{
		return itemNumber;
	}

	public ArrayList getInstructions()
	{
		return instructions;
	}

	public void setInstructions(ArrayList instructions)
	{
		this.instructions = instructions;
	}

	public void setItemNumber(int itemNumber)
	{
		this.itemNumber = itemNumber;
	}

	/**
	 * Widens the int day number into dayID, so a detail built as (3, 10) is found by
	 * getAllAmountsDetails(3). The ID and the other fields keep their defaults.
	 */
	public StandardDeliveryAmntDetails(int dayNumber, int quantity)
	{
		this.dayID = dayNumber;
		this.quantity = quantity;
	}
}
