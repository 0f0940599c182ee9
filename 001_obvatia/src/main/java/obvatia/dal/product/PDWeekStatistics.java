/*
 * Reads, writes and aggregates rows of the WEEKSTATISTICS table through plain JDBC on the
 * connection of a caller's Transaction. The constructor builds the insert, update, delete,
 * single-row select and lock statements, and loadInfo and createOrStore bind parameters in exactly
 * the column order those strings list. fillWeekStatistics turns the lines of a list of invoice
 * headers into new rows, first deleting the invoice-type rows of every bill-to, deliver-to and
 * invoice business unit key it meets. The two export methods group the rows into DTOWeekExport
 * records, gathering referenced IDs as map keys, and then resolve those keys in chunked IN-list
 * lookups through executeStatementForAuxTable.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.DTOWeekExport;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.WeekStatistics;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate class for WeekStatistics.
 */
@Repository
public class PDWeekStatistics extends PersistenceDelegate<WeekStatistics> implements IPDWeekStatistics {

    //for generic SQL statement
    static final int IDX_PROC_BU = 1;
    /**
     * Result-set positions for the main query of getRecordsForExportWeekStatistics, each one past
     * the one before: process BU 1, bill-to 2, deliver-to 3, code 4, description 5, invoice
     * frequency 6, activity 7, product group 8, weighing category 9, line type 10, size ID 11,
     * finishing method ID 12, size code 13, size description 14, finishing method code 15 and
     * finishing method description 16, matching the order of the select list.
     */
    static final int IDX_BILL_TO = IDX_PROC_BU + 1;
    static final int IDX_DELL_TO = IDX_BILL_TO + 1;
    static final int IDX_CODE = IDX_DELL_TO + 1;
    static final int IDX_DESC = IDX_CODE + 1;
    static final int IDX_FREQ = IDX_DESC + 1;
    static final int IDX_ACTIV = IDX_FREQ + 1;
    static final int IDX_PROD_GR = IDX_ACTIV + 1;
    static final int IDX_WEIGHINGCAT = IDX_PROD_GR + 1;
    static final int IDX_IL_TYPE = IDX_WEIGHINGCAT + 1;
    static final int IDX_SIZEID = IDX_IL_TYPE + 1;
    static final int IDX_FINMETHID = IDX_SIZEID + 1;
    static final int IDX_SIZECODE = IDX_FINMETHID + 1;
    static final int IDX_SIZEDESC = IDX_SIZECODE + 1;
    static final int IDX_FINMETHCODE = IDX_SIZEDESC + 1;
    static final int IDX_FINMETHDESC = IDX_FINMETHCODE + 1;    

    /**
     * The two yearly sums come at 17 and 18, followed by quantity and turnover pairs for the four
     * weeks, newest first: week4 at 19 and 20, week3 at 21 and 22, week2 at 23 and 24 and week1 at
     * 25 and 26.
     */
    static final int IDX_PCS_TOTAL = IDX_FINMETHDESC + 1;
    static final int IDX_TURN_TOTAL = IDX_PCS_TOTAL + 1;
    static final int IDX_QTY_WEEK4 = IDX_TURN_TOTAL + 1;
    static final int IDX_TURN_WEEK4 = IDX_QTY_WEEK4 + 1;
    static final int IDX_QTY_WEEK3 = IDX_TURN_WEEK4 + 1;
    static final int IDX_TURN_WEEK3 = IDX_QTY_WEEK3 + 1;
    static final int IDX_QTY_WEEK2 = IDX_TURN_WEEK3 + 1;
    static final int IDX_TURN_WEEK2 = IDX_QTY_WEEK2 + 1;
    static final int IDX_QTY_WEEK1 = IDX_TURN_WEEK2 + 1;
    static final int IDX_TURN_WEEK1 = IDX_QTY_WEEK1 + 1;
    /**
     * Resolves to 29, and IDX_DECIMALS to 28, which fits the layout only when all four week pairs
     * are selected: 27 is the interval price, 28 decimals and 29 the actual price. Each omitted
     * week shifts these two columns left by two, which is why the reading loop walks a running
     * index instead of using these constants.
     */
    static final int IDX_ACT_PRICE = IDX_TURN_WEEK1 + 3;
    static final int IDX_DECIMALS = IDX_ACT_PRICE - 1;

    //for per-period SQL statement
    static final int IDX_PERIOD = 17; 
    /**
     * Positions in the per-period query, which repeats the same 16 key and description columns and
     * then adds period at 17, summed quantity at 18 and summed amount at 19.
     */
    static final int IDX_QTY = 18; 
    static final int IDX_TURNOVER = 19; 
    

    /**
     * Used by fillWeekStatistics to load the minimal header data before the header's customers and
     * business unit are read, so it must be set before that method runs.
     */
    private IPDInvoiceHeader pdInvoiceHeader;

    /**
     * Used by fillWeekStatistics to work out the activity of each new row from its product and
     * weighing category IDs.
     */
    private IPDActivity pdActivity;


    /**
     * Constructor for PDWeekStatistics
     */
    public PDWeekStatistics() {
        // The statement strings come from static builders and are stored in fields inherited from
        // PersistenceDelegate; the lock statement's SQL dialect is therefore chosen once, here, by
        // isOracleServer.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns every row that matches the criteria, reading the 26 columns of getSQLSelectAll in
     * order; the ID goes to the constructor and the remaining 25 go through setters.
     */
    public ArrayList<WeekStatistics> getCollection(Transaction trans, 
                                                   SelectionCriteria sc)
        throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WeekStatistics> list = null;
        try {
            // The base select ends in "where 0=0", so any condition from getSQLWhere can be joined
            // with " AND " without checking whether a where clause already exists.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) { //else get empty List
                sqlStatement += " AND " + sqlWhere;
            }

            // Binding happens only when a condition was added, and doBindVariables must fill the
            // placeholders in the same order getSQLWhere wrote them.
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) { //else get empty List
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity for the list; the list still grows for
            // every row read.
            list = new ArrayList<WeekStatistics>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);

