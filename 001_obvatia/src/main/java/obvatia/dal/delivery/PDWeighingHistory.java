/*
 * Keeps the WEIGHINGHISTORY rows, one per customer, department, distribution point, weighing
 * category, business unit and date, each holding summed clean and soil weights. The key-based
 * create, store and load statements in the constructor all follow FIELDS. bindFields and
 * readFields share that column order, so a column added to FIELDS must be added to both and to
 * STORE. getUnique finds the one row of a combination. getWeightsForReport sums rows for a report.
 * moveClientDeliveryNoteWeight shifts a client delivery note's net weight from one date's row to
 * another, using getUnique, store and create inside the caller's transaction.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The weights delivered (clean) and picked up (soil) per customer, department, distribution
 * point, weighing category, processing business unit and day (WEIGHINGHISTORY).
 *
 * @see obvatia.dal.delivery.IPDWeighingHistory
 */
@Repository
public final class PDWeighingHistory extends PersistenceDelegate<WeighingHistory> implements IPDWeighingHistory {

    /**
     * The column order here is the contract: the key comes first, and bindFields and readFields
     * walk the other fourteen columns in this sequence, starting at index 2.
     */
    private static final String FIELDS = "WEIGHINGHISTORY_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, WEIGHINGCATEGORY_LINK_ID, "
            + "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, WEIGHINGDATE, DAYNUMBER, WEEK, YEAR, CLEANWEIGHT, SOILWEIGHT, SYSTEMUSER_ID, TIMESTAMP";

    /**
     * Fills the inherited statement strings. CREATE's fifteen placeholders follow FIELDS, while
     * STORE puts the key last so that bindFields can start at 1 and the key takes the index it
     * returns.
     */
    public PDWeighingHistory() {
        TABLE_FIELDS = FIELDS.toLowerCase();
        CREATE = "insert into WEIGHINGHISTORY (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update WEIGHINGHISTORY set CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, WEIGHINGCATEGORY_LINK_ID = ?, "
                + "PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, WEIGHINGDATE = ?, DAYNUMBER = ?, WEEK = ?, YEAR = ?, CLEANWEIGHT = ?, SOILWEIGHT = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGHISTORY_ID = ?";
        LOAD = "select " + FIELDS + " from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = ?";
        REMOVE = "delete from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = ?";
    }

