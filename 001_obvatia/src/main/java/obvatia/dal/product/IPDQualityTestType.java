/*
 * Persistence delegate for QualityTestType that adds a count of per-BU entries for one type ID and
 * a list of the active types available, both in the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.QualityTestType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDQualityTestType extends IPersistenceDelegate<QualityTestType>
{
	int countQualityTestTypesPerBU(Transaction trans, long qtt_ID) throws ServerArchipelException;

	ArrayList loadAllActiveQualityTestTypesAvailable(Transaction trans) throws ServerArchipelException;
}
