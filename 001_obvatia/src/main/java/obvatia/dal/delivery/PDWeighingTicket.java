/*
 * Reads and writes weighing tickets with their lines and serves the ticket queries used by
 * cancellation, clean-up, reprinting, searching and invoicing. The inherited create, store and
 * remove run the hooks in this class. A new ticket gets a sequence number and the in-progress
 * status before insert, and its lines through pdWeighingTicketLine afterwards. A stored ticket
 * writes each line by its flag, and removal deletes the lines first. The queries share SELECT,
 * whose column order readFields relies on. Statuses are found by code through getStatusID on every
 * call, and dynamic queries are built so that placeholders and bound values stay in the same
 * order.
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The weighing tickets (WEIGHINGTICKET): the soil or clean weights of a customer on a date, one line
 * (WEIGHINGTICKETLINE) per weighing; status type WN: 20 in progress, 30 processed, 40 cancelled.
 * INVOICEHEADER_ID is set once the ticket is invoiced.
 *
 * @see obvatia.dal.delivery.IPDWeighingTicket
 */
@Repository
public final class PDWeighingTicket extends PersistenceDelegate<WeighingTicket> implements IPDWeighingTicket {

    /**
     * readFields reads these columns by position starting at 2, so the column order must not
     * change. The alias WT is used by every condition in this class.
     */
    private static final String SELECT = "select WT.WEIGHINGTICKET_ID, WT.TICKETNUMBER, WT.CUSTOMER_ID, WT.WEIGHINGDATE, WT.DELIVERYDATE, WT.EMPLOYEE_ID, WT.PROCESSBU_ID, WT.INVOICEBU_ID, WT.ORIGIN, WT.SOILTICKET, WT.TRANSFER, WT.STATUS_ID, WT.SYSTEMUSER_ID, WT.TIMESTAMP from WEIGHINGTICKET WT ";

    /**
     * The line delegate that creates, stores, removes and loads a ticket's lines for the hooks and
     * loadDetails.
     */
    private IPDWeighingTicketLine pdWeighingTicketLine;

    public PDWeighingTicket() {
        TABLE_FIELDS = "weighingticket_id, ticketnumber, customer_id, weighingdate, deliverydate, employee_id, processbu_id, invoicebu_id, origin, soilticket, transfer, status_id, systemuser_id, timestamp";
        CREATE = "insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, WEIGHINGDATE, DELIVERYDATE, EMPLOYEE_ID, PROCESSBU_ID, INVOICEBU_ID, ORIGIN, SOILTICKET, TRANSFER, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update WEIGHINGTICKET set TICKETNUMBER = ?, CUSTOMER_ID = ?, WEIGHINGDATE = ?, DELIVERYDATE = ?, EMPLOYEE_ID = ?, PROCESSBU_ID = ?, INVOICEBU_ID = ?, ORIGIN = ?, SOILTICKET = ?, TRANSFER = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKET_ID = ?";
        LOAD = SELECT + "where WT.WEIGHINGTICKET_ID = ?";
        REMOVE = "delete from WEIGHINGTICKET where WEIGHINGTICKET_ID = ?";
    }

