/*
 * Declares the turnover forecast header operations beyond the generic delegate's.
 * hasTurnoverGroups, removeAll and getCollection address the same range, a business unit, a year
 * and weeks fromWeek to toWeek, so a check, a removal and a load can be made over one and the same
 * set. createTurnoverForecastDetail returns a long key and may throw any Exception, unlike the
 * other members.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.plant.BusinessUnit;

/**
 * Persistence delegate for TurnoverForecastHeader.
 */
public interface IPDTurnoverForecastHeader extends IPersistenceDelegate<TurnoverForecastHeader> {

	boolean alreadyExists(Transaction trans, PersistentObject po) throws ServerArchipelException;

	long createTurnoverForecastDetail(Transaction trans, PersistentObject po) throws Exception;

	boolean hasTurnoverGroups(Transaction trans, BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException;

	void removeAll(Transaction trans, BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException;
}
