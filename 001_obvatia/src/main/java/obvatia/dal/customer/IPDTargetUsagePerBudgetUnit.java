/*
 * Declares persistence for TargetUsagePerBudgetUnit records, adding an insert-candidate query and
 * a SelectionCriteria collection query; each takes both a web-user language id and a plant
 * language id.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDTargetUsagePerBudgetUnit extends IPersistenceDelegate<TargetUsagePerBudgetUnit>
{
	// generated members
	public ArrayList<TargetUsagePerBudgetUnit> getActiveStandardDeliveryLinesForInsert(Transaction trans, Date startDate, Date validAtDate, long departmentID, long budgetUnitID, long webUserLanguageId, long plantLanguageId, long productID, long id, long id2, long id3) throws ServerArchipelException;

	/**
	 * Returns a typed List rather than a raw ArrayList.
	 */
	public List<TargetUsagePerBudgetUnit> getCollectionInfo(Transaction trans, SelectionCriteria sc, long webUserLanguageId, long plantLanguageId) throws ServerArchipelException;
}
