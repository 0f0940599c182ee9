/*
 * Declares persistence for CompliancyTemplateLine objects, adding a loadAll that returns a typed
 * ArrayList of lines for one compliancyTemplateID.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CompliancyTemplateLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCompliancyTemplateLine extends IPersistenceDelegate<CompliancyTemplateLine>
{
	// generated members
	public ArrayList<CompliancyTemplateLine> loadAll(Transaction trans, long compliancyTemplateID) throws ServerArchipelException;
}
