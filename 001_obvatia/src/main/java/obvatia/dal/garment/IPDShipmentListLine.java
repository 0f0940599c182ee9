/*
 * Declares ShipmentListLine persistence with two lookups: lines out of a given ID list that belong
 * to a department and distribution point, and the line IDs reached through shipment list work
 * order lines.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.ShipmentListLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of shipment list line.
 */
public interface IPDShipmentListLine extends IPersistenceDelegate<ShipmentListLine> {

	List getShipmentListLineForDepartment(Transaction trans, List shipmentListLineIDs, long departmentID, long distributionPointID) throws ServerArchipelException;

	/**
	 * Returns the line IDs as a List of Long.
	 */
	List<Long> getShipmentListLineListFromShipmentListWorkOrderLine(Transaction trans, ArrayList shipmentListIDs) throws ServerArchipelException;
}
