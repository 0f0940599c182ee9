package obvatia.dal.product;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSupplierProdVolumeDiscountPrice extends IPersistenceDelegate<PersistentObject>
{
	Object loadAll(Transaction transaction, long id, Date date, boolean flag, boolean flag2) throws ServerArchipelException;
}
