/*
 * Persistent row of label demand: a quantity of packs of one product, size and finishing method,
 * wanted at a workstation. printLabels of PrintLabelsExecutor reads all rows of a workstation,
 * makes that many packs from each row and then removes the row. printCleanRoomLabels makes packs
 * from such rows without removing them.
 */
package obvatia.bl.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class OrLabelsPerWorkstation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public OrLabelsPerWorkstation() {
		super();
	}

	public OrLabelsPerWorkstation(long id) {
		this();
		setID(id);
	}

	/**
	 * Product, size and finishing method must all be set before the row reaches
	 * PrintLabelsExecutor, which reads their IDs without null checks.
	 */
	private Product product;
	private FinishingMethod finishingMethod;
	private SizeDefinition size;
	private SterilizationRun sterilizationRun;
	private Workstation workstation;
	/**
	 * A quantity of 0 or less makes no packs, yet printLabels still removes the row.
	 */
	private int quantity;

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

}
