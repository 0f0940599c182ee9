/*
 * Maps SDOrderLineDetail objects to SDORDERLINEDETAIL rows identified by SDORDERLINEDETAIL_ID. The
 * constructor stores the SQL from the private static builders in the inherited statement fields,
 * including a row-locking read whose syntax depends on isOracleServer. getCollection and loadInfo
 * read the same ten columns in the same order. createOrStore binds those columns for an insert,
 * with a new ID from getTableNextID, or for an update, with the ID moved to the where clause.
 * createSDOrderLineForPOLineDetail copies a purchase order line detail onto a new record for a
 * work order line and inserts it.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.SDOrderLineDetail;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDSDOrderLineDetail
        extends PersistenceDelegate<SDOrderLineDetail>
        implements IPDSDOrderLineDetail {

    //##################################################################
    //##                             Constructor(s)                   ##
    //##################################################################
    public PDSDOrderLineDetail() {

        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // The lock statement is chosen once, at construction. It reads the user and timestamp of
        // the row it locks.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    //##################################################################
    //##                  Abstract methods implementations            ##
    //##################################################################
    public ArrayList<SDOrderLineDetail> getCollection(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SDOrderLineDetail> al = null;

        try {
            // The base query ends in "where 0=0", so criteria are appended with " AND " instead of
            // WHERE.
            String sqlStatement = getSQLSelectAll();

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con
                    .prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<SDOrderLineDetail>(rs.getFetchSize());

            while (rs.next()) {

                // The ID comes from column 1. index then moves past it to 2, so the other columns
                // start at the work order line.
                long id = rs.getLong(1);
                int index = 1;
                long temp = 0;

                index++;

                SDOrderLineDetail sdorderlinedetail = new SDOrderLineDetail(id);

                sdorderlinedetail.setWorkOrderLine(new WorkOrderLine(rs.getLong(index++)));

                temp = rs.getLong(index++);

                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer link
                // apart from ID 0. A NULL column gives a null link.
                if (rs.wasNull()) {
                    sdorderlinedetail.setCustomerLink(null);
                } else {
                    sdorderlinedetail.setCustomerLink(new CustomerLink(temp));
                }

                // Only "Y" maps to true; NULL or any other value gives false.
                sdorderlinedetail.setCustomerOwned("Y".equals(rs.getString(index++)));

                sdorderlinedetail.setQuantityOrdered(rs.getInt(index++));

                sdorderlinedetail.setQuantityCancelled(rs.getInt(index++));

                sdorderlinedetail.setOrigin(rs.getInt(index++));

                sdorderlinedetail.setPrewash(rs.getInt(index++));

                sdorderlinedetail.setSystemUserID(rs.getLong(index++));
                sdorderlinedetail.setTimestamp(rs.getTimestamp(index++));

                al.add(sdorderlinedetail);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Failures while closing go through the same handler as query failures.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // This is null if the failure happened before the list was created and the handler
        // returned.
        return al;
    }

    @Override
    public void loadInfo(Connection con, PreparedStatement stmt, SDOrderLineDetail po) throws Exception {

        int index = 1;
        long temp = 0;
        ResultSet rs = null;


        SDOrderLineDetail sdorderlinedetail = po;


        try {

            // The single LOAD placeholder is the record ID.
            stmt.setLong(1, sdorderlinedetail.getID());

            rs = stmt.executeQuery();

            if (rs.next()) {
                // Column 1 is the ID that po already holds, so reading starts at column 2.
                index = 2;

                sdorderlinedetail.setWorkOrderLine(new WorkOrderLine(rs.getLong(index++)));

                temp = rs.getLong(index++);

                if (rs.wasNull()) {
                    sdorderlinedetail.setCustomerLink(null);
                } else {
                    sdorderlinedetail.setCustomerLink(new CustomerLink(temp));
                }

                sdorderlinedetail.setCustomerOwned("Y".equals(rs.getString(index++)));

                sdorderlinedetail.setQuantityOrdered(rs.getInt(index++));

                sdorderlinedetail.setQuantityCancelled(rs.getInt(index++));

                sdorderlinedetail.setOrigin(rs.getInt(index++));

                sdorderlinedetail.setPrewash(rs.getInt(index++));

                sdorderlinedetail.setSystemUserID(rs.getLong(index++));
                sdorderlinedetail.setTimestamp(rs.getTimestamp(index++));

            } else {
                // A missing row is raised as an SQLException with vendor code NO_DATA_FOUND.
                throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(Transaction trans, SDOrderLineDetail po)
            throws ServerArchipelException {
    }

    public long createOrStore(Connection con, PreparedStatement stmt, SDOrderLineDetail po, long sysUserID, boolean createOperation)
            throws Exception {

        long id = 0;
        int index = 1;
        int rows = 0;
        SDOrderLineDetail sdorderlinedetail = po;



        // On insert, a new ID is taken from getTableNextID and written onto po before binding, so
        // the caller's object carries it. A failure here is rethrown with the resource message
        // msgFail_to_get_nextID.
        if (createOperation) {
            try {
                id = getTableNextID(con, "SDORDERLINEDETAIL");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            sdorderlinedetail.setID(id);
            stmt.setLong(index, sdorderlinedetail.getID());
            index++;
        }

        // The binding order must match the SQL. An insert binds parameters 1 to 10, starting with
        // the ID. An update binds the nine set values as 1 to 9, and the ID as 10.
        stmt.setLong(index++, sdorderlinedetail.getWorkOrderLine().getID());

        if (sdorderlinedetail.getCustomerLink() == null) {
            // A missing customer link is stored as SQL NULL, which the read paths turn back into
            // null.
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, sdorderlinedetail.getCustomerLink().getID());
        }

        stmt.setString(index++, sdorderlinedetail.isCustomerOwned() ? "Y" : "N");

        stmt.setInt(index++, sdorderlinedetail.getQuantityOrdered());

        stmt.setInt(index++, sdorderlinedetail.getQuantityCancelled());

        stmt.setInt(index++, sdorderlinedetail.getOrigin());

        stmt.setInt(index++, sdorderlinedetail.getPrewash());

        stmt.setLong(index++, sysUserID);
        // The timestamp comes from the server clock at write time, not from po.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, sdorderlinedetail.getID());
        }

        rows = stmt.executeUpdate();

        // An update that matches no row means the ID does not exist. Insert row counts are not
        // checked.
        if (!createOperation && rows == 0) {
            throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Returns the new ID on insert and 0 on update.
        return id;
    }

    @Override
    public long create(Connection con, PreparedStatement stmt, SDOrderLineDetail po, long sysUserID)
            throws Exception {
        return createOrStore(con, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection con, PreparedStatement stmt, SDOrderLineDetail po, long sysUserID)
            throws Exception {
        createOrStore(con, stmt, po, sysUserID, false);
    }

    //##################################################################
    //##                      SQL Statements                   	     ##
    //##################################################################
    private static String getSQLSelectAll() {
        return " select SDORDERLINEDETAIL_ID, WORKORDERLINE_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, QUANTITYORDERED, QUANTITYCANCELLED, ORIGIN, PREWASH, SYSTEMUSER_ID, TIMESTAMP  from SDORDERLINEDETAIL  where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select SDORDERLINEDETAIL_ID, WORKORDERLINE_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, QUANTITYORDERED, QUANTITYCANCELLED, ORIGIN, PREWASH, SYSTEMUSER_ID, TIMESTAMP  from SDORDERLINEDETAIL  where SDORDERLINEDETAIL_ID = ? ";
    }

    private static String getSQLInsert() {
        return " insert into SDORDERLINEDETAIL  (SDORDERLINEDETAIL_ID, WORKORDERLINE_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, QUANTITYORDERED, QUANTITYCANCELLED, ORIGIN, PREWASH, SYSTEMUSER_ID, TIMESTAMP ) "
                + " values ( " + getParams(10) + " )";
    }

    private static String getSQLUpdate() {
        return " update SDORDERLINEDETAIL  set "
                + " WORKORDERLINE_ID = ?, CUSTOMER_LINK_ID = ?, CUSTOMEROWNED = ?, QUANTITYORDERED = ?, QUANTITYCANCELLED = ?, ORIGIN = ?, PREWASH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where SDORDERLINEDETAIL_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from SDORDERLINEDETAIL where SDORDERLINEDETAIL_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // Oracle locks the row with FOR UPDATE. Other databases use the holdlock and rowlock table
        // hints.
        if (isOracleServer()) {
            return " select SYSTEMUSER_ID, TIMESTAMP from SDORDERLINEDETAIL where SDORDERLINEDETAIL_ID = ? for update ";
        } else {
            return " select SYSTEMUSER_ID, TIMESTAMP from SDORDERLINEDETAIL with (holdlock,rowlock) where SDORDERLINEDETAIL_ID = ? ";
        }
    }

    @Override
    public SDOrderLineDetail createSDOrderLineForPOLineDetail(Transaction trans, long wolID, PurchaseOrderLineDetail pold) throws ServerArchipelException {
        // The record starts without an ID. Its customer link, ownership flag, quantities, origin
        // and prewash are copied from the purchase order line detail.
        SDOrderLineDetail sdOrderLineDetail = new SDOrderLineDetail();

        sdOrderLineDetail.setWorkOrderLine(new WorkOrderLine(wolID));

        sdOrderLineDetail.setCustomerLink(pold.getCustomerLink());
        sdOrderLineDetail.setCustomerOwned(pold.isCustomerOwned());
        sdOrderLineDetail.setQuantityOrdered(pold.getQuantityOrdered());
        sdOrderLineDetail.setQuantityCancelled(pold.getQuantityCancelled());
        sdOrderLineDetail.setOrigin(pold.getOrigin());
        sdOrderLineDetail.setPrewash(pold.getPrewash());

        // The record is inserted through the inherited create. The same object is returned, so any
        // ID set on it during insertion is visible to the caller.
        create(trans, sdOrderLineDetail);

        return sdOrderLineDetail;
    }
}
