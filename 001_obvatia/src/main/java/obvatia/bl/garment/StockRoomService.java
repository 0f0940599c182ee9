package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.GenericService;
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

	private IPDStockReservationPerGrade pdStockReservationPerGrade;

	private IPDStockQuantity pdStockQuantity;

	private IPDStockTransaction pdStockTransaction;

	private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

	private IPDStockValueFifo pdStockValueFifo;

	/**
	 * The ID of the stock definition of the product and size in the stock room (customer owned
	 * or not, for the customer or -1), created when it does not exist yet and create is set.
	 * Returns -1 when it does not exist and is not created.
	 */
	public long createOrGetStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID,
			long customerID, boolean customerOwned, boolean create) throws ServerArchipelException {
		return createOrGetStockDefinitionPerItem(trans, stockRoomID, productID, sizeID, customerID, customerOwned, create, -1);
	}

	/**
	 * As above; a new stock definition gets the default supplier when one is given (> 0).
	 */
	public long createOrGetStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID,
			long customerID, boolean customerOwned, boolean create, long defaultSupplierID) throws ServerArchipelException {
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockReservationPerGrade.getStockDefinitionPerItem(trans, stockRoomID,
				productID, sizeID, customerOwned, customerID);
		if (sdi != null && sdi.getID() > 0) {
			return sdi.getID();
		}
		if (!create) {
			return -1;
		}
		sdi = new StockDefinitionPerItem();
		sdi.setStockRoom(new StockRoom(stockRoomID));
		sdi.setProduct(new Product(productID));
		sdi.setSizeDefinition(new SizeDefinition(sizeID));
		sdi.setCustomerOwned(customerOwned);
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
		StockQuantity sq = pdStockQuantity.getStockQuantity(trans, stockReservationPerGradeID, stockRoomLocationID);
		boolean isNew = (sq == null);
		if (isNew) {
			sq = newStockQuantity(stockReservationPerGradeID, stockRoomLocationID);
		}
		sq.setQtyUnique(sq.getQtyUnique() + quantity);
		if (!withoutModifications) {
			sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() + quantity);
		}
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
			if (!create) {
				return;
			}
			sq = newStockQuantity(stockReservationPerGradeID, stockRoomLocationID);
			sq.setQtyNonUnique(quantity);
			pdStockQuantity.create(trans, sq);
			return;
		}
		sq.setQtyNonUnique(sq.getQtyNonUnique() + quantity);
		pdStockQuantity.store(trans, sq);
	}

	private StockQuantity newStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) {
		StockQuantity sq = new StockQuantity();
		sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
		return sq;
	}

	/**
	 * Records a stock movement of the reservation row today and returns its ID.
	 */
	public long createOrStoreStockTransaction(Transaction trans, long stockReservationPerGradeID, long reasonCodeID, int quantity,
			boolean uniqueStock, long transactionTypeID) throws ServerArchipelException {
		long now = System.currentTimeMillis();
		return createOrStoreStockTransaction(trans, stockReservationPerGradeID, reasonCodeID, quantity, uniqueStock, transactionTypeID,
				false, new Date(now), new Timestamp(now), -1L, -1L);
	}

	/**
	 * Records a stock movement of the reservation row at the given date and time, from the given
	 * location (or -1), and returns its ID. A delayed movement is booked later.
	 */
	public long createOrStoreStockTransaction(Transaction trans, long stockReservationPerGradeID, long reasonCodeID, int quantity,
			boolean uniqueStock, long transactionTypeID, boolean delayed, Date transactionDate, Timestamp transactionTimestamp,
			long fromStockRoomLocationID, long toStockRoomLocationID) throws ServerArchipelException {
		StockTransaction st = new StockTransaction();
		st.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		st.setReasoncode((reasonCodeID > 0) ? new ReasonCode(reasonCodeID) : null);
		st.setQuantity(quantity);
		st.setUniqueStock(uniqueStock);
		st.setTransactionType(new TransactionType(transactionTypeID));
		st.setDelayed(Boolean.valueOf(delayed));
		st.setTransactionDate(transactionDate);
		st.setTransactionTimestamp(transactionTimestamp);
		st.setFromStockRoomLocation((fromStockRoomLocationID > 0) ? new StockRoomLocation(fromStockRoomLocationID) : null);
		return pdStockTransaction.create(trans, st);
	}

	/**
	 * Links a stock movement to the work order line it was made for.
	 */
	public void createOrStoreWorkOrderStockTransaction(Transaction trans, long stockTransactionID, long workOrderLineID, int quantity)
			throws ServerArchipelException {
		WorkOrderStockTransaction wst = new WorkOrderStockTransaction();
		wst.setStockTransaction(new StockTransaction(stockTransactionID));
		wst.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
		wst.setQuantity(quantity);
		pdWorkOrderStockTransaction.create(trans, wst);
	}

	/**
	 * Writes the FIFO value row: a new one is created, an existing one updated.
	 */
	public void createOrStoreStockValueFifo(Transaction trans, StockValueFifo svf) throws ServerArchipelException {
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
		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(trans, getSession().getCurrentBusinessUnit().getID());
	}
}
