package obvatia.dal.pwb;

import java.sql.Date;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerClientDelNoteRemark extends IPersistenceDelegate<PersistentObject> {

	public void deleteCustomerClientDelNoteForOneCustomer(Transaction trans, long custID, Date startdate) throws ServerArchipelException;

}
