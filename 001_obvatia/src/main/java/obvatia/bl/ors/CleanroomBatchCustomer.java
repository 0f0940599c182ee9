/*
 * A persistent record of one customer's delivery within a cleanroom batch: the distribution point
 * delivered to, the delivery date and route, and the batch it belongs to. Batch contents, both
 * scanned and counted, point to this record rather than to the customer directly.
 */
package obvatia.bl.ors;

import java.sql.Date;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;

import obvatia.bl.PersistentObject;

public class CleanroomBatchCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public CleanroomBatchCustomer() {
		super();
	}

	public CleanroomBatchCustomer(long id) {
		this();
		setID(id);
	}

	private DistributionPoint distributionPoint;
	/**
	 * A java.sql.Date, which holds a day rather than a time of day.
	 */
	private Date deliveryDate;
	private Route deliveryRoute;
	private CleanroomBatch cleanroomBatch;

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Route getDeliveryRoute() {
		return deliveryRoute;
	}

	public void setDeliveryRoute(Route deliveryRoute) {
		this.deliveryRoute = deliveryRoute;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

}
