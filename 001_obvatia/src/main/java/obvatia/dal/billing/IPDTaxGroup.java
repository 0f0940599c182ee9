package obvatia.dal.billing;

import obvatia.bl.billing.TaxGroup;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for TaxGroup.
 */
public interface IPDTaxGroup extends IPersistenceDelegate<TaxGroup> {
}
