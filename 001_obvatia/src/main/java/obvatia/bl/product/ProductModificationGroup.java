package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class ProductModificationGroup extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private short sequenceNumber;

	public ProductModificationGroup()
	{
		super();
	}

	public ProductModificationGroup(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
