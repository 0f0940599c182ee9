/*
 * Persistence delegate for QualityTestTypePerBU. getDefaultQualityTestType returns the base
 * QualityTestType rather than a per-BU entry, and a second method lists the per-BU entries for one
 * buID; both run in the caller's Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.product.QualityTestType;
import java.util.ArrayList;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDQualityTestTypePerBU extends IPersistenceDelegate<QualityTestTypePerBU>
{
	QualityTestType getDefaultQualityTestType(Transaction trans) throws ServerArchipelException;

	ArrayList loadAllQualityTestTypesPerBU(Transaction trans, long buID) throws ServerArchipelException;
}
