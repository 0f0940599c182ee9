package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of work order reference number.
 */
public interface IPDWorkOrderReferenceNumber extends IPersistenceDelegate<WorkOrderReferenceNumber> {

}
