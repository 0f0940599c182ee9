/*
 * Declares persistence for CGP batch contents with only the generic delegate operations.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CGPBatchContents;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCGPBatchContents extends IPersistenceDelegate<CGPBatchContents>
{
}
