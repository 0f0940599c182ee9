/*
 * Maps soil tickets to SOILTICKET rows and back, and runs single-statement updates on them by
 * invoice number or route control. The constructor's SQL fixes one column order, and create,
 * store, bindFields, loadInfo and readFields all follow it index by index, so they must change
 * together. Before an insert, a ticket without a number draws one from a sequence of its process
 * business unit. After an insert or update, its lines are written through the line delegate.
 * Loading a ticket also loads its lines and its customer's number and name.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * SoilTicket records (SOILTICKET).
 *
 * @see obvatia.dal.billing.IPDSoilTicket
 */
@Repository
public final class PDSoilTicket extends PersistenceDelegate<SoilTicket> implements IPDSoilTicket {

    /**
     * Line delegate through which every line is created, stored or loaded together with its
     * ticket, both in the write hooks and in loadInfo.
     */
    private IPDSoilTicketLine pdSoilTicketLine;

    /**
     * Every statement keeps the same column order, which bindFields and readFields follow by
     * index.
     */
    public PDSoilTicket() {
        TABLENAME = "SOILTICKET";
        TABLENAME_ID = "SOILTICKET_ID";
        TABLE_FIELDS = "soilticket_id, countdate, lastdeliverydate, processbusinessunit_id, customer_id, employee_id, exportdate, importdate, invoicedate, invoicenumber, nosoilticketsfromrs, processed, routecontrol_id, routestopnumber, soilticketnumber, stop_id, systemuser_id, timestamp";
        CREATE = "insert into SOILTICKET (SOILTICKET_ID, COUNTDATE, LASTDELIVERYDATE, PROCESSBUSINESSUNIT_ID, CUSTOMER_ID, EMPLOYEE_ID, EXPORTDATE, IMPORTDATE, INVOICEDATE, INVOICENUMBER, NOSOILTICKETSFROMRS, PROCESSED, ROUTECONTROL_ID, ROUTESTOPNUMBER, SOILTICKETNUMBER, STOP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SOILTICKET set COUNTDATE = ?, LASTDELIVERYDATE = ?, PROCESSBUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, EMPLOYEE_ID = ?, EXPORTDATE = ?, IMPORTDATE = ?, INVOICEDATE = ?, INVOICENUMBER = ?, NOSOILTICKETSFROMRS = ?, PROCESSED = ?, ROUTECONTROL_ID = ?, ROUTESTOPNUMBER = ?, SOILTICKETNUMBER = ?, STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILTICKET_ID = ?";
        LOAD = "select SOILTICKET_ID, COUNTDATE, LASTDELIVERYDATE, PROCESSBUSINESSUNIT_ID, CUSTOMER_ID, EMPLOYEE_ID, EXPORTDATE, IMPORTDATE, INVOICEDATE, INVOICENUMBER, NOSOILTICKETSFROMRS, PROCESSED, ROUTECONTROL_ID, ROUTESTOPNUMBER, SOILTICKETNUMBER, STOP_ID, SYSTEMUSER_ID, TIMESTAMP from SOILTICKET where SOILTICKET_ID = ?";
        REMOVE = "delete from SOILTICKET where SOILTICKET_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILTICKET where SOILTICKET_ID = ? for update";
    }

