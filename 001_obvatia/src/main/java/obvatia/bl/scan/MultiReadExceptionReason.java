/*
 * A persistent exception reason with one extra property, a factory description; identity and
 * persistence come from PersistentObject through the no-arg or id constructor.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadExceptionReason extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String factoryDescription;

	public MultiReadExceptionReason()
	{
		super();
	}

	public MultiReadExceptionReason(long id)
	{
		super(id);
	}

	public void setFactoryDescription(String factoryDescription)
	{
		this.factoryDescription = factoryDescription;
	}

	public String getFactoryDescription()
	{
		return factoryDescription;
	}
}
