package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingDeviceMessage;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for LTX sorting-device messages. It extends IPDPOChild rather than
 * IPersistenceDelegate, so these messages are handled as child objects.
 */
public interface IPDLTXSortingDeviceMessage extends IPDPOChild<LTXSortingDeviceMessage> {

	/**
	 * Method to get the command for moving the sorting device of a given workstation.
	 * 
	 * @param workstationID
	 *            ID of the workstation at the sorting station
	 * @return the command object on success, null if not possible
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<LTXSortingDeviceMessage> getCommandForMovingDevice(Transaction t, long workstationID) throws ServerArchipelException;

	/**
	 * Method to get the commands of a given type for a given device.
	 * 
	 * @param ltxSortingDeviceId
	 *            ID of the device
	 * @param commandType
	 *            the command type
	 * @param parameters
	 *            the parameters for the command. The meaning depends on the command type.
	 * @return the command objects on success, null if not possible
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<LTXSortingDeviceMessage> getCommandsForDevice(Transaction t, long ltxSortingDeviceId, int commandType, ArrayList parameters)
			throws ServerArchipelException;

}
