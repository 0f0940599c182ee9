/*
 * Generic persistence delegate for ReportServerCluster, declaring no operations of its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.dal.IPersistenceDelegate;

public interface IPDReportServerCluster extends IPersistenceDelegate<ReportServerCluster> {

}
