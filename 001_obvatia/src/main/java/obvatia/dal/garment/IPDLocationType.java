/*
 * Declares storage for LocationType records with one check for stockroom locations of a type.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.LocationType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of location type.
 */
public interface IPDLocationType extends IPersistenceDelegate<LocationType> {

	/**
	 * Returns a boxed Boolean; auto-unboxing a null result would throw NullPointerException.
	 */
	Boolean existStockroomLocation(Transaction trans, long locationTypeID) throws ServerArchipelException;
}
