/*
 * Declares the persistence contract for SurveyScore through IPersistenceDelegate with no added
 * methods.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SurveyScore;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSurveyScore extends IPersistenceDelegate<SurveyScore>
{
	// generated members
}
