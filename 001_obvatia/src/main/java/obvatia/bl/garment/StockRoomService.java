/*
 * Books stock in three levels, each needing the one above: a stock definition per item (stock
 * room, product, size, owner), a reservation row per quality grade under it holding grade totals,
 * and a quantity row per location under that. Each change can be recorded as a stock transaction
 * linked to a work order, purchase order or packing note line, and FIFO rows track value.
 * receive() creates missing levels, adds quantities and writes movement, order link and history;
 * its public callers then update the purchase order and any stock transfer. Available stock and
 * the internal supply chain are read with SQL on the caller's connection.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.GenericService;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.dal.DbUtils;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.bl.product.Modification;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDPackingNoteStockTransaction;
import obvatia.dal.garment.IPDPurchaseOrderStockTransaction;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.session.AppServer;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockValueFifo;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.garment.IPDSupplyChainRules;
import java.util.HashSet;

/**
 * Stock bookings inside a caller's transaction: the stock definition of a product and size in a
 * stock room, its reservation row per quality grade, the quantities per location and the stock
 * transactions that record each movement. The caller commits.
 */
@Service
public class StockRoomService extends GenericService {
	// DAL accessors
	private IPDStockRoom pdStockRoom;

	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;

	/**
	 * Besides looking up and creating rows, this accessor holds the reservation row's own
	 * non-unique total, which is read with load and written whole with updateQtyNONUnique.
	 */
	private IPDStockReservationPerGrade pdStockReservationPerGrade;

	/**
	 * Location-level rows, each holding the unique, with-modification and non-unique counts of one
	 * reservation row at one location.
	 */
	private IPDStockQuantity pdStockQuantity;

	private IPDStockTransaction pdStockTransaction;

	private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

	private IPDStockValueFifo pdStockValueFifo;

	private IPDPurchaseOrderStockTransaction pdPurchaseOrderStockTransaction;

	private IPDPackingNoteStockTransaction pdPackingNoteStockTransaction;

	private IPDQualityGrade pdQualityGrade;

	private IPDPurchaseOrderLine pdPurchaseOrderLine;

	private IPDCurrency pdCurrency;

	private IPDCountry pdCountry;

	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

	private IPDStockRoomLocation pdStockRoomLocation;

	private IPDReceiveInStockHistory pdReceiveInStockHistory;

	private IPDReasonCode pdReasonCode;

	private IPDStockTransferHeader pdStockTransferHeader;

