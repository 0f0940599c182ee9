/*
 * An entry under a customer budget definition, with a flag that says whether it is in the budget.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class NoBudgetDepartment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CustomerBudgetDefinition customerBudgetDefinition;
	/**
	 * False by default, so a new entry is outside the budget until set.
	 */
	private boolean inBudget;

	public NoBudgetDepartment()
	{
	}

	public NoBudgetDepartment(long id)
	{
		super(id);
	}

	public CustomerBudgetDefinition getCustomerBudgetDefinition()
	{
		return customerBudgetDefinition;
	}

	public void setCustomerBudgetDefinition(CustomerBudgetDefinition customerBudgetDefinition)
	{
		this.customerBudgetDefinition = customerBudgetDefinition;
	}

	public boolean isInBudget()
	{
		return inBudget;
	}

	public void setInBudget(boolean inBudget)
	{
		this.inBudget = inBudget;
	}
}
