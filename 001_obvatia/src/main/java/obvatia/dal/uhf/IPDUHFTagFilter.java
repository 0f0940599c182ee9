/*
 * Persistence contract for UHFTagFilter that adds no methods of its own.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFTagFilter;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUHFTagFilter extends IPersistenceDelegate<UHFTagFilter> {

}
