/*
 * Works through one query over DEPARTMENT and through direct inserts and deletes on
 * NOBUDGETDEPARTMENT; the constructor sets nothing but the table name. getCollection takes the
 * customer and definition keys out of the selection criteria and hands them to
 * getAllNoBudgetDepartments, which builds one object per department. storeAll writes back only the
 * objects flagged for insert or delete, by definition and department key.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.NoBudgetDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of NoBudgetDepartment: the departments of a customer and whether each is in a budget
 * definition of the customer. A row of table NOBUDGETDEPARTMENT exempts the department from the budget
 * definition. The object's key is that of the department; its budget definition is set when the
 * exemption is stored.
 */
@Repository
public class PDNoBudgetDepartment extends PersistenceDelegate<NoBudgetDepartment> implements IPDNoBudgetDepartment
{
	public PDNoBudgetDepartment()
	{
		TABLENAME = "NOBUDGETDEPARTMENT";
	}

	/**
	 * The departments of the conditions customer_id and customerbudgetdefinition_id (NoBudgetDepartmentTable,
	 * as JCustomerBudgetDefinition fills it for a new budget definition).
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// The condition values must be numbers, or the cast throws ClassCastException. Without a
		// customer condition the result is empty. Without a definition, -1 is used, and every
		// department then comes back in the budget unless an exemption row carries that key.
		SelectionCriteria.ConditionObject customer = sc == null ? null : sc.getConditionForField("customer_id");
		SelectionCriteria.ConditionObject definition = sc == null ? null : sc.getConditionForField("customerbudgetdefinition_id");
		if (customer == null)
			return new ArrayList();
		return getAllNoBudgetDepartments(trans, ((Number) customer.value).longValue(),
				definition == null ? -1 : ((Number) definition.value).longValue());
	}

	/**
	 * Every department of the customer, by number, in the budget definition unless exempted from it.
	 */
	@Override
	public ArrayList<NoBudgetDepartment> getAllNoBudgetDepartments(Transaction trans, long customerID, long customerBudgetDefinitionID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<NoBudgetDepartment> result = new ArrayList<NoBudgetDepartment>();
		try
		{
			// The subquery counts the department's exemption rows for the definition, so each
			// department gives exactly one result row whether it is exempted or not.
			stmt = trans.getConnection().prepareStatement("select D.DEPARTMENT_ID, "
					+ "(select count(*) from NOBUDGETDEPARTMENT NBD where NBD.DEPARTMENT_ID = D.DEPARTMENT_ID and NBD.CUSTOMERBUDGETDEFINITION_ID = ?) "
					+ "from DEPARTMENT D where D.CUSTOMER_ID = ? order by D.DEPARTMENTNUMBER");
			stmt.setLong(1, customerBudgetDefinitionID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				NoBudgetDepartment nbd = new NoBudgetDepartment(rs.getLong(1));
				// For example, a count of 1 gives inBudget false with the definition set, and a
				// count of 0 gives inBudget true with no definition.
				boolean exempted = rs.getLong(2) > 0;
				nbd.setInBudget(!exempted);
				if (exempted)
					nbd.setCustomerBudgetDefinition(new CustomerBudgetDefinition(customerBudgetDefinitionID));
				result.add(nbd);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The exemptions of the budget definition as JCustomerBudgetDefinition marks them: 'I' a department
	 * taken out of the budget, 'D' one put back in.
	 */
	@Override
	public void storeAll(Transaction trans, long customerBudgetDefinitionID, ArrayList<NoBudgetDepartment> noBudgetDepartments)
			throws ServerArchipelException
	{
		if (noBudgetDepartments == null)
			return;
		for (NoBudgetDepartment nbd : noBudgetDepartments)
		{
			if (nbd == null)
				continue;
			if (nbd.getDbFlag() == 'D')
				StatementPDHelper.update(trans, "delete from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = ? and DEPARTMENT_ID = ?",
						Long.valueOf(customerBudgetDefinitionID), Long.valueOf(nbd.getID()));
			else if (nbd.getDbFlag() == 'I')
				StatementPDHelper.update(trans, "insert into NOBUDGETDEPARTMENT (CUSTOMERBUDGETDEFINITION_ID, DEPARTMENT_ID) values (?, ?)",
						Long.valueOf(customerBudgetDefinitionID), Long.valueOf(nbd.getID()));
		}
	}
}
