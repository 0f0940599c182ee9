/*
 * Persistence contract for UhfReaderBrand that adds no methods of its own.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderBrand;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfReaderBrand extends IPersistenceDelegate<UhfReaderBrand> {
}