    /**
     * The key comes from getTableNextID and is set on the object before the other columns bind
     * from 2. actionsAfterCreatePO can therefore give the lines a ticket that already has its key.
     */
    public long create(Connection conn, PreparedStatement stmt, WeighingTicket obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "WEIGHINGTICKET");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * bindFields from 1 returns 14, the index of the key in STORE's where clause. An update
     * touching no row raises NO_DATA_FOUND.
     */
    public void store(Connection conn, PreparedStatement stmt, WeighingTicket obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, WeighingTicket obj, int idx, long sysUserID) throws SQLException {
        stmt.setInt(idx++, obj.getTicketNumber());
        setID(stmt, idx++, obj.getCustomer());
        stmt.setDate(idx++, obj.getWeighingDate());
        stmt.setDate(idx++, obj.getDeliveryDate());
        setID(stmt, idx++, obj.getEmployee());
        setID(stmt, idx++, obj.getProcessBU());
        setID(stmt, idx++, obj.getInvoiceBU());
        stmt.setInt(idx++, obj.getOrigin());
        stmt.setString(idx++, obj.isSoilTicket() ? "Y" : "N");
        stmt.setString(idx++, obj.isTransfer() ? "Y" : "N");
        setID(stmt, idx++, obj.getStatus());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Unlike the history delegate, only a null object or a negative key becomes NULL, so an object
     * with key 0 is written as 0.
     */
    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, WeighingTicket obj) throws Exception {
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

    /** Reads the columns of SELECT after the key. */
    static void readFields(ResultSet rs, WeighingTicket obj) throws SQLException {
        int idx = 2;
        long id;
        obj.setTicketNumber(rs.getInt(idx++));
        id = rs.getLong(idx++);
        obj.setCustomer(rs.wasNull() ? null : new Customer(id));
        obj.setWeighingDate(rs.getDate(idx++));
        obj.setDeliveryDate(rs.getDate(idx++));
        id = rs.getLong(idx++);
        obj.setEmployee(rs.wasNull() ? null : new Employee(id));
        id = rs.getLong(idx++);
        obj.setProcessBU(rs.wasNull() ? null : new BusinessUnit(id));
        id = rs.getLong(idx++);
        obj.setInvoiceBU(rs.wasNull() ? null : new BusinessUnit(id));
        obj.setOrigin(rs.getInt(idx++));
        obj.setSoilTicket("Y".equals(rs.getString(idx++)));
        obj.setTransfer("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        obj.setStatus(rs.wasNull() ? null : new Status(id));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    @Override
    protected void actionsBeforeCreatePO(Transaction trans, WeighingTicket obj) throws ServerArchipelException {
        // a new ticket without number takes the next one of its process business unit
        if (obj.getTicketNumber() <= 0) {
            // The number sequence is chosen by the business unit's code: the ticket's process
            // unit, or else the session's current unit. When the code is not loaded it is read
            // from BUSINESSUNIT by key, and a new unit object with that code takes the place of
            // the old one.
            BusinessUnit bu = obj.getProcessBU() != null ? obj.getProcessBU() : getSession().getCurrentBusinessUnit();
            if (bu.getCode() == null) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(bu.getID()), 9);
                bu = new BusinessUnit(bu.getID(), (String) selectOneColumnGeneric(trans, "select CODE from BUSINESSUNIT where 1 = 1", sc));
            }
            // The sequence value is narrowed to int to fit the ticket number.
            obj.setTicketNumber((int) getSequenceNextVal(trans, "SEQ_WEIGHINGTICKET_" + bu.getCode()));
        }
        // A ticket without a status starts in progress.
        if (obj.getStatus() == null) {
            obj.setStatus(new Status(getStatusID(trans, STATUS_IN_PROGRESS)));
        }
    }

    /** The lines of a new ticket are created with it. */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, WeighingTicket obj) throws ServerArchipelException {
        if (obj.getWeighingTicketLines() == null) {
            return;
        }
        // Each line gets the ticket set first, so the line insert can use the ticket's new key.
        for (Iterator it = obj.getWeighingTicketLines().iterator(); it.hasNext();) {
            WeighingTicketLine line = (WeighingTicketLine) it.next();
            line.setWeighingTicket(obj);
            pdWeighingTicketLine.create(trans, line);
        }
    }

    /** The lines of the ticket are written by their flag: inserted ('I'), updated ('U') or removed ('D'). */
    @Override
    protected void actionsAfterStorePO(Transaction trans, WeighingTicket obj) throws ServerArchipelException {
        if (obj.getWeighingTicketLines() == null) {
            return;
        }
        for (Iterator it = obj.getWeighingTicketLines().iterator(); it.hasNext();) {
            WeighingTicketLine line = (WeighingTicketLine) it.next();
            line.setWeighingTicket(obj);
            // Any line without a key is inserted whatever its flag. Lines with other flags are not
            // written.
            if (line.getDbFlag() == 'I' || line.getID() <= 0) {
                pdWeighingTicketLine.create(trans, line);
            } else if (line.getDbFlag() == 'U') {
                pdWeighingTicketLine.store(trans, line);
            } else if (line.getDbFlag() == 'D') {
                pdWeighingTicketLine.remove(trans, line.getID());
            }
        }
    }

