package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.PickListLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of pick list line.
 */
public interface IPDPickListLine extends IPersistenceDelegate<PickListLine> {

	ArrayList getCollectionForAllowedLocations(Transaction trans, long iD, int stockType) throws ServerArchipelException;

	ArrayList getPickedQuantitiesForStockDelivery(Transaction trans, long workOrderLineID, long qualityGradeID) throws ServerArchipelException;

	ArrayList getQuantitiesForMountingOrder(Transaction trans, long pickListID) throws ServerArchipelException;

	PickListLine getUnique(Transaction trans, long id, long id2, int value, boolean flag) throws ServerArchipelException;
}
