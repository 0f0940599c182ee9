/*
 * Persistent authorization level held as an int, 0 until set. The function and order type it
 * belongs to are not held in this class.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class EmployeeFunctionAuth extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int authorizationLevel;

	public EmployeeFunctionAuth()
	{
	}

	public EmployeeFunctionAuth(long id)
	{
		super(id);
	}

	public int getAuthorizationLevel()
	{
		return authorizationLevel;
	}

	public void setAuthorizationLevel(int authorizationLevel)
	{
		this.authorizationLevel = authorizationLevel;
	}
}
