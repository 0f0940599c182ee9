/*
 * Ties the generic persistence delegate contract to ProductLink and adds no operations of its own.
 */
package obvatia.dal.product;

import obvatia.bl.product.ProductLink;
import obvatia.dal.IPersistenceDelegate;

public interface IPDProductLink extends IPersistenceDelegate<ProductLink>
{
}
