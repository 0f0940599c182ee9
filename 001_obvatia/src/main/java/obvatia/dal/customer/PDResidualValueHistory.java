/*
 * Maps ResidualValueHistory objects to rows of RESIDUALVALUEHISTORY. Each row is a calculation
 * record of dates, week counts, prices, percentages and type codes, plus five optional links held
 * by id. Create and store share createOrStore, which binds twenty data values in one fixed order,
 * and loadInfo reads them back in that same order. Positions are counted with a running index, so
 * the column lists in CREATE, STORE and LOAD must stay in step with the bind and read sequences. A
 * column added in only one place shifts every later value into the wrong column.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDResidualValueHistory extends PersistenceDelegate<ResidualValueHistory> implements IPDResidualValueHistory
{
	public PDResidualValueHistory()
	{
		TABLENAME = "RESIDUALVALUEHISTORY";
		TABLENAME_ID = "RESIDUALVALUEHISTORY_ID";
		// getParams(23) covers the key, twenty data columns, SYSTEMUSER_ID and TIMESTAMP. STORE
		// has the same 23 placeholders, with the key moved to the end.
		CREATE = "insert into RESIDUALVALUEHISTORY (" +
				"RESIDUALVALUEHISTORY_ID, CALCULATIONDATE, TRANSACTIONTYPE, RESIDUALVALUEAMOUNT, BASECALCULATIONWEEKS, " +
				"REPLACEMENTPRICETYPE, DEFINITIONTYPE, REPLACEMENTPRICE, RESIDUALVALUEPERCENTAGE, CALCULATIONWEEKS, " +
				"WEEKSINCIRC, WEEKSONSTOCK, YEAR, WEEK, CALCULATIONBASIS, UNIQUEITEMLINK_ID, PRODUCTLINK_ID, " +
				"SIZEDEFINITIONLINK_ID, FINISHINGMETHOD_ID, CURRENCY_ID, WASHES, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(23) + ")";
		STORE = "update RESIDUALVALUEHISTORY set " +
				"CALCULATIONDATE = ?, TRANSACTIONTYPE = ?, RESIDUALVALUEAMOUNT = ?, BASECALCULATIONWEEKS = ?, " +
				"REPLACEMENTPRICETYPE = ?, DEFINITIONTYPE = ?, REPLACEMENTPRICE = ?, RESIDUALVALUEPERCENTAGE = ?, " +
				"CALCULATIONWEEKS = ?, WEEKSINCIRC = ?, WEEKSONSTOCK = ?, YEAR = ?, WEEK = ?, CALCULATIONBASIS = ?, " +
				"UNIQUEITEMLINK_ID = ?, PRODUCTLINK_ID = ?, SIZEDEFINITIONLINK_ID = ?, FINISHINGMETHOD_ID = ?, " +
				"CURRENCY_ID = ?, WASHES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where RESIDUALVALUEHISTORY_ID = ?";
		LOAD = "select " +
				"CALCULATIONDATE, TRANSACTIONTYPE, RESIDUALVALUEAMOUNT, BASECALCULATIONWEEKS, REPLACEMENTPRICETYPE, " +
				"DEFINITIONTYPE, REPLACEMENTPRICE, RESIDUALVALUEPERCENTAGE, CALCULATIONWEEKS, WEEKSINCIRC, " +
				"WEEKSONSTOCK, YEAR, WEEK, CALCULATIONBASIS, UNIQUEITEMLINK_ID, PRODUCTLINK_ID, SIZEDEFINITIONLINK_ID, " +
				"FINISHINGMETHOD_ID, CURRENCY_ID, WASHES, SYSTEMUSER_ID, TIMESTAMP " +
				"from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ?";
		REMOVE = "delete from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ?";
		// The for update clause locks the row within the transaction while SYSTEMUSER_ID and
		// TIMESTAMP are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUEHISTORY where RESIDUALVALUEHISTORY_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ResidualValueHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "RESIDUALVALUEHISTORY");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// The fourteen scalar fields are bound directly in CREATE's column order, with no null
		// handling.
		stmt.setTimestamp(idx++, obj.getCalculationDate());
		stmt.setInt(idx++, obj.getTransactionType());
		stmt.setDouble(idx++, obj.getResidualValueAmount());
		stmt.setInt(idx++, obj.getBaseCalculationWeeks());
		// Both type codes go in as bytes, and loadInfo reads them back with getByte.
		stmt.setByte(idx++, obj.getReplacementPriceType());
		stmt.setByte(idx++, obj.getDefinitionType());
		stmt.setDouble(idx++, obj.getReplacementPrice());
		stmt.setDouble(idx++, obj.getResidualValuePercentage());
		stmt.setInt(idx++, obj.getCalculationWeeks());
		stmt.setInt(idx++, obj.getWeeksInCirc());
		stmt.setInt(idx++, obj.getWeeksOnStock());
		stmt.setInt(idx++, obj.getYear());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getCalculationBasis());
		// Each of the five links is optional: a null link binds SQL NULL of type NUMERIC,
		// otherwise the linked object's id is bound.
		if (obj.getUniqueItemLink() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getUniqueItemLink().getID());
		if (obj.getProductLink() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductLink().getID());
		if (obj.getSizeDefinitionLink() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSizeDefinitionLink().getID());
		if (obj.getFinishingMethod() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		if (obj.getCurrency() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCurrency().getID());
		// WASHES comes after the links in all three statements, so it is bound last among the data
		// values.
		stmt.setInt(idx++, obj.getWashes());
		// Worked count for a create: the key is 1, the scalars 2 to 15, the links 16 to 20 and
		// WASHES 21, which leaves idx at 22 for SYSTEMUSER_ID and 23 for TIMESTAMP. For a store
		// everything moves down one, so idx is 21 and the key takes 23.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ResidualValueHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ResidualValueHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ResidualValueHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// Reads follow LOAD's column list from index 1. getInt and getDouble give 0 for SQL
			// NULL, so a null scalar comes back as 0.
			obj.setCalculationDate(rs.getTimestamp(idx++));
			obj.setTransactionType(rs.getInt(idx++));
			obj.setResidualValueAmount(rs.getDouble(idx++));
			obj.setBaseCalculationWeeks(rs.getInt(idx++));
			obj.setReplacementPriceType(rs.getByte(idx++));
			obj.setDefinitionType(rs.getByte(idx++));
			obj.setReplacementPrice(rs.getDouble(idx++));
			obj.setResidualValuePercentage(rs.getDouble(idx++));
			obj.setCalculationWeeks(rs.getInt(idx++));
			obj.setWeeksInCirc(rs.getInt(idx++));
			obj.setWeeksOnStock(rs.getInt(idx++));
			obj.setYear(rs.getInt(idx++));
			obj.setWeek(rs.getInt(idx++));
			obj.setCalculationBasis(rs.getInt(idx++));
			// wasNull, checked right after each getLong, turns a NULL link column into a null
			// reference instead of a link with id 0.
			long uniqueItemLinkID = rs.getLong(idx++);
			obj.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(uniqueItemLinkID));
			long productLinkID = rs.getLong(idx++);
			obj.setProductLink(rs.wasNull() ? null : new ProductLink(productLinkID));
			long sizeDefinitionLinkID = rs.getLong(idx++);
			obj.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(sizeDefinitionLinkID));
			long finishingMethodID = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			long currencyID = rs.getLong(idx++);
			obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			obj.setWashes(rs.getInt(idx++));
			// The last two LOAD columns fill the same SYSTEMUSER_ID and TIMESTAMP fields that
			// LOCK_AND_GET_UPD_INFO selects.
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
