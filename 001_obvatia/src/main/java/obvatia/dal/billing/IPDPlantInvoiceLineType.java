package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PlantInvoiceLineType.
 */
public interface IPDPlantInvoiceLineType extends IPersistenceDelegate<PlantInvoiceLineType> {
}
