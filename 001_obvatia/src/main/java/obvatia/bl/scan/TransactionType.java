/*
 * A persistent, described transaction type that adds a code and a factory description, both null
 * until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class TransactionType extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String factoryDescription;

	public TransactionType()
	{
		super();
	}

	/**
	 * UniqueItem.makeScan builds one from an ID alone, so such an object has a null code and a
	 * null factory description.
	 */
	public TransactionType(long id)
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

	public String getFactoryDescription()
	{
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription)
	{
		this.factoryDescription = factoryDescription;
	}
}
