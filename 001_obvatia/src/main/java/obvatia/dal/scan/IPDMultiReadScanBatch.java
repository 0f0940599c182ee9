/*
 * Persistence contract for MultiReadScanBatch in which every batch operation is addressed by its
 * long ID inside the caller's Transaction. Besides the generic delegate, it declares processing
 * calls that each return an int, and a removal of all batches of one workstation.
 */
package obvatia.dal.scan;

import java.util.HashMap;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMultiReadScanBatch extends IPersistenceDelegate<MultiReadScanBatch>
{
	/**
	 * The three callMultiReadScanProcessingFor methods take nothing but the batch ID.
	 * callMultiReadProcedure also needs the procedure name, screen type, operation and a raw
	 * HashMap of screen parameters.
	 */
	int callMultiReadScanProcessingForCounts(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException;

	int callMultiReadScanProcessingForReceiveFromLaundry(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException;

	int callMultiReadScanProcessingForSendToLaundry(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException;

	/**
	 * Deletes the batches of the workstation with their contents; gives how many batches went.
	 */
	int deleteBatchesForWorkstation(Transaction trans, long workstationID) throws ServerArchipelException;

	/**
	 * Runs the processing of the database (package PACK_MULTIREAD) for the batch: the procedure
	 * of the screen type and operation, with the parameters of the screen (inscan date, reason
	 * codes, a quantity). Gives the procedure's result: 0 done, 1 batch not found, 2 batch empty, 3 database
	 * error.
	 */
	int callMultiReadProcedure(Transaction trans, String procedureName, long multiReadScanBatchID, int screenType, int operation, HashMap params) throws ServerArchipelException;
}
