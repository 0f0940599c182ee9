/*
 * Holds one cost row of a status quo for a customer, product, size and finishing method. It stores
 * quantities (circulating, processed, sold), purchase, processing and merchandise cost prices, a
 * price factor and a residual value. fillDefaultValues clears every field, so one instance can be
 * refilled row after row instead of a new object being created each time.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQCosts PBA, a persistent object of the garment area.
 */
public class SQCostsPBA extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Quantities are longs and prices are doubles. None is computed from the others here, so each
	 * must be set by the caller.
	 */
	private long circulatingInventory;
	private Customer customer;
	private FinishingMethod finishingMethod;
	private double merchandiseCostPrice;
	/**
	 * An int factor stored as given; nothing in this class applies it to the prices.
	 */
	private int priceFactor;
	private long processedQty;
	private double processingCostPrice;
	private Product product;
	private double purchaseCostPrice;
	private double residualValue;
	private SizeDefinition sizeDefinition;
	private long soldQty;
	private StatusQuoHeader statusQuoHeader;

	public SQCostsPBA() {
		super();
	}

	public SQCostsPBA(long id) {
		super(id);
	}

	public long getCirculatingInventory() {
		return circulatingInventory;
	}

	public void setCirculatingInventory(long circulatingInventory) {
		this.circulatingInventory = circulatingInventory;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public double getMerchandiseCostPrice() {
		return merchandiseCostPrice;
	}

	public void setMerchandiseCostPrice(double merchandiseCostPrice) {
		this.merchandiseCostPrice = merchandiseCostPrice;
	}

	public void setPriceFactor(int priceFactor) {
		this.priceFactor = priceFactor;
	}

	public long getProcessedQty() {
		return processedQty;
	}

	public void setProcessedQty(long processedQty) {
		this.processedQty = processedQty;
	}

	public double getProcessingCostPrice() {
		return processingCostPrice;
	}

	public void setProcessingCostPrice(double processingCostPrice) {
		this.processingCostPrice = processingCostPrice;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public double getPurchaseCostPrice() {
		return purchaseCostPrice;
	}

	public void setPurchaseCostPrice(double purchaseCostPrice) {
		this.purchaseCostPrice = purchaseCostPrice;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public long getSoldQty() {
		return soldQty;
	}

	public void setSoldQty(long soldQty) {
		this.soldQty = soldQty;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	/**
	 * Resets every value, so the object can be reused for the next row.
	 */
	public void fillDefaultValues() {
		// Resets only the fields declared here. The id held by PersistentObject is not touched, so
		// a reused object keeps the previous row's id unless it is set again.
		circulatingInventory = 0;
		// Only the references are dropped. The Customer and the other objects themselves are left
		// as they were, so anyone still holding them sees no change.
		customer = null;
		finishingMethod = null;
		merchandiseCostPrice = 0;
		priceFactor = 0;
		processedQty = 0;
		processingCostPrice = 0;
		product = null;
		purchaseCostPrice = 0;
		residualValue = 0;
		sizeDefinition = null;
		soldQty = 0;
		statusQuoHeader = null;
	}

	public int getPriceFactor() {
		return priceFactor;
	}

}
