package obvatia.dal.billing;

import obvatia.bl.billing.BankInstitution;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for BankInstitution.
 */
public interface IPDBankInstitution extends IPersistenceDelegate<BankInstitution> {
}
