package obvatia.dal.ors;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.PackContentsAlternative;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPackContentsAlternative extends IPersistenceDelegate<PackContentsAlternative> {

	public ArrayList getPackContentsAlternativeForScanUniqueItemInGivenPack(Transaction trans, long packID, long productID, long sizeDefID) throws ServerArchipelException;
	public boolean existAlternativeProducts(Transaction trans, long packContentsID) throws ServerArchipelException;

	public void loadAll(Transaction trans, long id) throws ServerArchipelException;
	public void storeAll(Transaction trans, long id, ArrayList allPackContentsAlternative) throws ServerArchipelException;

}
