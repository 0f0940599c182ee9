/*
 * Declares storage for IPOLineSDOLine records with one creation call that takes work order, work
 * order line and purchase order line IDs and returns a long.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.IPOLineSDOLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the links between internal purchase order lines and stock delivery order lines.
 */
public interface IPDIPOLineSDOLine extends IPersistenceDelegate<IPOLineSDOLine> {

	long createIPOLineSDOLine(Transaction trans, long workOrderID, long workOrderLineID, long purchaseOrderLineID) throws ServerArchipelException;
}
