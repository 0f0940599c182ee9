package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.garment.DeliveredQtyPerInventory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of delivered qty per inventory.
 */
public interface IPDDeliveredQtyPerInventory extends IPersistenceDelegate<DeliveredQtyPerInventory> {

	/** Records the invoice on the quantities of the wearer inventories delivered up to the date that are not invoiced yet. */
	void setLinesToInvoiced(Transaction trans, long invoiceHeaderID, ArrayList wearerInventories, Date deliveryDate) throws ServerArchipelException;
}
