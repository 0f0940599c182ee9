package obvatia.dal.billing;

import obvatia.bl.billing.CSVExport;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CSVExport.
 */
public interface IPDCSVExport extends IPersistenceDelegate<CSVExport> {
}
