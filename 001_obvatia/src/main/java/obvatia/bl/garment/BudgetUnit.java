/*
 * Holds only the Customer the unit belongs to, plus the key inherited from PersistentObject. The
 * customer reference is set and read without null checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Budget Unit, a persistent object of the garment area: a unit of a customer that budgets
 * (CustomerBudgetDefinition) and target usages (TargetUsagePerBudgetUnit) refer to.
 */
public class BudgetUnit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;

	public BudgetUnit() {
		super();
	}

	public BudgetUnit(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
