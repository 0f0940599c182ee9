/*
 * Persistent row tying one unique item to a sterilization run, together with the product, size
 * definition and finishing method it was counted under. All five references are set and read
 * independently, and nothing keeps the product, size or finishing method in step with the item's
 * own.
 */
package obvatia.bl.ors;

import obvatia.bl.scan.UniqueORPack;

import obvatia.bl.scan.UniqueItem;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemPool;

import obvatia.bl.PersistentObject;

public class UniqueItemsPerSterilizationRun extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueItemsPerSterilizationRun() {
		super();
	}

	public UniqueItemsPerSterilizationRun(long id) {
		this();
		setID(id);
	}

	private SterilizationRun sterilizationRun;
	private UniqueItem uniqueItem;
	/**
	 * These three are the same triple that makePacks of PrintLabelsExecutor takes as IDs to make
	 * packs.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

}
