/*
 * Declares persistence for SurveyTypeQuestion records, adding a lookup by survey type id and
 * sequence.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSurveyTypeQuestion extends IPersistenceDelegate<SurveyTypeQuestion>
{
	// generated members
	public SurveyTypeQuestion getSurveyTypeQuestionForStockTake(Transaction trans, long surveyTypeID, int sequence) throws ServerArchipelException;
}
