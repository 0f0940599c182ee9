/*
 * Persists residual value schemes in RESIDUALVALUESCHEME, together with their per-language
 * descriptions and their age ranges in RESVALSCHEMEDEFINITION. create and store both go through
 * createOrStore, which binds the row and lets StatementPDHelper finish and run the statement. It
 * then rewrites the descriptions and the ranges under the row's id, and loadInfo reads all three
 * back. The child rows are always replaced whole and never merged. The report query collects a
 * customer's scheme ids first and only then loads each scheme in full.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDResidualValueScheme extends PersistenceDelegate<ResidualValueScheme> implements IPDResidualValueScheme
{
	// the descriptions per language of the schemes, in RESIDUALVALUESCHEME_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("RESIDUALVALUESCHEME_DESC");

	public PDResidualValueScheme()
	{
		// CREATE, STORE and LOAD list the columns in the one order that createOrStore and loadInfo
		// bind and read by position, so a new column must be added at the same place in both;
		// getParams(8) matches the eight CREATE columns.
		TABLENAME = "RESIDUALVALUESCHEME";
		TABLENAME_ID = "RESIDUALVALUESCHEME_ID";
		CREATE = "insert into RESIDUALVALUESCHEME (" +
				"RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS, INTERNALVALUEMAXWEEKS, CALCULATIONWEEKS, REPLACEMENTPRICETYPE, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update RESIDUALVALUESCHEME set " +
				"CODE = ?, CALCULATIONBASIS = ?, INTERNALVALUEMAXWEEKS = ?, CALCULATIONWEEKS = ?, REPLACEMENTPRICETYPE = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where RESIDUALVALUESCHEME_ID = ?";
		LOAD = "select " +
				"CODE, CALCULATIONBASIS, INTERNALVALUEMAXWEEKS, CALCULATIONWEEKS, REPLACEMENTPRICETYPE, SYSTEMUSER_ID, TIMESTAMP " +
				"from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ResidualValueScheme obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Only a create draws a new key and writes it back into obj, so the descriptions and
			// ranges saved below hang on that id; a store keeps the id obj already has.
			id = getTableNextID(conn, "RESIDUALVALUESCHEME");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getCalculationBasis());
		stmt.setInt(idx++, obj.getInternalValueMaxWeeks());
		stmt.setInt(idx++, obj.getCalculationWeeks());
		stmt.setInt(idx++, obj.getReplacementPriceType());
		// idx now points at SYSTEMUSER_ID in either statement: key, then five columns, gives 7 for
		// CREATE, and five columns alone give 6 for STORE.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Descriptions and ranges are written after the row statement, so on create they refer to
		// a key the row already has; the ranges take obj's timestamp as it stands at this point.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		storeDefinitions(conn, obj, sysUserID, obj.getTimestamp());
		return id;
	}

	/**
	 * The age ranges of the scheme replace the ones stored.
	 */
	private void storeDefinitions(Connection conn, ResidualValueScheme obj, long sysUserID, Timestamp now) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every save deletes all ranges of the scheme and inserts the current list, so each
			// range gets a new id on every store and a range dropped from the list is gone.
			stmt = conn.prepareStatement("delete from RESVALSCHEMEDEFINITION where RESIDUALVALUESCHEME_ID = ?");
			stmt.setLong(1, obj.getID());
			stmt.executeUpdate();
			DbUtils.close(stmt);
			stmt = null;
			// A null list leaves the scheme with no ranges, as an empty one would, because the
			// delete has already run.
			if (obj.getDefinitions() == null)
				return;
			stmt = conn.prepareStatement("insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, RANGESTART, RANGEEND, "
					+ "STARTPERCENTAGE, ENDPERCENTAGE, FIXEDPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")");
			for (Object o : obj.getDefinitions())
			{
				// The list is untyped; an element of another class fails here with a
				// ClassCastException after the earlier ranges of the loop are already inserted.
				ResValSchemeDefinition def = (ResValSchemeDefinition) o;
				// Each range draws its own key, and its id, user and timestamp are set on the
				// object, so obj matches the stored rows without a reload.
				def.setID(getTableNextID(conn, "RESVALSCHEMEDEFINITION"));
				int idx = 1;
				stmt.setLong(idx++, def.getID());
				stmt.setLong(idx++, obj.getID());
				stmt.setInt(idx++, def.getRangeStart());
				stmt.setInt(idx++, def.getRangeEnd());
				stmt.setInt(idx++, def.getStartPercentage());
				stmt.setInt(idx++, def.getEndPercentage());
				stmt.setInt(idx++, def.getFixedPercentage());
				stmt.setLong(idx++, sysUserID);
				stmt.setTimestamp(idx++, now);
				stmt.executeUpdate();
				def.setSystemUserID(sysUserID);
				def.setTimestamp(now);
			}
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The age ranges of the scheme, by range start.
	 */
	private ArrayList loadDefinitions(Connection conn, long schemeID) throws SQLException
	{
		// The columns are read in the order of the select; a scheme without ranges gives an empty
		// list, never null.
		ArrayList<ResValSchemeDefinition> list = new ArrayList<ResValSchemeDefinition>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement("select RESVALSCHEMEDEFINITION_ID, RANGESTART, RANGEEND, STARTPERCENTAGE, ENDPERCENTAGE, FIXEDPERCENTAGE, "
					+ "SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEDEFINITION where RESIDUALVALUESCHEME_ID = ? order by RANGESTART");
			stmt.setLong(1, schemeID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int idx = 1;
				ResValSchemeDefinition def = new ResValSchemeDefinition(rs.getLong(idx++));
				def.setRangeStart(rs.getInt(idx++));
				def.setRangeEnd(rs.getInt(idx++));
				def.setStartPercentage(rs.getInt(idx++));
				def.setEndPercentage(rs.getInt(idx++));
				def.setFixedPercentage(rs.getInt(idx++));
				def.setSystemUserID(rs.getLong(idx++));
				def.setTimestamp(rs.getTimestamp(idx++));
				list.add(def);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ResidualValueScheme obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ResidualValueScheme obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ResidualValueScheme obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The statement is the caller's LOAD and is not closed here, only its result set; the
			// reads follow LOAD's column order.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setCalculationBasis(rs.getInt(idx++));
			obj.setInternalValueMaxWeeks(rs.getInt(idx++));
			obj.setCalculationWeeks(rs.getInt(idx++));
			obj.setReplacementPriceType(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// Descriptions and ranges come from further queries on the same connection, so a
			// loaded scheme always carries both, its ranges sorted by RANGESTART.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
			obj.setDefinitions(loadDefinitions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions and the age ranges go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// A SQLException from either delete goes to ExceptionHandlerServer.handle instead of
			// being declared.
			stmt = trans.getConnection().prepareStatement("delete from RESIDUALVALUESCHEME_DESC where RESIDUALVALUESCHEME_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			stmt = trans.getConnection().prepareStatement("delete from RESVALSCHEMEDEFINITION where RESIDUALVALUESCHEME_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The schemes of the criteria that the product lines of the customer use, by code: the
	 * schemes under which the customer's pool items lose their value.
	 */
	public ArrayList getCollectionForReportResidualPoolItems(Transaction trans, SelectionCriteria sc, long customer_ID) throws ServerArchipelException
	{
		ArrayList<ResidualValueScheme> list = new ArrayList<ResidualValueScheme>();
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A null where clause means the criteria add nothing; otherwise it is joined with and,
			// and its bind variables start at position 2 because position 1 is the customer, so a
			// clause with two parameters binds them at 2 and 3.
			String where = getSQLWhere(sc);
			// The in subquery yields each scheme once, even when several product list lines of the
			// customer name it.
			stmt = trans.getConnection().prepareStatement("select RESIDUALVALUESCHEME_ID from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID in "
					+ "(select PLPC.RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ?)"
					+ (where == null ? "" : " and " + where) + " order by CODE");
			stmt.setLong(1, customer_ID);
			if (where != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Schemes are loaded only after the id query's result set and statement are closed, one
		// loadInfo per id.
		for (Long id : ids)
		{
			ResidualValueScheme rvs = new ResidualValueScheme(id.longValue());
			loadInfo(trans, rvs);
			list.add(rvs);
		}
		return list;
	}
}
