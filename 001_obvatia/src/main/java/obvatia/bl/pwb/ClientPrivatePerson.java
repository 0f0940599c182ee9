/*
 * Extends Client with a distribution point and a delivery point, so a private person can be used
 * wherever a Client is expected, such as the client of a ClientDeliveryNote or a
 * ClientRentAdjustment. The two extra references are stored and returned unchanged and may each be
 * null.
 */
package obvatia.bl.pwb;

import java.util.ArrayList;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;



public class ClientPrivatePerson extends Client {

	private static final long serialVersionUID = 1L;

	public ClientPrivatePerson() {
		super();
	}

	public ClientPrivatePerson(long id) {
		this();
		setID(id);
	}

	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

}
