/*
 * Declares persistence for SurveyType using only IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SurveyType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSurveyType extends IPersistenceDelegate<SurveyType>
{
}
