package obvatia.dal.garment;

import obvatia.bl.garment.BudgetUnit;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of budget unit.
 */
public interface IPDBudgetUnit extends IPersistenceDelegate<BudgetUnit> {
}
