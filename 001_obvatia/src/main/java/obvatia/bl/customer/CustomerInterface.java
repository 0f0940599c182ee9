package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInterface extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int insertStatus;
	private String absDelToCustNr;
	private String recNum;
	private long absBillToCustNr;
	private String plantNumber;

	public CustomerInterface()
	{
	}

	public CustomerInterface(long id)
	{
		super(id);
	}

	public void setInsertStatus(int insertStatus)
	{
		this.insertStatus = insertStatus;
	}

	public void setAbsDelToCustNr(String absDelToCustNr)
	{
		this.absDelToCustNr = absDelToCustNr;
	}

	public void setRecNum(String recNum)
	{
		this.recNum = recNum;
	}

	public void setAbsBillToCustNr(long absBillToCustNr)
	{
		this.absBillToCustNr = absBillToCustNr;
	}

	public void setPlantNumber(String plantNumber)
	{
		this.plantNumber = plantNumber;
	}
}
