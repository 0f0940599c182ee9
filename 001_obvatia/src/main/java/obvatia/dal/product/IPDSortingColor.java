/*
 * Ties the generic persistence delegate contract to SortingColor and adds no operations of its
 * own.
 */
package obvatia.dal.product;

import obvatia.bl.product.SortingColor;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSortingColor extends IPersistenceDelegate<SortingColor>
{
}
