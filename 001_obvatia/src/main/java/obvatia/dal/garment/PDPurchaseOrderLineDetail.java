/*
 * Reads and writes purchase order line detail rows in PURCHASEORDERLINEDETAIL over the JDBC
 * connection of the Transaction passed to each method. Insert, update and delete SQL go to the
 * PDPOChild parent at construction, and createOrStore binds values into the statement the caller
 * supplies. Load methods map each result column by position onto a PurchaseOrderLineDetail.
 * Back-order methods find the detail tied to a back-order execution row, or compare ordered
 * quantity against cancelled and back-ordered quantities. Exceptions go to
 * ExceptionHandlerServer.handle, and statements and result sets are closed in finally blocks.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for line details; the two collaborator fields below resolve the parent line
 * and the header when a detail is loaded.
 */
@Repository
public final class PDPurchaseOrderLineDetail extends PDPOChild<PurchaseOrderLineDetail> implements IPDPurchaseOrderLineDetail {
    /**
     * Used by loadDetails to fill the PurchaseOrderLine that a detail refers to.
     */
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    /**
     * Used by the back-order lookups to attach header stockroom information to the detail's line.
     */
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

    /**
     * The SQL builders are static, so they can run before super() is called.
     */
    public PDPurchaseOrderLineDetail() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    @Override
    public ArrayList<PurchaseOrderLineDetail> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<PurchaseOrderLineDetail> al = null;
        try {
            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList <PurchaseOrderLineDetail>();
            while (rs.next()) {
                long id = rs.getLong(1);
                // index starts at 1 and is pre-incremented, so the first read is column 2
                // (PURCHASEORDERLINE_ID), because column 1, the id, is already read.
                int index = 1;
                PurchaseOrderLineDetail purchaseorderlinedetail = new PurchaseOrderLineDetail(id);
                // Only the line id is set here; the line's other fields stay unloaded.
                purchaseorderlinedetail.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(++index)));
                long customerLinkID = rs.getLong(++index);
                // wasNull must be checked straight after getLong, because getLong returns 0 for
                // SQL NULL; this keeps a missing link apart from a link with id 0.
                if (rs.wasNull()) // Means it was not set
                    purchaseorderlinedetail.setCustomerLink(null);
                else
                    purchaseorderlinedetail.setCustomerLink(new CustomerLink(customerLinkID));
                // The flag is stored as "Y"/"N"; any other value, including NULL, reads as false.
                purchaseorderlinedetail.setCustomerOwned("Y".equals(rs.getString(++index)));
                purchaseorderlinedetail.setQuantityOrdered(rs.getInt(++index));
                purchaseorderlinedetail.setQuantityCancelled(rs.getInt(++index));
                purchaseorderlinedetail.setOrigin(rs.getInt(++index));
                purchaseorderlinedetail.setPrewash(rs.getInt(++index));
                purchaseorderlinedetail.setSystemUserID(rs.getLong(++index));
                purchaseorderlinedetail.setTimestamp(rs.getTimestamp(++index));
                al.add(purchaseorderlinedetail);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return al;
    }

    @Override
    public void loadInfo(Transaction trans, PurchaseOrderLineDetail purchaseorderlinedetail) throws ServerArchipelException {
        int index = 1;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseorderlinedetail.getID());
            index++;
            rs = stmt.executeQuery();
            // No row means the id does not exist; it is raised as an SQLException with the
            // NO_DATA_FOUND code and passed to the handler.
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the id already known, so reading starts at column 2 with post-increment.
            index = 2;
            purchaseorderlinedetail.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
            long customerLinkID = rs.getLong(index++);
            if (rs.wasNull()) // Means it was not set
            {
                purchaseorderlinedetail.setCustomerLink(null);
            }
            else {
                purchaseorderlinedetail.setCustomerLink(new CustomerLink(customerLinkID));
            }
            purchaseorderlinedetail.setCustomerOwned("Y".equals(rs.getString(index++)));
            purchaseorderlinedetail.setQuantityOrdered(rs.getInt(index++));
            purchaseorderlinedetail.setQuantityCancelled(rs.getInt(index++));
            purchaseorderlinedetail.setOrigin(rs.getInt(index++));
            purchaseorderlinedetail.setPrewash(rs.getInt(index++));
            purchaseorderlinedetail.setSystemUserID(rs.getLong(index++));
            purchaseorderlinedetail.setTimestamp(rs.getTimestamp(index++));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void loadDetails(Transaction trans, PurchaseOrderLineDetail po) throws ServerArchipelException {
        pdPurchaseOrderLine.loadInfo(trans, po.getPurchaseOrderLine());
    }

    /**
     * Binds both insert and update, since they share column order except for the id. On create the
     * id is parameter 1 and the timestamp parameter 10. On store the line id is parameter 1, the
     * timestamp 9 and the id 10, matching the WHERE clause of getSQLUpdate.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PurchaseOrderLineDetail purchaseorderlinedetail, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0; // id of the object after the creation (if it is create operation)
        int index = 1;
        if (createOperation) {
            try {
                // Any failure while taking the next id becomes an SQLException with the localized
                // msgFail_to_get_nextID text.
                id = getTableNextID(stmt.getConnection(), "PURCHASEORDERLINEDETAIL");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new id is written back into the object before binding, so the caller's object
            // carries the key after a successful insert.
            purchaseorderlinedetail.setID(id);
            stmt.setLong(index, purchaseorderlinedetail.getID());
            ++index;
        }
        stmt.setLong(index++, purchaseorderlinedetail.getPurchaseOrderLine().getID());
        // A missing customer link is bound as a NUMERIC NULL, which loadAll and loadInfo read back
        // as a null link.
        if (purchaseorderlinedetail.getCustomerLink() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, purchaseorderlinedetail.getCustomerLink().getID());
        stmt.setString(index++, (purchaseorderlinedetail.isCustomerOwned() ? "Y" : "N"));
        stmt.setInt(index++, purchaseorderlinedetail.getQuantityOrdered());
        stmt.setInt(index++, purchaseorderlinedetail.getQuantityCancelled());
        stmt.setInt(index++, purchaseorderlinedetail.getOrigin());
        stmt.setInt(index++, purchaseorderlinedetail.getPrewash());
        // Every write stamps the caller's user id and the current application-server time, not the
        // object's own user id and timestamp.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // For updates the id goes last because it fills the WHERE placeholder.
        if (!createOperation)
            stmt.setLong(index++, purchaseorderlinedetail.getID());
        int rows = stmt.executeUpdate();
        // On update, zero affected rows means the record no longer exists and is reported as
        // NO_DATA_FOUND; the row count on insert is not checked.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        // Returns the new id on create and 0 on store.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, PurchaseOrderLineDetail po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, PurchaseOrderLineDetail po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * Returns -1 whatever the object holds; the cast throws ClassCastException for any other
     * PersistentObject type.
     */
    public long getParentID(PersistentObject po) {
        PurchaseOrderLineDetail purchaseorderlinedetail = (PurchaseOrderLineDetail)po;
        return -1;
    }

    /**
     * The error text is the detail's toString().
     */
    public String getErrorMessage(PersistentObject po) {
        PurchaseOrderLineDetail purchaseorderlinedetail = (PurchaseOrderLineDetail)po;
        return purchaseorderlinedetail.toString();
    }

    /**
     * Column order here is the order loadAll reads by position; adding or moving a column needs
     * the matching change there.
     */
    private static String getSQLSelectAll() {
        return " select PURCHASEORDERLINEDETAIL_ID, PURCHASEORDERLINE_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, QUANTITYORDERED, QUANTITYCANCELLED, ORIGIN, PREWASH, SYSTEMUSER_ID, TIMESTAMP  from PURCHASEORDERLINEDETAIL  where PURCHASEORDERLINE_ID = ? ";
    }

    /**
     * Same column list as getSQLSelectAll, filtered by the detail's own id instead of the line id.
     */
    private static String getSQLSelectOneRecord() {
        return " select PURCHASEORDERLINEDETAIL_ID, PURCHASEORDERLINE_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, QUANTITYORDERED, QUANTITYCANCELLED, ORIGIN, PREWASH, SYSTEMUSER_ID, TIMESTAMP  from PURCHASEORDERLINEDETAIL  where PURCHASEORDERLINEDETAIL_ID = ? ";
    }

    /**
     * getParams(10) supplies the value list for the ten listed columns, in the order createOrStore
     * binds them on create.
     */
    private static String getSQLInsert() {
        return " insert into PURCHASEORDERLINEDETAIL  (PURCHASEORDERLINEDETAIL_ID, PURCHASEORDERLINE_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, QUANTITYORDERED, QUANTITYCANCELLED, ORIGIN, PREWASH, SYSTEMUSER_ID, TIMESTAMP )  values ( " +
        getParams(10) +
        " )";
    }

    /**
     * Nine SET columns then the id in WHERE, ten parameters matching createOrStore's store order.
     */
    private static String getSQLUpdate() {
        return " update PURCHASEORDERLINEDETAIL  set  PURCHASEORDERLINE_ID = ?, CUSTOMER_LINK_ID = ?, CUSTOMEROWNED = ?, QUANTITYORDERED = ?, QUANTITYCANCELLED = ?, ORIGIN = ?, PREWASH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PURCHASEORDERLINEDETAIL_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from PURCHASEORDERLINEDETAIL where PURCHASEORDERLINEDETAIL_ID = ? ";
    }

    /**
     * Picks row-lock syntax by server: FOR UPDATE when isOracleServer() is true, otherwise the
     * WITH (HOLDLOCK, ROWLOCK) table hints.
     */
    private static String getLockAndGetUpdateInfo() {
        if(isOracleServer())
            return " select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERLINEDETAIL where PURCHASEORDERLINEDETAIL_ID = ? for update ";
        else
            return " select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERLINEDETAIL with (holdlock,rowlock) where PURCHASEORDERLINEDETAIL_ID = ? ";
    }

    /**
     * Maps a selection property to a column using the POLD alias of getCollection's query;
     * "purchaseorderline" is the only name accepted, and any other throws
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("purchaseorderline"))
            return "POLD.PURCHASEORDERLINE_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public ArrayList<PurchaseOrderLineDetail> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PurchaseOrderLineDetail> al = null;
        try {
            // WHERE 0 = 0 is always true, so criteria can be appended with a leading AND whether
            // or not any exist.
            String sqlStatement = "SELECT POLD.PURCHASEORDERLINEDETAIL_ID,\n" +
            "       POLD.PURCHASEORDERLINE_ID,\n" +
            "       POLD.CUSTOMER_LINK_ID,\n" +
            "       CL.CUSTOMERNUMBER,\n" +
            "       CL.NAME,\n" +
            "       POLD.CUSTOMEROWNED,\n" +
            "       POLD.QUANTITYORDERED,\n" +
            "       POLD.QUANTITYCANCELLED,\n" +
            "       POLD.ORIGIN,\n" +
            "       POLD.PREWASH,\n" +
            "       POLD.SYSTEMUSER_ID,\n" +
            "       POLD.TIMESTAMP\n" +
            "  FROM PURCHASEORDERLINEDETAIL POLD\n" +
            "  LEFT JOIN CUSTOMER_LINK CL\n" +
            "    ON POLD.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID WHERE 0 = 0";
            // A null result means no criteria, and then nothing is bound.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList <PurchaseOrderLineDetail>();
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                PurchaseOrderLineDetail purchaseorderlinedetail = new PurchaseOrderLineDetail(id);
                purchaseorderlinedetail.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(++index)));
                long customerLinkID = rs.getLong(++index);
                if (rs.wasNull()) { // Means it was not set
                    purchaseorderlinedetail.setCustomerLink(null);
                    // Skips the two customer columns so later reads stay aligned: index goes from
                    // 3 to 5, and the next ++index reads column 6, CUSTOMEROWNED, as it does when
                    // the link is present (3, 4, 5, then 6).
                    index += 2; //customer number and name
                } else {
                    purchaseorderlinedetail.setCustomerLink(new CustomerLink(customerLinkID));
                    purchaseorderlinedetail.getCustomerLink().setCustomerNumber(rs.getLong(++index));
                    purchaseorderlinedetail.getCustomerLink().setName(rs.getString(++index));
                }
                purchaseorderlinedetail.setCustomerOwned("Y".equals(rs.getString(++index)));
                purchaseorderlinedetail.setQuantityOrdered(rs.getInt(++index));
                purchaseorderlinedetail.setQuantityCancelled(rs.getInt(++index));
                purchaseorderlinedetail.setOrigin(rs.getInt(++index));
                purchaseorderlinedetail.setPrewash(rs.getInt(++index));
                purchaseorderlinedetail.setSystemUserID(rs.getLong(++index));
                purchaseorderlinedetail.setTimestamp(rs.getTimestamp(++index));
                al.add(purchaseorderlinedetail);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return al;
    }

    @Override
    public PurchaseOrderLineDetail getPOLDLinkedToBackOrderExecutionWOL(Transaction trans, long backOrderExecutionID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PurchaseOrderLineDetail pold = null;
        String sqlStatement =
            "SELECT BPOWOL.PURCHASEORDERLINEDETAIL_ID\n" +
            "  FROM BACKORDERPURCHASEORDERWOL BPOWOL\n" +
            " WHERE BPOWOL.BACKORDEREXECUTIONWOL_ID = ?";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, backOrderExecutionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                pold = new PurchaseOrderLineDetail(rs.getLong(idx));
                // After loading the detail, the line's header is replaced with one carrying only
                // the minimal stockroom information fetched for that line id.
                load(trans, pold);
                PurchaseOrderHeader poh = pdPurchaseOrderHeader.getPOHMinimalStockroomInfoForPOLine(trans, pold.getPurchaseOrderLine().getID());
                pold.getPurchaseOrderLine().setPurchaseOrderHeader(poh);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pold;
    }

    @Override
    public PurchaseOrderLineDetail getPOLDLinkedToBackOrderExecutionWOLE(Transaction trans, long backOrderExecutionID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PurchaseOrderLineDetail pold = null;
        String sqlStatement =
            "SELECT BPOWOLE.PURCHASEORDERLINEDETAIL_ID\n" +
            "  FROM BACKORDERPURCHASEORDERWOLE BPOWOLE\n" +
            " WHERE BPOWOLE.BACKORDEREXECUTIONWOLE_ID = ?";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, backOrderExecutionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                pold = new PurchaseOrderLineDetail(rs.getLong(idx));
                load(trans, pold);
                PurchaseOrderHeader poh = pdPurchaseOrderHeader.getPOHMinimalStockroomInfoForPOLine(trans, pold.getPurchaseOrderLine().getID());
                pold.getPurchaseOrderLine().setPurchaseOrderHeader(poh);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pold;
    }

    @Override
    public List<PurchaseOrderLineDetail> getPolDetailForAdjustingOnWORepl(Transaction trans, long purchaseOrderLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PurchaseOrderLineDetail> al = null;
        try {
            String statement =
                "SELECT POLD.PURCHASEORDERLINEDETAIL_ID,\n" +
                "       POLD.QUANTITYORDERED, \t\t\tPOLD.QUANTITYCANCELLED,\n" +
                "       (SELECT SUM(BWOL.QUANTITYORDERED)\n" +
                "          FROM BACKORDEREXECUTIONWOL BWOL, BACKORDERPURCHASEORDERWOL BPOWOL\n" +
                "         WHERE POLD.PURCHASEORDERLINEDETAIL_ID =\n" +
                "               BPOWOL.PURCHASEORDERLINEDETAIL_ID\n" +
                "           AND BPOWOL.BACKORDEREXECUTIONWOL_ID =\n" +
                "               BWOL.BACKORDEREXECUTIONWOL_ID) Q1,\n" +
                "       (SELECT SUM(BWOLE.QUANTITYORDERED)\n" +
                "          FROM BACKORDEREXECUTIONWOLE     BWOLE,\n" +
                "               BACKORDERPURCHASEORDERWOLE BPOWOLE\n" +
                "         WHERE POLD.PURCHASEORDERLINEDETAIL_ID =\n" +
                "               BPOWOLE.PURCHASEORDERLINEDETAIL_ID\n" +
                "           AND BPOWOLE.BACKORDEREXECUTIONWOLE_ID =\n" +
                "               BWOLE.BACKORDEREXECUTIONWOLE_ID) Q2\n" +
                "  FROM PURCHASEORDERLINEDETAIL POLD\n" +
                " WHERE POLD.PURCHASEORDERLINE_ID = ?";
            stmt = con.prepareStatement(statement);
            stmt.setLong(1, purchaseOrderLineID);
            rs = stmt.executeQuery();
            al = new ArrayList<PurchaseOrderLineDetail>();
            // The returned objects carry only id and quantities; line, customer link and audit
            // fields are not set.
            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                PurchaseOrderLineDetail purchaseorderlinedetail = new PurchaseOrderLineDetail(id);
                purchaseorderlinedetail.setQuantityOrdered(rs.getInt(index++));
                purchaseorderlinedetail.setQuantityCancelled(rs.getInt(index++));
                // SUM over no linked rows gives NULL, which getInt reads as 0, so a detail with no
                // back orders counts only ordered minus cancelled.
                purchaseorderlinedetail.setQuantityOnBackOrderExecutionWOL(rs.getInt(index++));
                purchaseorderlinedetail.setQuantityOnBackOrderExecutionWOLE(rs.getInt(index++));
                // Example: ordered 10, cancelled 2, Q1 5, Q2 NULL gives 10-2-5-0 = 3, so the
                // detail is kept; with Q2 = 3 the result is 0 and it is dropped.
                int qtyDiff = purchaseorderlinedetail.getQuantityOrdered() - purchaseorderlinedetail.getQuantityCancelled() - 
                        purchaseorderlinedetail.getQuantityOnBackOrderExecutionWOL() - purchaseorderlinedetail.getQuantityOnBackOrderExecutionWOLE();
                if (qtyDiff > 0)
                    al.add(purchaseorderlinedetail);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public boolean generatesAdjustmentOnWORepl(Transaction trans, long purchaseOrderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String statement = 
        "select POLD.PURCHASEORDERLINEDETAIL_ID,\n" +
        "       POLD.QUANTITYORDERED,\n" +
        "       POLD.QUANTITYCANCELLED,\n" +
        "       (select sum(BWOL.QUANTITYORDERED)\n" +
        "          from BACKORDEREXECUTIONWOL BWOL, BACKORDERPURCHASEORDERWOL BPOWOL\n" +
        "         where POLD.PURCHASEORDERLINEDETAIL_ID =\n" +
        "               BPOWOL.PURCHASEORDERLINEDETAIL_ID\n" +
        "           and BPOWOL.BACKORDEREXECUTIONWOL_ID =\n" +
        "               BWOL.BACKORDEREXECUTIONWOL_ID) Q1,\n" +
        "       (select sum(BWOLE.QUANTITYORDERED)\n" +
        "          from BACKORDEREXECUTIONWOLE     BWOLE,\n" +
        "               BACKORDERPURCHASEORDERWOLE BPOWOLE\n" +
        "         where POLD.PURCHASEORDERLINEDETAIL_ID =\n" +
        "               BPOWOLE.PURCHASEORDERLINEDETAIL_ID\n" +
        "           and BPOWOLE.BACKORDEREXECUTIONWOLE_ID =\n" +
        "               BWOLE.BACKORDEREXECUTIONWOLE_ID) Q2\n" +
        "  from PURCHASEORDERLINEDETAIL POLD, PURCHASEORDERLINE POL\n" +
        " where POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n" +
        "   and POL.PURCHASEORDERHEADER_ID = ?";

            stmt = con.prepareStatement(statement);
            stmt.setLong(1, purchaseOrderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                PurchaseOrderLineDetail purchaseorderlinedetail = new PurchaseOrderLineDetail(id);
                purchaseorderlinedetail.setQuantityOrdered(rs.getInt(index++));
                purchaseorderlinedetail.setQuantityCancelled(rs.getInt(index++));
                purchaseorderlinedetail.setQuantityOnBackOrderExecutionWOL(rs.getInt(index++));
                purchaseorderlinedetail.setQuantityOnBackOrderExecutionWOLE(rs.getInt(index++));
                int qtyDiff = purchaseorderlinedetail.getQuantityOrdered() - purchaseorderlinedetail.getQuantityCancelled() -
                    purchaseorderlinedetail.getQuantityOnBackOrderExecutionWOL() - purchaseorderlinedetail.getQuantityOnBackOrderExecutionWOLE();
                // Stops at the first detail with positive remaining quantity; the finally block
                // still closes the result set and statement on this early return.
                if (qtyDiff > 0)
                    return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    // Reached when the header has no details or every detail has nothing left.
    return false;
    }
}
