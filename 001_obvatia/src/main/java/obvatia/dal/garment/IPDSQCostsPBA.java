package obvatia.dal.garment;

import obvatia.bl.garment.SQCostsPBA;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqcosts pba.
 */
public interface IPDSQCostsPBA extends IPersistenceDelegate<SQCostsPBA> {

}
