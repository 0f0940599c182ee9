package obvatia.dal.billing;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for TurnoverGroup.
 */
public interface IPDTurnoverGroup extends IPersistenceDelegate<TurnoverGroup> {
}
