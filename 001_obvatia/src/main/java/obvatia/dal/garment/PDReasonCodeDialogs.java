/*
 * Stores links between a reason code and a dialog in REASONCODEDIALOGS, where each row is keyed by
 * the pair of IDs and has no generated ID. The constructor fills the inherited CREATE, STORE, LOAD
 * and REMOVE statements, and createOrStore binds their parameters in the same column order.
 * getCollection and getDialogsForNewReasonCode keep only dialogs licensed for the session's
 * current plant, and load each kept dialog's details through pdDialogs. getDialogsForNewReasonCode
 * also inserts the links it builds when the reason code ID is positive.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReasonCodeDialogs;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistent delegate for the ReasonCodeDialogs table.
 */
@Repository
public final class PDReasonCodeDialogs
        extends PersistenceDelegate<ReasonCodeDialogs>
        implements IPDReasonCodeDialogs {

    /**
     * Loads the full dialog details for each licensed dialog in getCollection, loadDetails and
     * getDialogsForNewReasonCode.
     */
    private IPDDialogs pdDialogs;

    //##################################################################
    //##                             Constructor(s)                   ##
    //##################################################################
    public PDReasonCodeDialogs() {
        // The five placeholders follow the column order used by the first five binds in
        // createOrStore.
        CREATE = "insert into REASONCODEDIALOGS (REASONCODE_ID, DIALOG_ID, SELECTABLE, systemuser_id, timestamp) values (" + getParams(5) + ")";
        // The key pair is repeated in the where clause, so an update binds seven parameters. The
        // same current IDs are bound in both places, so the key columns are rewritten with their
        // own values.
        STORE = "update REASONCODEDIALOGS set REASONCODE_ID = ?, DIALOG_ID = ?, SELECTABLE = ?, systemuser_id = ?, timestamp = ? where REASONCODE_ID = ? and DIALOG_ID = ? ";
        // loadInfo binds the two key placeholders and reads SELECTABLE onward, starting at column
        // 3.
        LOAD = "select REASONCODE_ID, DIALOG_ID, SELECTABLE, systemuser_id, timestamp from REASONCODEDIALOGS where REASONCODE_ID = ? and DIALOG_ID = ? ";
        REMOVE = "delete from " + "REASONCODEDIALOGS" + " where REASONCODE_ID = ? and DIALOG_ID = ?";
    }

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // The query has no where clause of its own, so criteria are appended with a leading
            // WHERE. When getSQLWhere returns null, every row is read.
            String sqlStatement = "SELECT REASONCODEDIALOGS.REASONCODE_ID, REASONCODEDIALOGS.DIALOG_ID, "
                    + " REASONCODEDIALOGS.SELECTABLE, "
                    + " REASONCODEDIALOGS.SYSTEMUSER_ID, REASONCODEDIALOGS.TIMESTAMP "
                    + " FROM REASONCODEDIALOGS ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity; the list still grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            // The licensed list is fetched once per call and then scanned for every row.
            ArrayList<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
            ReasonCodeDialogs efd = null;
            int idx = -1;
            while (rs.next()) {
                // Only the two key columns are read before the license check. The remaining
                // columns are read only for licensed rows, in column order.
                idx = 1;

                efd = new ReasonCodeDialogs();
                efd.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                efd.setDialogs(new Dialogs(rs.getLong(idx++)));

                // Verifies that dialog is licensed. If it is not, then
                // it is left out of the list
                boolean bIsLicensed = false;
                // This is a linear scan per row. For example, 3 rows against 10 licensed dialogs
                // cost up to 30 comparisons.
                for (Iterator it = licensedDialogs.iterator(); it.hasNext();) {
                    Dialogs d = (Dialogs) it.next();
                    if (d.getID() == efd.getDialogs().getID()) {
                        bIsLicensed = true;
                        break;
                    }
                }

                if (bIsLicensed) {
                    //loads Dialogs details
                    pdDialogs.loadInfo(trans, efd.getDialogs());

                    // Only the exact string "Y" gives true; "N", any other value or NULL gives
                    // false.
                    efd.setSelectable("Y".equals(rs.getString(idx++)));
                    efd.setSystemUserID(rs.getLong(idx++));
                    efd.setTimestamp(rs.getTimestamp(idx++));

                    al.add(efd);
                }
            }
        } catch (Exception e) {
            // If the handler returns without throwing, al is returned. It is null when the failure
            // came before the query ran, and it holds only the rows read so far when the failure
            // came later.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, ReasonCodeDialogs po) throws Exception {
        ReasonCodeDialogs efd = po;
        // Binds the key pair in LOAD's placeholder order: reason code first, then dialog.
        int idx = 1;
        stmt.setLong(idx++, efd.getReasonCode().getID());
        stmt.setLong(idx++, efd.getDialogs().getID());

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Columns 1 and 2 are the keys already held by po, so reading starts at column 3.
                idx = 3;
                efd.setSelectable("Y".equals(rs.getString(idx++)));
                efd.setSystemUserID(rs.getLong(idx++));
                efd.setTimestamp(rs.getTimestamp(idx++));

            } else {
                // A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
                throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(Transaction trans, ReasonCodeDialogs po) throws ServerArchipelException {
        ReasonCodeDialogs efd = po;

        // Only the dialog is loaded here; the reason code keeps whatever it already holds.
        pdDialogs.loadInfo(trans, efd.getDialogs());
        
    }

    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

        // The table has no generated key, so both create and store return 0.
        long id = 0;
        ReasonCodeDialogs efd = (ReasonCodeDialogs) po;

        int idx = 1;
        stmt.setLong(idx++, efd.getReasonCode().getID());
        stmt.setLong(idx++, efd.getDialogs().getID());
        stmt.setString(idx++, efd.isSelectable() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        // The timestamp comes from the server clock at write time, not from po.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

        // keys for the where clause
        if (!createOperation) {
            // These fill STORE's where clause, parameters 6 and 7. They are skipped on insert
            // because CREATE has only five placeholders.
            stmt.setLong(idx++, efd.getReasonCode().getID());
            stmt.setLong(idx++, efd.getDialogs().getID());
        }

        int rows = stmt.executeUpdate();
        // An update that touches no row means the key pair does not exist. Insert row counts are
        // not checked.
        if (!createOperation && rows == 0) {
            throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, ReasonCodeDialogs po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, ReasonCodeDialogs po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, (PersistentObject) po, sysUserID, false);
    }

    /**
     * Maps selection property names to qualified column names. Any other name throws
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("REASONCODE_ID")) {
            return "REASONCODEDIALOGS.REASONCODE_ID";
        } else if (property.equals("SELECTABLE")) {
            return "REASONCODEDIALOGS.SELECTABLE";
        } else if (property.equals("DIALOGCODE")) {
            return "DIALOGS.CODE";
        } else if (property.equals("DIALOG_ID")) {
            return "DIALOGS.DIALOG_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property + " in class PDReasonCodeDialogs");
        }
    }

    @Override
    public void fillDialogsPerReasonCodeTable(Transaction trans, long reasonCodeID) throws ServerArchipelException {
    }

    @Override
    public ArrayList<ReasonCodeDialogs> getDialogsForNewReasonCode(Transaction trans, long reasonCodeID) throws ServerArchipelException {

        // Returns the dialogs not yet linked to this reason code, as built by
        // getDialogIDsForNewReasonCode. That list can be null if the query failed and the handler
        // returned.
        ArrayList<Long> dialogs = getDialogIDsForNewReasonCode(trans, reasonCodeID);
        ArrayList<ReasonCodeDialogs> dlgs = new ArrayList<ReasonCodeDialogs>();
        ArrayList<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
        if (dialogs != null && dialogs.size() > 0) {
            Iterator<Long> it = dialogs.iterator();
            long id = -1;
            ReasonCodeDialogs efd = null;
            Dialogs d = null;
            while (it.hasNext()) {
                id = it.next();
                d = new Dialogs(id);
                
                // Verifies that dialog is licensed. If it is not, skip this
                boolean bIsLicensed = false;
                for (Iterator<Dialogs> it_lic = licensedDialogs.iterator(); it_lic.hasNext();) {
                   Dialogs d_lic = it_lic.next();
                   if (d_lic.getID() == id) {
                       bIsLicensed = true;
                       break;
                   }
                }
                if (bIsLicensed) {
                   //fills dialog
                   pdDialogs.loadInfo(trans, d);
                   efd = new ReasonCodeDialogs();
                   efd.setReasonCode(new ReasonCode(reasonCodeID));
                   efd.setDialogs(d);
                   // New links start out selectable and are stamped with the current time and the
                   // session user.
                   efd.setSelectable(true);
                   efd.setTimestamp(new Timestamp(System.currentTimeMillis()));
                   efd.setSystemUserID(getSession().getSysUserProfile().getID());
                   // A reason code ID of 0 or below is treated as unsaved. In that case the links
                   // are built in memory only and nothing is inserted.
                   if (reasonCodeID > 0) {
                       try {
                           // A unique-constraint failure means the pair is already stored. It is
                           // swallowed, so the entry is still added to the result.
                           create(trans, efd, false);
                       } catch (UniqueConstrainedException uee) {
                           //indicates that this record is already saved in the table
                       }
                   }
                   dlgs.add(efd);                
                }
            }
        }
        return dlgs;
    }

    private ArrayList<Long> getDialogIDsForNewReasonCode(Transaction trans, long reasonCodeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> dialogs = null;

        try {
            // Lists distinct DIALOG_IDs that already appear anywhere in the table, so a dialog
            // that has never been linked to any reason code is never returned. For example, with
            // rows (1,10), (1,11), (2,10) and (2,12), reasonCodeID 1 gives [12] and -1 gives [10,
            // 11, 12].
            String sqlStatement = "SELECT REASONCODEDIALOGS.DIALOG_ID \n"
                    + "  FROM REASONCODEDIALOGS" + "\n"
                    + (reasonCodeID > -1 ? "where REASONCODEDIALOGS.Dialog_Id not in ( select REASONCODEDIALOGS.DIALOG_ID\n"
                                     + "                                             from  REASONCODEDIALOGS\n"
                                     + "                                             where REASONCODEDIALOGS.REASONCODE_ID = ?)" : "")
                    + "  group by REASONCODEDIALOGS.DIALOG_ID";


            stmt = con.prepareStatement(sqlStatement);

            // The placeholder exists only when the subquery was added, so the bind uses the same
            // condition.
            if (reasonCodeID > -1) {
                stmt.setLong(1, reasonCodeID);
            }

            rs = stmt.executeQuery();

            // The list is created only after the query succeeds. If an earlier step fails and the
            // handler returns, the method returns null.
            dialogs = new ArrayList<Long>();
            while (rs.next()) {
                dialogs.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dialogs;
    }
}
