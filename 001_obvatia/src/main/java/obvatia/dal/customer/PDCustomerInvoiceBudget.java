/*
 * Sums the budget quantities of one budget definition of a customer over a span of months with one
 * query; the rest of the persistence comes from the PersistenceDelegate base, with only the table
 * and key names set.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.customer.CustomerInvoiceBudget;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The quantities entered per month for the budgets of a customer (CUSTOMERINVOICEBUDGET), which
 * the invoicing of quantity budgets (budget type 0) bills.
 */
@Repository
public class PDCustomerInvoiceBudget extends PersistenceDelegate<CustomerInvoiceBudget> implements IPDCustomerInvoiceBudget
{
	public PDCustomerInvoiceBudget()
	{
		TABLENAME = "CUSTOMERINVOICEBUDGET";
		TABLENAME_ID = "CUSTOMERINVOICEBUDGET_ID";
	}

	/**
	 * The quantity entered for the budget of the customer in the months from the start to the end
	 * month, both included; -1 when none was entered.
	 */
	public int getQuantityForInvoice(Transaction trans, long customerID, int startYear, int startMonth, int endYear, int endMonth, long custBudgetID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Year and month are folded into year * 100 + month, so the range compares as one
			// number: month 12 of year 7 is 712, and month 1 of year 8 is 801, which sorts after
			// it.
			stmt = trans.getConnection().prepareStatement("select count(*), sum(QUANTITY) from CUSTOMERINVOICEBUDGET " +
					"where CUSTOMER_ID = ? and CUSTOMERBUDGETDEFINITION_ID = ? and BUDGETYEAR * 100 + BUDGETMONTH between ? and ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, custBudgetID);
			stmt.setInt(3, startYear * 100 + startMonth);
			stmt.setInt(4, endYear * 100 + endMonth);
			rs = stmt.executeQuery();
			// count(*) tells no rows apart from rows whose sum is 0. With no rows the result is
			// -1, while matching rows whose QUANTITY is all NULL give getInt's 0.
			if (rs.next() && rs.getInt(1) > 0)
				return rs.getInt(2);
			return -1;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns, -1 comes back just as for no data.
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
