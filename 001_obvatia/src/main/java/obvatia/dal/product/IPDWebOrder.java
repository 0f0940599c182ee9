/*
 * Ties the generic persistence delegate contract to WebOrder and adds no operations of its own.
 */
package obvatia.dal.product;

import obvatia.bl.product.WebOrder;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWebOrder extends IPersistenceDelegate<WebOrder>
{
}
