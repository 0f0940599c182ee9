package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.SizeType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDSizeType extends IPersistenceDelegate<SizeType>
{
	Object getCollection(SelectionCriteria sc) throws ServerArchipelException;

	String getSizeTypeCodeForProduct(Transaction trans, long id) throws ServerArchipelException;

	void load(SizeType sizeType) throws ServerArchipelException;

	ArrayList loadAllSizeDefinitions(Transaction trans, long sizeTypeID, boolean onlyForEmblems) throws ServerArchipelException;

	void remove(long id) throws ServerArchipelException;
}