    /**
     * Draws the key from getTableNextID and sets it on the object before binding, so the caller's
     * object carries its new key. The other columns then bind from index 2, which matches the
     * placeholder order of CREATE.
     */
    public long create(Connection conn, PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "WEIGHINGHISTORY");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * bindFields starting at 1 returns 15, and index 15 is the key in the where clause. An update
     * that touches no row becomes an SQLException carrying NO_DATA_FOUND, so storing a deleted or
     * never-created row fails instead of passing silently.
     */
    public void store(Connection conn, PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * A missing link, or one with key 0 or below, is written as NUMERIC NULL. An unsaved linked
     * object therefore never stores its placeholder key.
     */
    private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() <= 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, WeighingHistory obj, int idx, long sysUserID) throws SQLException {
        setKey(stmt, idx++, obj.getCustomerLink());
        setKey(stmt, idx++, obj.getDepartmentLink());
        setKey(stmt, idx++, obj.getDistributionPointLink());
        setKey(stmt, idx++, obj.getWeighingCategoryLink());
        setKey(stmt, idx++, obj.getProcessBusinessUnit());
        setKey(stmt, idx++, obj.getInvoiceBusinessUnit());
        stmt.setDate(idx++, obj.getWeighingDate());
        stmt.setInt(idx++, obj.getDayNumber());
        stmt.setInt(idx++, obj.getWeek());
        stmt.setInt(idx++, obj.getYear());
        stmt.setDouble(idx++, obj.getCleanWeight());
        stmt.setDouble(idx++, obj.getSoilWeight());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Binds the key to the statement's single placeholder. A missing row raises NO_DATA_FOUND
     * rather than leaving the object unfilled. Only the result set is closed here, and the
     * statement is left to the caller.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, WeighingHistory obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of FIELDS after the key. */
    private static void readFields(ResultSet rs, WeighingHistory obj) throws SQLException {
        int idx = 2;
        long id = rs.getLong(idx++);
        obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(id));
        id = rs.getLong(idx++);
        obj.setDepartmentLink(rs.wasNull() ? null : new DepartmentLink(id));
        id = rs.getLong(idx++);
        obj.setDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(id));
        id = rs.getLong(idx++);
        obj.setWeighingCategoryLink(rs.wasNull() ? null : new WeighingCategoryLink(id));
        id = rs.getLong(idx++);
        obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        id = rs.getLong(idx++);
        obj.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        obj.setWeighingDate(rs.getDate(idx++));
        obj.setDayNumber(rs.getInt(idx++));
        obj.setWeek(rs.getInt(idx++));
        obj.setYear(rs.getInt(idx++));
        obj.setCleanWeight(rs.getDouble(idx++));
        obj.setSoilWeight(rs.getDouble(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /**
     * The history row of the customer, department, distribution point, weighing category and
     * processing business unit on the date, or null.
     */
    public WeighingHistory getUnique(Transaction trans, long customerID, long departmentID, long distributionPointID, long weighingCategoryID, Date date,
            long processBusinessUnitID) throws ServerArchipelException {
        // Every key is bound as a plain long, so a combination stored with a NULL link never
        // matches here. When several rows match, the first one returned is used.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from WEIGHINGHISTORY where CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? "
                    + "and DISTRIBUTIONPOINT_LINK_ID = ? and WEIGHINGCATEGORY_LINK_ID = ? and WEIGHINGDATE = ? and PROCESSBUSINESSUNIT_ID = ?");
            stmt.setLong(1, customerID);
            stmt.setLong(2, departmentID);
            stmt.setLong(3, distributionPointID);
            stmt.setLong(4, weighingCategoryID);
            stmt.setDate(5, date);
            stmt.setLong(6, processBusinessUnitID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                WeighingHistory wh = new WeighingHistory(rs.getLong(1));
                readFields(rs, wh);
                return wh;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached when no row matches, or when ExceptionHandlerServer.handle returns without
        // throwing.
        return null;
    }

    /**
     * The weights of the period summed per customer (numbered from minCustomer to maxCustomer),
     * department (numbered from minDepartment to maxDepartment; only with showDepartments) and
     * weighing category (coded from minWeighingCategory to maxWeighingCategory, null: no bound),
     * as WeighingHistory rows by customer, department and category.
     */
    public ArrayList getWeightsForReport(Transaction trans, long minCustomer, long maxCustomer, long minDepartment, long maxDepartment,
            String minWeighingCategory, String maxWeighingCategory, Date fromDate, Date toDate, boolean showDepartments) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Without departments the query selects the constants -1 and 0 in place of the department
        // columns. The later depID > 0 test then leaves the department link null. The join to
        // DEPARTMENT and the department number range still filter the rows.
        String depColumns = showDepartments ? "D.DEPARTMENT_ID, D.DEPARTMENTNUMBER" : "-1, 0";
        // nvl turns NULL weights into 0 before summing. Without departments, a customer's
        // departments fold into one row per category; for example, 10 and 15 clean in two
        // departments give one row of 25.
        StringBuilder sql = new StringBuilder("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, ").append(depColumns)
                .append(", WC.WEIGHINGCATEGORY_ID, sum(nvl(WH.CLEANWEIGHT, 0)), sum(nvl(WH.SOILWEIGHT, 0)) from WEIGHINGHISTORY WH ")
                .append("join CUSTOMER C on C.CUSTOMER_ID = WH.CUSTOMER_LINK_ID join DEPARTMENT D on D.DEPARTMENT_ID = WH.DEPARTMENT_LINK_ID ")
                .append("join WEIGHINGCATEGORY WC on WC.WEIGHINGCATEGORY_ID = WH.WEIGHINGCATEGORY_LINK_ID ")
                .append("where WH.WEIGHINGDATE >= ? and WH.WEIGHINGDATE <= ? and C.CUSTOMERNUMBER >= ? and C.CUSTOMERNUMBER <= ? ")
                .append("and D.DEPARTMENTNUMBER >= ? and D.DEPARTMENTNUMBER <= ?");
        // Values are collected in placeholder order: the dates, the customer range, the department
        // range, then the optional category bounds. Each bound is appended only when its text is
        // non-empty, so params and the SQL stay in step.
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(fromDate);
        params.add(toDate);
        params.add(minCustomer);
        params.add(maxCustomer);
        params.add(minDepartment);
        params.add(maxDepartment);
        if (minWeighingCategory != null && minWeighingCategory.length() > 0) {
            sql.append(" and WC.CODE >= ?");
            params.add(minWeighingCategory);
        }
        if (maxWeighingCategory != null && maxWeighingCategory.length() > 0) {
            sql.append(" and WC.CODE <= ?");
            params.add(maxWeighingCategory);
        }
        // WC.CODE is grouped so that it can be used in the order by, and the department columns
        // are grouped only when they are selected.
        sql.append(" group by C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME").append(showDepartments ? ", D.DEPARTMENT_ID, D.DEPARTMENTNUMBER" : "")
                .append(", WC.WEIGHINGCATEGORY_ID, WC.CODE order by C.CUSTOMERNUMBER").append(showDepartments ? ", D.DEPARTMENTNUMBER" : "").append(", WC.CODE");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql.toString());
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The report rows carry only the link keys, customer number and name, department
                // number and the two sums. They have no key of their own and no dates.
                WeighingHistory wh = new WeighingHistory();
                CustomerLink customer = new CustomerLink(rs.getLong(1));
                customer.setCustomerNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
                wh.setCustomerLink(customer);
                long depID = rs.getLong(4);
                if (depID > 0) {
                    DepartmentLink dep = new DepartmentLink(depID);
                    dep.setDepartmentNumber(rs.getLong(5));
                    wh.setDepartmentLink(dep);
                }
                wh.setWeighingCategoryLink(new WeighingCategoryLink(rs.getLong(6)));
                wh.setCleanWeight(rs.getDouble(7));
                wh.setSoilWeight(rs.getDouble(8));
                result.add(wh);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Both client variants perform the same move of the delivery note's weight.
     */
    public void updateWeighingHistoryForClientResident(Transaction trans, long clientID, long clientDeliveryNoteID, long customerID, long weighingCategoryID,
            Date fromDate, Date newDate) throws ServerArchipelException {
        moveClientDeliveryNoteWeight(trans, clientDeliveryNoteID, customerID, weighingCategoryID, fromDate, newDate);
    }

    public void updateWeighingHistoryForClientPrivatePerson(Transaction trans, long clientID, long clientDeliveryNoteID, long customerID,
            long weighingCategoryID, Date fromDate, Date newDate) throws ServerArchipelException {
        moveClientDeliveryNoteWeight(trans, clientDeliveryNoteID, customerID, weighingCategoryID, fromDate, newDate);
    }

    /**
     * The clean weight of the client delivery note (gross - tare) leaves the customer's history of
     * the weighing category on the old date; its rows on the new date get it (the first row of the
     * old date is copied to the new date when there is none there).
     */
    private void moveClientDeliveryNoteWeight(Transaction trans, long clientDeliveryNoteID, long customerID, long weighingCategoryID, Date fromDate,
            Date newDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The net weight is gross minus tare, with a missing value counted as 0. For example,
            // gross 500 and tare 80 give 420.
            stmt = trans.getConnection().prepareStatement("select nvl(GROSSWEIGHT, 0) - nvl(TAREWEIGHT, 0) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?");
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            double weight = rs.next() ? rs.getDouble(1) : 0;
            // The statement and result set are closed early and set to null so they can be reused
            // for the next query without the finally block closing them a second time.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            // A missing note and a zero net weight are treated alike: nothing is moved.
            if (weight == 0) {
                return;
            }
            // Department, distribution point and business unit are not filtered, so when a
            // customer has several rows for the category that day, only the lowest key is changed.
            stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from WEIGHINGHISTORY where CUSTOMER_LINK_ID = ? and WEIGHINGCATEGORY_LINK_ID = ? "
                    + "and WEIGHINGDATE = ? order by WEIGHINGHISTORY_ID");
            stmt.setLong(1, customerID);
            stmt.setLong(2, weighingCategoryID);
            stmt.setDate(3, fromDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return;
            }
            WeighingHistory old = new WeighingHistory(rs.getLong(1));
            readFields(rs, old);
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            // The old row's clean weight is lowered and saved first. For example, 1000 minus 420
            // leaves 580.
            old.setCleanWeight(old.getCleanWeight() - weight);
            store(trans, old);
            // The target row uses the old row's department, distribution point and process
            // business unit on the new date.
            WeighingHistory moved = getUnique(trans, customerID, old.getDepartmentLink().getID(), old.getDistributionPointLink().getID(), weighingCategoryID,
                    newDate, old.getProcessBusinessUnit().getID());
            if (moved == null) {
                // With no target row, the old object itself is reused. Setting its key to 0 lets
                // create store it as a new row. The new row keeps the old row's links and invoice
                // business unit and gets the date fields of newDate.
                moved = old;
                moved.setID(0);
                Calendar cal = Calendar.getInstance();
                cal.setTime(newDate);
                moved.setWeighingDate(newDate);
                moved.setDayNumber(ABSUtil.getABSDayOfWeek(newDate));
                // Week and year come from a Calendar in the default locale and time zone, so week
                // numbering follows that locale's rules.
                moved.setWeek(cal.get(Calendar.WEEK_OF_YEAR));
                moved.setYear(cal.get(Calendar.YEAR));
                // The new row holds only the moved weight, for example 420 clean and 0 soil.
                moved.setCleanWeight(weight);
                moved.setSoilWeight(0);
                create(trans, moved);
            } else {
                // An existing target row gets the weight added. For example, 200 becomes 620.
                moved.setCleanWeight(moved.getCleanWeight() + weight);
                store(trans, moved);
            }
        } catch (ServerArchipelException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
