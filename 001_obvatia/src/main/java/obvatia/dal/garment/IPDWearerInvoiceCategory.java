package obvatia.dal.garment;

import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer invoice category.
 */
public interface IPDWearerInvoiceCategory extends IPersistenceDelegate<WearerInvoiceCategory> {

}
