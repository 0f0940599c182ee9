package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class UniqueItemModification extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private short sequenceNumber;
	private boolean stockWithStandardSize;

	public UniqueItemModification()
	{
		super();
	}

	public UniqueItemModification(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isStockWithStandardSize()
	{
		return stockWithStandardSize;
	}
}
