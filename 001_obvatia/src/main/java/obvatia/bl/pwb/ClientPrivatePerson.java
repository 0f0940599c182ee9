package obvatia.bl.pwb;

import java.util.ArrayList;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;

import obvatia.bl.PersistentObject;

public class ClientPrivatePerson extends PersistentObject {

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
	private ClientBillingInfo billingInfo;
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	private Customer customer;
	private int clientNumber;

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

	public ClientBillingInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(ClientBillingInfo billingInfo) {
		this.billingInfo = billingInfo;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(int clientNumber) {
		this.clientNumber = clientNumber;
	}

}
