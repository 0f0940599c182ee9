/*
 * Reads the links between cost centers and customer special charges in COSTCENTERSPECIALCHARGE. It
 * can list the charges linked to one cost center or test whether one pair is linked. Both methods
 * prepare their own statement on the transaction's connection and close the result set and
 * statement in finally.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.customer.CostCenterSpecialCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The special charges of the customer that a cost center with specific special charges bills
 * (COSTCENTERSPECIALCHARGE, a link of cost center and customer special charge).
 */
@Repository
public class PDCostCenterSpecialCharge extends PersistenceDelegate<CostCenterSpecialCharge> implements IPDCostCenterSpecialCharge
{
	/**
	 * The constructor sets only TABLENAME.
	 */
	public PDCostCenterSpecialCharge()
	{
		TABLENAME = "COSTCENTERSPECIALCHARGE";
	}

	/**
	 * The customer special charges (by key) of the cost center; the first argument is not used.
	 */
	public ArrayList loadAll(Transaction trans, Object object, long costCenterID) throws ServerArchipelException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Each row yields a CustomerSpecialCharge built from its key alone; no other column is
			// read, and a cost center with no links gives an empty list.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERSPECIALCHARGE_ID from COSTCENTERSPECIALCHARGE where COSTCENTER_ID = ?");
			stmt.setLong(1, costCenterID);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(new CustomerSpecialCharge(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Whether the cost center bills the customer special charge.
	 */
	public boolean existsCostCenterSpecialCharges(Transaction trans, long costCenterID, long customerSpecialChargeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// select 1 returns a row for each matching link, and rs.next() is true when at least
			// one exists. On an SQLException the method returns false once the handler returns.
			stmt = trans.getConnection().prepareStatement("select 1 from COSTCENTERSPECIALCHARGE where COSTCENTER_ID = ? and CUSTOMERSPECIALCHARGE_ID = ?");
			stmt.setLong(1, costCenterID);
			stmt.setLong(2, customerSpecialChargeID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
