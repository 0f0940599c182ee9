package obvatia.dal.billing;

import obvatia.bl.billing.SQCommission;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SQCommission.
 */
public interface IPDSQCommission extends IPersistenceDelegate<SQCommission> {
}
