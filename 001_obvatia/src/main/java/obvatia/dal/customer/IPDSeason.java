/*
 * Declares persistence for Season records, adding season-week loading and season lookups by
 * customer, product, size and finishing method to IPersistenceDelegate. Results come back as raw
 * ArrayList, and a few methods skip the Transaction: one loadAll takes only an id, and
 * loadAllSeasonWeeksAsInts takes an already prepared statement.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import obvatia.bl.customer.Season;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSeason extends IPersistenceDelegate<Season>
{
	// generated members
	public ArrayList getAvailableWeeksForSeasonType(Transaction trans, long seasontypeID, long seasonID) throws ServerArchipelException;

	/**
	 * Three overloads follow, each adding one trailing boolean: first filterDate, then checkSize,
	 * so checkSize can only be passed together with filterDate.
	 */
	public ArrayList getSeasonsForProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	public ArrayList getSeasonsForProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate) throws ServerArchipelException;

	public ArrayList getSeasonsForProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long seasonTypeID) throws ServerArchipelException;

	/**
	 * Overloaded with the previous loadAll but has no Transaction parameter, so it can be called
	 * without one.
	 */
	public ArrayList loadAll(long seasonTypeID) throws ServerArchipelException;

	public ArrayList loadAllSeasonWeeks(Transaction trans, long seasonID) throws ServerArchipelException;

	/**
	 * Receives a PreparedStatement made by the caller, so the statement can be prepared once and
	 * reused for many ids; the caller owns its lifetime.
	 */
	public ArrayList loadAllSeasonWeeksAsInts(PreparedStatement stmtLoadAllSeasonWeeks, long id) throws ServerArchipelException;

	/**
	 * Returns void and fills the Season passed in.
	 */
	public void loadSeasonMinInfo(Transaction trans, Season season) throws ServerArchipelException;
}
