/*
 * Declares Truck data access beyond the basic delegate: a truck's stock-room location, the trucks
 * of a stock key, and a mileage update by truck code, each inside the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Truck.
 */
public interface IPDTruck extends IPersistenceDelegate<Truck> {

	long getStockRoomLocationFromTruck(Transaction trans, long id) throws ServerArchipelException;

	ArrayList<Truck> getTruckStockLocations(Transaction trans, long stockId) throws ServerArchipelException;

	double updateTruckMileage(Transaction trans, String truckCode, long id, double endMileage) throws ServerArchipelException;
}
