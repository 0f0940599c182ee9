/*
 * Holds a supply chain rule of a stock room: preferred internal and external suppliers, int
 * settings for whether each supplier is fixed, a purchasing-stockroom setting, a grade category
 * and two level numbers. All values are stored as given; the class neither checks nor relates
 * them.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

/**
 * Supply Chain Rules, a persistent object of the garment area.
 */
public class SupplyChainRules extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The definition level and the specific rule level are plain ints whose meanings are not
	 * defined here.
	 */
	private int definitionLevel;
	/**
	 * Kept as ints rather than booleans, so any number can be stored; the class does not limit
	 * them to 0 and 1.
	 */
	private int fixedExternalSupplier;
	private int fixedInternalSupplier;
	private int gradeCategory;
	/**
	 * The preferred suppliers are independent of the fixed settings above; nothing here requires
	 * one to be set when its fixed setting is non-zero.
	 */
	private Supplier preferredExternalSupplier;
	private Supplier preferredInternalSupplier;
	/**
	 * An int here, unlike StockRoomServicingBU, which keeps its purchase-stockroom setting as a
	 * boolean.
	 */
	private int purchasingStockroom;
	private int specificRuleLevel;
	private StockRoom stockroom;

	public SupplyChainRules() {
		super();
	}

	public SupplyChainRules(long id) {
		super(id);
	}

	public void setDefinitionLevel(int definitionLevel) {
		this.definitionLevel = definitionLevel;
	}

	public int getFixedExternalSupplier() {
		return fixedExternalSupplier;
	}

	public void setFixedExternalSupplier(int fixedExternalSupplier) {
		this.fixedExternalSupplier = fixedExternalSupplier;
	}

	public int getFixedInternalSupplier() {
		return fixedInternalSupplier;
	}

	public void setFixedInternalSupplier(int fixedInternalSupplier) {
		this.fixedInternalSupplier = fixedInternalSupplier;
	}

	public int getGradeCategory() {
		return gradeCategory;
	}

	public void setGradeCategory(int gradeCategory) {
		this.gradeCategory = gradeCategory;
	}

	public Supplier getPreferredExternalSupplier() {
		return preferredExternalSupplier;
	}

	public void setPreferredExternalSupplier(Supplier preferredExternalSupplier) {
		this.preferredExternalSupplier = preferredExternalSupplier;
	}

	public Supplier getPreferredInternalSupplier() {
		return preferredInternalSupplier;
	}

	public void setPreferredInternalSupplier(Supplier preferredInternalSupplier) {
		this.preferredInternalSupplier = preferredInternalSupplier;
	}

	public int getPurchasingStockroom() {
		return purchasingStockroom;
	}

	public void setPurchasingStockroom(int purchasingStockroom) {
		this.purchasingStockroom = purchasingStockroom;
	}

	public void setSpecificRuleLevel(int specificRuleLevel) {
		this.specificRuleLevel = specificRuleLevel;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public int getDefinitionLevel() {
		return definitionLevel;
	}

	public int getSpecificRuleLevel() {
		return specificRuleLevel;
	}

}
