package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDQualityTestTypePerBU extends IPersistenceDelegate<QualityTestTypePerBU>
{
	ArrayList getDefaultQualityTestType(Transaction trans) throws ServerArchipelException;

	Object loadAllQualityTestTypesPerBU(Transaction trans, long buID) throws ServerArchipelException;
}
