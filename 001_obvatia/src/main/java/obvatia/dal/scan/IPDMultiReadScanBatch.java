package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMultiReadScanBatch extends IPersistenceDelegate<MultiReadScanBatch>
{
	int callMultiReadScanProcessingForCounts(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException;

	int callMultiReadScanProcessingForReceiveFromLaundry(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException;

	int callMultiReadScanProcessingForSendToLaundry(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException;
}
