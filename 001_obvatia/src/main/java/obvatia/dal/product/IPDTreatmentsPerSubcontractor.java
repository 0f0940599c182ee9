package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTreatmentsPerSubcontractor extends IPersistenceDelegate<TreatmentsPerSubcontractor>
{
	void storeAll(Transaction trans, long id, ArrayList allTreatmentsType) throws ServerArchipelException;
}
