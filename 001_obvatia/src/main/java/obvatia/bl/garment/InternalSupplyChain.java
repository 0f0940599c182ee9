/*
 * One link of an internal supply chain: a supplier ranked by sequence number for a grade category
 * and attached to a stock room, a stock room product or a stock definition per item.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

/**
 * An internal supplier in the supply chain of a stock room (definition level 1), a stock room
 * product (2) or a stock definition per item (3), for a grade category, at its place in the
 * order in which the suppliers are asked.
 */
public class InternalSupplyChain extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The setters accept any combination of these three owner links; definitionLevel tells which
	 * one the record is defined at.
	 */
	private StockRoom stockRoom;
	private StockRoomProduct stockRoomProduct;
	private StockDefinitionPerItem stockDefinitionPerItem;
	/**
	 * Level 1, 2 or 3 as the class comment sets out; nothing in this class keeps it in step with
	 * the links that are actually set.
	 */
	private int definitionLevel;
	private int gradeCategory;
	/**
	 * Orders this supplier among the others of the same owner and grade category.
	 */
	private int sequenceNumber;
	/**
	 * The supplier that is asked at this place in the chain.
	 */
	private Supplier supplier;

	public InternalSupplyChain() {
		super();
	}

	public InternalSupplyChain(long id) {
		super(id);
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public StockRoomProduct getStockRoomProduct() {
		return stockRoomProduct;
	}

	public void setStockRoomProduct(StockRoomProduct stockRoomProduct) {
		this.stockRoomProduct = stockRoomProduct;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem() {
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
		this.stockDefinitionPerItem = stockDefinitionPerItem;
	}

	public int getDefinitionLevel() {
		return definitionLevel;
	}

	public void setDefinitionLevel(int definitionLevel) {
		this.definitionLevel = definitionLevel;
	}

	public int getGradeCategory() {
		return gradeCategory;
	}

	public void setGradeCategory(int gradeCategory) {
		this.gradeCategory = gradeCategory;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}
}
