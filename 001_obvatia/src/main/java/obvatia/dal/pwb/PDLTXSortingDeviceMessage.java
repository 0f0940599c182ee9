/*
 * Data-access repository that maps LTXSORTINGDEVICEMESSAGE rows to LTXSortingDeviceMessage
 * objects, each of which belongs to a parent sorting device. The constructor hands insert, update
 * and delete SQL to PDPOChild. create and store then bind the same column sequence into whichever
 * prepared statement the caller supplies, and a boolean selects the insert or update layout. The
 * load and query methods run on the Transaction's connection, pass caught exceptions to
 * ExceptionHandlerServer and close result sets and statements in finally blocks. Two query methods
 * join messages to ltxsortingstation to pick command texts for a workstation.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.bl.pwb.LTXSortingDeviceMessage;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLTXSortingDeviceMessage extends PDPOChild<LTXSortingDeviceMessage> implements IPDLTXSortingDeviceMessage{

    public PDLTXSortingDeviceMessage()
    {
        // The SQL strings come from static methods because they must exist before the superclass
        // constructor runs, when no instance state is available yet.
        super (getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    public ArrayList<LTXSortingDeviceMessage> loadAll(Transaction trans, long parentID)
        throws ServerArchipelException
    {
        // Loads every message whose LTXSORTINGDEVICE_ID equals parentID, reading columns in the
        // exact order of getSQLSelectAll. The parent is rebuilt as a bare LTXSortingDevice that
        // holds only its ID.
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<LTXSortingDeviceMessage> al = null;
        try {
            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            // The list is created only after the query succeeds, so the value returned when an
            // exception is passed to the handler depends on how far the try block got.
            al = new ArrayList<LTXSortingDeviceMessage>();
            while (rs.next()) {
                // The counter restarts at 1 for each row because the columns are read
                // positionally; adding a column to the select means updating this sequence too.
                int index = 1;
                long id = rs.getLong(index++);
                LTXSortingDeviceMessage ltxsortingdevicemessage = new LTXSortingDeviceMessage(id);
                ltxsortingdevicemessage.setSortingDevice(new LTXSortingDevice(rs.getLong(index++)));
                ltxsortingdevicemessage.setMessageType(rs.getInt(index++));
                ltxsortingdevicemessage.setAction(rs.getInt(index++));
                ltxsortingdevicemessage.setSequenceNumber(rs.getInt(index++));
                ltxsortingdevicemessage.setMessage(rs.getString(index++));
                ltxsortingdevicemessage.setDelayTime(rs.getInt(index++));
                ltxsortingdevicemessage.setSystemUserID(rs.getLong(index++));
                ltxsortingdevicemessage.setTimestamp(rs.getTimestamp(index++));
                al.add(ltxsortingdevicemessage);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null)  stmtLoadAll.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    public void load(Transaction trans, LTXSortingDeviceMessage po)
        throws ServerArchipelException
    {
        // Fills the caller's object in place, using its existing ID as the key; nothing is
        // returned.
        LTXSortingDeviceMessage ltxsortingdevicemessage = po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, ltxsortingdevicemessage.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Starts at column 2 to skip LTXSORTINGDEVICEMESSAGE_ID, which the object already
                // carries.
                index = 2;
                ltxsortingdevicemessage.setSortingDevice(new LTXSortingDevice(rs.getLong(index++)));
                ltxsortingdevicemessage.setMessageType(rs.getInt(index++));
                ltxsortingdevicemessage.setAction(rs.getInt(index++));
                ltxsortingdevicemessage.setSequenceNumber(rs.getInt(index++));
                ltxsortingdevicemessage.setMessage(rs.getString(index++));
                ltxsortingdevicemessage.setDelayTime(rs.getInt(index++));
                ltxsortingdevicemessage.setSystemUserID(rs.getLong(index++));
                ltxsortingdevicemessage.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row is turned into an SQLException tagged NO_DATA_FOUND, which the
                // catch below passes to the handler like any other failure.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
        throws SQLException
    {
        // Shared by create and store: the bind order must match getSQLInsert, where the ID is the
        // first of 9 parameters, or getSQLUpdate, where the ID is the ninth, in the WHERE clause.
        long id = 0;
        LTXSortingDeviceMessage ltxsortingdevicemessage = (LTXSortingDeviceMessage)po;
        int index = 1;
        if (createOperation) { //create
            try {
                // A new ID is taken from the table's sequence and written back into the object
                // before binding, so the caller's object knows its key after an insert.
                id = getTableNextID(stmt.getConnection(), "LTXSORTINGDEVICEMESSAGE");
            } catch(Exception ex) {
                // Any failure to obtain the ID becomes an SQLException carrying a localized
                // message, matching the method's declared exception type.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            ltxsortingdevicemessage.setID(id);
            stmt.setLong(index++, ltxsortingdevicemessage.getID());
        }
        // The parent ID comes from the caller rather than from the object's sorting device.
        stmt.setLong(index++, parentID);
        stmt.setInt(index++, ltxsortingdevicemessage.getMessageType());
        stmt.setInt(index++, ltxsortingdevicemessage.getAction());
        stmt.setInt(index++, ltxsortingdevicemessage.getSequenceNumber());
        stmt.setString(index++, ltxsortingdevicemessage.getMessage());
        stmt.setInt(index++, ltxsortingdevicemessage.getDelayTime());
        // The audit columns record the caller-supplied user and the server's current time; any
        // user or timestamp already on the object is ignored.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) { //store
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // Only updates are checked: an update that touches zero rows means the ID no longer exists
        // and is reported as NO_DATA_FOUND. Inserts are not checked.
        if (!(createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Returns the new ID for a create, and 0 for a store.
        return id;
    }

    public long create(PreparedStatement stmt, long parentID, LTXSortingDeviceMessage po, long sysUserID)
        throws SQLException
    {
        return createOrStore (stmt, parentID, po, sysUserID, true);
    }

    public void store(PreparedStatement stmt, long parentID, LTXSortingDeviceMessage po, long sysUserID)
        throws SQLException
    {
        createOrStore (stmt, parentID, po, sysUserID, false);
    }

    public long getParentID(PersistentObject po)
    {
        LTXSortingDeviceMessage ltxsortingdevicemessage = (LTXSortingDeviceMessage)po;
        // Requires the message's sorting device to be set, since its ID is read without a null
        // check.
        return ltxsortingdevicemessage.getSortingDevice().getID();
    }

    public String getErrorMessage(PersistentObject po)
    {
        LTXSortingDeviceMessage ltxsortingdevicemessage = (LTXSortingDeviceMessage)po;
        return ltxsortingdevicemessage.toString();
    }

    private static String getSQLSelectAll()
    {
        // Column order here is the order the load methods read by position.
        return " select LTXSORTINGDEVICEMESSAGE_ID, LTXSORTINGDEVICE_ID, MESSAGETYPE, ACTION, SEQUENCENUMBER, MESSAGE, DELAYTIME, SYSTEMUSER_ID, TIMESTAMP " +
        " from LTXSORTINGDEVICEMESSAGE " +
        " where LTXSORTINGDEVICE_ID = ?";
    }

    private static String getSQLSelectOneRecord()
    {
        return " select LTXSORTINGDEVICEMESSAGE_ID, LTXSORTINGDEVICE_ID, MESSAGETYPE, ACTION, SEQUENCENUMBER, MESSAGE, DELAYTIME, SYSTEMUSER_ID, TIMESTAMP " +
        " from LTXSORTINGDEVICEMESSAGE " +
        " where LTXSORTINGDEVICEMESSAGE_ID = ? ";
    }

    private static String getSQLInsert()
    {
        // getParams(9) supplies the value list for the nine columns named above.
        return (" insert into LTXSORTINGDEVICEMESSAGE " +
            " (LTXSORTINGDEVICEMESSAGE_ID, LTXSORTINGDEVICE_ID, MESSAGETYPE, ACTION, SEQUENCENUMBER, MESSAGE, DELAYTIME, SYSTEMUSER_ID, TIMESTAMP ) " +
            " values ( "+getParams(9)+" )");
    }

  private static String getSQLUpdate() {
    // The parent column is updatable, so a store can move a message to another device, because
    // createOrStore binds parentID here.
    return (" update LTXSORTINGDEVICEMESSAGE " +
            " set " +
        " LTXSORTINGDEVICE_ID = ?, MESSAGETYPE = ?, ACTION = ?, SEQUENCENUMBER = ?, MESSAGE = ?, DELAYTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
        " where LTXSORTINGDEVICEMESSAGE_ID = ? ");
  }

    private static String getSQLDelete()
    {
        return " delete from LTXSORTINGDEVICEMESSAGE where LTXSORTINGDEVICEMESSAGE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo()
    {
        // Reads the audit columns while locking the row: Oracle uses FOR UPDATE, and the other
        // branch uses SQL Server table hints holdlock and rowlock for the same effect.
        return (isOracleServer())?
               " select SYSTEMUSER_ID, TIMESTAMP" +
               " from LTXSORTINGDEVICEMESSAGE" +
               " where LTXSORTINGDEVICEMESSAGE_ID = ? for update "
                :
               " select SYSTEMUSER_ID, TIMESTAMP" +
               " from LTXSORTINGDEVICEMESSAGE with (holdlock,rowlock)" +
               " where LTXSORTINGDEVICEMESSAGE_ID = ? ";
    }

    /* (non-Javadoc)
     * @see obvatia.dal.pwb.IPDLTXSortingDeviceMessage#getCommandForMovingDevice(obvatia.dal.Transaction, long)
     */
    @Override
    public ArrayList<LTXSortingDeviceMessage> getCommandForMovingDevice(Transaction trans, long workstationID)
        throws ServerArchipelException
    {
        // Builds the command list for a workstation from messages of type 0 on the device linked
        // to it through ltxsortingstation. It takes every action-1 message in sequence order. Only
        // if there are none does it take the first action-2 and the first action-3 message. It
        // then always appends every action-4 message. For example, with no action-1 rows, action-2
        // rows A and B, action-3 row C and action-4 rows D and E, the result is A, C, D, E.
        // Returned objects carry only message, delay time and action, not an ID or device.
        Connection con = null;
        String sqlStatement =
            "select m.message, m.delaytime, m.action\n" +
            "  from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
            " where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
            "   and m.action = ?\n" +
            " order by m.sequencenumber asc";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LTXSortingDeviceMessage> result = new ArrayList<LTXSortingDeviceMessage>();
        try {
            con = trans.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, workstationID);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            rs = stmt.executeQuery();
            // msg stays null only when the action-1 query returned no rows, so it doubles as the
            // flag for the fallback branch.
            LTXSortingDeviceMessage msg = null;
            while (rs.next()) {
                msg = new LTXSortingDeviceMessage();
                index = 1;
                msg.setMessage(rs.getString(index++));
                msg.setDelayTime(rs.getInt(index++));
                msg.setAction(rs.getInt(index++));
                result.add(msg);
            }
            
            // no messages for action 1: fall back to actions 2 and 3
            if (msg == null) {
                // The first statement and result set are closed before the variables are reused,
                // so they are not left open.
                DbUtils.close(rs, stmt);
                sqlStatement = 
                    "select m.message, m.delaytime, m.action\n" +
                    "from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
                    "where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
                    "and m.action = ?\n" +
                    " order by m.sequencenumber asc";
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, workstationID);
                stmt.setInt(index++, 0);
                stmt.setInt(index++, 2);
                rs = stmt.executeQuery();
                // if rather than while: at most one action-2 message is added, the lowest sequence
                // number.
                if (rs.next()) {
                    msg = new LTXSortingDeviceMessage();
                    index = 1;
                    msg.setMessage(rs.getString(index++));
                    msg.setDelayTime(rs.getInt(index++));
                    msg.setAction(rs.getInt(index++));
                    result.add(msg);
                }
                rs.close();
                DbUtils.close(stmt);
                sqlStatement = 
                    "select m.message, m.delaytime, m.action\n" +
                    "from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
                    "where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
                    "and m.action = ?\n" +
                    "order by m.sequencenumber asc, 3 asc";
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, workstationID);
                stmt.setInt(index++, 0);
                stmt.setInt(index++, 3);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    msg = new LTXSortingDeviceMessage();
                    index = 1;
                    msg.setMessage(rs.getString(index++));
                    msg.setDelayTime(rs.getInt(index++));
                    msg.setAction(rs.getInt(index++));
                    result.add(msg);
                }
            }
            // Closes whichever statement is still open: the action-1 one, or the action-3 one from
            // the fallback.
            DbUtils.close(rs, stmt);

            sqlStatement =
                "select m.message, m.delaytime, m.action\n" +
                "  from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
                " where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
                "   and m.action = ?\n" +
                " order by m.sequencenumber asc";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, workstationID);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 4);
            rs = stmt.executeQuery();
            // Action-4 messages are appended in full whether or not the fallback ran.
            while (rs.next()) {
                msg = new LTXSortingDeviceMessage();
                index = 1;
                msg.setMessage(rs.getString(index++));
                msg.setDelayTime(rs.getInt(index++));
                msg.setAction(rs.getInt(index++));
                result.add(msg);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    public String getDBColumnByProperty(String property)
    {
        // Only the parent-link property is mapped, ignoring case; any other name yields null.
        // property must be non-null.
        if (property.equalsIgnoreCase("ltxsortingdevice_id")) {
            return "LTXSORTINGDEVICE_ID";
        }
        return null;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.pwb.IPDLTXSortingDeviceMessage#getCommandsForDevice(obvatia.dal.Transaction, long, int, java.util.ArrayList)
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<LTXSortingDeviceMessage> getCommandsForDevice(Transaction trans, long workstationID, int messagetype, @SuppressWarnings("rawtypes") ArrayList actionList)
        throws ServerArchipelException
    {
        // The WHERE clause is assembled from the arguments. A messagetype of -1 or lower drops the
        // type filter. A null or empty actionList drops the action filter; otherwise ABSUtil
        // builds a condition on m.action that must contain exactly actionList.size() placeholders.
        // For example, messagetype 2 with actions [1, 4] binds workstationID, 2, 1, 4. The SQL has
        // no ORDER BY, so row order is left to the database.
        Connection con = null;
        String sqlStatement =
            "select m.message, m.delaytime, m.action\n" +
            " from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
            " where m.ltxsortingdevice_id = lst.ltxsortingdevice_id  and lst.workstation_id = ? " +
            ((messagetype > -1)? " and m.messagetype = ?\n" : " ") +
            (((actionList != null) && (actionList.size() > 0))? "   and " + ABSUtil.prepareConditionsForSqlInSplitted("m.action", actionList.size()) : "");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        @SuppressWarnings("rawtypes")
        ArrayList result = new ArrayList();
        try {
            con = trans.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, workstationID);
            // Binding follows the same conditions used to build the SQL, so the placeholder count
            // and the bound values stay aligned.
            if (messagetype > -1) { stmt.setInt(index++, messagetype); }
            if ((actionList != null) && (actionList.size() > 0)) {
                for(Iterator i = actionList.iterator(); i.hasNext();) {
                    // Each element is cast to Integer and bound with setLong; an element of
                    // another type raises ClassCastException, which the catch below passes to the
                    // handler.
                    stmt.setLong(index++, ((Integer)i.next()).intValue());
                }
            }
            rs = stmt.executeQuery();
            LTXSortingDeviceMessage msg = null;
            while (rs.next()) {
                msg = new LTXSortingDeviceMessage();
                index = 1;
                msg.setMessage(rs.getString(index++));
                msg.setDelayTime(rs.getInt(index++));
                msg.setAction(rs.getInt(index++));
                result.add(msg);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // The list is raw-typed but holds only LTXSortingDeviceMessage objects, which makes the
        // unchecked return conversion hold.
        return result;
    }

}
