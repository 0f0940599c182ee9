/*
 * Declares the persistence calls for StockRoomServicingBU records, which pair a stock room id with
 * a business unit id. Every call runs in a Transaction that the caller supplies and reports
 * failure as ServerArchipelException. Lookups work from either side of the pair: by stock room in
 * loadAllBU, and by business unit in the emblem and reservation loaders.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of stock room servicing bu.
 */
public interface IPDStockRoomServicingBU extends IPersistenceDelegate<StockRoomServicingBU> {

	boolean existsStockRoomServicingBU(Transaction trans, long stockRoomID, long businessUnitID) throws ServerArchipelException;

	ArrayList loadAllBU(Transaction trans, long stockroomID) throws ServerArchipelException;

	ArrayList loadAllForEmblems(Transaction trans, long businessUnitID) throws ServerArchipelException;

	/**
	 * Overload of loadAllForEmblems that adds a preferred stock room id and a useStockRoomPriority
	 * flag. The returned raw ArrayList leaves the element type to the caller.
	 */
	ArrayList loadAllForEmblems(Transaction _currentTrans, long BUId, long preferredStockRoomId, boolean useStockRoomPriority) throws ServerArchipelException;

	/**
	 * Unlike the emblem loaders, this one returns a typed ArrayList<StockRoom>. It takes the same
	 * preference arguments as the emblem overload, plus onlyPurchaseStockrooms and emblem flags.
	 */
	ArrayList<StockRoom> loadAllForReservation(Transaction _currentTrans, long bu_ID, boolean onlyPurchaseStockrooms, boolean emblem, long preferredStockRoomId, boolean useStockRoomPriority) throws ServerArchipelException;

	StockRoomServicingBU loadSRBU(Transaction trans, long stockRoomID, long buID) throws ServerArchipelException;

	void storeAll(Transaction trans, long id, ArrayList servicingBUs) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Argument order is businessUnitID and then stockRoomID, the reverse of
	 * existsStockRoomServicingBU and loadSRBU, so callers must not swap the two longs.
	 */
	void remove(Transaction trans, long businessUnitID, long stockRoomID) throws ServerArchipelException;
}
