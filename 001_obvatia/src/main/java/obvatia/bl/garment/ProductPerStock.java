/*
 * Carries one product of a stock room for display: its descriptive columns, per-grade stock
 * counts, and the customers and stock definition items it belongs to. A reader fills it through
 * the grid constructor and the setters, and adds customers and item IDs one at a time. The object
 * computes nothing, so every count holds exactly what was last set.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

/**
 * Product Per Stock, a persistent object of the garment area.
 */
public class ProductPerStock extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The counts come in threes, one per grade of garment (New, Used and Defect), for allocations,
	 * available, blocked, picked, truck and transit in and out; each is stored on its own with no
	 * sum between them.
	 */
	private long allocationsDefect;
	private long allocationsNew;
	private long allocationsUsed;
	/**
	 * Set only through setAssignedProduct; none of the boolean flags here is derived from the
	 * counts.
	 */
	private boolean assignedProduct;
	private long availableDefect;
	private long availableNew;
	private long availableUsed;
	private long blockedDefect;
	private long blockedNew;
	private long blockedUsed;
	private String colorCode;
	private String colorDescription;
	/**
	 * Customer columns for a row tied to one customer; they are kept apart from the customers list
	 * below.
	 */
	private long customerID;
	private String customerName;
	private long customerNr;
	/**
	 * customerRelated and notCustomerRelated are quantities, not flags, and both are stored as
	 * given.
	 */
	private long customerRelated;
	private boolean defectItem;
	private String fabricCode;
	private String fabricDescription;
	private boolean model;
	private boolean newGarment;
	private long notCustomerRelated;
	private long pickedDefect;
	private long pickedNew;
	private long pickedUsed;
	private String productCode;
	private String productDescription;
	private long productID;
	/**
	 * Ordered and reserved quantities per grade; the new and used grades also have a plain
	 * quantity in qtyNew and qtyUsed, while the defect grade's stock is in stockDefect.
	 */
	private long qtyDefectOrdered;
	private long qtyDefectReserved;
	private long qtyNew;
	private long qtyNewOrdered;
	private long qtyNewReserved;
	private long qtyUsed;
	private long qtyUsedOrdered;
	private long qtyUsedReserved;
	private long sdiID;
	private String sizeCode;
	private String sizeDescription;
	private long sizeID;
	private long stockDefect;
	private long stockroomID;
	/**
	 * supplier is an object while supplierName and supplierNumber are separate columns; setting
	 * one never updates the others.
	 */
	private Supplier supplier;
	private String supplierName;
	private long supplierNumber;
	private boolean supplyChainDefinition;
	/**
	 * Not computed from the per-grade quantities; it holds whatever the reader sets.
	 */
	private long totalQtyInStock;
	private long transitInDefect;
	private long transitInNew;
	private long transitInUsed;
	private long transitOutDefect;
	private long transitOutNew;
	private long transitOutUsed;
	private long truckDefect;
	private long truckNew;
	private long truckUsed;
	/**
	 * Both lists are created with the object and never replaced, so their getters always return a
	 * list, the same one each time, and changes made through it change this object.
	 */
	private ArrayList customers = new ArrayList();
	private ArrayList stockDefinitionItems = new ArrayList();

	/**
	 * Keeps the ID of an existing row; the other two constructors leave the ID to
	 * PersistentObject's no-argument constructor.
	 */
	public ProductPerStock(long id) {
		super(id);
	}

	/**
	 * A product of the stock room with its descriptive columns, as the stock room grid reads them.
	 */
	public ProductPerStock(long productID, String productCode, String productDescription, boolean model,
			String fabricCode, String fabricDescription, String colorCode, String colorDescription, String supplierName) {
		// Only these nine columns are set here: every count starts at zero, every flag at false,
		// and both lists stay empty until the setters and add methods fill them.
		super();
		this.productID = productID;
		this.productCode = productCode;
		this.productDescription = productDescription;
		this.model = model;
		this.fabricCode = fabricCode;
		this.fabricDescription = fabricDescription;
		this.colorCode = colorCode;
		this.colorDescription = colorDescription;
		this.supplierName = supplierName;
	}

	public ProductPerStock() {
		super();
	}

	public void setAllocationsDefect(long allocationsDefect) {
		this.allocationsDefect = allocationsDefect;
	}

	public void setAllocationsNew(long allocationsNew) {
		this.allocationsNew = allocationsNew;
	}

	public void setAllocationsUsed(long allocationsUsed) {
		this.allocationsUsed = allocationsUsed;
	}

	public void setAssignedProduct(boolean assignedProduct) {
		this.assignedProduct = assignedProduct;
	}

	public void setAvailableDefect(long availableDefect) {
		this.availableDefect = availableDefect;
	}

	public void setAvailableNew(long availableNew) {
		this.availableNew = availableNew;
	}

	public void setAvailableUsed(long availableUsed) {
		this.availableUsed = availableUsed;
	}

	public void setBlockedDefect(long blockedDefect) {
		this.blockedDefect = blockedDefect;
	}

	public void setBlockedNew(long blockedNew) {
		this.blockedNew = blockedNew;
	}

	public void setBlockedUsed(long blockedUsed) {
		this.blockedUsed = blockedUsed;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public void setColorDescription(String colorDescription) {
		this.colorDescription = colorDescription;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNr(long customerNr) {
		this.customerNr = customerNr;
	}

	public void setCustomerRelated(long customerRelated) {
		this.customerRelated = customerRelated;
	}

	public void setDefectItem(boolean defectItem) {
		this.defectItem = defectItem;
	}

	public void setFabricCode(String fabricCode) {
		this.fabricCode = fabricCode;
	}

	public void setFabricDescription(String fabricDescription) {
		this.fabricDescription = fabricDescription;
	}

	public void setModel(boolean model) {
		this.model = model;
	}

	public void setNewGarment(boolean newGarment) {
		this.newGarment = newGarment;
	}

	public void setNotCustomerRelated(long notCustomerRelated) {
		this.notCustomerRelated = notCustomerRelated;
	}

	public void setPickedDefect(long pickedDefect) {
		this.pickedDefect = pickedDefect;
	}

	public void setPickedNew(long pickedNew) {
		this.pickedNew = pickedNew;
	}

	public void setPickedUsed(long pickedUsed) {
		this.pickedUsed = pickedUsed;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setQtyDefectOrdered(long qtyDefectOrdered) {
		this.qtyDefectOrdered = qtyDefectOrdered;
	}

	public void setQtyDefectReserved(long qtyDefectReserved) {
		this.qtyDefectReserved = qtyDefectReserved;
	}

	public void setQtyNew(long qtyNew) {
		this.qtyNew = qtyNew;
	}

	public void setQtyNewOrdered(long qtyNewOrdered) {
		this.qtyNewOrdered = qtyNewOrdered;
	}

	public void setQtyNewReserved(long qtyNewReserved) {
		this.qtyNewReserved = qtyNewReserved;
	}

	public void setQtyUsed(long qtyUsed) {
		this.qtyUsed = qtyUsed;
	}

	public void setQtyUsedOrdered(long qtyUsedOrdered) {
		this.qtyUsedOrdered = qtyUsedOrdered;
	}

	public void setQtyUsedReserved(long qtyUsedReserved) {
		this.qtyUsedReserved = qtyUsedReserved;
	}

	public void setSdiID(long sdiID) {
		this.sdiID = sdiID;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public void setStockDefect(long stockDefect) {
		this.stockDefect = stockDefect;
	}

	public void setStockroomID(long stockroomID) {
		this.stockroomID = stockroomID;
	}

	/**
	 * Returns the stored reference, which is null until setSupplier is called.
	 */
	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public void setSupplierNumber(long supplierNumber) {
		this.supplierNumber = supplierNumber;
	}

	public void setSupplyChainDefinition(boolean supplyChainDefinition) {
		this.supplyChainDefinition = supplyChainDefinition;
	}

	public void setTotalQtyInStock(long totalQtyInStock) {
		this.totalQtyInStock = totalQtyInStock;
	}

	public void setTransitInDefect(long transitInDefect) {
		this.transitInDefect = transitInDefect;
	}

	public void setTransitInNew(long transitInNew) {
		this.transitInNew = transitInNew;
	}

	public void setTransitInUsed(long transitInUsed) {
		this.transitInUsed = transitInUsed;
	}

	public void setTransitOutDefect(long transitOutDefect) {
		this.transitOutDefect = transitOutDefect;
	}

	public void setTransitOutNew(long transitOutNew) {
		this.transitOutNew = transitOutNew;
	}

	public void setTransitOutUsed(long transitOutUsed) {
		this.transitOutUsed = transitOutUsed;
	}

	public void setTruckDefect(long truckDefect) {
		this.truckDefect = truckDefect;
	}

	public void setTruckNew(long truckNew) {
		this.truckNew = truckNew;
	}

	public void setTruckUsed(long truckUsed) {
		this.truckUsed = truckUsed;
	}

	/**
	 * Appends without checking for duplicates or null, so the same customer can appear twice.
	 */
	public void addCustomer(Customer customer) {
		customers.add(customer);
	}

	public ArrayList getCustomers() {
		return customers;
	}

	/**
	 * The ID is boxed as a Long, so readers of getStockDefinitionItems get Long elements;
	 * duplicates are kept.
	 */
	public void addStockDefinitionItem(long stockDefinitionItemID) {
		stockDefinitionItems.add(Long.valueOf(stockDefinitionItemID));
	}

	public ArrayList getStockDefinitionItems() {
		return stockDefinitionItems;
	}
}
