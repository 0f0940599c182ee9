/*
 * Persistence contract for RagReason; only the generic delegate operations.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RagReason;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRagReason extends IPersistenceDelegate<RagReason>
{
}
