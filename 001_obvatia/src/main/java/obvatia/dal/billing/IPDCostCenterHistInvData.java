package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CostCenterHistInvData.
 */
public interface IPDCostCenterHistInvData extends IPersistenceDelegate<CostCenterHistInvData> {
}
