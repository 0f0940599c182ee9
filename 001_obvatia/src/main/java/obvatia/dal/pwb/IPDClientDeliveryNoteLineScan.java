package obvatia.dal.pwb;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientDeliveryNoteLineScan extends IPersistenceDelegate<ClientDeliveryNoteLineScan> {

	public ArrayList getClientDeliveryNoteLineDelItems(Transaction trans, long clientDelNoteLineID, boolean delayed) throws ServerArchipelException;

	public Object getInscanBatch(Transaction trans, long id) throws ServerArchipelException;

}
