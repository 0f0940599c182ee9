/*
 * Serializable type with no state beyond its fixed serialVersionUID.
 */
package obvatia.bl.product;

import java.io.Serializable;

public class ModificationsPerGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

}
