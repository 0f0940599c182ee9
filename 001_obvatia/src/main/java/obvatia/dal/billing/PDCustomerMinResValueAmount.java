/*
 * Maps minimum residual value amounts per customer product list line to the
 * CUSTOMERMINRESVALUEAMOUNT table, using the same bind and read pattern as the other price tables.
 * It also runs a read-only report over UNIQUEITEM within the caller's transaction.
 * getCancellationFeeLines builds that report's where clause from optional bounds and keeps a
 * parameter list in step with the placeholders it appends. It returns grouped counts and residual
 * value sums as untyped rows.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDCustomerMinResValueAmount
 */
@Repository
public final class PDCustomerMinResValueAmount extends PersistenceDelegate<CustomerMinResValueAmount> implements IPDCustomerMinResValueAmount {

    public PDCustomerMinResValueAmount() {
        // All statements list price, product list line, start date, user and timestamp in the same
        // order after the key, which bindFields and loadInfo follow.
        TABLE_FIELDS = "customerminresvalueamount_id, price, productlistpercustomer_id, startdate, systemuser_id, timestamp";
        CREATE = "insert into CUSTOMERMINRESVALUEAMOUNT (CUSTOMERMINRESVALUEAMOUNT_ID, PRICE, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update CUSTOMERMINRESVALUEAMOUNT set PRICE = ?, PRODUCTLISTPERCUSTOMER_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERMINRESVALUEAMOUNT_ID = ?";
        LOAD = "select CUSTOMERMINRESVALUEAMOUNT_ID, PRICE, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMINRESVALUEAMOUNT where CUSTOMERMINRESVALUEAMOUNT_ID = ?";
        REMOVE = "delete from CUSTOMERMINRESVALUEAMOUNT where CUSTOMERMINRESVALUEAMOUNT_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CustomerMinResValueAmount obj, long sysUserID) throws Exception {
        // The fresh key is set on the object before binding, so the caller sees it on obj as well.
        long id = getTableNextID(conn, "CUSTOMERMINRESVALUEAMOUNT");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CustomerMinResValueAmount obj, long sysUserID) throws Exception {
        // The fields take parameters 1 to 5, and the key goes to 6 for the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No row with the ID is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CustomerMinResValueAmount obj, int idx, long sysUserID) throws SQLException {
        stmt.setDouble(idx++, obj.getPrice());
        // A missing product list line is stored as NULL and read back as null.
        if (obj.getProductListPerCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
        }
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setLong(idx++, sysUserID);
        // The user is the caller's and the timestamp is the binding time; the object's own values
        // are not written.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CustomerMinResValueAmount obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            obj.setPrice(rs.getDouble(idx++));
            // wasNull tells a NULL line from an ID of 0, since getLong returns 0 for both.
            long productListPerCustomerID = rs.getLong(idx++);
            obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
            obj.setStartDate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * The remaining values of the items the customer still has in circulation on the cancellation
     * date, per product, size and finishing method in the code ranges (and department and
     * distribution point number ranges; 0 means no bound): rows of product code, size code, finishing
     * method code, number of items and the sum of their residual value amounts.
     */
    public java.util.ArrayList getCancellationFeeLines(Transaction trans, Date cancellationDate, long customerID, long minDepartment, long maxDepartment,
            long minDistributionPoint, long maxDistributionPoint, String minProduct, String maxProduct, String minSize, String maxSize,
            String minFinishingMethod, String maxFinishingMethod) throws obvatia.exceptions.ServerArchipelException {
        // An item counts when it belongs to the customer and has not expired by the cancellation
        // date; an expiration equal to that date already excludes it. A NULL residual value adds 0
        // to the sum but still counts in count(*). The distribution point is left joined, so items
        // without one stay in unless a distribution point bound is given, since a comparison with
        // NULL is never true.
        StringBuilder sql = new StringBuilder("select P.CODE, SD.CODE, FM.CODE, count(*), sum(nvl(UI.RESIDUALVALUEAMOUNT, 0)) "
                + "from UNIQUEITEM UI join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID "
                + "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
                + "join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID "
                + "left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID "
                + "where UI.RELATEDCUSTOMER_ID = ? and (UI.EXPIRATIONDATE is null or UI.EXPIRATIONDATE > ?)");
        // The values are held in exactly the order their placeholders are appended. Each condition
        // adds its value right after its text, which keeps the positions aligned.
        java.util.ArrayList params = new java.util.ArrayList();
        params.add(Long.valueOf(customerID));
        params.add(cancellationDate);
        // Numeric bounds of 0 or below are left out. The department is text on the item and is
        // compared as a number through to_number.
        if (minDepartment > 0) { sql.append(" and to_number(UI.DEPARTMENT) >= ?"); params.add(Long.valueOf(minDepartment)); }
        if (maxDepartment > 0) { sql.append(" and to_number(UI.DEPARTMENT) <= ?"); params.add(Long.valueOf(maxDepartment)); }
        if (minDistributionPoint > 0) { sql.append(" and DP.DISTRIBUTIONPOINTNUMBER >= ?"); params.add(Long.valueOf(minDistributionPoint)); }
        if (maxDistributionPoint > 0) { sql.append(" and DP.DISTRIBUTIONPOINTNUMBER <= ?"); params.add(Long.valueOf(maxDistributionPoint)); }
        // Code bounds are skipped when null or empty; otherwise they compare as strings, inclusive
        // at both ends. Example: minProduct A and maxProduct C, with no other bounds, give the
        // parameters customer ID, date, A, C. A code such as B7 falls inside, while C1 does not,
        // since C1 is greater than C.
        if (minProduct != null && minProduct.length() > 0) { sql.append(" and P.CODE >= ?"); params.add(minProduct); }
        if (maxProduct != null && maxProduct.length() > 0) { sql.append(" and P.CODE <= ?"); params.add(maxProduct); }
        if (minSize != null && minSize.length() > 0) { sql.append(" and SD.CODE >= ?"); params.add(minSize); }
        if (maxSize != null && maxSize.length() > 0) { sql.append(" and SD.CODE <= ?"); params.add(maxSize); }
        if (minFinishingMethod != null && minFinishingMethod.length() > 0) { sql.append(" and FM.CODE >= ?"); params.add(minFinishingMethod); }
        if (maxFinishingMethod != null && maxFinishingMethod.length() > 0) { sql.append(" and FM.CODE <= ?"); params.add(maxFinishingMethod); }
        // Grouping by the three codes gives one row per product, size and finishing method
        // combination, sorted by those codes.
        sql.append(" group by P.CODE, SD.CODE, FM.CODE order by P.CODE, SD.CODE, FM.CODE");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.util.ArrayList rows = new java.util.ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement(sql.toString());
            for (int i = 0; i < params.size(); i++) {
                // setObject receives the Long, Date or String values exactly as they were added;
                // positions count from 1.
                stmt.setObject(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row is a list of five values: three code strings, the item count as a Long
                // and the residual sum as a Double. Callers read them by position.
                java.util.ArrayList row = new java.util.ArrayList();
                row.add(rs.getString(1));
                row.add(rs.getString(2));
                row.add(rs.getString(3));
                row.add(Long.valueOf(rs.getLong(4)));
                row.add(Double.valueOf(rs.getDouble(5)));
                rows.add(row);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; the rows read so far are returned only
            // if that call returns.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }
}
