/*
 * Declares price history access for WearerEmpPrice. It reads the current price of a parent, with
 * or without an invoice date, and loads or stores all prices under one id. The four signatures
 * match IPDWearerInvPrice.
 */
package obvatia.dal.garment;

import java.util.List;
import java.util.ArrayList;
import java.sql.Date;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer emp price.
 */
public interface IPDWearerEmpPrice extends IPersistenceDelegate<WearerEmpPrice> {

	WearerEmpPrice getActualPrice(Transaction trans, long parentID) throws ServerArchipelException;

	/**
	 * Overload that takes pInvoiceDate as java.sql.Date. The shorter form passes no date at all.
	 */
	WearerEmpPrice getActualPrice(Transaction trans, long parentID, Date pInvoiceDate) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;

	void storeAll(Transaction trans, long id, ArrayList prices) throws ServerArchipelException;
}
