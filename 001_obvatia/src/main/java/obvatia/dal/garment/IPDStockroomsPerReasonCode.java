/*
 * Declares bulk store and load of StockroomsPerReasonCode entries under one reason code id.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of stockrooms per reason code.
 */
public interface IPDStockroomsPerReasonCode extends IPersistenceDelegate<StockroomsPerReasonCode> {

	/**
	 * Takes the whole list for the reason code in one call. The raw ArrayList does not fix the
	 * element type.
	 */
	void storeAll(Transaction trans, long reasonCodeID, ArrayList stockroomsPerReasonCode) throws ServerArchipelException;

	/**
	 * Reads by the same reasonCodeID that storeAll writes under.
	 */
	ArrayList loadAllWithBU(Transaction trans, long reasonCodeID) throws ServerArchipelException;
}
