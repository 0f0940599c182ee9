package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine
{
	@Override
	public boolean hasSpecialChargeLinePercForLoss(Transaction trans, long invoiceLineID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select 1\r\n" //$NON-NLS-1$
											+ "  from invoiceline             il,\r\n" //$NON-NLS-1$
											+ "       specialchargeperinvline spl,\r\n" //$NON-NLS-1$
											+ "       specialcharge           sp,\r\n" //$NON-NLS-1$
											+ "       invoicelinetypecharge   ilc\r\n" //$NON-NLS-1$
											+ " where il.invoiceline_id = ?\r\n" //$NON-NLS-1$
											+ "   and spl.invoiceline_id = il.invoiceline_id\r\n" //$NON-NLS-1$
											+ "   and spl.specialchargecode = sp.code\r\n" //$NON-NLS-1$
											+ "   and sp.fixedamount = 'N'\r\n" //$NON-NLS-1$
											+ "   and ilc.specialcharge_id = sp.specialcharge_id\r\n" //$NON-NLS-1$
											+ "   and ilc.invoicelinetype_id = ?\r\n"); //$NON-NLS-1$

			stmt.setLong(1, invoiceLineID);
			// invoice line type id of the percentage loss charge
			stmt.setLong(2, 9L);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Runs on every path, including the early return, so the result set and statement are
			// always released; the connection stays with the transaction.
			DbUtils.close(rs, stmt);
		}
		// Reached both when no row matches and after a handled exception, so false does not prove
		// the query ran.
		return false;
	}

	@Override
	public long getWearerInventoryIdForInvoiceLine(Transaction trans, long invoiceLineID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String stmtString = "select WI.WEARERINVENTORY_ID\r\n" + "  from INVOICELINE IL, INVOICELINEPRODUCT ILP, WEARERINVENTORY WI\r\n" + " where IL.INVOICELINE_ID = ILP.INVOICELINE_ID\r\n" //$NON-NLS-1$
									+ "   and WI.PRODUCT_ID = ILP.PRODUCT_LINK_ID\r\n" //$NON-NLS-1$
									+ "   and WI.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID\r\n" //$NON-NLS-1$
									+ "   and WI.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID\r\n" //$NON-NLS-1$
									+ "   and WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID\r\n" //$NON-NLS-1$
									+ "   and IL.INVOICELINE_ID = ? \r\n";//$NON-NLS-1$

			stmt = con.prepareStatement(stmtString);
			stmt.setLong(1, invoiceLineID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Only the first matching row is read; if several inventory rows match, which one
				// is returned depends on database order.
				return rs.getLong(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Returned when no matching inventory row exists or when the handler does not rethrow, so
		// callers must treat -1 as no result.
		return -1;
	}

	/**
	 * Merges activities sharing business unit, week, year and invoice line into one entry, summing
	 * billed quantity and amount, so the result fits the unique key. Null or empty input returns
	 * null, not an empty list.
	 */
	private ArrayList<InvoiceLineActivity> collapsLinesForUniqueConstraint(ArrayList<InvoiceLineActivity> invoiceLineActivities)
	{

		if (invoiceLineActivities == null || invoiceLineActivities.size() == 0)
		{
			return null;
		}

		
		boolean removed = false;

		ArrayList<InvoiceLineActivity> lineCollapsed = new ArrayList<InvoiceLineActivity>();
		Iterator it = invoiceLineActivities.iterator();
		InvoiceLineActivity ila;
		while (it.hasNext())
		{
			ila = (InvoiceLineActivity) it.next();
			boolean found = false;
			for (InvoiceLineActivity il : lineCollapsed)
			{
				// The check runs against every collapsed entry, so input with n activities costs
				// up to n squared comparisons.
				if ((ila.getProcessingBusinessUnit().getID() == il.getProcessingBusinessUnit().getID()) && (ila.getWeek() == il.getWeek()) && (ila.getYear() == il.getYear()) && (ila.getInvoiceLine().getID() == il.getInvoiceLine().getID()))
				{
					// ! unique key
					il.setBilledQty(il.getBilledQty() + ila.getBilledQty());
					il.setAmount(il.getAmount() + ila.getAmount());
					found = true;
				}


			}
			if (found == false)
			{
				// Only the first activity of each key is kept, and later duplicates are added onto
				// it, so the input objects themselves are changed.
				lineCollapsed.add(ila);
			}
		}
		return lineCollapsed;
	}

}