                // Column 1 has already been read as the ID, and the pre-increment makes the first
                // read below use column 2, so each read takes the next column of getSQLSelectAll.
                int index = 1;
                WeekStatistics weekStatistics = new WeekStatistics(id);
                weekStatistics.setWeekStatisticsType(rs.getInt(++index));
                // Foreign keys are read with getLong, which returns 0 for SQL NULL, so a missing
                // cost center, activity or product becomes a link object with ID 0 rather than a
                // null reference.
                weekStatistics.setProcessBusinessUnit(new BusinessUnit(rs.getLong(++index)));
                weekStatistics.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(++index)));
                weekStatistics.setYear(rs.getInt(++index));
                weekStatistics.setWeek(rs.getInt(++index));
                weekStatistics.setPeriod(rs.getInt(++index));
                weekStatistics.setBiltoCustomerLink(new CustomerLink(rs.getLong(++index)));
                weekStatistics.setDeltocustomerLink(new CustomerLink(rs.getLong(++index)));
                weekStatistics.setCostcenterLink(new CostCenter(rs.getLong(++index)));
                weekStatistics.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(++index)));
                weekStatistics.setInvoiceLineType(new InvoiceLineType(rs.getLong(++index)));
                weekStatistics.setInvoiceLinesubType(rs.getInt(++index));
                weekStatistics.setCode(rs.getString(++index));
                weekStatistics.setDescription(rs.getString(++index));
                weekStatistics.setActivity(new Activity(rs.getLong(++index)));
                weekStatistics.setProductLink(new ProductLink(rs.getLong(++index)));
                weekStatistics.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(++index)));
                weekStatistics.setFinishingMethod(new FinishingMethod(rs.getLong(++index)));
                weekStatistics.setTurnoverGroup(new TurnoverGroup(rs.getLong(++index)));
                weekStatistics.setQuantity(rs.getDouble(++index));
                weekStatistics.setPrice(rs.getDouble(++index));
                weekStatistics.setAmount(rs.getDouble(++index));
                weekStatistics.setWeighingCategory(new WeighingCategory(rs.getLong(++index)));
                weekStatistics.setSystemUserID(rs.getLong(++index));
                weekStatistics.setTimestamp(rs.getTimestamp(++index));

                list.add(weekStatistics);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns the rows built so
            // far, or null when the failure happened before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return list;
    }

    /**
     * Fills an existing WeekStatistics from the LOAD statement, which the caller prepares and
     * passes in; the object's ID must already be set.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, 
                         WeekStatistics po) throws Exception {

        int index = 1;
        WeekStatistics weekStatistics = po;
        ResultSet rs = null;
        try {
            // The ID is the only parameter of getSQLSelectOneRecord.
            stmt.setLong(index++, weekStatistics.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as an SQLException carrying the NO_DATA_FOUND state,
                // the same signal createOrStore raises for an update that touched nothing.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            index = 1;

            // Reset and skip column 1, the ID, so the post-increment reads below start at column 2
            // and follow the same 25 columns as getCollection.
            index++;
            weekStatistics.setWeekStatisticsType(rs.getInt(index++));
            weekStatistics.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
            weekStatistics.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));
            weekStatistics.setYear(rs.getInt(index++));
            weekStatistics.setWeek(rs.getInt(index++));
            weekStatistics.setPeriod(rs.getInt(index++));
            weekStatistics.setBiltoCustomerLink(new CustomerLink(rs.getLong(index++)));
            weekStatistics.setDeltocustomerLink(new CustomerLink(rs.getLong(index++)));
            weekStatistics.setCostcenterLink(new CostCenter(rs.getLong(index++)));
            weekStatistics.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
            weekStatistics.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
            weekStatistics.setInvoiceLinesubType(rs.getInt(index++));
            weekStatistics.setCode(rs.getString(index++));
            weekStatistics.setDescription(rs.getString(index++));
            weekStatistics.setActivity(new Activity(rs.getLong(index++)));
            weekStatistics.setProductLink(new ProductLink(rs.getLong(index++)));
            weekStatistics.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
            weekStatistics.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
            weekStatistics.setTurnoverGroup(new TurnoverGroup(rs.getLong(index++)));
            weekStatistics.setQuantity(rs.getDouble(index++));
            weekStatistics.setPrice(rs.getDouble(index++));
            weekStatistics.setAmount(rs.getDouble(index++));
            weekStatistics.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
            weekStatistics.setSystemUserID(rs.getLong(index++));
            weekStatistics.setTimestamp(rs.getTimestamp(index++));

        } finally {
            // Only the result set is closed here, because the prepared statement belongs to the
            // caller.
            DbUtils.close(rs);
        }
    }

    /**
     * Create or store a WeekStatistics.
     * 
     * @param conn database connection
     * @param stmt prepared statement
     * @param po the WeekStatistics to create (without ID) or to save (with ID)
     * @param createOperation create (ID not set yet)
     * @return the ID if it is created, 0 if it is been saved
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, 
                              PersistentObject po, long sysUserID, 
                              boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;
        WeekStatistics weekStatistics = (WeekStatistics)po;

        // On create, a new ID is taken from the table sequence and bound at position 1, so the 25
        // data values land at positions 2 to 26 of the insert; on store they fill positions 1 to
        // 25 and the ID goes last, at 26, for the where clause.
        if (createOperation) {
            try {
                id = getTableNextID(conn, "WEEKSTATISTICS");
            } catch (Exception ex) {
                // Any failure to get the next ID becomes an SQLException with a localized message,
                // and nothing is inserted.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new ID is written into the object before the insert runs, so the object keeps it
            // even if executeUpdate later fails.
            weekStatistics.setID(id);
            stmt.setLong(index++, weekStatistics.getID());
        }

        stmt.setInt(index++, weekStatistics.getWeekStatisticsType());
        // Process BU, invoice BU, bill-to, deliver-to, invoice frequency and line type are
        // dereferenced without a null check and must be set; the six optional links below bind an
        // SQL NULL of NUMERIC type instead.
        stmt.setLong(index++, weekStatistics.getProcessBusinessUnit().getID());
        stmt.setLong(index++, weekStatistics.getInvoiceBusinessUnit().getID());
        stmt.setInt(index++, weekStatistics.getYear());
        stmt.setInt(index++, weekStatistics.getWeek());
        stmt.setInt(index++, weekStatistics.getPeriod());
        stmt.setLong(index++, weekStatistics.getBiltoCustomerLink().getID()); //it is not nullable
        stmt.setLong(index++, weekStatistics.getDeltocustomerLink().getID()); //it is not nullable
        // A null cost center is stored as NULL; fillWeekStatistics relies on this, since it never
        // sets one.
        if (weekStatistics.getCostcenterLink() != null) {
            stmt.setLong(index++, weekStatistics.getCostcenterLink().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setLong(index++, weekStatistics.getInvoiceFrequency().getID());
        stmt.setLong(index++, weekStatistics.getInvoiceLineType().getID());
        stmt.setInt(index++, weekStatistics.getInvoiceLinesubType());
        // Code and description go through setString, which sends NULL when the object's value is
        // null.
        stmt.setString(index++, weekStatistics.getCode());
        stmt.setString(index++, weekStatistics.getDescription());
        if (weekStatistics.getActivity() != null) {
            stmt.setLong(index++, weekStatistics.getActivity().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (weekStatistics.getProductLink() != null) {
            stmt.setLong(index++, weekStatistics.getProductLink().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (weekStatistics.getSizeDefinitionLink() != null) {
            stmt.setLong(index++, weekStatistics.getSizeDefinitionLink().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (weekStatistics.getFinishingMethod() != null) {
            stmt.setLong(index++, weekStatistics.getFinishingMethod().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (weekStatistics.getTurnoverGroup() != null) {
            stmt.setLong(index++, weekStatistics.getTurnoverGroup().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // Quantity, price and amount are bound as doubles exactly as held by the object, with no
        // rounding applied here.
        stmt.setDouble(index++, weekStatistics.getQuantity());
        stmt.setDouble(index++, weekStatistics.getPrice());
        stmt.setDouble(index++, weekStatistics.getAmount());
        if (weekStatistics.getWeighingCategory() != null) {
            stmt.setLong(index++, weekStatistics.getWeighingCategory().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        // The audit columns come from the sysUserID argument and the current time, never from the
        // object, so every create or store rewrites them.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            // Only the update needs this trailing parameter; the insert already bound the ID
            // first.
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that touched no rows means the record is gone and is reported as
        // NO_DATA_FOUND; the row count of an insert is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Holds the new ID after a create and stays 0 after a store.
        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, 
                       WeekStatistics po, long sysUserID) throws Exception {
        // Creates a row by delegating with createOperation set to true, so a new ID is assigned.
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, 
                      WeekStatistics po, long sysUserID) throws Exception {
        // Stores an existing row, keyed by the object's ID, by delegating with createOperation set
        // to false.
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Return the SQL select statement for getCollection.
     * 
     * @return the SQL statement
     */
    private static String getSQLSelectAll() {

        // These 26 columns must stay in the order getCollection reads them; the "where 0=0" tail
        // lets getCollection append further conditions.
        return " select WEEKSTATISTICS_ID, WEEKSTATISTICSTYPE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, YEAR, WEEK,        PERIOD, BILTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, COSTCENTER_LINK_ID, INVOICEFREQUENCY_ID,         INVOICELINETYPE_ID, INVOICELINESUBTYPE, CODE, DESCRIPTION, ACTIVITY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,        FINISHINGMETHOD_ID, TURNOVERGROUP_ID, QUANTITY, PRICE, AMOUNT, WEIGHINGCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP " + 
            " from WEEKSTATISTICS " +
            " where 0=0";
    }

    /**
     * Return the SQL select statement for load.
     * 
     * @return the SQL statement
     */
    private static String getSQLSelectOneRecord() {

        // The same 26 columns as getSQLSelectAll, restricted to one ID; loadInfo reads them by
        // position.
        return " select WEEKSTATISTICS_ID, WEEKSTATISTICSTYPE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, YEAR, WEEK, " + 
            "        PERIOD, BILTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, COSTCENTER_LINK_ID, INVOICEFREQUENCY_ID, " + 
            "       INVOICELINETYPE_ID, INVOICELINESUBTYPE, CODE, DESCRIPTION, ACTIVITY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, " + 
            "       FINISHINGMETHOD_ID, TURNOVERGROUP_ID, QUANTITY, PRICE, AMOUNT, WEIGHINGCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP " + 
            " from WEEKSTATISTICS " + 
            " where WEEKSTATISTICS_ID = ? ";
    }

    /**
     * Return the SQL insert statement for create.
     * 
     * @return the SQL statement
     */
    private static String getSQLInsert() {

        // The column list must match the bind order of createOrStore on create: ID first, then the
        // 25 data and audit columns, 26 placeholders in all.
        return " insert into WEEKSTATISTICS " + 
            " (WEEKSTATISTICS_ID, WEEKSTATISTICSTYPE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, YEAR, WEEK," + 
            " PERIOD, BILTOCUSTOMER_LINK_ID, " + 
            " DELTOCUSTOMER_LINK_ID, COSTCENTER_LINK_ID, INVOICEFREQUENCY_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE," + 
            " CODE, DESCRIPTION, " + 
            " ACTIVITY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, TURNOVERGROUP_ID, QUANTITY, PRICE, " + 
            " AMOUNT, WEIGHINGCATEGORY_ID, " + 
            " SYSTEMUSER_ID, TIMESTAMP " + 
            " ) " + 
            " values ( " + getParams(26) + " )"; 
    }

    /**
     * Return the SQL update statement for store.
     * 
     * @return the SQL statement
     */
    private static String getSQLUpdate() {

        // 25 assignments in createOrStore's bind order, followed by the ID as the 26th parameter
        // in the where clause.
        return " update WEEKSTATISTICS " + 
            " set " + 
            " WEEKSTATISTICSTYPE = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, YEAR = ?, WEEK = ?, " + 
            " PERIOD = ?, BILTOCUSTOMER_LINK_ID = ?, DELTOCUSTOMER_LINK_ID = ?, COSTCENTER_LINK_ID = ?, " + 
            " INVOICEFREQUENCY_ID = ?, INVOICELINETYPE_ID = ?, INVOICELINESUBTYPE = ?, " + 
            " CODE = ?, DESCRIPTION = ?, ACTIVITY_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, " + 
            " FINISHINGMETHOD_ID = ?, TURNOVERGROUP_ID = ?, QUANTITY = ?, PRICE = ?, AMOUNT = ?, " + 
            " WEIGHINGCATEGORY_ID = ?, " + 
            " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
            " where WEEKSTATISTICS_ID = ? ";
    }

    /**
     * Return the SQL delete statement for remove.
     * 
     * @return the SQL statement
     */
    private static String getSQLDelete() {

        // Removes a single row by its ID.
        return " delete from WEEKSTATISTICS where WEEKSTATISTICS_ID = ? ";
    }

    /**
     * Get the SQL statement for the lockAndGetUpdateInfo method.
     * 
     * @return SQL statement 
     */
    private static String getLockAndGetUpdateInfo() {

        // On Oracle the row is locked with "for update"; otherwise the holdlock and rowlock table
        // hints keep the row locked until the transaction ends.
        if (isOracleServer()) {
            return " select SYSTEMUSER_ID, TIMESTAMP from WEEKSTATISTICS " +
                " where WEEKSTATISTICS_ID = ? for update ";
        } else {
            return " select SYSTEMUSER_ID, TIMESTAMP from WEEKSTATISTICS " +
                " with (holdlock,rowlock) " +
                " where WEEKSTATISTICS_ID = ? ";
        }
    }

    /**
     * Single-week form of getSqlForWeek, taking one year and one week parameter.
     */
    private String getSqlForWeek(String col){
        return getSqlForWeek(col, false);   
    }
    
    /**
     * Builds a scalar subquery over weekstatistics ws1 that aggregates col over rows sharing the
     * outer row's key. It refers to the outer aliases ws, wc and p, so it only works inside the
     * main export query. It takes two parameters, year and week, or three, year, first and last
     * week, when weekInterval is true.
     */
    private String getSqlForWeek(String col, boolean weekInterval){


        // The nvl(..., -1) comparisons let two NULLs count as equal, so rows without an activity,
        // size, finishing method, weighing category or product group still match their own group.
        return "( select " + col + " " +
            "    from weekstatistics ws1 left outer join product p1 on ws1.product_link_id = p1.product_id " +
            "   where ws1.year = ? " + 
            (!weekInterval? " and ws1.week = ? " : " and ws1.week >= ? and ws1.week <= ? ") +
            "     and ws1.processbusinessunit_id = ws.processbusinessunit_id " +
            "     and ws1.biltocustomer_link_id = ws.biltocustomer_link_id " +
            "     and ws1.deltocustomer_link_id = ws.deltocustomer_link_id " +
            "     and ws1.code = ws.code " +
            "     and ws1.description = ws.description " +
            "     and nvl(ws1.activity_id, -1) = nvl(ws.activity_id, -1) " +
            "     and ws1.invoicelinetype_id = ws.invoicelinetype_id " +
            "     and nvl(ws1.SIZEDEFINITION_LINK_ID, -1) = nvl(ws.SIZEDEFINITION_LINK_ID, -1) " +
            "     and nvl(ws1.FINISHINGMETHOD_ID, -1) = nvl(ws.FINISHINGMETHOD_ID, -1) " +
            "     and nvl(ws1.weighingcategory_id, -1) = nvl(wc.weighingcategory_id, -1) " +
            "     and nvl(p1.productgroup_id, -1) = nvl(p.productgroup_id, -1)) ";
    }

    /**
     * Lookup without a translated description column.
     */
    private ResultSet executeStatementForAuxTable(Connection con, 
                                                  PreparedStatement stmt, 
                                                  ResultSet rs, 
                                                  String tableName, 
                                                  String columns, 
                                                  HashMap hash) throws Exception { 
        return executeStatementForAuxTable(con, stmt, rs, tableName, columns, hash, false);
    }
    /**
     * Closes the caller's last result set and statement, then selects the ID and the given columns
     * of every ID held as a key in hash, optionally adding a description in the session language,
     * and returns the open result set.
     */
    private ResultSet executeStatementForAuxTable(Connection con, 
                                                  PreparedStatement stmt, 
                                                  ResultSet rs, 
                                                  String tableName, 
                                                  String columns, 
                                                  HashMap hash, 
                                                  boolean withDesc) throws Exception {

        // The objects passed in are closed here, so callers can reuse their variables across
        // successive lookups.
        rs.close();
        stmt.close();
        // The ID column follows the naming pattern of table name plus "_id", as with
        // businessunit_id or region_id.
        String idColumn = tableName + "_id ";
        int count = hash.size();
        
        StringBuilder whereClause = new StringBuilder("");
        // IDs are split into IN lists of 500 placeholders joined with " or ". For example, 1203
        // keys give two full lists of 500 here and a final list of 203 on the next line.
        for (int i=0; i<(count)/500; i++){
            ABSUtil.concatenateStringsToStringBuilder(whereClause,new String[] {" or ",idColumn , " in (", getParams(500), ")"});
        }
        // The remainder list takes count modulo 500 placeholders, 203 in the example above.
        ABSUtil.concatenateStringsToStringBuilder(whereClause,new String[] {" or ",idColumn , " in (", getParams((count % 500)), ")"});
        // An extra column list gets a leading comma; the region lookup passes an empty string, so
        // only the ID and the description are selected.
        if (columns.length() > 1) {
            columns = ", " + columns;
        }
        
        if (withDesc) {
            // The description subselect built by getCFsDescriptionSubSelect sits in the select
            // list, ahead of the where clause.
            columns += ", " + getCFsDescriptionSubSelect(tableName + "." + idColumn, tableName);
        }

        // substring(3) strips the leading " or" of the first IN list, leaving a valid where
        // clause.
        stmt = con.prepareStatement(" select " + idColumn + columns + "   from " + tableName + "  where " + (whereClause.toString().substring(3)));
                                                                                                              
        int idx = 1;
        // The language ID is bound first because the description subselect's placeholder appears
        // before the IN lists.
        if (withDesc) {
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
        }
        
        // Keys are bound in keySet order; the placeholder count equals hash.size(), so every key
        // is bound exactly once. Keys must be Long, and the order of result rows is not tied to
        // this order.
        Iterator it = hash.keySet().iterator();
        while (it.hasNext()) {        
            stmt.setLong(idx++, ((Long)it.next()).longValue());     
        }

        return stmt.executeQuery();

    }

    /**
     * Builds the weekly export: one DTOWeekExport per group of process BU, customers, code,
     * description, invoice frequency, activity, product group, weighing category, line type, size
     * and finishing method, with yearly totals, the four weeks before rWeek, per-period sums and
     * an actual price. Referenced IDs are then resolved into the lookup maps of the returned
     * DTOExportData.
     */
    @Override
    public DTOExportData getRecordsForExportWeekStatistics(Transaction trans, 
                                                           ArrayList allBuIDs, 
                                                           long minBillTo, 
                                                           long maxBillTo, 
                                                           int rWeek, 
                                                           int year) throws ServerArchipelException {

        Connection con = trans.getConnection();
        DTOExportData data = new DTOExportData();
        // The maps are registered with data first and filled later; during the row loop IDs go in
        // as keys with null values, and the lookups at the end replace those values.
        ArrayList all = new ArrayList();
        HashMap regions = new HashMap();
        HashMap bus = new HashMap();
        HashMap custs = new HashMap();
        HashMap invoiceFreqs = new HashMap();
        HashMap activities = new HashMap();
        HashMap productGroups = new HashMap();
        HashMap weighingCat = new HashMap();
        HashMap invoiceLineTypes = new HashMap();
        
        data.setAllRecords(all);
        data.setRegions(regions);
        data.setBus(bus);
        data.setCusts(custs);
        data.setInvoiceFreqs(invoiceFreqs);
        data.setActivities(activities);
        data.setProductGroups(productGroups);
        data.setWeighingCategories(weighingCat);
        data.setInvoiceLineTypes(invoiceLineTypes);

        int prevWeek;
        // For rWeek 10 the last full week is 9 of the same year. For rWeek 1, year itself is
        // decremented and the last week of the previous year is used; every query below then binds
        // the decremented year.
        if (rWeek > 1) {
            prevWeek = rWeek - 1;
        } else {
            year--;
            prevWeek = ABSUtil.getWeeksInYear(year);
        }

        int week4 = prevWeek;
        // Each earlier week exists only if the one after it is above 1, otherwise it is 0. rWeek
        // 10 gives 9, 8, 7 and 6; rWeek 3 gives week4 2, week3 1 and week2 and week1 0, so the
        // query drops those two week pairs.
        int week3 = (week4 > 1 ? week4 - 1 : 0);
        int week2 = (week3 > 1 ? week3 - 1 : 0);
        int week1 = (week2 > 1 ? week2 - 1 : 0);

        PreparedStatement stmtGen = null;
        ResultSet rsGen = null;
        PreparedStatement stmtPer = null;
        ResultSet rsPer = null;
        try {
            
            // The description language comes from the plant of the session's current business
            // unit, not from the user's language.
            long languageId = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
            // Groups the rows of year up to the week before rWeek, or the whole year when rWeek is
            // 1. Besides the key it selects totals, one quantity and amount subquery per existing
            // week, the maximum price across the week interval, currency decimals of the
            // deliver-to customer, and a price that falls back to the highest invoice line price
            // on the newest invoice header of the same customer pair when the group's maximum
            // price is 0.
            String sqlStatement = 
                "    select /*+ index(WS, XIE1WEEKSTATISTICS) */ ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, " + 
                "           ws.code, ws.description, c.invoicefrequency_id, " + 
                "           nvl(ws.activity_id,-1), nvl(p.productgroup_id,-1), nvl(wc.weighingcategory_id, -1), ws.invoicelinetype_id " +
                "       , NVL(WS.SIZEDEFINITION_LINK_ID, -1) \n" +
                "       , NVL(WS.FINISHINGMETHOD_ID, -1) \n" +
                "       , SZL.CODE \n" +
                "       , (SELECT SZLD.DESCRIPTION FROM SIZEDEFINITION_LINK_DESC SZLD WHERE SZLD.SIZEDEFINITION_LINK_ID = WS.SIZEDEFINITION_LINK_ID AND SZLD.LANGUAGE_ID = ?) \n" +
                "       , FM.CODE \n" +
                "       , (SELECT FMD.DESCRIPTION FROM FINISHINGMETHOD_DESC FMD WHERE FMD.FINISHINGMETHOD_ID = WS.FINISHINGMETHOD_ID AND FMD.LANGUAGE_ID = ?) \n" +
                "           , sum(ws.quantity), sum(ws.amount), " +
                            getSqlForWeek("sum(ws1.quantity)") + ", " +
                            getSqlForWeek("sum(ws1.amount)") + ", " +
                            (week3 > 0?
                            getSqlForWeek("sum(ws1.quantity)") + ", " +
                            getSqlForWeek("sum(ws1.amount)") + ", " : "") +
                            (week2 > 0?
                            getSqlForWeek("sum(ws1.quantity)") + ", " +
                            getSqlForWeek("sum(ws1.amount)") + ", " : "") +
                            (week1 > 0?
                            getSqlForWeek("sum(ws1.quantity)") + ", " +
                            getSqlForWeek("sum(ws1.amount)") + ", " : "") +
                            getSqlForWeek("max(ws1.price)", true) + " price , " +
                "           (select cu.decimals " +
                "              from currency cu, customer cust " +
                "             where cust.customer_id = ws.deltocustomer_link_id and cust.currency_id = cu.currency_id), " +
                "         case max(price) when 0 then \n" +
                "          (select max(il.price) \n" +
                "          from invoiceheader ih, weekstatistics ws1, invoiceline il left outer join invoicelineproduct ilp on ilp.invoiceline_id = il.invoiceline_id\n" +
                "          where ih.invoiceheader_id = il.invoiceheader_id\n" +
                "          and ws1.biltocustomer_link_id = ih.billtocustomer_link_id\n" +
                "          and ws1.deltocustomer_link_id = ih.deltocustomer_link_id\n" +
                "          and ws1.product_link_id = ilp.product_link_id\n" +
                "          and ws1.finishingmethod_id = ilp.finishingmethod_id\n" +
                "          and ws1.sizedefinition_link_id = ilp.sizedefinition_link_id\n" +
                "          and ws1.invoicelinetype_id = il.invoicelinetype_id\n" +
                "          and ws1.code = ws.code\n" +
                "          and ws1.description = ws.description\n" +
                "          and ws1.activity_id = ws.activity_id\n" +
                "          and ws1.invoicelinetype_id = ws.invoicelinetype_id\n" +
                "          and ih.invoiceheader_id = (select max(ih1.invoiceheader_id)\n" +
                "            from invoiceheader ih1 where  ws.biltocustomer_link_id = ih1.billtocustomer_link_id\n" +
                "              and ws.deltocustomer_link_id = ih1.deltocustomer_link_id)\n" +
                "            )\n" +
                "         else max(price) end " +
                "      from weekstatistics ws left outer join product p on ws.product_link_id = p.product_id " +

                "                             LEFT OUTER JOIN SIZEDEFINITION_LINK SZL ON WS.SIZEDEFINITION_LINK_ID = SZL.SIZEDEFINITION_ID " + 
                "                             LEFT OUTER JOIN FINISHINGMETHOD FM ON WS.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                "       left outer join weighingcategory wc on ws.weighingcategory_id = wc.weighingcategory_id, customer c " +
                "     where ws.year = ? " +
                (rWeek > 1? " and ws.week < ? " : "") +
                "       and ws.processbusinessunit_id in (" + getParams(allBuIDs.size()) + ")" +
                "       and c.customer_id = ws.biltocustomer_link_id " +
                (minBillTo > 0? " and c.customernumber >= ? and c.customernumber <= ? " : "") +
                "  group by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, ws.description, " +
                "           c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, ws.invoicelinetype_id " +
                "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
                "           , WS.FINISHINGMETHOD_ID, FM.CODE " +
                "  order by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " +
                "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, " +
                "           ws.invoicelinetype_id " +
                "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
                "           , WS.FINISHINGMETHOD_ID, FM.CODE ";
                

            // Parameters must be bound in the order their placeholders appear in the text: the two
            // description languages, the week subqueries, the interval price, then the main where
            // clause.
            stmtGen = con.prepareStatement(sqlStatement);
            int idx = 1;
            // One language ID for the size description subselect and one for the finishing method
            // description subselect.
            stmtGen.setLong(idx++, languageId);
            stmtGen.setLong(idx++, languageId);
            //last week
            stmtGen.setLong(idx++, year);
            // Year and week are bound twice per week, once for the quantity subquery and once for
            // the amount subquery.
            stmtGen.setLong(idx++, week4);
            stmtGen.setLong(idx++, year);
            stmtGen.setLong(idx++, week4);
            // The nesting follows the week calculation above: week2 is positive only when week3
            // is, and week1 only when week2 is, so these binds match the optional subqueries in
            // the select list.
            if (week3 > 0) {
                stmtGen.setLong(idx++, year);
                stmtGen.setLong(idx++, week3);
                stmtGen.setLong(idx++, year);
                stmtGen.setLong(idx++, week3);
                if (week2 > 0) {
                    stmtGen.setLong(idx++, year);
                    stmtGen.setLong(idx++, week2);
                    stmtGen.setLong(idx++, year);
                    stmtGen.setLong(idx++, week2);
                    if (week1 > 0) {
                        stmtGen.setLong(idx++, year);
                        stmtGen.setLong(idx++, week1);
                        stmtGen.setLong(idx++, year);
                        stmtGen.setLong(idx++, week1);
                    }
                }
            }
            //price over the selected week interval
            stmtGen.setLong(idx++, year);
            // The interval runs from the oldest existing week up to week4; for rWeek 3 it is weeks
            // 1 to 2, and for rWeek 2 only week 1.
            stmtGen.setLong(idx++, week1 > 0? week1 : week2 > 0? week2 : week3 > 0? week3 : week4);
            stmtGen.setLong(idx++, week4);
            
            // The outer where clause follows, and its year may be the decremented one.
            stmtGen.setLong(idx++, year);
            // With rWeek 1 there is no week limit, so the whole previous year is read.
            if (rWeek > 1) {
                stmtGen.setLong(idx++, rWeek);
            }
            // allBuIDs must hold BusinessUnit objects; the cast fails for anything else.
            Iterator it = allBuIDs.iterator();
            while (it.hasNext()) {
                BusinessUnit bu = (BusinessUnit)it.next();
                stmtGen.setLong(idx++, bu.getID());
            }
            // The customer number range is applied only when minBillTo is positive, matching the
            // condition that added its two placeholders.
            if (minBillTo > 0) {
                stmtGen.setLong(idx++, minBillTo);
                stmtGen.setLong(idx++, maxBillTo);
            }
            rsGen = stmtGen.executeQuery();



            // Per-period query for a single group, reusing the year, week and BU filters of the
            // main query and adding one equality per key column, so it returns one row per period
            // of that group.
            sqlStatement = 
                "    select ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " + 
                "           ws.description, c.invoicefrequency_id, nvl(ws.activity_id,-1), nvl(p.productgroup_id,-1), nvl(wc.weighingcategory_id, -1), " + 
                "           ws.invoicelinetype_id " +
                "       , NVL(WS.SIZEDEFINITION_LINK_ID, -1) \n" +
                "       , NVL(WS.FINISHINGMETHOD_ID, -1) \n" +
                "       , SZL.CODE \n" +
                "       , (SELECT SZLD.DESCRIPTION FROM SIZEDEFINITION_LINK_DESC SZLD WHERE SZLD.SIZEDEFINITION_LINK_ID = WS.SIZEDEFINITION_LINK_ID AND SZLD.LANGUAGE_ID = ?) \n" +
                "       , FM.CODE \n" +
                "       , (SELECT FMD.DESCRIPTION FROM FINISHINGMETHOD_DESC FMD WHERE FMD.FINISHINGMETHOD_ID = WS.FINISHINGMETHOD_ID AND FMD.LANGUAGE_ID = ?) \n" +
                "       , ws.period, " + 
                "           sum(ws.quantity), sum(ws.amount) " + 
                "      from weekstatistics ws left outer join product p on ws.product_link_id = p.product_id " + 
                "                             LEFT OUTER JOIN SIZEDEFINITION_LINK SZL ON WS.SIZEDEFINITION_LINK_ID = SZL.SIZEDEFINITION_ID " + 
                "                             LEFT OUTER JOIN FINISHINGMETHOD FM ON WS.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " + 
                "       left outer join weighingcategory wc on ws.weighingcategory_id = wc.weighingcategory_id, customer c " + 
                "     where ws.year = ? " + 
                (rWeek > 1? " and ws.week < ? " : "") +
                "       and ws.processbusinessunit_id in (" + getParams(allBuIDs.size()) + ")" +
                "       and c.customer_id = ws.biltocustomer_link_id " +
                " and ws.processbusinessunit_id = ? and ws.biltocustomer_link_id = ? and ws.deltocustomer_link_id= ? and ws.description = ? and  ws.code = ? and " +
                "           c.invoicefrequency_id= ? and nvl(ws.activity_id,-1)= ? and nvl(p.productgroup_id,-1)= ? and nvl(wc.weighingcategory_id, -1)= ? and " +
                "           ws.invoicelinetype_id = ? and "+
                "           NVL(WS.SIZEDEFINITION_LINK_ID, -1)= ? and "+
                "           NVL(WS.FINISHINGMETHOD_ID, -1) = ?  "+
                "  group by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " + 
                "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, " + 
                "           ws.invoicelinetype_id " +
                "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
                "           , WS.FINISHINGMETHOD_ID, FM.CODE " +
                "           , ws.period " + 
                "  order by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " + 
                "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, " + 
                "           ws.invoicelinetype_id " +
                "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
                "           , WS.FINISHINGMETHOD_ID, FM.CODE " +
                " ";
            
            @SuppressWarnings("unused")
			boolean hasQuantities = true;
            
            // Each row of the main query is one export record.
            while(rsGen.next()) {
            
                DTOWeekExport dtoWeekExport = new DTOWeekExport(14);
                dtoWeekExport.setTotalQty(rsGen.getDouble(IDX_PCS_TOTAL)); 
                dtoWeekExport.setTotalTurnover(rsGen.getDouble(IDX_TURN_TOTAL)); 
                dtoWeekExport.setBuID(rsGen.getLong(IDX_PROC_BU));
                // Only the key matters at this point; it records which business units need their
                // code and description looked up later.
                bus.put(dtoWeekExport.getBuID(),null);
                dtoWeekExport.setBillToCustID(rsGen.getLong(IDX_BILL_TO));
                custs.put(dtoWeekExport.getBillToCustID(),null);
                dtoWeekExport.setDelToCustID(rsGen.getLong(IDX_DELL_TO));
                custs.put(dtoWeekExport.getDelToCustID(),null);
                dtoWeekExport.setCode(rsGen.getString(IDX_CODE));
                dtoWeekExport.setDescription(rsGen.getString(IDX_DESC));
                dtoWeekExport.setInvoiceFreqID(rsGen.getLong(IDX_FREQ));
                invoiceFreqs.put(dtoWeekExport.getInvoiceFreqID(),null);
                dtoWeekExport.setActivityID(rsGen.getLong(IDX_ACTIV));
                activities.put(dtoWeekExport.getActivityID(),null);
                dtoWeekExport.setProductGroupID(rsGen.getLong(IDX_PROD_GR));
                productGroups.put(dtoWeekExport.getProductGroupID(),null);
                dtoWeekExport.setWeighingCatID(rsGen.getLong(IDX_WEIGHINGCAT));
                weighingCat.put(dtoWeekExport.getWeighingCatID(),null);
                dtoWeekExport.setInvoiceLineTypeID(rsGen.getLong(IDX_IL_TYPE));
                invoiceLineTypes.put(dtoWeekExport.getInvoiceLineTypeID(),null);

                // Week slots are numbered oldest first, so week4, the last full week, goes to slot
                // 3 and week1 to slot 0.
                dtoWeekExport.setPiecesPerWeek(3, rsGen.getDouble(IDX_QTY_WEEK4));
                dtoWeekExport.setTurnoverPerWeek(3, rsGen.getDouble(IDX_TURN_WEEK4));
                // From here columns are counted by hand because the omitted weeks shift them. With
                // week3 0 the index stays at 21, so 21 is skipped as the interval price, 22 is
                // decimals and 23 the actual price.
                int index = IDX_TURN_WEEK4 + 1;
                if (week3 > 0) {
                    dtoWeekExport.setPiecesPerWeek(2, rsGen.getDouble(index++));
                    dtoWeekExport.setTurnoverPerWeek(2, rsGen.getDouble(index++));
                    if (week2 > 0) {
                        dtoWeekExport.setPiecesPerWeek(1, rsGen.getDouble(index++));
                        dtoWeekExport.setTurnoverPerWeek(1, rsGen.getDouble(index++));
                        if (week1 > 0) {
                            dtoWeekExport.setPiecesPerWeek(0, rsGen.getDouble(index++));
                            dtoWeekExport.setTurnoverPerWeek(0, rsGen.getDouble(index++));
                        }
                    }
                }
                
                ++index; //skip the price column of the week interval
                dtoWeekExport.setDecimals(rsGen.getInt(index++));
                dtoWeekExport.setActualPrice(rsGen.getDouble(index++));
                
                // NVL turned a missing size into -1, so only a positive ID has a code and
                // description to read; the same holds for the finishing method below.
                dtoWeekExport.setSizeID( rsGen.getLong(IDX_SIZEID) );
                if(dtoWeekExport.getSizeID() > 0){
                    dtoWeekExport.setSizeCode(rsGen.getString(IDX_SIZECODE));
                    dtoWeekExport.setSizeDescription(rsGen.getString(IDX_SIZEDESC));
                }else{
                    dtoWeekExport.setSizeCode( null );
                    dtoWeekExport.setSizeDescription( null );
                }
                
                dtoWeekExport.setFinMethID(rsGen.getLong(IDX_FINMETHID));
                if(dtoWeekExport.getFinMethID() > 0){
                    dtoWeekExport.setFinMethodCode(rsGen.getString(IDX_FINMETHCODE));
                    dtoWeekExport.setFinMethodDescription(rsGen.getString(IDX_FINMETHDESC));
                }else{
                    dtoWeekExport.setFinMethodCode( null );
                    dtoWeekExport.setFinMethodDescription( null );
                }
                

                // The per-period statement is prepared again for every group and closed at the end
                // of the same iteration.
                stmtPer = con.prepareStatement(sqlStatement);
                idx = 1;
                stmtPer.setLong(idx++, languageId);
                stmtPer.setLong(idx++, languageId);
                // The same year, optional week limit and BU list as the main query, in the same
                // order.
                stmtPer.setLong(idx++, year);
                if (rWeek > 1) {
                    stmtPer.setLong(idx++, rWeek);
                }
                it = allBuIDs.iterator();
                while (it.hasNext()) {
                    BusinessUnit bu = (BusinessUnit)it.next();
                    stmtPer.setLong(idx++, bu.getID());
                }
                // Key values come straight from the current main row; the description is bound
                // before the code because the SQL compares ws.description first.
                stmtPer.setLong(idx++, rsGen.getLong(IDX_PROC_BU));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_BILL_TO));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_DELL_TO));
                stmtPer.setString(idx++, rsGen.getString(IDX_DESC));
                stmtPer.setString(idx++, rsGen.getString(IDX_CODE));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_FREQ));
                // Activity, product group, weighing category, size and finishing method carry -1
                // for NULL, which matches the nvl(..., -1) comparisons in the per-period query.
                stmtPer.setLong(idx++, rsGen.getLong(IDX_ACTIV));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_PROD_GR));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_WEIGHINGCAT));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_IL_TYPE));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_SIZEID));
                stmtPer.setLong(idx++, rsGen.getLong(IDX_FINMETHID));
                rsPer = stmtPer.executeQuery();

                while (rsPer.next()) {

                    // Periods are 1-based in the table and 0-based in the DTO, so period 13 goes
                    // to slot 12; each value is added to what the slot already holds.
                    dtoWeekExport.setPiecesPerPeriod(rsPer.getInt(IDX_PERIOD) - 1, rsPer.getDouble(IDX_QTY) + dtoWeekExport.getPiecesPerPeriod(rsPer.getInt(IDX_PERIOD) - 1));
                    dtoWeekExport.setTurnoverPerPeriod(rsPer.getInt(IDX_PERIOD) - 1, rsPer.getDouble(IDX_TURNOVER) + dtoWeekExport.getTurnoverPerPeriod(rsPer.getInt(IDX_PERIOD) - 1));

                }
                // Closed here so only one per-period statement is open at a time; the finally
                // block covers a failure inside the loop.
                rsPer.close();
                stmtPer.close();

                all.add(dtoWeekExport);

            }


            // Lookups run only when at least one record was built, so no IN list is created from
            // an empty key set.
            if (all != null && all.size() > 0) {

                //get all info for bus
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "businessunit", "code, description, region_id", bus);
                // A business unit maps to a DTOCodeDesc holding its region ID, code and
                // description, and its region ID is collected for the next lookup.
                while (rsGen.next()) {
                    bus.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(4), rsGen.getString(2), rsGen.getString(3)));
                    regions.put(rsGen.getLong(4), null);
                }

                // Regions are looked up by description only, and map to the description string.
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "region", "", regions, true);
                while (rsGen.next()) {
                    regions.put(rsGen.getLong(1), rsGen.getString(2));
                }

                //get all info for cust
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "customer", "customernumber, name, csvfileseparator", custs);
                // A customer maps to a DTOCodeDesc of its ID, customer number and name; bill-to
                // and deliver-to customers share this map.
                while (rsGen.next()) {
                    custs.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                    // The CSV separator is taken from the first customer row read.
                    if (rsGen.getRow() == 1) { //the first cus
                        data.setCsvFileSeparator(rsGen.getString(4));
                    }
                }

                //get all info for invoicefreq
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicefrequency", "invoicefrequencynumber", invoiceFreqs);
                // An invoice frequency maps to its frequency number as a string, not to a
                // DTOCodeDesc.
                while (rsGen.next()) {
                    invoiceFreqs.put(rsGen.getLong(1), rsGen.getString(2));
                }

                //get all info for activity
                activities.put(-1L, new DTOCodeDesc(-1L, "", ""));
                // The -1 placeholder stands for rows without an activity; it is added before the
                // lookup, so -1 is also in the IN list, and it keeps the empty code and
                // description unless a table row has that ID.
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "activity", "code", activities, true);
                while (rsGen.next()) {
                    activities.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                }

                //get all info for productgroups
                productGroups.put(-1L, new DTOCodeDesc(-1L, "", ""));
                // Same placeholder scheme for rows without a product group.
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "productgroup", "code", productGroups, true);
                while (rsGen.next()) {
                    productGroups.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                }

                //get all info for weighingcategories
                weighingCat.put(-1L, new DTOCodeDesc(-1L, "", ""));
                // Same placeholder scheme for rows without a weighing category.
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "weighingcategory", "code", weighingCat, true);
                while (rsGen.next()) {
                    weighingCat.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                }

                //get all info for invoicelinetypes
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicelinetype", "type", invoiceLineTypes, true);
                // Line types map to their type column and description; no placeholder is added
                // because the line type is never NULL in the key.
                while (rsGen.next()) {
                    invoiceLineTypes.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                }

            }

        } catch (Exception e) {
            // Any failure in the queries or lookups goes to the server handler; the finally block
            // still closes what is open.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The variables hold the last objects assigned to them, which may already be
                // closed by executeStatementForAuxTable.
                if (rsGen != null) {
                    rsGen.close();
                }
                if (stmtGen != null) {
                    stmtGen.close();
                }
                if (rsPer != null) {
                    rsPer.close();
                }
                if (stmtPer != null) {
                    stmtPer.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }    

        // Returned even when no rows matched; the lists and maps are then empty.
        return data;        
    }


    /**
     * Deletes the rows of type 0 for one invoice business unit, bill-to and deliver-to customer,
     * whatever their year or week.
     */
    public void removeWeekStatisticsPerCustomer(Transaction trans, long invoiceBU_id, long billToCust_id, 
                                          long deltoCust_id) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            //delete weekstatistics
            String sqlStatement = "delete weekstatistics ws \n" +
                                  " where ws.weekstatisticstype = 0 \n" + //only invoices 
                                  "   and ws.invoicebusinessunit_id = ? \n" +
                                  "   and ws.biltocustomer_link_id = ? \n" +
                                  "   and ws.deltocustomer_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

                // Parameters follow the three key conditions of the delete in order.
                stmt.setLong(1, invoiceBU_id);
                stmt.setLong(2, billToCust_id);
                stmt.setLong(3, deltoCust_id);
                stmt.executeUpdate();
                stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }
    
    


    /**
     * @see obvatia.dal.product.IPDWeekStatistics#fillWeekStatistics
     */
    @Override
    public void fillWeekStatistics(Transaction trans, ArrayList invoiceHeaders, boolean revenueInvoices) 
        throws ServerArchipelException {

        // Rebuilds statistics from invoice headers: for each header its extended lines are read,
        // per week, and each becomes a new WeekStatistics row of type 0 when revenueInvoices is
        // true and 1 otherwise.
        PreparedStatement stmtDetails = null;
        ResultSet rsDetails = null;

        // The previous-key variables start at -1 so the first header always triggers the delete
        // for its key.
        long billToCust_ID = -1;
        long prevBillToCust_ID = -1;
        long delToCust_ID = -1;
        long prevDelToCust_ID = -1;
        long invoiceBU_ID = -1;
        long prevInvoiceBU_ID = -1;

        try {
            Connection con = trans.getConnection();
            // The first branch reads lines without activity records and takes year, week,
            // quantity, amount and cost center from cost report info; the second reads lines with
            // activity records and takes them from those records. Both skip line type 18, keep
            // only extended lines and are sorted by line, year and week.
            stmtDetails = con.prepareStatement(
                "select il.invoiceline_id,\n" +
                "       il.invoicelinetype_id,\n" +
                "       il.invoicelinesubtype,\n" +
                "       il.code,\n" +
                "       il.description,\n" +
                "       ilp.product_link_id,\n" +
                "       ilp.sizedefinition_link_id,\n" +
                "       ilp.finishingmethod_id,\n" +
                "       il.turnovergroup_id,\n" +
                "       cri.year,\n" +
                "       cri.week,\n" +
                "       cri.quantity,\n" +
                "       il.price,\n" +
                "       cri.amount,\n" +
                "       ilp.weighingcategory_link_id,\n" +
                "       cri.costcenter_link_id," +
                "       il.processingbusinessunit_id, \n" +
                "       il.discountpercentage \n" +
                "  from invoiceline il\n" +
                "  left outer join invoicelineproduct ilp\n" +
                "    on il.invoiceline_id = ilp.invoiceline_id, costreportinfo cri\n" +
                " where il.invoiceline_id = cri.invoiceline_id\n" +
                "   and il.invoiceheader_id = ? \n" +
                "   and il.extend = 'Y'\n" +
                "   and  not exists( select ila.invoiceline_id from invoicelineactivity ila where il.invoiceline_id = ila.invoiceline_id)\n" +
                "   and il.invoicelinetype_id <> 18 \n" +

                " UNION ALL\n" +

                " select il.invoiceline_id,\n" +
                "       il.invoicelinetype_id,\n" +
                "       il.invoicelinesubtype,\n" +
                "       il.code,\n" +
                "       il.description,\n" +
                "       ilp.product_link_id,\n" +
                "       ilp.sizedefinition_link_id,\n" +
                "       ilp.finishingmethod_id,\n" +
                "       il.turnovergroup_id,\n" +
                "       ila.year,\n" +
                "       ila.week,\n" +
                "       ila.billedqty,\n" +
                "       il.price,\n" +
                "       ila.amount,\n" +
                "       ilp.weighingcategory_link_id,\n" +
                "       null," +
                "       ila.processingbusinessunit_id, \n" +
                "       il.discountpercentage \n" +
                "  from invoiceline il\n" +
                "  left outer join invoicelineproduct ilp\n" +
                "    on il.invoiceline_id = ilp.invoiceline_id, invoicelineactivity ila\n" +
                " where il.invoiceline_id = ila.invoiceline_id\n" +
                "   and il.invoiceheader_id = ? \n" +
                "   and il.extend = 'Y'\n" +
                "   and il.invoicelinetype_id <> 18 \n" +
                " order by 1, 10, 11\n" 
                );

            // Headers are handled in list order, so it matters how the caller groups them.
            Iterator it = invoiceHeaders.iterator();
            WeekStatistics weekStatistics = null;
            long prod_id = -1;
            long sizeDef_id = -1;
            long fm_id = -1;
            long activity_id = 1;
            long weighCat_id = -1;
            long generalProcessBU_id = -1;
            long processBU_id = -1;

            while (it.hasNext()) {

                InvoiceHeader ih = (InvoiceHeader)it.next();
                // Loads the minimal header data, including the customers, business unit and
                // invoice frequency used below.
                pdInvoiceHeader.loadMinInfo(trans, ih);

                billToCust_ID = ih.getBillToCustomer().getID();
                delToCust_ID = ih.getCustomer().getID();
                invoiceBU_ID = ih.getInvoiceBusinessUnit().getID();

                //if key of header changed, remove first week stat records for that customer from db
                if (billToCust_ID != prevBillToCust_ID || delToCust_ID != prevDelToCust_ID ||
                    invoiceBU_ID != prevInvoiceBU_ID) {
                    // The delete runs only when the key differs from the previous header's, so
                    // headers with the same key must be adjacent: a key met again later would
                    // delete rows this call already inserted for it. The delete targets type 0
                    // whatever revenueInvoices is.
                    removeWeekStatisticsPerCustomer(trans, invoiceBU_ID, billToCust_ID, delToCust_ID);
                }

                // Both branches of the union take the same header ID.
                stmtDetails.setLong(1, ih.getID());
                stmtDetails.setLong(2, ih.getID());

                // Executing the statement again closes the result set of the previous header, as
                // JDBC does for a re-executed statement.
                rsDetails = stmtDetails.executeQuery();

                while (rsDetails.next()) {

                    // A fresh object per detail row; createOrStore gives it its own ID.
                    weekStatistics = new WeekStatistics();
                    //differentiate between revenue invoices and revenue credit notes
                    weekStatistics.setWeekStatisticsType(revenueInvoices ? 0 : 1);

                    weekStatistics.setInvoiceBusinessUnit(ih.getInvoiceBusinessUnit());
                    weekStatistics.setBiltoCustomerLink(new CustomerLink(ih.getBillToCustomer().getID()));
                    weekStatistics.setDeltocustomerLink(new CustomerLink(ih.getCustomer().getID()));

                    // No cost center is stored, so the column ends up NULL.
                    weekStatistics.setCostcenterLink(null);

                    weekStatistics.setInvoiceFrequency(ih.getInvoiceFrequency());
                    weekStatistics.setInvoiceLineType(new InvoiceLineType(rsDetails.getLong(2)));
                    weekStatistics.setInvoiceLinesubType(rsDetails.getInt(3));

                    //these line type / subtype combinations get a neutral code
                    if (weekStatistics.getInvoiceLineType().getID() == 12L && 
                        (weekStatistics.getInvoiceLinesubType() == 11 || 
                        weekStatistics.getInvoiceLinesubType() == 38)) {
                        weekStatistics.setCode("-");
                    } else {
                        weekStatistics.setCode(rsDetails.getString(4));
                    }
                    weekStatistics.setDescription(rsDetails.getString(5));
                    // getLong returns 0 for NULL, so a line without a product passes product ID 0
                    // to getActivityDefined further down.
                    prod_id = rsDetails.getLong(6);
                    if (rsDetails.wasNull()) {
                        weekStatistics.setProductLink(null);
                    } else {
                        weekStatistics.setProductLink(new ProductLink(prod_id));
                    }
                    sizeDef_id = rsDetails.getLong(7);
                    if (rsDetails.wasNull()) {
                        weekStatistics.setSizeDefinitionLink(null);
                    } else {
                        weekStatistics.setSizeDefinitionLink(new SizeDefinitionLink(sizeDef_id ));
                    }
                    
                    fm_id = rsDetails.getLong(8);
                    if (rsDetails.wasNull()) {
                        weekStatistics.setFinishingMethod(null);
                    } else {
                        weekStatistics.setFinishingMethod(new FinishingMethod(fm_id ));
                    }
                    
                    long turnOver_ID = rsDetails.getLong(9);
                    if (rsDetails.wasNull()) {
                        weekStatistics.setTurnoverGroup(null);
                    } else {
                        weekStatistics.setTurnoverGroup(new TurnoverGroup(turnOver_ID));
                    }
                    weekStatistics.setYear(rsDetails.getInt(10));
                    int week = rsDetails.getInt(11);
                    weekStatistics.setWeek(rsDetails.getInt(11));
                    // Four weeks per period: weeks 1 to 4 give period 1 and week 52 gives 13. Week
                    // 53 would give 14 and is capped to 13.
                    int period = (week - 1) / 4 + 1;
                    if (period > 13) {
                        period = 13;
                    }
                    weekStatistics.setPeriod(period);
                    double qty = rsDetails.getDouble(12);
                    double price = rsDetails.getDouble(13);
                    double amount = rsDetails.getDouble(14);
                    double discountPercentage = rsDetails.getDouble(18);
                    weekStatistics.setQuantity(qty);
                    weekStatistics.setPrice(price);
                    // A zero price keeps the source amount. Otherwise the amount is recomputed:
                    // quantity 10 at price 2.5 with no discount gives 25.0, and with a 20 percent
                    // discount 10 * 2.5 * 0.8 = 20.0.
                    if ( price == 0) {
                        weekStatistics.setAmount( amount );
                    } else if ( discountPercentage == 0 ) {
                        weekStatistics.setAmount( qty * price );
                    } else {
                        weekStatistics.setAmount( qty * price * ((100 - discountPercentage) / 100) );
                    }
                    weighCat_id = rsDetails.getLong(15);
                    // A weighing category ID of 0 is treated like NULL; the raw value, possibly 0,
                    // is still passed to getActivityDefined.
                    if (rsDetails.wasNull() || weighCat_id == 0) {
                        weekStatistics.setWeighingCategory(null);
                    } else {
                        weekStatistics.setWeighingCategory(new WeighingCategory(weighCat_id));
                    }
                    // The union's column 17 holds the process BU of the line or of its activity
                    // record.
                    processBU_id = rsDetails.getLong(17);
                    if (rsDetails.wasNull()) {
                        //get the bu of the invoice
                        weekStatistics.setProcessBusinessUnit(new BusinessUnit(
                                                    ih.getInvoiceBusinessUnit().getID()));
                    } else {
                        weekStatistics.setProcessBusinessUnit(new BusinessUnit(processBU_id));
                    }

                    //fill activity_id out, according the defined general activity methods
                    activity_id = pdActivity.getActivityDefined(trans, prod_id, weighCat_id);
                    // Any result of 0 or less means no activity, stored as NULL.
                    if (activity_id <= 0) {
                        weekStatistics.setActivity(null);
                    } else {
                        weekStatistics.setActivity(new Activity(activity_id));
                    }

                    try {
                        // A failed insert is only logged, and the loop moves on to the next row,
                        // so that row is missing from the statistics.
                        create(trans, weekStatistics);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "weekstatistics can not be created");
                    }

                }

                // The key is remembered so the next header with the same key skips the delete.
                prevBillToCust_ID = billToCust_ID;
                prevDelToCust_ID = delToCust_ID;
                prevInvoiceBU_ID = invoiceBU_ID;
            }

        } catch (Exception e) {
            // The whole transaction is rolled back before the error is handled, undoing the
            // deletes and inserts of this call.
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The statement and the last result set are closed here; closing the statement
                // first also closes its result set under JDBC.
                if (stmtDetails != null) {
                    stmtDetails.close();
                }
                if (rsDetails != null) {
                    rsDetails.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Builds an export with one record per group of process BU, customers, code, description,
     * activity, product group, turnover group and line type over a week range that may span years,
     * holding quantity and amount per week under a year/week key.
     */
    @Override
    public DTOExportData getRecordsForExportWeekStatisticsPerWeek(Transaction trans, 
                                                                  ArrayList allBuIDs, 
                                                                  long minBillTo, 
                                                                  long maxBillTo, 
                                                                  int fromWeek, 
                                                                  int fromYear, 
                                                                  int toWeek, 
                                                                  int toYear) throws ServerArchipelException {

        Connection con = trans.getConnection();
        DTOExportData data = new DTOExportData();
        // As in the weekly export, the maps first collect IDs as keys with null values and are
        // filled by the lookups at the end.
        ArrayList all = new ArrayList();
        HashMap bus = new HashMap();
        HashMap custs = new HashMap();
        HashMap activities = new HashMap();
        HashMap productGroups = new HashMap();
        HashMap invoiceLineTypes = new HashMap();
        HashMap turnoverGroups = new HashMap();
        HashMap invoiceFreqs = new HashMap();

        data.setAllRecords(all);
        data.setBus(bus);
        data.setCusts(custs);
        data.setActivities(activities);
        data.setProductGroups(productGroups);
        data.setInvoiceLineTypes(invoiceLineTypes);
        data.setTurnoverGroups(turnoverGroups);
        data.setInvoiceFreqs(invoiceFreqs);

        PreparedStatement stmtGen = null;
        ResultSet rsGen = null;

        try {
            
            // Rows are grouped per key and per year and week, and sorted by key then year and
            // week, so the rows of one group arrive together in date order.
            String sqlStatement = 
                "    select /*+ index(WS, XIE1WEEKSTATISTICS) */ ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, " + 
                "           ws.code, ws.description, c.invoicefrequency_id, " + 
                "           nvl(ws.activity_id,-1), nvl(p.productgroup_id,-1), ws.turnovergroup_id, ws.invoicelinetype_id, " + 
                "           (select cu.decimals " + 
                "              from currency cu, customer cust " + 
                "             where cust.customer_id = ws.deltocustomer_link_id and cust.currency_id = cu.currency_id), " + 
                "           max(ws.price), ws.year, ws.week, sum(ws.quantity), sum(ws.amount) " + 
                "      from weekstatistics ws left outer join product p on ws.product_link_id = p.product_id " + 
                "                             , customer c " +
                "     where (ws.year > ? or (ws.year = ? and ws.week >= ?)) " +
                "       and (ws.year < ? or (ws.year = ? and ws.week <= ?)) " +
                "       and ws.processbusinessunit_id in (" + getParams(allBuIDs.size()) + ")" +
                "       and c.customer_id = ws.biltocustomer_link_id " +
                (minBillTo > 0 ? " and c.customernumber >= ? and c.customernumber <= ? " : "") +
                "  group by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " + 
                "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, " + 
                "           ws.turnovergroup_id, ws.invoicelinetype_id, ws.year, ws.week " +
                "  order by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " + 
                "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, " + 
                "           ws.turnovergroup_id, ws.invoicelinetype_id, ws.year, ws.week ";
                

            stmtGen = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The bounds compare year and week together: from week 50 of one year to week 3 of the
            // next keeps weeks 50 onwards of the first year and weeks 1 to 3 of the second.
            stmtGen.setLong(idx++, fromYear);
            stmtGen.setLong(idx++, fromYear);
            stmtGen.setLong(idx++, fromWeek);
            stmtGen.setLong(idx++, toYear);
            stmtGen.setLong(idx++, toYear);
            stmtGen.setLong(idx++, toWeek);
            // allBuIDs must hold BusinessUnit objects, as in the weekly export.
            Iterator it = allBuIDs.iterator();
            while (it.hasNext()) {
                BusinessUnit bu = (BusinessUnit)it.next();
                stmtGen.setLong(idx++, bu.getID());
            }
            // The customer number range is applied only when minBillTo is positive.
            if (minBillTo > 0) {
                stmtGen.setLong(idx++, minBillTo);
                stmtGen.setLong(idx++, maxBillTo);
            }
            rsGen = stmtGen.executeQuery();

            // Each row carries one week of one group and is merged into that group's record.
            while(rsGen.next()) {
                
                int index = 1;
                long businessUnitID = rsGen.getLong(index++);
                long billToCustID = rsGen.getLong(index++);
                long delToCustID = rsGen.getLong(index++);
                String productCode = rsGen.getString(index++);
                String productDescription = rsGen.getString(index++);
                long invoiceFrequencyID = rsGen.getLong(index++);
                long activityID = rsGen.getLong(index++);
                long productGroupID = rsGen.getLong(index++);
                // The turnover group is not wrapped in nvl, so a NULL reads as 0, not -1.
                long turnoverGroupID = rsGen.getLong(index++);
                long invoiceLineTypeID = rsGen.getLong(index++);
                int decimals = rsGen.getInt(index++);
                double price = rsGen.getDouble(index++);
                int year = rsGen.getInt(index++);
                int week = rsGen.getInt(index++);
                double piecesPerWeek = rsGen.getDouble(index++);
                double amountPerWeek = rsGen.getDouble(index++);

                // Looks for an existing record with the same key; invoice frequency, decimals and
                // price are not compared.
                DTOWeekExport dtoWeekExport = alreadyAddedWeekExport(all, businessUnitID, billToCustID, delToCustID, 
                                                                     productCode, productDescription, activityID,  
                                                                     productGroupID, turnoverGroupID, invoiceLineTypeID);
                // The first row of a group creates its record, and because rows arrive in date
                // order this is the earliest week in range.
                if (dtoWeekExport == null) {
                    dtoWeekExport = new DTOWeekExport();
                    dtoWeekExport.setBuID(businessUnitID);
                    bus.put(businessUnitID, null);
                    dtoWeekExport.setBillToCustID(billToCustID);
                    custs.put(billToCustID, null);
                    dtoWeekExport.setDelToCustID(delToCustID);
                    custs.put(delToCustID, null);
                    dtoWeekExport.setCode(productCode);
                    dtoWeekExport.setDescription(productDescription);
                    dtoWeekExport.setInvoiceFreqID(invoiceFrequencyID);
                    invoiceFreqs.put(dtoWeekExport.getInvoiceFreqID(), null);
                    dtoWeekExport.setActivityID(activityID);
                    activities.put(activityID, null);
                    dtoWeekExport.setProductGroupID(productGroupID);
                    productGroups.put(productGroupID, null);
                    dtoWeekExport.setTurnoverGroupID(turnoverGroupID);
                    turnoverGroups.put(turnoverGroupID, null);
                    dtoWeekExport.setInvoiceLineTypeID(invoiceLineTypeID);
                    invoiceLineTypes.put(invoiceLineTypeID, null);
                    dtoWeekExport.setDecimals(decimals);
                    // Decimals and price come from the group's first row, so the actual price is
                    // the highest price of the earliest week in range.
                    dtoWeekExport.setActualPrice(price); 
                    HashMap piecesWeekSelection = new HashMap();
                    // The week key is the year and week joined by a slash without zero padding, so
                    // week 7 gives a key ending in "/7", not "/07".
                    piecesWeekSelection.put(new String(year+"/"+week), piecesPerWeek);
                    dtoWeekExport.setPiecesWeekSelection(piecesWeekSelection);
                    HashMap amountWeekSelection = new HashMap();
                    amountWeekSelection.put(new String(year+"/"+week), amountPerWeek); 
                    dtoWeekExport.setTurnoverWeekSelection(amountWeekSelection);  
                    all.add(dtoWeekExport);

                } else {
                    // Later weeks of the group are added to the existing maps; a second row for
                    // the same year and week would replace the earlier value.
                    if (dtoWeekExport.getPiecesWeekSelection() != null) {
                        dtoWeekExport.getPiecesWeekSelection().put(new String(year+"/"+week), piecesPerWeek);
                    }           
                    if (dtoWeekExport.getTurnoverWeekSelection() != null) {
                        dtoWeekExport.getTurnoverWeekSelection().put(new String(year+"/"+week), amountPerWeek); 
                    }           
                }
            }

            // Lookups run only when at least one record was built.
            if (all != null && all.size() > 0) {

                //get all info for bus
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "businessunit", "code, description, region_id", bus);
                // Business units map to a DTOCodeDesc of region ID, code and description; this
                // export does not resolve regions.
                while (rsGen.next()) {
                    bus.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(4), rsGen.getString(2), rsGen.getString(3)));
                }

                //get all info for cust
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "customer", "customernumber, name, csvfileseparator", custs);
                // Customers map to their number and name, and the CSV separator comes from the
                // first customer row returned.
                while (rsGen.next()) {
                    custs.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                    if (rsGen.getRow() == 1) { //the first cus
                        data.setCsvFileSeparator(rsGen.getString(4));
                    }
                }

                //get all info for invoicefreq
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicefrequency", "invoicefrequencynumber", invoiceFreqs);
                // Invoice frequencies map to their number as a string.
                while (rsGen.next()) {
                    invoiceFreqs.put(rsGen.getLong(1), rsGen.getString(2));
                }

                //get all info for activity
                activities.put(-1L, new DTOCodeDesc(-1L, "", ""));
                // The -1 placeholder covers records without an activity and is included in the IN
                // list.
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "activity", "code", activities, true);
                while (rsGen.next()) {
                    activities.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                }

                //get all info for productgroups
                productGroups.put(-1L, new DTOCodeDesc(-1L, "", ""));
                // Same placeholder scheme for records without a product group.
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "productgroup", "code", productGroups, true);
                while (rsGen.next()) {
                    productGroups.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                }

                //get all info for invoicelinetypes
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicelinetype", "type", invoiceLineTypes, true);
                // Line types map to their type column and translated description.
                while (rsGen.next()) {
                    invoiceLineTypes.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
                }

                //get all info for turnovergroups
                turnoverGroups.put(-1L, new DTOCodeDesc(-1L, "", ""));
                // The -1 placeholder is added here too, although a NULL turnover group reads as 0;
                // turnover groups are looked up without a description and map to a two-argument
                // DTOCodeDesc of ID and code.
                rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "turnovergroup", "code", turnoverGroups);
                while (rsGen.next()) {
                    turnoverGroups.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2)));
                }
            }

        } catch (Exception e) {
            // Failures go to the server handler, and the data built so far is still returned if
            // the handler does not throw.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rsGen != null) {
                    rsGen.close();
                }
                if (stmtGen != null) {
                    stmtGen.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }    

        return data;        
    }

    /**
     * Linear scan of the records built so far, returning the first whose nine key values match, or
     * null when none does; codes and descriptions are compared with equals, the numeric IDs with
     * ==.
     */
    private DTOWeekExport alreadyAddedWeekExport(ArrayList all, long businessUnitID, long billToCustID, long delToCustID, 
                                                 String productCode, String productDescription, long activityID,  
                                                 long productGroupID, long turnoverGroupID, long invoiceLineTypeID) {

        Iterator it = all.iterator();
        while(it.hasNext()) {
            DTOWeekExport dtoWeekExport = (DTOWeekExport)it.next();
            if (dtoWeekExport.getBuID() == businessUnitID &&
                dtoWeekExport.getBillToCustID() == billToCustID &&
                dtoWeekExport.getDelToCustID() == delToCustID &&
                dtoWeekExport.getCode().equals(productCode) &&
                dtoWeekExport.getDescription().equals(productDescription) &&
                dtoWeekExport.getActivityID() == activityID &&
                dtoWeekExport.getProductGroupID() == productGroupID &&
                dtoWeekExport.getTurnoverGroupID() == turnoverGroupID &&
                dtoWeekExport.getInvoiceLineTypeID() == invoiceLineTypeID) {
                return dtoWeekExport;                
            }
        }
        // No match means the caller starts a new record for this key.
        return null;
    }

}
