/*
 * Generic persistence delegate for PredefinedReport with no operations of its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPredefinedReport extends IPersistenceDelegate<PredefinedReport> {

}
