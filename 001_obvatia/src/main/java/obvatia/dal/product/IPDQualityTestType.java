package obvatia.dal.product;

import obvatia.bl.product.QualityTestType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDQualityTestType extends IPersistenceDelegate<QualityTestType>
{
	Object countQualityTestTypesPerBU(Transaction trans, long qtt_ID) throws ServerArchipelException;

	int loadAllActiveQualityTestTypesAvailable(Transaction trans) throws ServerArchipelException;
}
