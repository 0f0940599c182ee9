/*
 * Serializable, read-only holder of one route control ID, which this class never assigns, so a new
 * instance returns 0.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class BulkPutUpRouteView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long routeControlID;

	public long getRouteControlID()
	{
		return routeControlID;
	}
}
