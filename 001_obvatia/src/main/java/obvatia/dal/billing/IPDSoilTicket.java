/*
 * Declares SoilTicket operations keyed mostly by invoiceNumber or route control: deletion,
 * disconnecting from or updating a RouteControl, locking tickets and lines, ticket number listing
 * and a reasonability update.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilTicket;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SoilTicket.
 */
public interface IPDSoilTicket extends IPersistenceDelegate<SoilTicket> {

	void deleteSoilTickets(Transaction trans, long invoiceNumber) throws ServerArchipelException;

	/**
	 * Returns a RouteControl; invoiceNumber comes before id, and both are long.
	 */
	RouteControl disconnectSoilTicketFromRouteControl(Transaction trans, long invoiceNumber, long id) throws ServerArchipelException;

	/**
	 * The third argument is a boolean named soilTicketID, not an ID value.
	 */
	ArrayList getSoilTicketNumbersForRouteControls(Transaction trans, ArrayList routeControls, boolean soilTicketID) throws ServerArchipelException;

	void lockSoilTicketsAndLines(Transaction trans, long routeControlID) throws ServerArchipelException;

	void updateRouteControl(Transaction trans, long invoiceNumber, RouteControl newRouteControl, Stop stop) throws ServerArchipelException;

	void updateSoilReasonability(Transaction trans, SoilTicket soilTicket) throws ServerArchipelException;
}
