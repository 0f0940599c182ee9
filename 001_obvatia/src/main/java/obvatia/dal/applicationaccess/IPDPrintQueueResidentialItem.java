/*
 * Declares persistence for residential print queue items. It covers pricing them per client and
 * delivery note, linking them to a delivery note, loading extra print data into an item, and
 * marking entries processed or label lines invoiced.
 */
package obvatia.dal.applicationaccess;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPrintQueueResidentialItem extends IPersistenceDelegate<PrintQueueResidentialItem> {

	/**
	 * Two overloads. This one sets the item price and patch price for one client on one delivery
	 * note. The other takes a raw list of client IDs and a charge flag.
	 */
	public void updateAllPrintQueueResidentialItem(Transaction trans, long clientDeliveryNoteID, long clientID, double price_d, double patchprice_d) throws ServerArchipelException;
	public void updateAllPrintQueueResidentialItem(Transaction trans, ArrayList clientIDs, boolean charge) throws ServerArchipelException;
	/**
	 * Returns the summed amount as a double for the delivery note with this ID.
	 */
	public double getAmountForClientDeliveryNote(Transaction trans, long id) throws ServerArchipelException;
	public void updateClientDeliveryNote(Transaction trans, long uiID, long clientDeliveryNoteID) throws ServerArchipelException;
	public void loadAdditionalPrintInformation(Transaction trans, PrintQueueResidentialItem printQueueResidentialItem) throws ServerArchipelException;
	public void setPrintQueueToProcessed(Transaction trans, long id) throws ServerArchipelException;
	public ArrayList getPrintQueueResidentialItemsPerClient(Transaction trans, long clientID, Date date) throws ServerArchipelException;
	public void setLinesToInvoiced(Transaction trans, ArrayList printResidentialLabelLines) throws ServerArchipelException;

}
