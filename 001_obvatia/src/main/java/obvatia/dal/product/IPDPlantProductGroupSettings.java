/*
 * Ties the generic persistence delegate contract to PlantProductGroupSettings and adds no
 * operations of its own.
 */
package obvatia.dal.product;

import obvatia.bl.product.PlantProductGroupSettings;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPlantProductGroupSettings extends IPersistenceDelegate<PlantProductGroupSettings>
{
}