    /**
     * The key comes from getTableNextID and is set on obj before binding, so obj carries it
     * afterwards. CREATE has the key at index 1, so the other 17 columns bind from 2.
     */
    public long create(Connection conn, PreparedStatement stmt, SoilTicket obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "SOILTICKET");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SoilTicket obj, long sysUserID) throws Exception {
        // STORE lists the 17 columns first and the key last: binding from 1 returns 18, the index
        // of the key in the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No row updated means no row has this key; that is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SoilTicket obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getCountDate());
        stmt.setDate(idx++, obj.getLastDeliveryDate());
        // A missing reference is written as SQL NULL, never as key 0; readFields turns NULL back
        // into a null reference.
        if (obj.getProcessBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProcessBusinessUnit().getID());
        }
        if (obj.getCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomer().getID());
        }
        if (obj.getEmployee() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getEmployee().getID());
        }
        stmt.setDate(idx++, obj.getExportDate());
        stmt.setDate(idx++, obj.getImportDate());
        stmt.setDate(idx++, obj.getInvoiceDate());
        stmt.setLong(idx++, obj.getInvoiceNumber());
        stmt.setInt(idx++, obj.getNoSoilTicketsFromRS());
        // The flag is stored as Y or N; readFields treats anything but Y, NULL included, as false.
        stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
        if (obj.getRouteControl() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getRouteControl().getID());
        }
        stmt.setInt(idx++, obj.getRouteStopNumber());
        stmt.setInt(idx++, obj.getSoilTicketNumber());
        if (obj.getStop() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStop().getID());
        }
        // The writing user and the current time go into every insert and update; obj's own
        // timestamp field is not changed here.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SoilTicket obj) throws Exception {
        ResultSet rs = null;
        try {
            // The key is the only parameter, as in LOAD; column 1 of the row is that key, so
            // reading starts at 2.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj, 2);
        } finally {
            // Only the result set is closed here, because the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, SoilTicket obj, int idx) throws SQLException {
        obj.setCountDate(rs.getDate(idx++));
        obj.setLastDeliveryDate(rs.getDate(idx++));
        // getLong returns 0 for NULL, so wasNull is checked right after each key. A NULL
        // PROCESSBUSINESSUNIT_ID, for example, gives a null unit, not a BusinessUnit with key 0.
        // References built here carry only their key.
        long processBusinessUnitID = rs.getLong(idx++);
        obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
        long customerID = rs.getLong(idx++);
        obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
        long employeeID = rs.getLong(idx++);
        obj.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
        obj.setExportDate(rs.getDate(idx++));
        obj.setImportDate(rs.getDate(idx++));
        obj.setInvoiceDate(rs.getDate(idx++));
        obj.setInvoiceNumber(rs.getLong(idx++));
        obj.setNoSoilTicketsFromRS(rs.getInt(idx++));
        // Only the exact value Y reads as processed.
        obj.setProcessed("Y".equals(rs.getString(idx++)));
        long routeControlID = rs.getLong(idx++);
        obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
        obj.setRouteStopNumber(rs.getInt(idx++));
        obj.setSoilTicketNumber(rs.getInt(idx++));
        long stopID = rs.getLong(idx++);
        obj.setStop(rs.wasNull() ? null : new Stop(stopID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    /** The column of a criteria field: the route control by its key, the other fields as their columns. */
    @Override
    public String getDBColumnByProperty(String property) {
        // Any other property name passes through unchanged, so it must already be a column name.
        return "routeControl".equals(property) ? "ROUTECONTROL_ID" : property;
    }

    /** A new ticket without number takes the next one of its process business unit. */
    @Override
    protected void actionsBeforeCreatePO(Transaction trans, SoilTicket obj) throws ServerArchipelException {
        // Runs only when the number is 0 or less and a unit is set; without a unit, the ticket
        // keeps its number even if that is 0 or less.
        if (obj.getSoilTicketNumber() <= 0 && obj.getProcessBusinessUnit() != null) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(obj.getProcessBusinessUnit().getID()), 9);
            // The unit's CODE names the sequence: a unit with code 12 would draw from
            // SEQ_SOILTICKET_12. The (int) cast keeps only the low 32 bits of the sequence value.
            obj.setSoilTicketNumber((int) getSequenceNextVal(trans, "SEQ_SOILTICKET_" + selectOneColumnGeneric(trans, "select CODE from BUSINESSUNIT where 1 = 1", sc)));
        }
    }

    /** The lines of a new ticket are created with it. */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, SoilTicket obj) throws ServerArchipelException {
        // Reuses the store path, which creates the lines whose key is 0 or less and stores the
        // rest.
        actionsAfterStorePO(trans, obj);
    }

    /** The lines of the ticket are written with it: new ones created, the others stored with their counts. */
    @Override
    protected void actionsAfterStorePO(Transaction trans, SoilTicket obj) throws ServerArchipelException {
        // A null list writes nothing. Lines taken out of the list are not deleted here, so their
        // rows stay.
        if (obj.getAllSoilTicketsLines() == null) {
            return;
        }
        for (Object o : obj.getAllSoilTicketsLines()) {
            // The list is untyped, so an element that is not a SoilTicketLine throws
            // ClassCastException.
            SoilTicketLine line = (SoilTicketLine) o;
            // Setting the ticket before the write makes the line's SOILTICKET_ID this ticket's
            // key, including a key that create has just set on obj.
            line.setSoilTicket(obj);
            // A key of 0 or less marks a line that has never been saved.
            if (line.getID() <= 0) {
                pdSoilTicketLine.create(trans, line);
            } else {
                pdSoilTicketLine.store(trans, line);
            }
        }
    }

    /** The ticket is read with its lines and its customer's number and name. */
    @Override
    public void loadInfo(Transaction trans, SoilTicket obj) throws ServerArchipelException {
        // Runs first so that the ticket's own columns, the customer key among them, are set before
        // the lines and the customer are read.
        super.loadInfo(trans, obj);
        // Replaces any line list obj held with the stored lines, ordered by invoice line number.
        obj.setAllSoilTicketsLines(pdSoilTicketLine.loadAll(trans, obj.getID()));
        if (obj.getCustomer() != null) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(obj.getCustomer().getID()), 9);
            // Both queries share the same criteria on CUSTOMER_ID. The number is read as a Number
            // and narrowed with longValue.
            obj.getCustomer().setNumber(((Number) selectOneColumnGeneric(trans, "select CUSTOMERNUMBER from CUSTOMER where 1 = 1", sc)).longValue());
            obj.getCustomer().setName((String) selectOneColumnGeneric(trans, "select NAME from CUSTOMER where 1 = 1", sc));
        }
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<SoilTicket> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // One query for the keys, then a full loadInfo per key, so each ticket also brings its
        // lines and customer; n keys cost n further loads.
        java.util.ArrayList<SoilTicket> list = new java.util.ArrayList<SoilTicket>();
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            SoilTicket obj = new SoilTicket(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** Removes the soil tickets of the invoice with their lines. */
    public void deleteSoilTickets(Transaction trans, long invoiceNumber) throws ServerArchipelException {
        // Lines go first because their subquery finds the tickets by invoice number. Once the
        // tickets are deleted it would find none, and the lines would be left behind.
        StatementPDHelper.update(trans, "delete from SOILTICKETLINE where SOILTICKET_ID in (select SOILTICKET_ID from SOILTICKET where INVOICENUMBER = ?)", invoiceNumber);
        StatementPDHelper.update(trans, "delete from SOILTICKET where INVOICENUMBER = ?", invoiceNumber);
    }

    /** The soil tickets of the invoice leave their route control (and stop); returns that route control. */
    public obvatia.bl.billing.RouteControl disconnectSoilTicketFromRouteControl(Transaction trans, long invoiceNumber, long routeControlID) throws ServerArchipelException {
        // Only tickets of the invoice that are on this route control change; other tickets of the
        // same invoice keep theirs.
        StatementPDHelper.update(trans, "update SOILTICKET set ROUTECONTROL_ID = null, STOP_ID = null where INVOICENUMBER = ? and ROUTECONTROL_ID = ?", invoiceNumber, routeControlID);
        // The returned object holds only the key and is not loaded.
        return new obvatia.bl.billing.RouteControl(routeControlID);
    }

    /** The keys (soilTicketID) or numbers of the soil tickets of the route controls. */
    public java.util.ArrayList getSoilTicketNumbersForRouteControls(Transaction trans, java.util.ArrayList routeControls, boolean soilTicketID) throws ServerArchipelException {
        java.util.ArrayList result = new java.util.ArrayList();
        for (Object o : routeControls) {
            // An element may be a persistent object or a plain number key; any other type throws
            // ClassCastException.
            long rcID = o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue();
            // One query per route control. Results follow the list order, and within each control
            // they are ordered by stop number, then ticket number. Both column choices come back
            // as Long, and a control listed twice yields its tickets twice.
            result.addAll(StatementPDHelper.selectLongs(trans, "select " + (soilTicketID ? "SOILTICKET_ID" : "SOILTICKETNUMBER") + " from SOILTICKET where ROUTECONTROL_ID = ? "
                    + "order by ROUTESTOPNUMBER, SOILTICKETNUMBER", rcID));
        }
        return result;
    }

    /** Locks the soil tickets of the route control and their lines until the transaction ends. */
    public void lockSoilTicketsAndLines(Transaction trans, long routeControlID) throws ServerArchipelException {
        // The selected keys are discarded: only the for update clause matters, and it holds the
        // row locks until the transaction commits or rolls back. Tickets are locked before their
        // lines.
        StatementPDHelper.selectLongs(trans, "select SOILTICKET_ID from SOILTICKET where ROUTECONTROL_ID = ? for update", routeControlID);
        StatementPDHelper.selectLongs(trans, "select SOILTICKETLINE_ID from SOILTICKETLINE where SOILTICKET_ID in (select SOILTICKET_ID from SOILTICKET where ROUTECONTROL_ID = ?) for update",
                routeControlID);
    }

    /** The soil tickets of the invoice move to the route control and stop. */
    public void updateRouteControl(Transaction trans, long invoiceNumber, obvatia.bl.billing.RouteControl newRouteControl, obvatia.bl.billing.Stop stop)
            throws ServerArchipelException {
        // Unlike disconnectSoilTicketFromRouteControl, every ticket of the invoice moves, whatever
        // its current route control. A null route control or stop writes NULL.
        StatementPDHelper.update(trans, "update SOILTICKET set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICENUMBER = ?", newRouteControl == null ? null : Long.valueOf(newRouteControl.getID()),
                stop == null ? null : Long.valueOf(stop.getID()), invoiceNumber);
    }

    /** The soil ticket is marked processed with its import date: its quantities were checked for reasonability. */
    public void updateSoilReasonability(Transaction trans, SoilTicket soilTicket) throws ServerArchipelException {
        // Only PROCESSED and IMPORTDATE change, and SYSTEMUSER_ID and TIMESTAMP keep their values,
        // unlike a full store.
        StatementPDHelper.update(trans, "update SOILTICKET set PROCESSED = ?, IMPORTDATE = ? where SOILTICKET_ID = ?", soilTicket.isProcessed() ? "Y" : "N",
                soilTicket.getImportDate(), soilTicket.getID());
    }
}
