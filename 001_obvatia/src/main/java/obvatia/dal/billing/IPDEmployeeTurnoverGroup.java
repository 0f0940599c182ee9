package obvatia.dal.billing;

import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for EmployeeTurnoverGroup.
 */
public interface IPDEmployeeTurnoverGroup extends IPersistenceDelegate<EmployeeTurnoverGroup> {
}
