package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Budget Unit, a persistent object of the garment area.
 */
public class BudgetUnit extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public BudgetUnit() {
		super();
	}

	public BudgetUnit(long id) {
		super(id);
	}

}
