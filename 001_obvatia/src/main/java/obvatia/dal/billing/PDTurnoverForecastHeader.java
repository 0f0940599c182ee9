/*
 * Reads and writes turnover forecast headers in the TURNOVERFORECASTHEADER table over JDBC, and
 * also inserts and checks rows of TURNOVERFORECASTDETAIL. Every header reader uses the same column
 * list and reads columns by position in this order: ID, invoice business unit, date, year, week,
 * total amount, user, timestamp. The constructor places the single-record SQL in inherited fields,
 * and create, store and loadInfo bind values into statements handed in by the caller. Methods that
 * take a Transaction prepare and close their own statements on its connection, and most of them
 * pass exceptions to ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverForecastDetail;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDTurnoverForecastHeader extends PersistenceDelegate<TurnoverForecastHeader> implements IPDTurnoverForecastHeader {

    /**
     * Used only by the criteria-based getCollection, to load the full invoice business unit of
     * each header it reads.
     */
    private IPDBusinessUnit pdBusinessUnit;

    /**
     * Fills the inherited statement fields with the SQL built by the static helpers at the end of
     * the class; the bind order in createOrStore and loadInfo must stay in step with these
     * strings.
     */
    public PDTurnoverForecastHeader() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns headers that match the selection criteria, sorted by year ascending and week
     * descending, with each invoice business unit fully loaded.
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            // A null where-clause means the criteria add no filter, so nothing is appended and no
            // variables are bound; binding must happen only when the clause exists, or the
            // placeholders and values would not line up.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement + " order by YEAR, WEEK DESC";
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is used only as the list's initial capacity; the list grows past it
            // as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                // column 1 (the ID) is already read
                index++;
                TurnoverForecastHeader turnoverforecastheader = new TurnoverForecastHeader(id);
                long businessUnitID = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // business unit from ID 0.
                if (rs.wasNull()) {
                    turnoverforecastheader.setInvoiceBU(null);
                } else {
                    BusinessUnit bu = new BusinessUnit(businessUnitID);
                    // This issues a separate business unit lookup for each header row, inside the
                    // same transaction.
                    pdBusinessUnit.loadInfo(trans, bu);
                    turnoverforecastheader.setInvoiceBU(bu);
                }
                turnoverforecastheader.setDate(rs.getDate(index++));
                turnoverforecastheader.setYear(rs.getInt(index++));
                turnoverforecastheader.setWeek(rs.getInt(index++));
                turnoverforecastheader.setTotalAmount(rs.getDouble(index++));
                turnoverforecastheader.setSystemUserID(rs.getLong(index++));
                turnoverforecastheader.setTimestamp(rs.getTimestamp(index++));
                al.add(turnoverforecastheader);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the headers of one invoice business unit for one year within an inclusive week
     * range, sorted by year and week ascending.
     */
    @Override
    public ArrayList getCollection(Transaction trans, BusinessUnit businessUnit,
            int year, int fromWeek, int toWeek) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // Both bounds are inclusive: year 2024 with fromWeek 10 and toWeek 12 matches weeks
            // 10, 11 and 12.
            sqlStatement = sqlStatement + " and INVOICEBUSINESSUNIT_ID = ? and YEAR = ? and WEEK >= ? and WEEK <= ? ";
            sqlStatement = sqlStatement + " order by YEAR, WEEK ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnit.getID());
            stmt.setInt(2, year);
            stmt.setInt(3, fromWeek);
            stmt.setInt(4, toWeek);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                TurnoverForecastHeader turnoverforecastheader = new TurnoverForecastHeader(rs.getLong(index++));
                // Unlike the criteria-based reader, the business unit carries only its ID and is
                // not loaded, and a NULL column gives a unit with ID 0 instead of null.
                turnoverforecastheader.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
                turnoverforecastheader.setDate(rs.getDate(index++));
                turnoverforecastheader.setYear(rs.getInt(index++));
                turnoverforecastheader.setWeek(rs.getInt(index++));
                turnoverforecastheader.setTotalAmount(rs.getDouble(index++));
                turnoverforecastheader.setSystemUserID(rs.getLong(index++));
                turnoverforecastheader.setTimestamp(rs.getTimestamp(index++));
                al.add(turnoverforecastheader);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If handle returns normally, the caller gets null rather than a partly filled list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Reports whether any header exists for the business unit, year and inclusive week range; only
     * the first row is fetched.
     */
    @Override
    public boolean hasTurnoverGroups(Transaction trans,
            BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // Same filter as the range reader, but with table-qualified year and week columns and
            // no ordering, since only the existence of a row matters.
            sqlStatement = sqlStatement + " and INVOICEBUSINESSUNIT_ID = ? and TURNOVERFORECASTHEADER.YEAR = ? and TURNOVERFORECASTHEADER.WEEK >= ? and TURNOVERFORECASTHEADER.WEEK <= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnit.getID());
            stmt.setInt(2, year);
            stmt.setInt(3, fromWeek);
            stmt.setInt(4, toWeek);
            rs = stmt.executeQuery();
            // True as soon as at least one row exists.
            return rs.next() ? true : false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Fills an existing header from the row whose ID it already carries, using a statement
     * prepared from the single-record select.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, TurnoverForecastHeader po) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            TurnoverForecastHeader turnoverforecastheader = po;
            stmt.setLong(1, turnoverforecastheader.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as a SQLException tagged NO_DATA_FOUND instead of
                // leaving the object unchanged.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the ID, which the object already holds, so reading starts at column 2.
            index = 2;
            long businessUnitID = rs.getLong(index++);
            if (rs.wasNull()) {
                turnoverforecastheader.setInvoiceBU(null);
            } else {
                turnoverforecastheader.setInvoiceBU(new BusinessUnit(businessUnitID));
            }
            turnoverforecastheader.setDate(rs.getDate(index++));
            turnoverforecastheader.setYear(rs.getInt(index++));
            turnoverforecastheader.setWeek(rs.getInt(index++));
            turnoverforecastheader.setTotalAmount(rs.getDouble(index++));
            turnoverforecastheader.setSystemUserID(rs.getLong(index++));
            turnoverforecastheader.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Binds header values for either the insert or the update, runs it and returns the new ID on
     * create. The first placeholder differs: on insert the ID goes in slot 1 and the business unit
     * in slot 2, shifting the rest to end at the timestamp in slot 8; on update the business unit
     * is slot 1, the timestamp slot 7 and the ID in the WHERE clause slot 8.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        TurnoverForecastHeader turnoverforecastheader = (TurnoverForecastHeader) po;
        if (createOperation) {
            try {
                id = getTableNextID(conn, "TURNOVERFORECASTHEADER");
            } catch (Exception ex) {
                // The underlying cause is dropped and replaced by a localized message from the
                // resource bundle.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new ID is written back to the object before the insert runs, so it keeps that ID
            // even if the insert then fails.
            turnoverforecastheader.setID(id);
            stmt.setLong(1, turnoverforecastheader.getID());
            index++;
        }
        if (turnoverforecastheader.getInvoiceBU() == null) {
            // A header without an invoice business unit stores SQL NULL in that column.
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, turnoverforecastheader.getInvoiceBU().getID());
        }
        index++;
        stmt.setDate(index++, turnoverforecastheader.getDate());
        stmt.setInt(index++, turnoverforecastheader.getYear());
        stmt.setInt(index++, turnoverforecastheader.getWeek());
        stmt.setDouble(index++, turnoverforecastheader.getTotalAmount());
        // The user comes from the sysUserID argument, not from the object, and the timestamp is
        // always the current server time, so both record the latest writer.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matches no row, for example because the header was deleted meanwhile,
        // raises NO_DATA_FOUND; an insert gets no such check.
        if (!createOperation) {
            if (rows == 0)
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Store calls discard this value, which stays 0 for them.
        return id;
    }

    /**
     * Inserts one forecast detail under its header with a freshly generated ID and returns that
     * ID; exceptions reach the caller rather than ExceptionHandlerServer.
     */
    @Override
    public long createTurnoverForecastDetail(Transaction trans, PersistentObject po) throws Exception {
        long id = 0;
        TurnoverForecastDetail turnoverforecastdetail = (TurnoverForecastDetail) po;
        Connection con = trans.getConnection();
        String sqlStatement = getSQLInsertDetails();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            try {
                id = getTableNextID(con, "TURNOVERFORECASTDETAIL");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            turnoverforecastdetail.setID(id);
            stmt.setLong(1, turnoverforecastdetail.getID());
            stmt.setLong(2, turnoverforecastdetail.getTurnoverForecastHeaderID());
            // The customer ID fills deltocustomer_link_id and the debtor ID fills
            // billtocustomer_link_id, following the column order of the detail insert; customer,
            // debtor and turnover group must all be non-null here.
            stmt.setLong(3, turnoverforecastdetail.getCustomer().getID());
            stmt.setLong(4, turnoverforecastdetail.getDebtor().getID());
            stmt.setLong(5, turnoverforecastdetail.getTurnoverGroup().getID());
            stmt.setDouble(6, turnoverforecastdetail.getAmount());
            stmt.setDouble(7, turnoverforecastdetail.getAmountInPlantCurrency());
            // The writing user is taken from the transaction instead of being passed in.
            stmt.setLong(8, trans.getSysUserID());
            stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, TurnoverForecastHeader po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, TurnoverForecastHeader po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Deletes every header of the business unit and year within the inclusive week range; detail
     * rows are not touched by this statement.
     */
    @Override
    public void removeAll(Transaction trans,
            BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("delete from TURNOVERFORECASTHEADER "
                    + "where INVOICEBUSINESSUNIT_ID = ? and YEAR = ? and WEEK >= ? and WEEK <= ? ");
            stmt.setLong(1, businessUnit.getID());
            stmt.setInt(2, year);
            stmt.setInt(3, fromWeek);
            stmt.setInt(4, toWeek);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Reports whether the header already has a detail for the same delivery customer and turnover
     * group, so one header holds at most one detail per such pair when callers check first.
     */
    @Override
    public boolean alreadyExists(Transaction trans, PersistentObject po) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TurnoverForecastDetail turnoverforecastdetail = (TurnoverForecastDetail) po;
        try {
            stmt = con.prepareStatement("select t.turnoverforecastdetail_id "
                    + "from TURNOVERFORECASTDETAIL t "
                    + "where t.turnoverforecastheader_id = ? "
                    + "and t.deltocustomer_link_id = ? "
                    + "and t.turnovergroup_id = ? ");
            stmt.setLong(1, turnoverforecastdetail.getTurnoverForecastHeaderID());
            // A missing customer or turnover group binds -1 instead of null, so the query still runs
            // with three bound values.
            stmt.setLong(2, turnoverforecastdetail.getCustomer() != null ? turnoverforecastdetail.getCustomer().getID() : -1);
            stmt.setLong(3, turnoverforecastdetail.getTurnoverGroup() != null ? turnoverforecastdetail.getTurnoverGroup().getID() : -1);
            rs = stmt.executeQuery();
            return rs.next() ? true : false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Maps the object properties "date" and "invoiceBU" to their columns; any other name throws
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("date")) {
            return "TURNOVERFORECASTDATE";
        } else if (property.equals("invoiceBU")) {
            return "INVOICEBUSINESSUNIT_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * The always-true "where 0=0" lets callers append filters that start with "and" without
     * checking whether a WHERE clause exists yet.
     */
    private static String getSQLSelectAll() {
        return "select TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP from TURNOVERFORECASTHEADER where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ?";
    }

    private static String getSQLInsert() {
        // Eight placeholders, one for each listed column, bound in the order createOrStore uses
        // for a create.
        return "insert into TURNOVERFORECASTHEADER (TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(8) + " )";
    }

    private static String getSQLUpdate() {
        // The ID comes last because it is used only in the WHERE clause, which is why
        // createOrStore binds it after the timestamp.
        return "update TURNOVERFORECASTHEADER set INVOICEBUSINESSUNIT_ID = ?, TURNOVERFORECASTDATE = ?, YEAR = ?, WEEK = ?, TOTALAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where TURNOVERFORECASTHEADER_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ? ";
    }

    /**
     * Reads the last writer and timestamp while locking the row until the transaction ends: FOR
     * UPDATE on Oracle, the holdlock and rowlock table hints otherwise.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ? for update ";
        } else {
            return "select SYSTEMUSER_ID, TIMESTAMP from TURNOVERFORECASTHEADER with (holdlock,rowlock) where TURNOVERFORECASTHEADER_ID = ? ";
        }
    }

    private static String getSQLInsertDetails() {
        // Nine placeholders in the same order as the bind calls in createTurnoverForecastDetail.
        return "INSERT INTO turnoverforecastdetail "
                + "(turnoverforecastdetail_id, turnoverforecastheader_id, "
                + " deltocustomer_link_id, billtocustomer_link_id, turnovergroup_id, "
                + " amount, amountinplantcurrency, systemuser_id, timestamp) "
                + "VALUES ( " + getParams(9) + " )";
    }
}
