/*
 * Adds two queries to ClientDeliveryNoteLineScan persistence: one lists items for a delivery note
 * line, the other returns the in-scan Batch for an ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientDeliveryNoteLineScan extends IPersistenceDelegate<ClientDeliveryNoteLineScan> {

	/**
	 * The delayed flag is passed alongside the line ID.
	 */
	public ArrayList getClientDeliveryNoteLineDelItems(Transaction trans, long clientDelNoteLineID, boolean delayed) throws ServerArchipelException;

	/**
	 * Returns a Batch object rather than an ID.
	 */
	public Batch getInscanBatch(Transaction trans, long id) throws ServerArchipelException;

}
