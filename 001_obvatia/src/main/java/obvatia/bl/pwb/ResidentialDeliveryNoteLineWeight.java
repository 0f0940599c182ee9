package obvatia.bl.pwb;

import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;

import obvatia.bl.PersistentObject;

public class ResidentialDeliveryNoteLineWeight extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ResidentialDeliveryNoteLineWeight() {
		super();
	}

	public ResidentialDeliveryNoteLineWeight(long id) {
		this();
		setID(id);
	}

	private Customer customer;
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;
	private Object processBU;
	private String internalBU;
	private WeighingCategory weighingCategory;
	private double tareWeight;
	private double grossWeight;
	private int weightDecimals;
	private Timestamp weighingTimestamp;
	private Timestamp weighingtimestamp;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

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

	public Object getProcessBU() {
		return processBU;
	}

	public void setProcessBU(Object processBU) {
		this.processBU = processBU;
	}

	public String getInternalBU() {
		return internalBU;
	}

	public void setInternalBU(String internalBU) {
		this.internalBU = internalBU;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public void setWeighingtimestamp(Timestamp weighingtimestamp) {
		this.weighingtimestamp = weighingtimestamp;
	}

}
