/*
 * Declares SoilCountLine operations: a delivery scheme lookup, single-line reads and updates, bulk
 * update and store, and three loadAll overloads that differ in return type and arguments.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilCountLine;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import obvatia.bl.customer.DeliveryScheme;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for SoilCountLine.
 */
public interface IPDSoilCountLine extends IPersistenceDelegate<SoilCountLine> {

	DeliveryScheme getDeliverySchemeForSoilCountLine(Transaction trans, Date date, long dipID, long id, long sizeID, long finishingMethodID) throws ServerArchipelException;

	SoilCountLine getLineForContactManager(Transaction trans, long id) throws ServerArchipelException;

	long getUnique(Transaction trans, SoilCountLine scl) throws ServerArchipelException;

	void updateAllSCLines(Transaction trans, ArrayList soilCountLines) throws ServerArchipelException;

	/**
	 * col and qty are both int, so swapping them still compiles.
	 */
	SoilCountLine updateSoilCountLine(Transaction trans, long iD, int col, int qty) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * This overload returns void, unlike the other two, so nothing loaded comes back through its
	 * return value.
	 */
	void loadAll(Transaction trans, SelectionCriteria sc, long iD) throws ServerArchipelException;

	/**
	 * Ten parameters, with id and iD told apart only by case and several long and boolean values
	 * in a row, so a wrong argument order compiles without error.
	 */
	ArrayList loadAll(Transaction trans, SelectionCriteria sc, long iD, boolean forDistributionPoint, long customerID, long id, Date date, boolean flag2, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException;

	void storeAll(Transaction trans, long iD, ArrayList allSoilLines) throws ServerArchipelException;
}
