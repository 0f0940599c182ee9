package obvatia.dal.billing;

import obvatia.bl.billing.CommissionDetail;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CommissionDetail.
 */
public interface IPDCommissionDetail extends IPersistenceDelegate<CommissionDetail> {
}
