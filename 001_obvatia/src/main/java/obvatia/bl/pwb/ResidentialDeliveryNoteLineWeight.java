/*
 * Holds one weighing record for residential delivery as a persistent object. It stores the
 * customer, distribution point and delivery point, the process, internal and invoice business
 * units, a weighing category, tare and gross weights, a decimals count and the weighing timestamp.
 * The class only keeps what it is given and checks nothing: a gross weight below the tare, or a
 * negative weight, is stored unchanged.
 */
package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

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
	private BusinessUnit processBU;
	private BusinessUnit internalBU;
	private WeighingCategory weighingCategory;
	/**
	 * The two weights are doubles kept side by side, and no difference between them is stored. A
	 * caller needing it takes grossWeight minus tareWeight; for example, 12.5 minus 2.0 gives
	 * 10.5.
	 */
	private double tareWeight;
	private double grossWeight;
	/**
	 * Kept as its own integer, and the weight setters do not round by it. A gross weight of 12.345
	 * stays 12.345 whatever value this field holds.
	 */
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

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInternalBU() {
		return internalBU;
	}

	public void setInternalBU(BusinessUnit internalBU) {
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

	private BusinessUnit invoiceBU;

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

}
