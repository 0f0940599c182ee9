/*
 * Declares FIFO stock value queries and one update for StockValueFifo. getActualStockValue,
 * getStockReservationsPerGradeQty and updateActualStockValue have identical parameter lists: stock
 * room, product, a minSize to maxSize string range, stockType and customer. A caller can therefore
 * address the same slice of stock with the same arguments in all three. Detail and general
 * listings mirror the avgpp queries in IPDStockValueAvgpp.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.StockValueFifo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock value fifo.
 */
public interface IPDStockValueFifo extends IPersistenceDelegate<StockValueFifo> {

	ArrayList getActualStockValue(Transaction tr, long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID) throws ServerArchipelException;

	/**
	 * Unlike the avgpp detail query, this one takes a single sizeID and has no quality grade or
	 * date bounds.
	 */
	ArrayList getAllStockValueFifoDetails(Transaction tr, long stockRoomID, long productID, long sizeID, long customerID, boolean showEntireHistory, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllStockValueFifoGeneral(Transaction tr, long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getStockReservationsPerGradeQty(Transaction tr, long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID) throws ServerArchipelException;

	void updateActualStockValue(Transaction tr, long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID) throws ServerArchipelException;

	/**
	 * Keyed by one stock reservation per grade id instead of the stock room and product key of the
	 * other queries.
	 */
	ArrayList getOpenFifoLayers(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException;
}
