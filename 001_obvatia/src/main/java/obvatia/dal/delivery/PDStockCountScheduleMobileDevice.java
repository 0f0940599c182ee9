/*
 * Reads and replaces the set of mobile devices linked to a stock count schedule in
 * STOCKCOUNTDEVICE, using the connection of the caller's Transaction. loadAll joins the link rows
 * to MOBILEDEVICE and returns lightweight MobileDevice objects with their codes. storeAll deletes
 * every existing link of the schedule and then inserts one row per given device, so the list
 * passed in becomes the complete new set. Every SQL failure in either method is passed to
 * ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The mobile devices that count for a stock count schedule (STOCKCOUNTDEVICE).
 *
 * @see obvatia.dal.delivery.IPDStockCountScheduleMobileDevice
 */
@Repository
public final class PDStockCountScheduleMobileDevice extends PersistenceDelegate<PersistentObject> implements IPDStockCountScheduleMobileDevice {

    /**
     * The base class PersistenceDelegate reads these table and key-column names, so they must be
     * set before any inherited key generation or generic access runs.
     */
    public PDStockCountScheduleMobileDevice() {
        TABLENAME = "STOCKCOUNTDEVICE";
        TABLENAME_ID = "STOCKCOUNTDEVICE_ID";
    }

    /** The schedule's mobile devices (MobileDevice with its code), by code. */
    public ArrayList loadAll(Transaction trans, long stockCountScheduleID) throws ServerArchipelException {
        // An empty list is returned when the schedule has no devices. It is also returned when the
        // query fails and the exception handler returns normally.
        ArrayList devices = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select MD.MOBILEDEVICE_ID, MD.CODE from STOCKCOUNTDEVICE SMD, MOBILEDEVICE MD "
                    + "where SMD.STOCKCOUNTSCHEDULE_ID = ? and MD.MOBILEDEVICE_ID = SMD.MOBILEDEVICE_ID order by MD.CODE");
            stmt.setLong(1, stockCountScheduleID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each device carries only its key and code, because no other MOBILEDEVICE column
                // is selected.
                MobileDevice device = new MobileDevice(rs.getLong(1));
                device.setCode(rs.getString(2));
                devices.add(device);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return devices;
    }

    /** The schedule's mobile devices become those of the list (MobileDevice objects or keys). */
    public void storeAll(Transaction trans, long stockCountScheduleID, ArrayList devices) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("delete from STOCKCOUNTDEVICE where STOCKCOUNTSCHEDULE_ID = ?");
            stmt.setLong(1, stockCountScheduleID);
            stmt.executeUpdate();
            // The delete statement is closed before the variable is reused for the insert, so it
            // is not left open. Setting the variable to null keeps the finally block from closing
            // it a second time.
            DbUtils.close(stmt);
            stmt = null;
            // Because the old links are already deleted, a null or empty list leaves the schedule
            // with no devices at all.
            if (devices == null || devices.isEmpty()) {
                return;
            }
            stmt = trans.getConnection().prepareStatement("insert into STOCKCOUNTDEVICE (STOCKCOUNTDEVICE_ID, STOCKCOUNTSCHEDULE_ID, "
                    + "MOBILEDEVICE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
            for (Object o : devices) {
                // Each row gets a fresh key from the table's key sequence. A device that appears
                // twice in the list is therefore inserted twice.
                stmt.setLong(1, getTableNextID(trans, "STOCKCOUNTDEVICE"));
                stmt.setLong(2, stockCountScheduleID);
                // The elements may be domain objects or bare numeric keys. Anything else fails the
                // cast to Number and goes to the exception handler.
                stmt.setLong(3, o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue());
                stmt.setLong(4, trans.getSysUserID());
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
