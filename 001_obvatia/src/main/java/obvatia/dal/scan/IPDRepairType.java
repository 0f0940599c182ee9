/*
 * Persistence contract for RepairType; only the generic delegate operations.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RepairType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRepairType extends IPersistenceDelegate<RepairType>
{
}
