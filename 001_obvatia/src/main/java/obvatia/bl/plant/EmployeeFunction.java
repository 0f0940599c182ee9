/*
 * Carries nothing but the ID it inherits from PersistentObject; the two constructors create it
 * either empty or with that ID.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * The function of an employee (column EMPLOYEE.EMPLOYEEFUNCTION): its ID is the function the
 * authorizations per order type (EmployeeFunctionAuth) and the purchase order approvals refer to.
 */
public class EmployeeFunction extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public EmployeeFunction()
	{
	}

	public EmployeeFunction(long id)
	{
		super(id);
	}
}
