/*
 * Declares storage for MobileDevice records with one lookup of a workstation code from a stop ID
 * and a device code.
 */
package obvatia.dal.garment;

import obvatia.dal.Transaction;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of mobile device.
 */
public interface IPDMobileDevice extends IPersistenceDelegate<MobileDevice> {

	String getWorkstationCodeForMobileDevice(Transaction trans, long stopID, String mobileDeviceCode) throws ServerArchipelException;
}
