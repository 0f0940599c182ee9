/*
 * A light reference to a department that holds the department's ID, number and descriptions and a
 * CustomerLink; Department.makeDepartmentLink fills it, and distribution points and their links
 * hold it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class DepartmentLink extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private CustomerLink customerLink;
	/**
	 * Copied from Department.number when the link is built.
	 */
	private long departmentNumber;
	private Department department;

	public DepartmentLink()
	{
	}

	public DepartmentLink(long id)
	{
		super(id);
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public Department getDepartment()
	{
		return department;
	}
}
