/*
 * Extends PresortBatch persistence with calls keyed by a batch ID and a presort number. They
 * close, reopen and update presort batches, check their state, and read details. Closing has two
 * overloads: the shorter takes no reopen flag. selectOneColumnGeneric repeats the signature
 * declared in IPDBatch.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;

import java.sql.Date;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPresortBatch extends IPersistenceDelegate<PresortBatch> {

	public void closePresortBatch(Transaction trans, long id, int presortNumber) throws ServerArchipelException;
	/**
	 * Adds the reopen flag to the overload above.
	 */
	public void closePresortBatch(Transaction trans, long batchID, int presortNumber, boolean reopen) throws ServerArchipelException;
	public boolean existPresortBatchesNotClosed(Transaction trans, long id, int presortNumber) throws ServerArchipelException;
	/**
	 * Takes rdnCreated as an int next to the batch and presort number.
	 */
	public void updatePresortBatches(Transaction trans, long batchID, int rdnCreated, int presortNumber) throws ServerArchipelException;
	public long getUniquePresortBatch(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException;
	public boolean isPresortBatchClosed(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException;
	/**
	 * Keyed by customer rather than batch.
	 */
	public boolean isPresortDefinedForCustomer(Transaction trans, long customerId, int presortNumber) throws ServerArchipelException;
	/**
	 * Runs a caller-supplied SQL string and returns an Object for the caller to cast.
	 */
	public Object selectOneColumnGeneric(Transaction trans, String sqlStatement, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Takes only the batch ID and returns a java.sql.Date.
	 */
	public Date getDeliveryDateForClosedPresortBatch(Transaction trans, long batchID) throws ServerArchipelException;
	/**
	 * Returns an int, where the similar existPresortBatchesNotClosed returns a boolean.
	 */
	public int existsPresortNotClosedWithRDNGenerated(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException;
	public ArrayList getPresortBatchDetails(Transaction trans, long batchID) throws ServerArchipelException;

}
