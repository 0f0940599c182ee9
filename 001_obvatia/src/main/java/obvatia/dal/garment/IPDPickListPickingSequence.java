package obvatia.dal.garment;

import obvatia.bl.garment.PickListPickingSequence;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of pick list picking sequence.
 */
public interface IPDPickListPickingSequence extends IPersistenceDelegate<PickListPickingSequence> {

}
