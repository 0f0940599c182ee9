/*
 * Generic persistence delegate for ReportServer with no operations of its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportServer;
import obvatia.dal.IPersistenceDelegate;

public interface IPDReportServer extends IPersistenceDelegate<ReportServer> {

}