	/**
	 * The ID of the stock definition of the product and size in the stock room (customer owned
	 * or not, for the customer or -1), created when it does not exist yet and create is set.
	 * Returns -1 when it does not exist and is not created.
	 */
	public long createOrGetStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID,
			long customerID, boolean customerOwned, boolean create) throws ServerArchipelException {
		// Passes -1 as the default supplier, so a definition created through this overload gets
		// none.
		return createOrGetStockDefinitionPerItem(trans, stockRoomID, productID, sizeID, customerID, customerOwned, create, -1);
	}

	/**
	 * As above; a new stock definition gets the default supplier when one is given (> 0).
	 */
	public long createOrGetStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID,
			long customerID, boolean customerOwned, boolean create, long defaultSupplierID) throws ServerArchipelException {
		// The lookup keys on stock room, product, size, ownership and customer; a row whose ID is
		// not above 0 counts as missing.
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(trans, stockRoomID,
				productID, sizeID, customerOwned, customerID);
		if (sdi != null && sdi.getID() > 0) {
			return sdi.getID();
		}
		// Without create the caller gets -1 and must test for it; getStockReservationPerGradeID
		// does so before going a level down.
		if (!create) {
			return -1;
		}
		sdi = new StockDefinitionPerItem();
		// The new definition references stock room, product and size by ID only; none of them is
		// loaded or checked here.
		sdi.setStockRoom(new StockRoom(stockRoomID));
		sdi.setProduct(new Product(productID));
		sdi.setSizeDefinition(new SizeDefinition(sizeID));
		sdi.setCustomerOwned(customerOwned);
		// A customer ID of 0 or below leaves the customer empty, which is the general stock that
		// getAvailableStock matches with CUSTOMER_ID is null.
		sdi.setCustomer((customerID > 0) ? new Customer(customerID) : null);
		if (defaultSupplierID > 0) {
			sdi.setDefaultSupplier(new Supplier(defaultSupplierID));
		}
		return pdStockDefinitionPerItem.create(trans, sdi);
	}

	/**
	 * The ID of the reservation row of the stock definition for the quality grade, created when
	 * it does not exist yet and create is set; -1 otherwise.
	 */
	public long createOrGetStockReservationPerGrade(Transaction trans, long stockDefinitionPerItemID, long qualityGradeID,
			boolean create) throws ServerArchipelException {
		// Same pattern one level down: keyed by definition and grade, an ID of 0 or below means
		// missing, and -1 comes back when nothing is created.
		StockReservationPerGrade srpg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans,
				stockDefinitionPerItemID, qualityGradeID);
		if (srpg != null && srpg.getID() > 0) {
			return srpg.getID();
		}
		if (!create) {
			return -1;
		}
		srpg = new StockReservationPerGrade();
		srpg.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
		srpg.setQualityGrade(new QualityGrade(qualityGradeID));
		return pdStockReservationPerGrade.create(trans, srpg);
	}

	/**
	 * Adds unique items to the quantity of the reservation row at the location (a row is created
	 * for the first ones); items with modifications are also counted apart. Returns the row's ID.
	 */
	public long createOrStoreStockQuantity(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID,
			int quantity, boolean withoutModifications) throws ServerArchipelException {
		// There is one row per reservation and location; a missing row is built in memory with
		// zero counts before the quantity is added.
		StockQuantity sq = pdStockQuantity.getStockQuantity(trans, stockReservationPerGradeID, stockRoomLocationID);
		boolean isNew = (sq == null);
		if (isNew) {
			sq = newStockQuantity(stockReservationPerGradeID, stockRoomLocationID);
		}
		// The quantity may be negative, since updateStockInfoForUniqueItem passes -1 to take an
		// item out; the sum is stored as it comes, so 3 becomes 2.
		sq.setQtyUnique(sq.getQtyUnique() + quantity);
		// A modified item counts in both totals, so removing one lowers qtyUnique and
		// qtyUniqueWithModifications by one each; getAvailableStock subtracts the second from the
		// first to get plain unique stock.
		if (!withoutModifications) {
			sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() + quantity);
		}
		// A new row returns the ID from create; an existing row is stored and keeps its own ID.
		if (isNew) {
			return pdStockQuantity.create(trans, sq);
		}
		pdStockQuantity.store(trans, sq);
		return sq.getID();
	}

	/**
	 * Adds items without an ID code to the quantity of the reservation row at the location; a
	 * row is created for the first ones when create is set.
	 */
	public void createOrStoreStockQuantityNonUnique(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID,
			int quantity, boolean create) throws ServerArchipelException {
		StockQuantity sq = pdStockQuantity.getStockQuantity(trans, stockReservationPerGradeID, stockRoomLocationID);
		if (sq == null) {
			// Without create the call has no effect when the location has no row yet.
			if (!create) {
				return;
			}
			sq = newStockQuantity(stockReservationPerGradeID, stockRoomLocationID);
			// The first quantity is taken as is, negative included, because
			// correctStockReservation can pass a difference below zero.
			sq.setQtyNonUnique(quantity);
			pdStockQuantity.create(trans, sq);
			return;
		}
		// Adds to the stored count, so 10 plus -4 stores 6.
		sq.setQtyNonUnique(sq.getQtyNonUnique() + quantity);
		pdStockQuantity.store(trans, sq);
	}

	/**
	 * The row references reservation and location by ID only; its counts start at their defaults.
	 */
	private StockQuantity newStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) {
		StockQuantity sq = new StockQuantity();
		sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
		return sq;
	}

	/**
	 * Records a stock movement of the reservation row today and returns its ID.
	 */
	public long createOrStoreStockTransaction(Transaction trans, long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean uniqueStock, long transactionTypeID) throws ServerArchipelException {
		// One clock reading feeds both date and timestamp so they name the same moment; both
		// locations are passed as -1.
		long now = System.currentTimeMillis();
		return createOrStoreStockTransaction(trans, stockReservationPerGradeID, reasonCodeID, quantity, uniqueStock, transactionTypeID,
				false, new Date(now), new Timestamp(now), -1L, -1L);
	}

	/**
	 * Records a stock movement of the reservation row at the given date and time, from the given
	 * location (or -1), and returns its ID. A delayed movement is booked later.
	 */
	public long createOrStoreStockTransaction(Transaction trans, long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean uniqueStock, long transactionTypeID, boolean delayed, Date transactionDate, Timestamp transactionTimestamp,
			long fromStockRoomLocationID, long toStockRoomLocationID) throws ServerArchipelException {
		StockTransaction st = new StockTransaction();
		st.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		// A reason code ID of 0 or below is stored as no reason code.
		st.setReasoncode((reasonCodeID > 0) ? new ReasonCode(reasonCodeID) : null);
		// The cast keeps only the low 32 bits, so a long outside the int range is stored wrapped.
		st.setQuantity((int) quantity);
		st.setUniqueStock(uniqueStock);
		st.setTransactionType(new TransactionType(transactionTypeID));
		st.setDelayed(Boolean.valueOf(delayed));
		st.setTransactionDate(transactionDate);
		st.setTransactionTimestamp(transactionTimestamp);
		// A from-location ID of 0 or below is stored as no location.
		st.setFromStockRoomLocation((fromStockRoomLocationID > 0) ? new StockRoomLocation(fromStockRoomLocationID) : null);
		return pdStockTransaction.create(trans, st);
	}

	/**
	 * Links a stock movement to the work order line it was made for.
	 */
	public void createOrStoreWorkOrderStockTransaction(Transaction trans, long stockTransactionID, long workOrderLineID, long quantity)
			throws ServerArchipelException {
		// The link references the movement and the work order line by ID only, and neither is
		// loaded or checked; the quantity is cast to int as in the movement.
		WorkOrderStockTransaction wst = new WorkOrderStockTransaction();
		wst.setStockTransaction(new StockTransaction(stockTransactionID));
		wst.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
		wst.setQuantity((int) quantity);
		pdWorkOrderStockTransaction.create(trans, wst);
	}

	/**
	 * Writes the FIFO value row: a new one is created, an existing one updated.
	 */
	public void createOrStoreStockValueFifo(Transaction trans, StockValueFifo svf) throws ServerArchipelException {
		// An ID above 0 marks a row already in the table, which is updated; any other ID inserts a
		// new row.
		if (svf.getID() > 0) {
			pdStockValueFifo.store(trans, svf);
		} else {
			pdStockValueFifo.create(trans, svf);
		}
	}

	/**
	 * The stock room with the highest priority for the session's business unit.
	 */
	public StockRoom getStockRoomHighestPriority(Transaction trans) throws ServerArchipelException {
		// Needs a session with a current business unit; the DAL makes the choice among the stock
		// rooms.
		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(trans, getSession().getCurrentBusinessUnit().getID());
	}

	/**
	 * Records a stock movement with the document it was booked for (origin type and number, the
	 * prefix of the document number), the valuation method and price of the stock at the time and
	 * the line of the document (-1 for none); returns its ID.
	 */
	public long createOrStoreStockTransaction(Transaction trans, long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean uniqueStock, long transactionTypeID, boolean delayed, Date transactionDate, Timestamp transactionTimestamp,
			long fromStockRoomLocationID, long toStockRoomLocationID, int origin, long originID, String documentNumberPrefix,
			int stockValuationMethod, double calculationPrice, long documentLineID) throws ServerArchipelException {
		// The full constructor sets the document fields in one step; a document line ID of 0 or
		// below becomes null, and the quantity is cast to int.
		StockTransaction st = new StockTransaction(stockReservationPerGradeID, transactionDate, reasonCodeID, transactionTypeID, uniqueStock,
				transactionTimestamp, fromStockRoomLocationID, toStockRoomLocationID, origin, originID, documentNumberPrefix, stockValuationMethod,
				calculationPrice, documentLineID > 0 ? Long.valueOf(documentLineID) : null, (int) quantity);
		// Delayed is not among the constructor's arguments, so it is set afterwards, before the
		// create.
		st.setDelayed(Boolean.valueOf(delayed));
		return pdStockTransaction.create(trans, st);
	}

	/**
	 * Links a stock movement to the purchase order line it received (or returned) goods for.
	 */
	public void createOrStorePurchaseOrderStockTransaction(Transaction trans, long stockTransactionID, long purchaseOrderLineID, int quantity,
			String supplierDelNoteNumber) throws ServerArchipelException {
		PurchaseOrderStockTransaction post = new PurchaseOrderStockTransaction();
		post.setStockTransaction(new StockTransaction(stockTransactionID));
		post.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
		post.setQuantity(quantity);
		// The supplier delivery note number is stored with the link as given, null included.
		post.setSupplierDelNoteNumber(supplierDelNoteNumber);
		pdPurchaseOrderStockTransaction.create(trans, post);
	}

	/**
	 * Links a stock movement to the packing note line whose goods it took from stock.
	 */
	public void createPackingNoteStockTrans(Transaction trans, long stockTransactionID, PackingNoteLine packingNoteLine, int quantity)
			throws ServerArchipelException {
		PackingNoteStockTransaction pnst = new PackingNoteStockTransaction();
		pnst.setStockTransaction(new StockTransaction(stockTransactionID));
		// Unlike the other links, the packing note line is stored as the object passed in, not
		// rebuilt from an ID.
		pnst.setPackingNoteLine(packingNoteLine);
		pnst.setQuantity(quantity);
		pdPackingNoteStockTransaction.create(trans, pnst);
	}

	/**
	 * The reservation row of the product and size in the stock room (of the customer or not) for
	 * the quality grade; null when there is none.
	 */
	public StockReservationPerGrade getStockReservationPerGrade(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, long qualityGradeID) throws ServerArchipelException {
		// The DAL takes ownership before customer, the reverse of this method's arguments; keep
		// that order when changing either signature.
		return (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, stockRoomID, productID, sizeDefinitionID,
				customerOwned, customerID, qualityGradeID);
	}

	/**
	 * The reservation row of the product and size in the stock room for new garments (the new
	 * garment grade of the highest priority); null when there is none.
	 */
	public StockReservationPerGrade findStockReservationPerGrade(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned) throws ServerArchipelException {
		// When there is no such grade the method returns null here without reading any reservation
		// row.
		QualityGrade newGarment = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
		if (newGarment == null) {
			return null;
		}
		StockReservationPerGrade srg = getStockReservationPerGrade(trans, stockRoomID, productID, sizeDefinitionID, customerID, customerOwned,
				newGarment.getID());
		if (srg != null) {
			// The grade found is put on the returned row so callers get its fields without loading
			// it again.
			srg.setQualityGrade(newGarment);
		}
		return srg;
	}

	/**
	 * The stock room with the highest priority for the business unit.
	 */
	public StockRoom getStockRoomHighestPriorityForBU(Transaction trans, long businessUnitID) throws ServerArchipelException {
		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(trans, businessUnitID);
	}

	/**
	 * The items without an ID code of the reservation row over all its locations.
	 */
	public long getSumQtyNonUnique(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
		return pdStockQuantity.getSumQtyNonUnique(trans, stockReservationPerGradeID);
	}

	/**
	 * Whether items without an ID code are counted per stock room location (plant setting).
	 */
	public boolean isStoreNonUniquePerLocation() throws ServerArchipelException {
		// Read per plant of the session's business unit under the key shown; the session must have
		// a current business unit.
		return AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "STORENONUNIQUEPERLOCATION");
	}

	/**
	 * Creates the stock definitions and returns their IDs.
	 */
	public ArrayList<Long> insertStockDefinitionPerItems(Transaction trans, ArrayList stockDefinitions) throws ServerArchipelException {
		// IDs come back in the order of the input; a null list gives an empty result, and an
		// element that is not a StockDefinitionPerItem fails with a ClassCastException.
		ArrayList<Long> ids = new ArrayList<Long>();
		if (stockDefinitions != null) {
			for (Object o : stockDefinitions) {
				ids.add(Long.valueOf(pdStockDefinitionPerItem.create(trans, (StockDefinitionPerItem) o)));
			}
		}
		return ids;
	}

	/**
	 * Stores the stock definitions; with a supplier given (> 0) it becomes their default supplier.
	 */
	public void updateStockDefinitionItems(Transaction trans, long supplierID, ArrayList stockDefinitions) throws ServerArchipelException {
		// A null list does nothing. With a supplier of 0 or below, each definition keeps the
		// default supplier it already has and is still stored.
		if (stockDefinitions == null) {
			return;
		}
		for (Object o : stockDefinitions) {
			StockDefinitionPerItem sdi = (StockDefinitionPerItem) o;
			if (supplierID > 0) {
				sdi.setDefaultSupplier(new Supplier(supplierID));
			}
			pdStockDefinitionPerItem.store(trans, sdi);
		}
	}

	/**
	 * A value in the currency of the plant: converted from the given currency through the
	 * exchange rates of both.
	 */
	public double convertToPlantCurrency(Transaction trans, double value, Currency currency) throws ServerArchipelException {
		// Worked example: 100 in a currency at rate 1.2, with a plant currency at rate 0.8, gives
		// 100 × 1.2 / 0.8 = 150.
		Country country = getSession().getCurrentBusinessUnit().getPlant().getCountry();
		// Without a currency or a plant country the value is returned unconverted.
		if (currency == null || country == null) {
			return value;
		}
		// The country's default currency is loaded only when it is missing, so a country that is
		// already loaded is not read again.
		if (country.getDefaultCurrency() == null) {
			pdCountry.loadInfo(trans, country);
		}
		Currency plantCurrency = country.getDefaultCurrency();
		// Equal currency IDs need no conversion.
		if (plantCurrency == null || plantCurrency.getID() == currency.getID()) {
			return value;
		}
		// A rate of 0 is taken as not loaded yet; if the source currency still has rate 0 after
		// loading, the result is 0.
		if (currency.getExchangeRate() == 0) {
			pdCurrency.loadInfo(trans, currency);
		}
		if (plantCurrency.getExchangeRate() == 0) {
			pdCurrency.loadInfo(trans, plantCurrency);
		}
		// A plant rate that is still 0 after loading returns the value unchanged instead of
		// dividing by zero.
		if (plantCurrency.getExchangeRate() == 0) {
			return value;
		}
		return value * currency.getExchangeRate() / plantCurrency.getExchangeRate();
	}

	/**
	 * The value of one piece of the stock definition: the price of its last purchase order line
	 * (in the currency of the default supplier).
	 */
	public double getPieceValue(Transaction trans, StockDefinitionPerItem sdi) throws ServerArchipelException {
		// A missing product or size means the definition was built from an ID alone, so it is
		// loaded first; sdi itself must not be null.
		if (sdi.getProduct() == null || sdi.getSizeDefinition() == null) {
			pdStockDefinitionPerItem.loadInfo(trans, sdi);
		}
		// The price is looked up by product and size only, not by the stock room or owner of the
		// definition.
		return pdStockDefinitionPerItem.getLastPurchasePrice(trans, sdi.getProduct().getID(), sdi.getSizeDefinition().getID());
	}

	/**
	 * Takes quantity out of the FIFO valuation of the reservation row: the oldest receptions
	 * still in stock are used first, and a row records the outgoing quantity at the value of the
	 * receptions it came from (origin: where the goods went; the note number when known).
	 */
	public void decreaseStockValueFifo(Transaction trans, StockReservationPerGrade srg, int quantity, int origin, ArrayList scheduleLines,
			Long noteNumber) throws ServerArchipelException {
		// Zero or a negative quantity leaves the FIFO rows untouched and writes no outgoing row.
		if (quantity <= 0) {
			return;
		}
		long toTake = quantity;
		double value = 0;
		// Layers are taken in the order the DAL returns them. Worked example: taking 5 from layers
		// of 3 at 10 and 4 at 12 empties the first (30), takes 2 of the second (24) and leaves it
		// with 2, so value is 54.
		for (Object o : pdStockValueFifo.getOpenFifoLayers(trans, srg.getID())) {
			if (toTake <= 0) {
				break;
			}
			StockValueFifo layer = (StockValueFifo) o;
			// Each open layer gives at most what it still holds, and it is stored at once with its
			// new remaining quantity.
			long taken = Math.min(toTake, layer.getQtyActualStock());
			layer.setQtyActualStock(layer.getQtyActualStock() - taken);
			pdStockValueFifo.store(trans, layer);
			value += taken * layer.getPieceValue();
			toTake -= taken;
		}
		// taken is the part the layers covered; it is below quantity when they hold too little.
		long taken = quantity - toTake;
		StockValueFifo out = new StockValueFifo();
		out.setStockReservationPerGrade(srg);
		out.setTransactionDate(new Date(System.currentTimeMillis()));
		out.setTransactionType(2);
		out.setOrigin(origin);
		// The outgoing row always records the full quantity asked, as a negative number, even when
		// the layers covered less.
		out.setQuantity(-quantity);
		out.setQtyActualStock(0);
		// The piece value is the average over what was covered: 54 / 5 = 10.8 in the example
		// above. With 5 asked but only 3 at 10 in stock it is 10, and with no layers at all it is
		// 0.
		out.setPieceValue(taken > 0 ? value / taken : 0);
		// The note number is kept as text in the remark, and the remark is null when no number is
		// given.
		out.setRemark(noteNumber != null ? String.valueOf(noteNumber) : null);
		pdStockValueFifo.create(trans, out);
	}

	/**
	 * Receives garments of a purchase order line into the stock room: with an ID code one
	 * garment, otherwise the quantities given per location (-1 for none). The stock, its
	 * reservation row, the movement (type 1000 for new garments, 1001 for others), the reception
	 * history, the received quantity of the line and the status of the order are updated.
	 * Returns the labels to print.
	 */
	public ArrayList receiveItemIntoStockPO(Transaction trans, boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID,
			long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, long customerID,
			ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, LabelLayout labelLayout, long supplierID,
			boolean recordPasiveStock, long purchaseOrderID, long lineID, boolean isUpdatingTransferStock, String lotNumber,
			String supplierDelNoteNumber) throws ServerArchipelException {
		// Delegates with multiRead set to true.
		return receiveItemIntoStockPO(trans, forUnique, isGenerate, primaryID, uniqueItemID, stockRoomID, productID, sizeDefinitionID, qualityGradeID,
				reasonCodeID, customerOwned, customerID, stockRoomLocations, quantities, isTemporaryID, labelLayout, supplierID, recordPasiveStock,
				purchaseOrderID, lineID, isUpdatingTransferStock, lotNumber, supplierDelNoteNumber, true);
	}

	/**
	 * The same, for one of a series of ID codes read at once (multiRead).
	 */
	public ArrayList receiveItemIntoStockPO(Transaction trans, boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID,
			long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, long customerID,
			ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, LabelLayout labelLayout, long supplierID,
			boolean recordPasiveStock, long purchaseOrderID, long lineID, boolean isUpdatingTransferStock, String lotNumber,
			String supplierDelNoteNumber, boolean multiRead) throws ServerArchipelException {
		// The grade is loaded because its new garment flag picks the transaction type and its
		// valuation method goes onto each movement.
		QualityGrade grade = new QualityGrade(qualityGradeID);
		pdQualityGrade.loadInfo(trans, grade);
		PurchaseOrderHeader poh = new PurchaseOrderHeader(purchaseOrderID);
		// The header is loaded so receive can put the order number and type on the movements and
		// the history.
		pdPurchaseOrderHeader.loadInfo(trans, poh);
		String transType = grade.isNewGarment() ? "1000" : "1001";
		// Age and washes are 0 for a purchase order reception. The header is always passed, so
		// every location gets an order link when lineID is above 0.
		ArrayList printQueues = receive(trans, forUnique, primaryID, uniqueItemID, stockRoomID, productID, sizeDefinitionID, grade, 0, 0, reasonCodeID,
				customerOwned, customerID, stockRoomLocations, quantities, supplierID, transType, poh, lineID, lotNumber, supplierDelNoteNumber);
		// The order status is updated once, after all locations are booked, so it sees the whole
		// reception.
		new ReceiveItemsInStockProcessing(getSession()).updatePOForReceiveItemIntoStockPO(trans, poh, 0);
		if (isUpdatingTransferStock) {
			// The transfer is found through the purchase order ID; passing line -1 makes the
			// transfer match by product, size and grade.
			acceptOnTransfer(trans, forUnique, primaryID, quantities, pdStockTransferHeader.getStockTransferHeaderID(trans, purchaseOrderID), -1L, productID,
					sizeDefinitionID, grade);
		}
		return printQueues;
	}

	/**
	 * Receives garments into the stock room without a purchase order (returned, found or
	 * transferred stock), booked with the transaction type given; a reception for a purchase
	 * order line is booked on it as well.
	 */
	public ArrayList<PrintQueue> receiveItemIntoStock(Transaction trans, boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID,
			long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID,
			boolean customerOwned, long customerRelatedID, ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID,
			Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout, long stockTransferHeaderID,
			boolean isUpdatingTransferStock, PurchaseOrderHeader purchaseOrderHeader, boolean writeHistory, long purchaseOrderID,
			long purchaseOrderLineID, double purchasePrice, String transType, long supplierID, boolean recordPassiveStock, String lotNumber,
			long stockTransferLineID, String supplierDelNoteNumber, String remark, boolean updatePurchaseOrderStatus) throws ServerArchipelException {
		QualityGrade grade = new QualityGrade(qualityGradeID);
		pdQualityGrade.loadInfo(trans, grade);
		// A header passed in is used as is; otherwise one is loaded, but only for a purchase order
		// ID above 0.
		PurchaseOrderHeader poh = purchaseOrderHeader;
		if (poh == null && purchaseOrderID > 0) {
			poh = new PurchaseOrderHeader(purchaseOrderID);
			pdPurchaseOrderHeader.loadInfo(trans, poh);
		}
		// With writeHistory false, receive gets no header, so the movements carry document type 0
		// and number 0 and no order line link is made; the order status can still be updated
		// below.
		ArrayList printQueues = receive(trans, forUnique, primaryID, uniqueItemID, stockRoomID, productID, sizeDefinitionID, grade, ageInWeeks,
				noOfWashes, reasonCodeID, customerOwned, customerRelatedID, stockRoomLocations, quantities, supplierID, transType, writeHistory ? poh : null,
				purchaseOrderLineID, lotNumber, supplierDelNoteNumber);
		// The status is updated only for a known order and only when the caller asks for it.
		if (poh != null && updatePurchaseOrderStatus) {
			new ReceiveItemsInStockProcessing(getSession()).updatePOForReceiveItemIntoStockPO(trans, poh, 0);
		}
		if (isUpdatingTransferStock) {
			acceptOnTransfer(trans, forUnique, primaryID, quantities, stockTransferHeaderID, stockTransferLineID, productID, sizeDefinitionID, grade);
		}
		return printQueues;
	}

	/**
	 * The garments received of a transfer of stock are accepted on its line (by its key, or by product,
	 * size and grade within the transfer); the transfer is accepted once its lines have taken all that was
	 * shipped.
	 */
	private void acceptOnTransfer(Transaction trans, boolean forUnique, String primaryID, ArrayList quantities, long stockTransferHeaderID,
			long stockTransferLineID, long productID, long sizeDefinitionID, QualityGrade grade) throws ServerArchipelException {
		// A unique item counts as 1; otherwise the quantities per location are summed, so 3, 0 and
		// 2 give 5, and a null list gives 0.
		int received = forUnique ? 1 : 0;
		for (int i = 0; !forUnique && quantities != null && i < quantities.size(); i++) {
			received += ((Number) quantities.get(i)).intValue();
		}
		// The helper returns whether the transfer took the received quantity. Only then is the
		// header's received quantity updated; otherwise the failure handling for the transfer
		// runs.
		if (new StockTransferHelper(getSession()).updateTransferStock(trans, received, stockTransferLineID, productID, sizeDefinitionID, grade.getID(),
				stockTransferHeaderID, primaryID, forUnique, true, false, false, false)) {
			pdStockTransferHeader.updateQuantityReceivedForSDOPush(trans, stockTransferHeaderID);
		} else {
			new ReceiveItemsInStockProcessing(getSession()).handleFailureForStockTransfer(trans, stockTransferHeaderID, grade);
		}
	}

	private ArrayList receive(Transaction trans, boolean forUnique, String primaryID, long uniqueItemID, long stockRoomID, long productID,
			long sizeDefinitionID, QualityGrade grade, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerID,
			ArrayList stockRoomLocations, ArrayList quantities, long supplierID, String transType, PurchaseOrderHeader poh, long lineID,
			String lotNumber, String supplierDelNoteNumber) throws ServerArchipelException {
		// The definition and the reservation row are created when missing, in this order because
		// the reservation needs the definition's ID. The supplier becomes the default supplier
		// only of a newly created definition.
		long sdiID = createOrGetStockDefinitionPerItem(trans, stockRoomID, productID, sizeDefinitionID, customerID, customerOwned, true, supplierID);
		long srgID = createOrGetStockReservationPerGrade(trans, sdiID, grade.getID(), true);
		// The transaction type code is turned into its ID for the session's locale.
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID(transType, getSession().getLocale());
		// No header gives document type 0; a header with purchase order type 0 gives 2, and any
		// other type gives 1.
		int documentType = (poh == null) ? 0 : (poh.getPurchaseorderType() == 0 ? 2 : 1);
		long documentNumber = (poh == null) ? 0 : poh.getPurchaseOrderNumber();
		// A unique item makes one pass with quantity 1; otherwise there is one pass per entry of
		// quantities, and none for a null list.
		int locations = forUnique ? 1 : (quantities == null ? 0 : quantities.size());
		for (int i = 0; i < locations; i++) {
			int quantity = forUnique ? 1 : ((Number) quantities.get(i)).intValue();
			// Locations are read from the parallel list at the same index; a shorter or null list
			// leaves the location at -1.
			long locationID = (stockRoomLocations != null && stockRoomLocations.size() > i) ? ((Number) stockRoomLocations.get(i)).longValue() : -1L;
			// A zero quantity is skipped entirely, so that location gets no stock, movement, order
			// update or history.
			if (quantity == 0) {
				continue;
			}
			if (forUnique) {
				// A received unique item is counted as an item without modifications.
				createOrStoreStockQuantity(trans, srgID, locationID, quantity, true);
			} else {
				// Non-unique stock changes in two places: the location row and the reservation
				// row's own total.
				createOrStoreStockQuantityNonUnique(trans, srgID, locationID, quantity, true);
				StockReservationPerGrade stored = new StockReservationPerGrade(srgID);
				pdStockReservationPerGrade.load(trans, stored);
				// updateQtyNONUnique sets the total rather than adding to it, so the stored total
				// is reloaded and increased: 10 stored and 4 received gives 14.
				pdStockReservationPerGrade.updateQtyNONUnique(trans, srgID, (int) (stored.getQtyNonUnique() + quantity));
			}
			// valued before the movement, as the check-in of a purchase order values it (CheckInItemsFromPOProcessing.createStockTransaction)
			ProductSizeQuality psq = new ProductSizeQuality();
			psq.setStockReservationPerGrade_ID(srgID);
			ArrayList pvList = new ArrayList();
			pvList.add(psq);
			// The calculation price is asked for this one reservation row only.
			double calculationPrice = pdStockRoom.getProductValue(trans, pvList, -1L, true).getCalculationPrice();
			// One clock reading serves the movement's date and timestamp and the history's receive
			// date.
			long time = System.currentTimeMillis();
			// The stock arrives at the location, so only the to location is set; the document
			// number prefix stays null.
			long stockTransactionID = createOrStoreStockTransaction(trans, srgID, reasonCodeID, quantity, forUnique, transactionTypeID, false, new Date(time),
					new Timestamp(time), -1L, locationID, documentType, documentNumber, null, grade.getStockValuationMethod(), calculationPrice, lineID);
			// Only a reception with both a header and a line is booked on the purchase order.
			if (poh != null && lineID > 0) {
				createOrStorePurchaseOrderStockTransaction(trans, stockTransactionID, lineID, quantity, supplierDelNoteNumber);
				PurchaseOrderLine pol = new PurchaseOrderLine(lineID);
				// The line is loaded before updateQuantity, so open is computed from the
				// quantities as they stood before this reception.
				pdPurchaseOrderLine.loadInfo(trans, pol);
				// the ordered quantity on the reservation row goes down by what was still open
				int open = Math.max(0, pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityReceived());
				pdPurchaseOrderLine.updateQuantity(trans, lineID, "quantityReceived", quantity);
				long orderedSrgID = srgID;
				// When the line was ordered in another grade, its ordered quantity sits on the
				// reservation row of that grade, which is created here if it is missing.
				if (pol.getQualityGrade() != null && pol.getQualityGrade().getID() != grade.getID()) {
					orderedSrgID = createOrGetStockReservationPerGrade(trans, sdiID, pol.getQualityGrade().getID(), true);
				}
				// Worked example: ordered 10, cancelled 1 and received 6 leave 3 open; a reception
				// of 5 lowers the ordered quantity by min(3, 5) = 3, so an over-delivery never
				// lowers it by more than was open.
				pdStockReservationPerGrade.updateQtyOrdered(trans, orderedSrgID, Math.min(open, quantity), forUnique);
				// FIFO valuation uses the line's purchase price and the order's currency, or -1
				// when the order has none.
				new ReceiveItemsInStockProcessing(getSession()).processingForFIFOValuation(trans, customerOwned, quantity, null, documentNumber,
						pol.getPurchasePrice(), poh.getCurrency() != null ? poh.getCurrency().getID() : -1L, sdiID, new StockReservationPerGrade(srgID), grade);
			}
			StockRoomLocation location = new StockRoomLocation(locationID);
			// Only a real location is loaded; with -1 the codes in the history stay null and no
			// location is linked.
			if (locationID > 0) {
				pdStockRoomLocation.loadInfo(trans, location);
			}
			// One history row is written per location pass, carrying that pass's quantity and the
			// order number, which is 0 without a header.
			ReceiveInStockHistory history = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(), new StockRoom(stockRoomID),
					reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null, customerID > 0 ? new Customer(customerID) : null, new Product(productID),
					new SizeDefinition(sizeDefinitionID), grade, customerOwned, ageInWeeks, noOfWashes, quantity, documentNumber);
			// The primary ID is recorded only for a unique item.
			history.setPrimaryId(forUnique ? primaryID : null);
			history.setLotNumber(lotNumber);
			history.setWorkstationCode(getSession().getWorkstationCode());
			history.setSupplierDelNoteNumber(supplierDelNoteNumber);
			history.setRowCode(location.getRowCode());
			history.setLocationCode(location.getLocationCode());
			history.setAreaCode(location.getAreaCode());
			history.setStockRoomLocation(locationID > 0 ? location : null);
			history.setTransactionType(new TransactionType(transactionTypeID));
			history.setPurchaseOrderHeader(poh);
			history.setPurchaseOrderLine(lineID > 0 ? new PurchaseOrderLine(lineID) : null);
			history.setStockReservationPerGrade(new StockReservationPerGrade(srgID));
			history.setReceiveDate(new Timestamp(time));
			history.setCheckedOutCompletely(0);
			pdReceiveInStockHistory.create(trans, history);
		}
		// Every path returns a new empty list, and that list is what both public receive methods
		// hand back.
		return new ArrayList();
	}

	/**
	 * Items without an ID code of new garments of the product and size in the stock room (general
	 * stock) taken out (negative quantity) or brought back by a delivery or packing note: the
	 * stock of the reservation row changes, and a movement (type 50, sold from stock) records it
	 * with the note number and, for a packing note line, its link to the line.
	 */
	public void updateNonUniqueStockForNEW(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, int quantity, long noteNumber,
			PackingNoteLine packingNoteLine) throws ServerArchipelException {
		// Looks only at general stock: no customer, not customer owned, in the new garment grade.
		StockReservationPerGrade srg = findStockReservationPerGrade(trans, stockRoomID, productID, sizeDefinitionID, -1L, false);
		// Without such a row, or with a quantity of 0, nothing is booked.
		if (srg == null || quantity == 0) {
			return;
		}
		StockReservationPerGrade stored = new StockReservationPerGrade(srg.getID());
		pdStockReservationPerGrade.load(trans, stored);
		// Only the reservation row's total changes, so 20 stored and -3 gives 17; no location row
		// is touched.
		pdStockReservationPerGrade.updateQtyNONUnique(trans, srg.getID(), (int) (stored.getQtyNonUnique() + quantity));
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("50", getSession().getLocale());
		// When there is no reason code for delivery notes, the movement gets none.
		ReasonCode reasonCode = pdReasonCode.getReasonCodeForDeliveryNote(trans);
		long time = System.currentTimeMillis();
		// The note number is passed as the origin ID with origin 12; valuation method and price
		// are 0, and no locations are set.
		long stockTransactionID = createOrStoreStockTransaction(trans, srg.getID(), reasonCode != null ? reasonCode.getID() : -1L, quantity, false,
				transactionTypeID, false, new Date(time), new Timestamp(time), -1L, -1L, 12, noteNumber, null, 0, 0d, -1L);
		if (packingNoteLine != null) {
			createPackingNoteStockTrans(trans, stockTransactionID, packingNoteLine, quantity);
		}
	}

	/**
	 * The stock of the product and size that can still be reserved: in the preferred stock room
	 * (> 0) or in the stock rooms that service the business unit of the session, in grades of the
	 * priority given or better, of the customer (owned or related) and, when includeGeneralStock
	 * is set and the stock is not customer owned, general stock. Items without an ID code count,
	 * unique items unless onlyNonUnique, unique items with modifications only with addModif; what
	 * is reserved already is left out.
	 */
	public long getAvailableStock(Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority,
			boolean onlyNonUnique, boolean addModif, boolean includeGeneralStock, boolean isBillToCustomer, long preferredStockroomID, int originWO,
			boolean woForWearers) throws ServerArchipelException {
		// Three sums over the matching reservation rows, each treating nulls as 0: non-unique
		// stock minus non-unique reserved; unique stock without modifications over all location
		// rows minus unique reserved; and unique stock with modifications minus its reserved
		// count. When no row matches, all three are 0.
		StringBuilder sql = new StringBuilder("select nvl(sum(nvl(SRG.QTYNONUNIQUE, 0) - nvl(SRG.QTYNONUNIQUERESERVED, 0)), 0), "
				+ "nvl(sum((select nvl(sum(SQ.QTYUNIQUE - nvl(SQ.QTYUNIQUEWITHMODIFICATIONS, 0)), 0) from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID) "
				+ "- nvl(SRG.QTYUNIQUERESERVED, 0)), 0), "
				+ "nvl(sum((select nvl(sum(SQ.QTYUNIQUEWITHMODIFICATIONS), 0) from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID) "
				+ "- nvl(SRG.QTYUNIQUEWITHMODIFRESERVED, 0)), 0) "
				+ "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
				+ "and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and QG.PRIORITY <= ? ");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(sizeDefinitionID));
		// Grades whose PRIORITY is at or below the given one count, so a lower number means a
		// better grade.
		params.add(Long.valueOf(priority));
		// A preferred stock room narrows the search to that room only; otherwise all rooms listed
		// as servicing the session's business unit count.
		if (preferredStockroomID > 0) {
			sql.append("and SDI.STOCKROOM_ID = ? ");
			params.add(Long.valueOf(preferredStockroomID));
		} else {
			sql.append("and SDI.STOCKROOM_ID in (select SSB.STOCKROOM_ID from STOCKROOMSSERVICINGBU SSB where SSB.BUSINESSUNIT_ID = ?) ");
			params.add(Long.valueOf(getSession().getCurrentBusinessUnit().getID()));
		}
		// General stock is added only when the stock asked for is not customer owned.
		boolean general = includeGeneralStock && !customerOwned;
		if (customerID > 0) {
			// With general stock the condition reads ((customer and owned) or CUSTOMER_ID is
			// null); otherwise it reads ((customer and owned)). The outer parentheses keep the or
			// inside the chain of ands.
			sql.append("and ((SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ?)").append(general ? " or SDI.CUSTOMER_ID is null) " : ") ");
			params.add(Long.valueOf(customerID));
			// The table holds the ownership flag as Y or N.
			params.add(customerOwned ? "Y" : "N");
		} else {
			// Without a customer only general stock counts, and customerOwned plays no part.
			sql.append("and SDI.CUSTOMER_ID is null ");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			// Parameters are bound at 1-based positions in the order they were added, strings as
			// strings and everything else as longs.
			for (int i = 0; i < params.size(); i++) {
				if (params.get(i) instanceof String) {
					stmt.setString(i + 1, (String) params.get(i));
				} else {
					stmt.setLong(i + 1, ((Long) params.get(i)).longValue());
				}
			}
			rs = stmt.executeQuery();
			// Worked example: sums of 4, 7 and 2 give 11 by default, 4 with onlyNonUnique, and 2
			// more with addModif; a negative sum lowers the total.
			if (rs.next()) {
				result = rs.getLong(1);
				if (!onlyNonUnique) {
					result += rs.getLong(2);
				}
				if (addModif) {
					result += rs.getLong(3);
				}
			}
		} catch (Exception ex) {
			// A failing query goes to the handler, and the method then returns what it had, which
			// is 0 if nothing was read.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Corrects the items without an ID code of the reservation row at the location: the quantity
	 * given is added (addToExistingQuantity) or becomes the quantity; the reservation row follows.
	 */
	public void correctStockReservation(Transaction trans, StockReservationPerGrade srpg, int qty, ReasonCode reasonCode, long stockRoomLocationID,
			boolean addToExistingQuantity) throws ServerArchipelException {
		// Uses the current time as the correction date.
		correctStockReservation(trans, srpg, qty, reasonCode, stockRoomLocationID, addToExistingQuantity, System.currentTimeMillis());
	}

	/**
	 * The same, for a correction of the date given.
	 */
	public void correctStockReservation(Transaction trans, StockReservationPerGrade srpg, int qty, ReasonCode reasonCode, long stockRoomLocationID,
			boolean addToExistingQuantity, long correctionDate) throws ServerArchipelException {
		// current is the location's non-unique count, or 0 when the location has no row.
		StockQuantity sq = pdStockQuantity.getStockQuantity(trans, srpg.getID(), stockRoomLocationID);
		long current = (sq == null) ? 0 : sq.getQtyNonUnique();
		// In set mode, 8 asked over 5 stored gives +3; in add mode qty is taken as is, for example
		// -2.
		long difference = addToExistingQuantity ? qty : qty - current;
		// When there is no difference, nothing is written.
		if (difference == 0) {
			return;
		}
		// create is true, so a correction can open a row at a new location, even with a negative
		// count.
		createOrStoreStockQuantityNonUnique(trans, srpg.getID(), stockRoomLocationID, (int) difference, true);
		// updateQtyNONUnique sets the quantity: the row's stored quantity plus the difference
		StockReservationPerGrade stored = new StockReservationPerGrade(srpg.getID());
		pdStockReservationPerGrade.load(trans, stored);
		pdStockReservationPerGrade.updateQtyNONUnique(trans, srpg.getID(), (int) (stored.getQtyNonUnique() + difference));
	}

	private IPDSupplyChainRules pdSupplyChainRules;

	/**
	 * Whether the plant of the session values its new garments in stock first in, first out.
	 */
	public boolean hasModuleFifoValuation() throws ServerArchipelException {
		// Checked by the plant code of the session's business unit under the module key.
		return AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "FIFOVALUATION");
	}

	/**
	 * The supplier that new garments of the business unit come from under advanced purchasing:
	 * the preferred external supplier of the supply chain rule of the business unit's stock room
	 * of the highest priority; null when it has none.
	 */
	public Supplier getProductDefaultSupplierForAdvancePurchasing(Transaction trans, long businessUnitID) throws ServerArchipelException {
		StockRoom stockRoom = getStockRoomHighestPriorityForBU(trans, businessUnitID);
		// A business unit without a stock room gives null.
		if (stockRoom == null) {
			return null;
		}
		// The rule is looked up with a third argument of 0 first, and with 1 only when none is
		// found.
		DTOSupplyChainRules rule = pdSupplyChainRules.getSupplyChainRule(trans, stockRoom.getID(), 1, 0);
		if (rule == null) {
			rule = pdSupplyChainRules.getSupplyChainRule(trans, stockRoom.getID(), 1, 1);
		}
		// A rule whose preferred external supplier is not above 0 also gives null.
		return (rule != null && rule.getPreferredExternalSupplierID() > 0) ? new Supplier(rule.getPreferredExternalSupplierID()) : null;
	}

	/**
	 * The codes of the stock rooms that supply the stock room of the reservation row one after
	 * the other (each through the preferred internal supplier of its supply chain rule for the
	 * grade), separated by " > "; empty when it has no internal supplier.
	 */
	public String getInternalSupplyChainStockroomsAsString(Transaction trans, StockReservationPerGrade srg) throws ServerArchipelException {
		StringBuilder result = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The first query reads the reservation row's stock room and whether its grade is a
			// new garment grade.
			stmt = trans.getConnection().prepareStatement("select SDI.STOCKROOM_ID, QG.NEWGARMENT from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG "
					+ "where SRG.STOCKRESERVATIONPERGRADE_ID = ? and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID");
			stmt.setLong(1, srg.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An unknown reservation row gives an empty string; the finally block still closes
				// the statement.
				return "";
			}
			long stockRoomID = rs.getLong(1);
			// A NEWGARMENT flag of Y selects category 1 and anything else selects 2; the category
			// is used for the fallback rule lookup below.
			int gradeCategory = "Y".equals(rs.getString(2)) ? 1 : 2;
			// The first statement is closed before the variable is reused, and rs is set to null
			// so the finally block does not close it again.
			DbUtils.close(rs, stmt);
			rs = null;
			// The second statement is prepared once and executed again at each step with a new
			// supplier ID.
			stmt = trans.getConnection().prepareStatement("select S.SUPPLYINGSTOCKROOM_ID, SR.CODE from SUPPLIER S, STOCKROOM SR "
					+ "where S.SUPPLIER_ID = ? and SR.STOCKROOM_ID = S.SUPPLYINGSTOCKROOM_ID");
			// The starting room counts as visited, and a room seen again ends the walk, so a cycle
			// cannot loop forever: if A is supplied by B and B by A, the result is "B".
			HashSet<Long> visited = new HashSet<Long>();
			visited.add(stockRoomID);
			while (true) {
				DTOSupplyChainRules rule = pdSupplyChainRules.getSupplyChainRule(trans, stockRoomID, 1, 0);
				if (rule == null) {
					rule = pdSupplyChainRules.getSupplyChainRule(trans, stockRoomID, 1, gradeCategory);
				}
				// The walk ends at a room that has no rule or no preferred internal supplier.
				if (rule == null || rule.getPreferredInternalSupplierID() <= 0) {
					break;
				}
				stmt.setLong(1, rule.getPreferredInternalSupplierID());
				rs = stmt.executeQuery();
				// A supplier with no supplying stock room matches no row and ends the walk.
				if (!rs.next()) {
					break;
				}
				stockRoomID = rs.getLong(1);
				String code = rs.getString(2);
				// Each step's result set is closed here, while the statement stays open until the
				// finally block.
				DbUtils.close(rs);
				rs = null;
				if (!visited.add(stockRoomID)) {
					break;
				}
				// Worked example: if A is supplied by B and B by C, the result is "B > C"; the
				// starting room itself is never listed.
				if (result.length() > 0) {
					result.append(" > ");
				}
				result.append(code);
			}
		} catch (Exception ex) {
			// On failure the handler runs, and the codes gathered so far are returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result.toString();
	}

	/**
	 * The reservation row that holds the unique item in stock: of its product, size and grade in
	 * the stock room of its location (owned by the customer or not, of its related customer);
	 * created when create is set. Null when the item has no stock location.
	 */
	private long getStockReservationPerGradeID(Transaction trans, UniqueItem ui, boolean create) throws ServerArchipelException {
		// An item without fixed info, or whose location ID is not above 0, gets -1.
		StockRoomLocation location = ui.getUniqueItemFixedInfo() == null ? null : ui.getUniqueItemFixedInfo().getStockRoomLocation();
		if (location == null || location.getID() <= 0) {
			return -1;
		}
		// A location built from an ID has no stock room yet, so it is loaded first.
		if (location.getStockRoom() == null) {
			pdStockRoomLocation.load(trans, location);
		}
		// The related customer selects the definition; -1 means general stock.
		long customerID = ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : -1;
		long sdiID = createOrGetStockDefinitionPerItem(trans, location.getStockRoom().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(),
				customerID, ui.isCustomerOwned(), create);
		// Without create, a missing definition ends the lookup here with -1.
		if (sdiID <= 0) {
			return -1;
		}
		// The grade in the item's fixed info selects the row, so that grade must be set.
		return createOrGetStockReservationPerGrade(trans, sdiID, ui.getUniqueItemFixedInfo().getQualityGrade().getID(), create);
	}

	/**
	 * Moves the stock of a unique item from what it was (its old state: location, grade, owner)
	 * to what it is now: one less at the old reservation row and location, one more at the new;
	 * the two movements are recorded as stock transactions when asked.
	 */
	public void updateStockInfoForUniqueItem(Transaction trans, UniqueItem oldUniqueItem, UniqueItem newUniqueItem, long transactionTypeID,
			ReasonCode reason, boolean createStockTransactions) throws ServerArchipelException {
		long reasonCodeID = reason != null ? reason.getID() : -1;
		// The old row is only looked up, never created, so an item that had no stock row is not
		// taken out.
		long oldSrgID = getStockReservationPerGradeID(trans, oldUniqueItem, false);
		if (oldSrgID > 0) {
			long oldLocationID = oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
			// One less is counted at the old location, and the modification count is lowered too
			// when the old item had modifications.
			createOrStoreStockQuantity(trans, oldSrgID, oldLocationID, -1, isWithoutModifications(oldUniqueItem));
			if (createStockTransactions) {
				long now = System.currentTimeMillis();
				// The outgoing movement has the old location as its from location and a quantity
				// of -1.
				createOrStoreStockTransaction(trans, oldSrgID, reasonCodeID, -1, true, transactionTypeID, false, new Date(now), new Timestamp(now),
						oldLocationID, -1L);
			}
		}
		// The new row is created as needed, so the item is always counted in when it has a
		// location.
		long newSrgID = getStockReservationPerGradeID(trans, newUniqueItem, true);
		if (newSrgID > 0) {
			long newLocationID = newUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
			// When old and new fall on the same row and location, the -1 and the +1 cancel out.
			createOrStoreStockQuantity(trans, newSrgID, newLocationID, 1, isWithoutModifications(newUniqueItem));
			if (createStockTransactions) {
				long now = System.currentTimeMillis();
				// The incoming movement is recorded with quantity 1 and its own clock reading.
				createOrStoreStockTransaction(trans, newSrgID, reasonCodeID, 1, true, transactionTypeID, false, new Date(now), new Timestamp(now),
						-1L, newLocationID);
			}
		}
	}

	private static boolean isWithoutModifications(UniqueItem ui) {
		// A null or empty list of modifications counts as an item without modifications.
		return ui.getAllUniqueItemModifications() == null || ui.getAllUniqueItemModifications().isEmpty();
	}

	/**
	 * A unique item in stock of the customer related stock becomes customer owned: its stock
	 * moves at the same location to the customer owned stock of the customer.
	 */
	public void moveUIFromCustomerRelatedStockToCustomerOwnedStock(Transaction trans, UniqueItem ui, long customerID) throws ServerArchipelException {
		// Two copies of the item describe before and after: the same location and grade, not owned
		// before and owned after, both for the given customer.
		UniqueItem oldUniqueItem = (UniqueItem) ui.makeCopy();
		oldUniqueItem.setCustomerOwned(false);
		oldUniqueItem.setRelatedCustomer(new Customer(customerID));
		UniqueItem newUniqueItem = (UniqueItem) ui.makeCopy();
		newUniqueItem.setCustomerOwned(true);
		newUniqueItem.setRelatedCustomer(new Customer(customerID));
		// Because the location stays the same, the stock moves from the customer related row to
		// the customer owned row; both movements are recorded under type 84 with no reason.
		updateStockInfoForUniqueItem(trans, oldUniqueItem, newUniqueItem, AppServer.getInstance().getTransactionTypeID("84", getSession().getLocale()),
				null, true);
	}
}
