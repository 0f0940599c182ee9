/*
 * Persistent routing state of one unique item. It holds the last incoming and outgoing trips, each
 * as date, route and stop. It also holds the planned outgoing trip as date, route, stop, route
 * stop and route control, plus a planned route stop and route control outside that group. Every
 * value is a separate field with its own setter, and nothing keeps related fields consistent.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;

public class UniqueItemRoute extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The last-in date, route and stop describe one event but are independent fields; a caller
	 * must set all three together to keep them matching.
	 */
	private Date lastInDate;
	private Route lastInRoute;
	/**
	 * Stops here are billing Stop objects, while the RS fields below are delivery RouteStop
	 * objects; the two types are not interchangeable.
	 */
	private Stop lastInStop;
	/**
	 * Same shape as the last-in group, for the outgoing side.
	 */
	private Date lastOutDate;
	private Route lastOutRoute;
	private Stop lastOutStop;
	/**
	 * The planned-out group adds a RouteStop and a RouteControl to the date, route and stop shape
	 * of the last-in and last-out groups.
	 */
	private Date plannedOutDate;
	private RouteStop plannedOutRS;
	private Route plannedOutRoute;
	private RouteControl plannedOutRouteControl;
	private Stop plannedOutStop;
	/**
	 * plannedRS and plannedRouteControl are held apart from plannedOutRS and
	 * plannedOutRouteControl; setting one pair leaves the other unchanged.
	 */
	private RouteStop plannedRS;
	private RouteControl plannedRouteControl;

	public UniqueItemRoute()
	{
		super();
	}

	public UniqueItemRoute(long id)
	{
		super(id);
	}

	public Date getLastInDate()
	{
		return lastInDate;
	}

	public void setLastInDate(Date lastInDate)
	{
		this.lastInDate = lastInDate;
	}

	public Route getLastInRoute()
	{
		return lastInRoute;
	}

	public void setLastInRoute(Route lastInRoute)
	{
		this.lastInRoute = lastInRoute;
	}

	public Stop getLastInStop()
	{
		return lastInStop;
	}

	public void setLastInStop(Stop lastInStop)
	{
		this.lastInStop = lastInStop;
	}

	public Date getLastOutDate()
	{
		return lastOutDate;
	}

	public void setLastOutDate(Date lastOutDate)
	{
		this.lastOutDate = lastOutDate;
	}

	public Route getLastOutRoute()
	{
		return lastOutRoute;
	}

	public void setLastOutRoute(Route lastOutRoute)
	{
		this.lastOutRoute = lastOutRoute;
	}

	public Stop getLastOutStop()
	{
		return lastOutStop;
	}

	public void setLastOutStop(Stop lastOutStop)
	{
		this.lastOutStop = lastOutStop;
	}

	public Date getPlannedOutDate()
	{
		return plannedOutDate;
	}

	public void setPlannedOutDate(Date plannedOutDate)
	{
		this.plannedOutDate = plannedOutDate;
	}

	public RouteStop getPlannedOutRS()
	{
		return plannedOutRS;
	}

	public void setPlannedOutRS(RouteStop plannedOutRS)
	{
		this.plannedOutRS = plannedOutRS;
	}

	public Route getPlannedOutRoute()
	{
		return plannedOutRoute;
	}

	public void setPlannedOutRoute(Route plannedOutRoute)
	{
		this.plannedOutRoute = plannedOutRoute;
	}

	public RouteControl getPlannedOutRouteControl()
	{
		return plannedOutRouteControl;
	}

	public void setPlannedOutRouteControl(RouteControl plannedOutRouteControl)
	{
		this.plannedOutRouteControl = plannedOutRouteControl;
	}

	public Stop getPlannedOutStop()
	{
		return plannedOutStop;
	}

	public void setPlannedOutStop(Stop plannedOutStop)
	{
		this.plannedOutStop = plannedOutStop;
	}

	public RouteStop getPlannedRS()
	{
		return plannedRS;
	}

	public void setPlannedRS(RouteStop plannedRS)
	{
		this.plannedRS = plannedRS;
	}

	public RouteControl getPlannedRouteControl()
	{
		return plannedRouteControl;
	}

	public void setPlannedRouteControl(RouteControl plannedRouteControl)
	{
		this.plannedRouteControl = plannedRouteControl;
	}
}
