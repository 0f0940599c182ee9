/*
 * Declares price history access for WearerInvPrice with the same four signatures as
 * IPDWearerEmpPrice. It reads the current price of a parent, with or without an invoice date, and
 * loads or stores all prices under one id.
 */
package obvatia.dal.garment;

import java.util.List;
import java.util.ArrayList;
import java.sql.Date;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer inv price.
 */
public interface IPDWearerInvPrice extends IPersistenceDelegate<WearerInvPrice> {

	WearerInvPrice getActualPrice(Transaction trans, long parentID) throws ServerArchipelException;

	/**
	 * The date overload takes pInvoiceDate as java.sql.Date. The shorter form passes no date.
	 */
	WearerInvPrice getActualPrice(Transaction trans, long parentID, Date pInvoiceDate) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;

	void storeAll(Transaction trans, long id, ArrayList prices) throws ServerArchipelException;
}
