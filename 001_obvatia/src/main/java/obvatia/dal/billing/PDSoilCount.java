/*
 * Maps soil counts to SOILCOUNT rows and back. create and store bind a record through bindFields,
 * and loadInfo reads one through readFields; both follow the column order of the SQL strings set
 * in the constructor, so all three must change together. After a soil count is stored,
 * actionsAfterStorePO saves its lines through the line delegate and adds the typed quantities to
 * the lines' counters. The other methods find a soil count by bag tag, distribution point, stop
 * and date, create today's count for a bag tag scan, and list a product's sizes.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * SoilCount records (SOILCOUNT).
 *
 * @see obvatia.dal.billing.IPDSoilCount
 */
@Repository
public final class PDSoilCount extends PersistenceDelegate<SoilCount> implements IPDSoilCount {
    /**
     * Line delegate that actionsAfterStorePO uses to remove, insert and update the soil count's
     * lines and to add typed counts to their counters.
     */
    private IPDSoilCountLine pdSoilCountLine;

    public PDSoilCount() {
        // The column lists below must keep one order. CREATE puts the key first and binds the rest
        // from index 2. STORE binds the same columns from index 1 and puts the key last. LOAD
        // selects the key first, so readFields starts at column 2.
        TABLENAME = "SOILCOUNT";
        TABLENAME_ID = "SOILCOUNT_ID";
        TABLE_FIELDS = "soilcount_id, countdate, lastdeliverydate, processbusinessunit_id, bagtag_id, batchnumber, distributionpoint_id, stop_id, systemuser_id, timestamp";
        CREATE = "insert into SOILCOUNT (SOILCOUNT_ID, COUNTDATE, LASTDELIVERYDATE, PROCESSBUSINESSUNIT_ID, BAGTAG_ID, BATCHNUMBER, DISTRIBUTIONPOINT_ID, STOP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SOILCOUNT set COUNTDATE = ?, LASTDELIVERYDATE = ?, PROCESSBUSINESSUNIT_ID = ?, BAGTAG_ID = ?, BATCHNUMBER = ?, DISTRIBUTIONPOINT_ID = ?, STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNT_ID = ?";
        LOAD = "select SOILCOUNT_ID, COUNTDATE, LASTDELIVERYDATE, PROCESSBUSINESSUNIT_ID, BAGTAG_ID, BATCHNUMBER, DISTRIBUTIONPOINT_ID, STOP_ID, SYSTEMUSER_ID, TIMESTAMP from SOILCOUNT where SOILCOUNT_ID = ?";
        REMOVE = "delete from SOILCOUNT where SOILCOUNT_ID = ?";
        // Selects the last user and timestamp with a row lock ("for update"), which holds the row
        // until the transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILCOUNT where SOILCOUNT_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, SoilCount obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID and is set on the object before binding, so the caller
        // holds the new key once this returns.
        long id = getTableNextID(conn, "SOILCOUNT");
        obj.setID(id);
        stmt.setLong(1, id);
        // Index 1 holds the key, so the other nine columns take indices 2 to 10, which are
        // CREATE's remaining placeholders.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SoilCount obj, long sysUserID) throws Exception {
        // The nine columns take indices 1 to 9, and bindFields returns 10, the index of the key
        // placeholder in STORE's where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // If no row is updated, the key is not in the table; this is reported as a NO_DATA_FOUND
        // SQL error rather than passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SoilCount obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getCountDate());
        stmt.setDate(idx++, obj.getLastDeliveryDate());
        // An absent reference is bound as a NUMERIC null; a present one is bound by its key only.
        if (obj.getProcessBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProcessBusinessUnit().getID());
        }
        if (obj.getBagTag() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBagTag().getID());
        }
        stmt.setString(idx++, obj.getBatchNumber());
        if (obj.getDistributionPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDistributionPoint().getID());
        }
        if (obj.getStop() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStop().getID());
        }
        // The user and timestamp come from the call, not from the object, so every create and
        // store stamps the row with the saving user and the current time.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SoilCount obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing key fails with NO_DATA_FOUND. The result set is closed in finally; the
            // statement is left to the caller.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, SoilCount obj, int idx) throws SQLException {
        obj.setCountDate(rs.getDate(idx++));
        obj.setLastDeliveryDate(rs.getDate(idx++));
        // getLong returns 0 for a SQL null, so wasNull is checked right after each key read.
        // Without that check, an absent reference would come back as a reference with key 0.
        long processBusinessUnitID = rs.getLong(idx++);
        obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
        long bagTagID = rs.getLong(idx++);
        obj.setBagTag(rs.wasNull() ? null : new BagTag(bagTagID));
        obj.setBatchNumber(rs.getString(idx++));
        long distributionPointID = rs.getLong(idx++);
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
        long stopID = rs.getLong(idx++);
        obj.setStop(rs.wasNull() ? null : new Stop(stopID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    /**
     * The lines the soil count carries are stored with it, each as its flag says (I new, U changed,
     * D removed); new lines take its key. Counts typed on a line (counted, abused) are added to its
     * counters, as BillingMgr.updateAndProcessSoilCountLinesForTs adds them, and the typed cells
     * are cleared.
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, SoilCount obj) throws ServerArchipelException {
        // A soil count without a line list stores no lines.
        if (obj.getAllSoilLines() == null) {
            return;
        }
        for (Object o : obj.getAllSoilLines()) {
            SoilCountLine line = (SoilCountLine) o;
            // Removed lines are deleted by key and skipped. Lines flagged other than I, U or D are
            // left untouched.
            if (line.getDbFlag() == 'D') {
                pdSoilCountLine.remove(trans, line.getID());
                continue;
            }
            if (line.getDbFlag() != 'I' && line.getDbFlag() != 'U') {
                continue;
            }
            // The typed quantities are saved before the cells are reset, so the line is written
            // with counted -999 and abused 0, and the quantities are added afterwards.
            int counted = line.getCounted();
            int abused = line.getAbused();
            line.setCounted(-999);
            line.setAbused(0);
            // A new line is linked to this soil count before create, and create gives it the key
            // that updateSoilCountLine needs below.
            if (line.getDbFlag() == 'I') {
                line.setSoilCount(obj);
                pdSoilCountLine.create(trans, line);
            } else {
                pdSoilCountLine.store(trans, line);
            }
            // Only positive quantities are added. For example, counted 5 and abused 0 add 5
            // through column 3 and nothing through column 4.
            if (counted > 0) {
                pdSoilCountLine.updateSoilCountLine(trans, line.getID(), 3, counted);
            }
            if (abused > 0) {
                pdSoilCountLine.updateSoilCountLine(trans, line.getID(), 4, abused);
            }
        }
    }

    /**
     * The columns of the criteria of a distribution point's soil counts of a date; forInternalCalc
     * only marks the internal calculation's query, which takes the counts of every processing unit.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if ("distributionPointLink".equals(property)) {
            return "DISTRIBUTIONPOINT_ID";
        }
        if ("countDate".equals(property)) {
            // trunc drops the time of day, so a count date criterion matches every count of that
            // day.
            return "trunc(COUNTDATE)";
        }
        if ("forInternalCalc".equals(property)) {
            // This property maps to the literal -1 rather than to a column.
            return "-1";
        }
        // Any other property is used unchanged as the column name.
        return property;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<SoilCount> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<SoilCount> list = new java.util.ArrayList<SoilCount>();
        // Runs one loadInfo per selected key, in the order the query returns them.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            SoilCount obj = new SoilCount(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** Today's soil count of the bag tag at the distribution point, made when there is none. */
    public SoilCount getOrCreateSoilCountForBagTagScan(Transaction trans, long bagTagID, long distributionPointID) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        // When several soil counts match, the first one the query returns is used.
        ArrayList<SoilCount> l = load(trans, "select SOILCOUNT_ID from SOILCOUNT where BAGTAG_ID = ? and DISTRIBUTIONPOINT_ID = ? and COUNTDATE = ?",
                bagTagID, distributionPointID, today);
        if (!l.isEmpty()) {
            return l.get(0);
        }
        // A new soil count takes the session's current business unit as its processing unit.
        // create assigns its key, and it starts with no lines.
        SoilCount sc = new SoilCount();
        sc.setBagTag(new obvatia.bl.delivery.BagTag(bagTagID));
        sc.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(distributionPointID));
        sc.setCountDate(today);
        sc.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
        create(trans, sc);
        return sc;
    }

    /** The sizes of the product (in their sequence), for the size ratio of the soil count's lines. */
    public ArrayList getSizeRatioLines(Transaction trans, SoilCount soilCount, long productID) throws ServerArchipelException {
        ArrayList sizes = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The keys put on the ProductSize objects are SIZEDEFINITION_ID values. The order is
            // the product's sequence number, then the size code.
            stmt = trans.getConnection().prepareStatement("select SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTSIZE PS, SIZEDEFINITION SD "
                    + "where SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and PS.PRODUCT_ID = ? order by PS.SEQUENCENUMBER, SD.CODE");
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                obvatia.bl.product.ProductSize ps = new obvatia.bl.product.ProductSize(rs.getLong(1));
                ps.setCode(rs.getString(2));
                ps.setProduct(new obvatia.bl.product.Product(productID));
                sizes.add(ps);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle; the result set and statement are closed
            // either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sizes;
    }

    /**
     * The soil count with the lines it holds, among them the size lines that calculateSoilCountLines just made (flag
     * 'I'), which its save loop inserts. No rule estimates a ratio of the sizes (nothing reads
     * one), so the counts stay on the lines as they are.
     */
    public SoilCount getSoilLinesSizeRatio(Transaction trans, SoilCount soilCount, long customerID) throws ServerArchipelException {
        return soilCount;
    }

    /** The key of the soil count of the same bag tag, distribution point, stop and count date; -1 without. */
    public long getUnique(Transaction trans, SoilCount soilCount) throws ServerArchipelException {
        // nvl turns a null column into -1, the value bound for an absent reference. So a soil
        // count without a stop matches stored rows whose STOP_ID is null. The count date is
        // compared exactly as given.
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select SOILCOUNT_ID from SOILCOUNT where nvl(BAGTAG_ID, -1) = ? and nvl(DISTRIBUTIONPOINT_ID, -1) = ? and nvl(STOP_ID, -1) = ? "
                + "and COUNTDATE = ?", soilCount.getBagTag() == null ? -1L : soilCount.getBagTag().getID(),
                soilCount.getDistributionPoint() == null ? -1L : soilCount.getDistributionPoint().getID(), soilCount.getStop() == null ? -1L : soilCount.getStop().getID(),
                soilCount.getCountDate());
        // When several rows match, the first key returned is used.
        return l.isEmpty() ? -1L : l.get(0);
    }
}
