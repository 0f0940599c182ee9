/*
 * Persistence contract for LossGraceScheme; it declares nothing beyond the generic delegate
 * operations.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.LossGraceScheme;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLossGraceScheme extends IPersistenceDelegate<LossGraceScheme>
{
}
