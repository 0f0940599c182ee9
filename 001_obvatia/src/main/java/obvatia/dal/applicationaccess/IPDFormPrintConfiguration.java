/*
 * Persistence delegate for form print configurations, with only the inherited operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.dal.IPersistenceDelegate;

public interface IPDFormPrintConfiguration extends IPersistenceDelegate<FormPrintConfiguration> {
}
