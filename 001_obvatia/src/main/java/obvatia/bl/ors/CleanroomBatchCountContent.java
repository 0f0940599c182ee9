/*
 * A persistent record of items entered into a cleanroom batch by count rather than one by one. It
 * holds a quantity of one product, size and finishing method for a batch customer and container,
 * together with the weight, delivery variations, a soil count and the workstation that entered it.
 * The previous quantity is kept in a field of its own beside the current one.
 */
package obvatia.bl.ors;

import obvatia.bl.applicationaccess.Workstation;

import obvatia.bl.billing.SoilCount;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import obvatia.bl.PersistentObject;

public class CleanroomBatchCountContent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public CleanroomBatchCountContent() {
		super();
	}

	public CleanroomBatchCountContent(long id) {
		this();
		setID(id);
	}

	/**
	 * The record's only link to a batch; it has no batch field, so the batch is reached through
	 * this customer.
	 */
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private FinishingMethod finishingMethod;
	private String customerContainer;
	private int quantity;
	/**
	 * Typed as Object, so readers must cast it to whatever the storing code put there; it is null
	 * when never set.
	 */
	private Object deliveryVariations;
	private double productWeight;

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setDeliveryVariations(Object deliveryVariations) {
		this.deliveryVariations = deliveryVariations;
	}

	public void setProductWeight(double productWeight) {
		this.productWeight = productWeight;
	}

	/**
	 * setQuantity does not copy the old value here, so a caller recording a change must call
	 * setQuantityOld itself before it overwrites the quantity.
	 */
	private int quantityOld;
	private SoilCount soilCount;

	public void setQuantityOld(int quantityOld) {
		this.quantityOld = quantityOld;
	}

	public void setSoilCount(SoilCount soilCount) {
		this.soilCount = soilCount;
	}

	private Workstation entryWorkstation;

	public void setEntryWorkstation(Workstation entryWorkstation) {
		this.entryWorkstation = entryWorkstation;
	}

	public Object getDeliveryVariations() {
		return deliveryVariations;
	}

	public double getProductWeight() {
		return productWeight;
	}

	public int getQuantityOld() {
		return quantityOld;
	}

	public SoilCount getSoilCount() {
		return soilCount;
	}

	public Workstation getEntryWorkstation() {
		return entryWorkstation;
	}
}
