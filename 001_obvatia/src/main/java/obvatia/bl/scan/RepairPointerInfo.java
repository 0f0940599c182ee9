/*
 * Persistent record of one repair marker: which repair type and icon it shows, where it sits (x
 * and y, each held both as a coordinate and as a percentage), whether it is on the front, plus
 * free text and a sequence. The class only keeps values; no setter checks a range or derives one
 * field from another.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class RepairPointerInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String freeText;
	private int repairIconID;
	private RepairType repairType;
	/**
	 * The coordinate and the percentage of an axis are independent fields: setting one leaves the
	 * other as it was, so callers must keep the pair consistent.
	 */
	private int xCoordinate;
	private int xPercentage;
	private int yCoordinate;
	private int yPercentage;
	/**
	 * A new instance starts with false here, as Java initialises boolean fields that way.
	 */
	private boolean front;
	private int sequence;

	public RepairPointerInfo()
	{
		super();
	}

	public RepairPointerInfo(long id)
	{
		super(id);
	}

	public String getFreeText()
	{
		return freeText;
	}

	public int getRepairIconID()
	{
		return repairIconID;
	}

	public void setRepairIconID(int repairIconID)
	{
		this.repairIconID = repairIconID;
	}

	public RepairType getRepairType()
	{
		return repairType;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}

	public int getXCoordinate()
	{
		return xCoordinate;
	}

	public void setXCoordinate(int xCoordinate)
	{
		this.xCoordinate = xCoordinate;
	}

	public int getXPercentage()
	{
		return xPercentage;
	}

	public void setXPercentage(int xPercentage)
	{
		this.xPercentage = xPercentage;
	}

	public int getYCoordinate()
	{
		return yCoordinate;
	}

	public void setYCoordinate(int yCoordinate)
	{
		this.yCoordinate = yCoordinate;
	}

	public int getYPercentage()
	{
		return yPercentage;
	}

	public void setYPercentage(int yPercentage)
	{
		this.yPercentage = yPercentage;
	}

	public boolean isFront()
	{
		return front;
	}

	public void setFront(boolean front)
	{
		this.front = front;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}
}
