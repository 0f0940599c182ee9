/*
 * Persistence contract for UhfReaderConfiguration that adds no methods of its own.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfReaderConfiguration extends IPersistenceDelegate<UhfReaderConfiguration> {


}
