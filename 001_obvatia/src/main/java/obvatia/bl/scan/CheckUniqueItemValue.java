/*
 * Persisted record holding a single int value that starts at 0 and can be set but not read back
 * through this class.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CheckUniqueItemValue extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int value;

	public CheckUniqueItemValue()
	{
		super();
	}

	public CheckUniqueItemValue(long id)
	{
		super(id);
	}

	public void setValue(int value)
	{
		this.value = value;
	}
}
