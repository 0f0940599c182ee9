/*
 * A persistent record that pairs a customer budget definition with an in-budget flag. Both are
 * plain fields set through setters. The flag defaults to false, so a record made by either
 * constructor counts as not in budget until it is set.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerBudgetDefinition;

public class NoBudgetClient extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private CustomerBudgetDefinition customerBudgetDefinition;
	private boolean inBudget;

	public NoBudgetClient() {
		super();
	}

	public NoBudgetClient(long id) {
		this();
		setID(id);
	}

	public CustomerBudgetDefinition getCustomerBudgetDefinition() {
		return customerBudgetDefinition;
	}

	public void setCustomerBudgetDefinition(CustomerBudgetDefinition customerBudgetDefinition) {
		this.customerBudgetDefinition = customerBudgetDefinition;
	}

	public boolean isInBudget() {
		return inBudget;
	}

	public void setInBudget(boolean inBudget) {
		this.inBudget = inBudget;
	}
}
