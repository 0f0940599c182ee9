/*
 * A checked application exception that carries, beside the user message, the budget the issue
 * needs and the budget still available. Both are fixed at construction so the catcher can show or
 * compare them.
 */
package obvatia.exceptions;

/** Issuing the garments would exceed the budget of the wearer. */
public class WearerGarmentsBudgetException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final double neededBudget;
	private final double availableBudget;

	public WearerGarmentsBudgetException(String message, double neededBudget, double availableBudget) {
		super(message);
		this.neededBudget = neededBudget;
		this.availableBudget = availableBudget;
	}

	public double getNeededBudget() {
		return neededBudget;
	}

	public double getAvailableBudget() {
		return availableBudget;
	}
}
