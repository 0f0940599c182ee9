package obvatia.dal.billing;

import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for TurnoverForecastHeader.
 */
public interface IPDTurnoverForecastHeader extends IPersistenceDelegate<TurnoverForecastHeader> {
}
