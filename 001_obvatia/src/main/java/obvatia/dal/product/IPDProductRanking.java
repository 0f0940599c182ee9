/*
 * Ties the generic persistence delegate contract to ProductRanking and adds no operations of its
 * own.
 */
package obvatia.dal.product;

import obvatia.bl.product.ProductRanking;
import obvatia.dal.IPersistenceDelegate;

public interface IPDProductRanking extends IPersistenceDelegate<ProductRanking>
{
}
