/*
 * Persistent type with no fields of its own beyond what PersistentObject supplies.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class BenchmarkCategory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public BenchmarkCategory()
	{
	}

	public BenchmarkCategory(long id)
	{
		super(id);
	}
}
