/*
 * Defines the stock of one product and size in a stock room, optionally for a customer: minimum
 * and maximum quantities for new and used items, a default supplier, a stock room product, two
 * supply chain settings and the reservations per grade. Each StockReservationPerGrade points back
 * here through its stockDefinitionPerItem.
 * StockReservationPerGrade.fromDTOStockReservationPerGrade creates an object of this class that
 * carries only an ID, so an instance may hold nothing else.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

/**
 * Stock Definition Per Item, a persistent object of the garment area.
 */
public class StockDefinitionPerItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * getAllStockReservationsPerGrade returns the stored list itself, or null when none is held.
	 */
	private ArrayList allStockReservationsPerGrade;
	private Customer customer;
	/**
	 * customerOwned and customer are separate fields, with no rule tying them together here.
	 */
	private boolean customerOwned;
	private Supplier defaultSupplier;
	/**
	 * Minimum and maximum are separate longs for new and used stock; nothing checks one against
	 * the other, so minQtyNew 10 with maxQtyNew 5 is stored as is.
	 */
	private long maxQtyNew;
	private long maxQtyUsed;
	private long minQtyNew;
	private long minQtyUsed;
	private Product product;
	private SizeDefinition sizeDefinition;
	private StockRoom stockRoom;
	private StockRoomProduct stockroomProduct;
	/**
	 * Two int codes whose values are interpreted outside this class; both read 0 until set.
	 */
	private int supplyChainDefinition;
	private int supplyChainPerGradeCategory;

	public StockDefinitionPerItem() {
		super();
	}

	public StockDefinitionPerItem(long id) {
		super(id);
	}

	public ArrayList getAllStockReservationsPerGrade() {
		return allStockReservationsPerGrade;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Supplier getDefaultSupplier() {
		return defaultSupplier;
	}

	public void setDefaultSupplier(Supplier defaultSupplier) {
		this.defaultSupplier = defaultSupplier;
	}

	public void setMaxQtyNew(long maxQtyNew) {
		this.maxQtyNew = maxQtyNew;
	}

	public void setMaxQtyUsed(long maxQtyUsed) {
		this.maxQtyUsed = maxQtyUsed;
	}

	public long getMinQtyNew() {
		return minQtyNew;
	}

	public void setMinQtyNew(long minQtyNew) {
		this.minQtyNew = minQtyNew;
	}

	public long getMinQtyUsed() {
		return minQtyUsed;
	}

	public void setMinQtyUsed(long minQtyUsed) {
		this.minQtyUsed = minQtyUsed;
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

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public StockRoomProduct getStockroomProduct() {
		return stockroomProduct;
	}

	public int getSupplyChainDefinition() {
		return supplyChainDefinition;
	}

	public int getSupplyChainPerGradeCategory() {
		return supplyChainPerGradeCategory;
	}

	public long getMaxQtyNew() {
		return maxQtyNew;
	}

	public long getMaxQtyUsed() {
		return maxQtyUsed;
	}

	public void setStockroomProduct(StockRoomProduct stockroomProduct) {
		this.stockroomProduct = stockroomProduct;
	}

	public void setSupplyChainDefinition(int supplyChainDefinition) {
		this.supplyChainDefinition = supplyChainDefinition;
	}

	public void setSupplyChainPerGradeCategory(int supplyChainPerGradeCategory) {
		this.supplyChainPerGradeCategory = supplyChainPerGradeCategory;
	}

}
