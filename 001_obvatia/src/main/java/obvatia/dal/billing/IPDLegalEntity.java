package obvatia.dal.billing;

import obvatia.bl.billing.LegalEntity;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for LegalEntity.
 */
public interface IPDLegalEntity extends IPersistenceDelegate<LegalEntity> {
}
