/*
 * Declares the persistence contract for CustomerSurveyType, with a lookup by customer and a check
 * by id and date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The lookup takes two Object and two boolean arguments, so the compiler checks neither their
 * types nor their order.
 */
public interface IPDCustomerSurveyType extends IPersistenceDelegate<CustomerSurveyType>
{
	// generated members
	public CustomerSurveyType getCustomerSurveyTypeForSurveyType(Transaction trans, long customerId, Object object, Object object2, boolean flag, boolean flag2) throws ServerArchipelException;

	public boolean hasCustSurveyTypeforCustomer(Transaction trans, long id, Date date, boolean flag) throws ServerArchipelException;
}