    @Override
    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        // The lines are deleted before the ticket row, so no line keeps pointing to a removed
        // ticket.
        removeRecords(trans, "WEIGHINGTICKETLINE", "WEIGHINGTICKET_ID", id);
    }

    /** The ticket's lines. */
    @Override
    public void loadDetails(Transaction trans, WeighingTicket obj) throws ServerArchipelException {
        obj.setWeighingTicketLines(pdWeighingTicketLine.loadAll(trans, obj.getID()));
    }

    /** The criteria's properties on the ticket and its customer. */
    @Override
    public String getDBColumnByProperty(String property) {
        // Customer number is mapped to the CUSTOMER alias C, which only the query in
        // getTicketsForCriteria joins.
        if (property.equalsIgnoreCase("customernumber")) {
            return "C.CUSTOMERNUMBER";
        } else if (property.equalsIgnoreCase("customer")) {
            return "WT.CUSTOMER_ID";
        } else if (property.equalsIgnoreCase("status")) {
            return "WT.STATUS_ID";
        } else if (property.equalsIgnoreCase("processBU")) {
            return "WT.PROCESSBU_ID";
        } else if (property.equalsIgnoreCase("invoiceBU")) {
            return "WT.INVOICEBU_ID";
        } else if (property.equalsIgnoreCase("employee")) {
            return "WT.EMPLOYEE_ID";
        }
        // Other properties map straight to a ticket column. For example, "ticketNumber" becomes
        // "WT.TICKETNUMBER".
        return "WT." + property.toUpperCase();
    }

    /**
     * The open (in progress) soil ticket of today for the customer of the container's distribution
     * point, made when there is none, with a new line for the weighed container; returns the line.
     */
    public WeighingTicketLine existOrCreateWeighingTicketAndLine(Transaction trans, WeighingTicketLine wtl) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Container container = wtl.getContainer();
            DistributionPoint dp = container.getDistributionPoint();
            // the day of the weighing (today without its time)
            Date weighingDate = Date.valueOf(new Date(wtl.getWeighingTimestamp() == null ? System.currentTimeMillis() : wtl.getWeighingTimestamp().getTime()).toString());
            // The customer is reached through the distribution point's department. A distribution
            // point without such a row raises NO_DATA_FOUND.
            stmt = trans.getConnection().prepareStatement("select D.CUSTOMER_ID, DP.DEPARTMENT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D "
                    + "where DP.DISTRIBUTIONPOINT_ID = ? and D.DEPARTMENT_ID = DP.DEPARTMENT_ID");
            stmt.setLong(1, dp.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            long customerID = rs.getLong(1);
            long departmentID = rs.getLong(2);
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            // Only today's in-progress soil tickets of the customer are reused. When there are
            // several, the lowest ticket number gets the line.
            ArrayList tickets = getTickets(trans, SELECT + "where WT.CUSTOMER_ID = ? and WT.WEIGHINGDATE = ? and WT.SOILTICKET = 'Y' and WT.STATUS_ID = ? "
                    + "order by WT.TICKETNUMBER", Long.valueOf(customerID), weighingDate, Long.valueOf(getStatusID(trans, STATUS_IN_PROGRESS)));
            WeighingTicket wt;
            if (tickets.isEmpty()) {
                // A new ticket takes the session's business unit as both process and invoice unit.
                // create runs actionsBeforeCreatePO, which gives it a number and the in-progress
                // status.
                wt = new WeighingTicket();
                wt.setCustomer(new Customer(customerID));
                wt.setWeighingDate(weighingDate);
                wt.setSoilTicket(true);
                wt.setProcessBU(getSession().getCurrentBusinessUnit());
                wt.setInvoiceBU(getSession().getCurrentBusinessUnit());
                create(trans, wt);
            } else {
                wt = (WeighingTicket) tickets.get(0);
            }
            wtl.setWeighingTicket(wt);
            wtl.setDistributionPoint(dp);
            wtl.setDepartment(new Department(departmentID));
            // The container's type and tare fill only the values the line does not already have. A
            // tare of 0 counts as unset.
            if (wtl.getContainerType() == null) {
                wtl.setContainerType(container.getContainerType());
            }
            if (wtl.getTareWeight() == 0) {
                wtl.setTareWeight(container.getTareWeight());
            }
            pdWeighingTicketLine.create(trans, wtl);
            return wtl;
        } catch (ServerArchipelException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns. The line is then returned even
        // though it may not have been written.
        return wtl;
    }

    /**
     * The tickets of the criteria that are not invoiced and not cancelled; with onlyZeroWeights only
     * those whose lines weigh nothing.
     */
    public ArrayList getCollectionForCancel(Transaction trans, SelectionCriteria sc, boolean onlyZeroWeights) throws ServerArchipelException {
        // coalesce makes a ticket with no lines count as zero weight. Lines of gross 120 and tare
        // 20 together with gross 50 and tare 150 also sum to 0, so that ticket is included as
        // well.
        return getTicketsForCriteria(trans, sc, "WT.INVOICEHEADER_ID is null and WT.STATUS_ID <> ?"
                + (onlyZeroWeights ? " and (select coalesce(sum(WTL.GROSSWEIGHT - WTL.TAREWEIGHT), 0) from WEIGHINGTICKETLINE WTL "
                        + "where WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID) = 0" : ""), Long.valueOf(getStatusID(trans, STATUS_CANCELLED)));
    }

    /**
     * The tickets weighed before the date that are not invoiced, of the types (soil, clean; neither
     * means both) and the statuses (processed, in progress, cancelled) asked for.
     */
    public ArrayList getCollectionForCleanUp(Transaction trans, boolean flag, boolean flag2, boolean flag3, boolean flag4, boolean flag5, Date pToday) throws ServerArchipelException {
        ArrayList<Object> values = new ArrayList<Object>();
        StringBuilder statuses = new StringBuilder();
        // The codes and flags pair by index: flag3 is processed, flag4 in progress and flag5
        // cancelled. Each chosen status adds one placeholder and its key.
        String[] codes = { STATUS_PROCESSED, STATUS_IN_PROGRESS, STATUS_CANCELLED };
        boolean[] wanted = { flag3, flag4, flag5 };
        for (int i = 0; i < codes.length; i++) {
            if (wanted[i]) {
                statuses.append(statuses.length() == 0 ? "" : ", ").append("?");
                values.add(Long.valueOf(getStatusID(trans, codes[i])));
            }
        }
        // With no status chosen the method returns an empty list and runs no query.
        if (values.isEmpty()) {
            return new ArrayList();
        }
        // The date is appended after the status keys because its placeholder follows the in list.
        values.add(pToday);
        // A type filter is added only when exactly one of soil (flag) and clean (flag2) is chosen.
        // For example, flag true and flag2 false add SOILTICKET = 'Y', while both true or both
        // false add nothing.
        String type = (flag == flag2) ? "" : " and WT.SOILTICKET = " + (flag ? "'Y'" : "'N'");
        return getTickets(trans, SELECT + "where WT.STATUS_ID in (" + statuses + ") and WT.WEIGHINGDATE < ? and WT.INVOICEHEADER_ID is null" + type
                + " order by WT.TICKETNUMBER", values.toArray());
    }

    /** The processed tickets of the criteria. */
    public ArrayList getCollectionForReprint(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return getTicketsForCriteria(trans, sc, "WT.STATUS_ID = ?", Long.valueOf(getStatusID(trans, STATUS_PROCESSED)));
    }

    /** The tickets of the criteria with one of the statuses and origins (either list empty or null: any). */
    public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        ArrayList<Object> values = new ArrayList<Object>();
        // "1 = 1" lets appendIn add each condition with a leading "and" whether or not the other
        // list contributed one.
        StringBuilder where = new StringBuilder("1 = 1");
        appendIn(where, values, "WT.STATUS_ID", possibleStatuses);
        appendIn(where, values, "WT.ORIGIN", possibleOrigins);
        return getTicketsForCriteria(trans, sc, where.toString(), values.toArray());
    }

    /** getCollectionForSearchField of the touch-screen station, in a transaction of its own, for any origin. */
    public ArrayList getCollectionForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException {
        Transaction trans = null;
        try {
            // The transaction is taken here and always released in finally, even when the search
            // throws.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getCollectionForSearchField(null, trans, sc, possibleStatuses, null);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * The tickets of the customer with the status (printed), soil or clean, not invoiced, weighed in
     * the period (or, with directEU, whose delivery date is in it), of the invoice business unit
     * (object; -1: any), with their customer's origin 0 or 1 (correction tickets come separately).
     */
    public ArrayList getNotInvoicedTickets(Transaction trans, long iD, long id, boolean flag, Object object, Date startDate, Date endDate, boolean directEU) throws ServerArchipelException {
        // object must be a Number, since it is cast to one for the invoice unit key. The period is
        // passed as lower and upper bound, with no activity filter.
        return getNotInvoicedTickets(trans, iD, id, flag, ((Number) object).longValue(), startDate, endDate, directEU, null);
    }

    /** The not invoiced tickets of the customer with the status weighed up to the date. */
    public ArrayList getNotInvoicedTickets(Transaction trans, long id, long id2, boolean flag, long id3, Date date, boolean flag2) throws ServerArchipelException {
        // Passes null as the lower bound, so only the upper date bound applies.
        return getNotInvoicedTickets(trans, id, id2, flag, id3, null, date, flag2, null);
    }

    /**
     * The not invoiced tickets of the customer (id) with the status (id2), soil or clean (flag), of
     * the invoice business unit (id3; -1: any), dated in the period (date, null: from the start, to
     * date2); with flag2 the delivery date counts instead of the weighing date. With the customer's
     * activities (list), only tickets with lines of weighing categories of those activities.
     */
    public ArrayList getNotInvoicedTickets(Transaction trans, long id, long id2, boolean flag, long id3, Date date, Date date2, boolean flag2, ArrayList list) throws ServerArchipelException {
        // Values are added in the same order as the placeholders appended below: customer, status
        // and soil flag first, then whichever optional bounds apply.
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(Long.valueOf(id));
        values.add(Long.valueOf(id2));
        values.add(flag ? "Y" : "N");
        String dateColumn = flag2 ? "coalesce(WT.DELIVERYDATE, WT.WEIGHINGDATE)" : "WT.WEIGHINGDATE";
        // ORIGIN <> 2 leaves out the tickets that getOldNotInvoicedTickets selects with origin 2.
        StringBuilder sql = new StringBuilder(SELECT + "where WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? and WT.SOILTICKET = ? and WT.INVOICEHEADER_ID is null and WT.ORIGIN <> 2");
        // Any key of 0 or below drops the invoice unit condition, not only -1.
        if (id3 > 0) {
            sql.append(" and WT.INVOICEBU_ID = ?");
            values.add(Long.valueOf(id3));
        }
        if (date != null) {
            sql.append(" and ").append(dateColumn).append(" >= ?");
            values.add(date);
        }
        if (date2 != null) {
            sql.append(" and ").append(dateColumn).append(" <= ?");
            values.add(date2);
        }
        if (list != null && !list.isEmpty()) {
            ArrayList<Long> activities = new ArrayList<Long>();
            for (Iterator it = list.iterator(); it.hasNext();) {
                CustomerActivities ca = (CustomerActivities) it.next();
                // Activities that are null are skipped. If none remain, the exists clause is left
                // out and every category passes.
                if (ca.getActivity() != null) {
                    activities.add(Long.valueOf(ca.getActivity().getID()));
                }
            }
            if (!activities.isEmpty()) {
                // The activity keys are added after the date values because their placeholders
                // come last in the SQL.
                sql.append(" and exists (select 1 from WEIGHINGTICKETLINE WTL, WEIGHINGCATEGORY WC where WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID "
                        + "and WC.WEIGHINGCATEGORY_ID = WTL.WEIGHINGCATEGORY_ID and WC.ACTIVITY_ID in (" + getParams(activities.size()) + "))");
                values.addAll(activities);
            }
        }
        sql.append(" order by WT.WEIGHINGDATE, WT.TICKETNUMBER");
        return getTickets(trans, sql.toString(), values.toArray());
    }

    /**
     * The not invoiced tickets of the origin (value; 2: correction tickets) of the customer with the
     * status, soil or clean, of the invoice business unit (-1: any), weighed before the date.
     */
    public ArrayList getOldNotInvoicedTickets(Transaction trans, long id, long id2, boolean flag, long id3, Date date, int value) throws ServerArchipelException {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(Long.valueOf(id));
        values.add(Long.valueOf(id2));
        values.add(flag ? "Y" : "N");
        values.add(Integer.valueOf(value));
        values.add(date);
        // Values were added to match these placeholders: customer, status, soil flag, origin, then
        // the date. The optional invoice unit key is appended last, like its condition.
        String sql = SELECT + "where WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? and WT.SOILTICKET = ? and WT.ORIGIN = ? and WT.WEIGHINGDATE < ? "
                + "and WT.INVOICEHEADER_ID is null";
        if (id3 > 0) {
            sql += " and WT.INVOICEBU_ID = ?";
            values.add(Long.valueOf(id3));
        }
        return getTickets(trans, sql + " order by WT.WEIGHINGDATE, WT.TICKETNUMBER", values.toArray());
    }

    /**
     * True when a correction other than the one of correctionTicketId exists for the corrected
     * delivery note (a note whose CORRECTIONFORNOTE_ID is it) or weighing ticket (a note made for it).
     */
    public boolean isTicketAlreadyCorrected(Transaction trans, long correctedTicketId, long correctionTicketId, boolean isCorrectionForDeliveryNote) throws ServerArchipelException {
        // The corrected key is matched against CORRECTIONFORNOTE_ID or WEIGHINGTICKET_ID. Notes
        // with the correction's own key are excluded so the correction does not count itself.
        return exists(trans, "select 1 from PACKINGNOTE where " + (isCorrectionForDeliveryNote ? "CORRECTIONFORNOTE_ID" : "WEIGHINGTICKET_ID")
                + " = ? and PACKINGNOTE_ID <> ?", Long.valueOf(correctedTicketId), Long.valueOf(correctionTicketId));
    }

    public boolean isTicketInvoiced(Transaction trans, long correctedTicketId) throws ServerArchipelException {
        return exists(trans, "select 1 from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? and INVOICEHEADER_ID is not null", Long.valueOf(correctedTicketId));
    }

    public boolean isTransferTicket(Transaction trans, long weighingTicketID) throws ServerArchipelException {
        return exists(trans, "select 1 from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? and TRANSFER = 'Y'", Long.valueOf(weighingTicketID));
    }

    /** The tickets are invoiced on the invoice. */
    public void setWeighingTicketsToInvoiced(Transaction transaction, ArrayList soilTickets, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // A null list changes nothing. Each ticket gets its own update through the same statement.
        // If one fails, the updates already made stay in the caller's transaction.
        if (soilTickets == null) {
            return;
        }
        PreparedStatement stmt = null;
        try {
            stmt = transaction.getConnection().prepareStatement("update WEIGHINGTICKET set INVOICEHEADER_ID = ? where WEIGHINGTICKET_ID = ?");
            for (Iterator it = soilTickets.iterator(); it.hasNext();) {
                WeighingTicket wt = (WeighingTicket) it.next();
                stmt.setLong(1, invoiceHeader.getID());
                stmt.setLong(2, wt.getID());
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The codes are looked up in STATUS under type WN by getStatusID each time they are used.
     */
    private static final String STATUS_IN_PROGRESS = "20";
    private static final String STATUS_PROCESSED = "30";
    private static final String STATUS_CANCELLED = "40";

    /** The key of the weighing ticket status (type WN) of the code. */
    private long getStatusID(Transaction trans, String code) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select STATUS_ID from STATUS where STATUSTYPE = 'WN' and CODE = ?");
            stmt.setString(1, code);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : -1L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    /**
     * Leaves the condition out for a null or empty list. PersistentObject elements are bound by
     * their key and other values as they are, in list order.
     */
    private static void appendIn(StringBuilder where, ArrayList<Object> values, String column, ArrayList list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        where.append(" and ").append(column).append(" in (").append(getParams(list.size())).append(")");
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object o = it.next();
            values.add(o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
        }
    }

    /** The tickets (with their customer, for the criteria) of the criteria and the extra condition with its values. */
    private ArrayList getTicketsForCriteria(Transaction trans, SelectionCriteria sc, String condition, Object... values) throws ServerArchipelException {
        ArrayList list = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String where = getSQLWhere(sc);
            stmt = trans.getConnection().prepareStatement(SELECT + "join CUSTOMER C on C.CUSTOMER_ID = WT.CUSTOMER_ID where " + condition
                    + (where == null ? "" : " and " + where) + " order by WT.TICKETNUMBER");
            int idx = 1;
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(idx++, values[i]);
            }
            if (where != null) {
                doBindVariables(idx, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingTicket wt = new WeighingTicket(rs.getLong(1));
                readFields(rs, wt);
                list.add(wt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Binds the values to the placeholders in order and reads every row into a ticket. On an error
     * handled without a throw, it returns the tickets read so far.
     */
    private ArrayList getTickets(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        ArrayList list = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingTicket wt = new WeighingTicket(rs.getLong(1));
                readFields(rs, wt);
                list.add(wt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * True when the query returns at least one row. It returns false when there is none, or when
     * the handler returns after an error.
     */
    private boolean exists(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
