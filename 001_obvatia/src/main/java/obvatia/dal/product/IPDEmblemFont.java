/*
 * Persistence contract for EmblemFont with only the inherited operations.
 */
package obvatia.dal.product;

import obvatia.bl.product.EmblemFont;
import obvatia.dal.IPersistenceDelegate;

public interface IPDEmblemFont extends IPersistenceDelegate<EmblemFont>
{
}
