/*
 * Ties the generic persistence delegate contract to WebOrderLine and adds no operations of its
 * own.
 */
package obvatia.dal.product;

import obvatia.bl.product.WebOrderLine;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWebOrderLine extends IPersistenceDelegate<WebOrderLine>
{
}
