/*
 * Declares order deadline operations, typed on the base PersistentObject. checkDeadLine answers
 * yes or no for a delivery date against today, using a grace time setting. getOrderDeadLine
 * returns a Timestamp for a plant and delivery date.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.sql.Timestamp;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for OrderDeadLine.
 */
public interface IPDOrderDeadLine extends IPersistenceDelegate<PersistentObject> {

	boolean checkDeadLine(Transaction trans, Date deliveryDate, Date today, long id, int orderAppGraceTimeSetting) throws ServerArchipelException;

	Timestamp getOrderDeadLine(Transaction trans, long plantID, Date deliveryDate) throws ServerArchipelException;
}
