/*
 * Declares persistence for CGP batches with only the generic delegate operations.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CGPBatch;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCGPBatch extends IPersistenceDelegate<CGPBatch>
{
}
