/*
 * Persistent object with no fields of its own, and both constructors only pass through to
 * PersistentObject.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class WeighingCategoryLink extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public WeighingCategoryLink()
	{
		super();
	}

	public WeighingCategoryLink(long id)
	{
		super(id);
	}
}
