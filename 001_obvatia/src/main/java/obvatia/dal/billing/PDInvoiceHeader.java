package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Invoice headers (INVOICEHEADER), with the client data of client invoices (INVOICEHEADERCLIENT, keyed by
 * the invoice).
 *
 * @see obvatia.dal.billing.IPDInvoiceHeader
 */
@Repository
public final class PDInvoiceHeader extends PersistenceDelegate<InvoiceHeader> implements IPDInvoiceHeader {

    /** A generated invoice has status IN/1, a final one IN/2. */
    private static final String GENERATED_STATUS = "select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '1'";
    private static final String FINAL_STATUS = "select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'";

    private static final String CREATE_CLIENT = "insert into INVOICEHEADERCLIENT (INVOICEHEADER_ID, CLIENT_LINK_ID, CLIENTINVOICETYPE, PAIDDATE, ROOMNUMBER, "
            + "SENDINVOICETO) values (?, ?, ?, ?, ?, ?)";
    private static final String STORE_CLIENT = "update INVOICEHEADERCLIENT set CLIENT_LINK_ID = ?, CLIENTINVOICETYPE = ?, PAIDDATE = ?, ROOMNUMBER = ?, "
            + "SENDINVOICETO = ? where INVOICEHEADER_ID = ?";
    private static final String LOAD_CLIENT = "select CLIENT_LINK_ID, CLIENTINVOICETYPE, PAIDDATE, ROOMNUMBER, SENDINVOICETO from INVOICEHEADERCLIENT "
            + "where INVOICEHEADER_ID = ?";

    public PDInvoiceHeader() {
        TABLE_FIELDS = "invoiceheader_id, deltocustomer_link_id, billtocustomer_link_id, paybycustomer_link_id, debtor_id, currency_id, invoicebusinessunit_id, invoicefrequency_id, invoicedate, startdate, enddate, startweek, endweek, invoicenumber, invoicetype, documenttype, status_id, routecontrol_id, stop_id, routestop_id, parentinvoiceheader_id, creditedinvoiceheader_id, credited, nextperiodstartdate, nextperiodenddate, nextperiodstartweek, nextperiodendweek, nextperiodnoweeks, paythisamount, prebillamount, totalamountexclvat, totalplusadjustment, totalminusadjustment, cashcollected, splitupcode, splitupdescription, splitlevel, invoicecomments, internalremark, realcollectiontype, contactperson_id, costcenter_id, cluster_id, adjustmentreason_id, invoicejobschedule_id, paymenttermsduedate, paymenttermsdescription, printdate, emailstatus, showonweb, purchaseorder, reference, checknumber, roundingamount, underuseamount, costcenterhistinvdatastatus, settlementrejectreason, exportedyn, systemuser_id, timestamp";
        CREATE = "insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, PAYBYCUSTOMER_LINK_ID, DEBTOR_ID, CURRENCY_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, INVOICEDATE, STARTDATE, ENDDATE, STARTWEEK, ENDWEEK, INVOICENUMBER, INVOICETYPE, DOCUMENTTYPE, STATUS_ID, ROUTECONTROL_ID, STOP_ID, ROUTESTOP_ID, PARENTINVOICEHEADER_ID, CREDITEDINVOICEHEADER_ID, CREDITED, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, NEXTPERIODSTARTWEEK, NEXTPERIODENDWEEK, NEXTPERIODNOWEEKS, PAYTHISAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, TOTALPLUSADJUSTMENT, TOTALMINUSADJUSTMENT, CASHCOLLECTED, SPLITUPCODE, SPLITUPDESCRIPTION, SPLITLEVEL, INVOICECOMMENTS, INTERNALREMARK, REALCOLLECTIONTYPE, CONTACTPERSON_ID, COSTCENTER_ID, CLUSTER_ID, ADJUSTMENTREASON_ID, INVOICEJOBSCHEDULE_ID, PAYMENTTERMSDUEDATE, PAYMENTTERMSDESCRIPTION, PRINTDATE, EMAILSTATUS, SHOWONWEB, PURCHASEORDER, REFERENCE, CHECKNUMBER, ROUNDINGAMOUNT, UNDERUSEAMOUNT, COSTCENTERHISTINVDATASTATUS, SETTLEMENTREJECTREASON, EXPORTEDYN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICEHEADER set DELTOCUSTOMER_LINK_ID = ?, BILLTOCUSTOMER_LINK_ID = ?, PAYBYCUSTOMER_LINK_ID = ?, DEBTOR_ID = ?, CURRENCY_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INVOICEFREQUENCY_ID = ?, INVOICEDATE = ?, STARTDATE = ?, ENDDATE = ?, STARTWEEK = ?, ENDWEEK = ?, INVOICENUMBER = ?, INVOICETYPE = ?, DOCUMENTTYPE = ?, STATUS_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTESTOP_ID = ?, PARENTINVOICEHEADER_ID = ?, CREDITEDINVOICEHEADER_ID = ?, CREDITED = ?, NEXTPERIODSTARTDATE = ?, NEXTPERIODENDDATE = ?, NEXTPERIODSTARTWEEK = ?, NEXTPERIODENDWEEK = ?, NEXTPERIODNOWEEKS = ?, PAYTHISAMOUNT = ?, PREBILLAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, TOTALPLUSADJUSTMENT = ?, TOTALMINUSADJUSTMENT = ?, CASHCOLLECTED = ?, SPLITUPCODE = ?, SPLITUPDESCRIPTION = ?, SPLITLEVEL = ?, INVOICECOMMENTS = ?, INTERNALREMARK = ?, REALCOLLECTIONTYPE = ?, CONTACTPERSON_ID = ?, COSTCENTER_ID = ?, CLUSTER_ID = ?, ADJUSTMENTREASON_ID = ?, INVOICEJOBSCHEDULE_ID = ?, PAYMENTTERMSDUEDATE = ?, PAYMENTTERMSDESCRIPTION = ?, PRINTDATE = ?, EMAILSTATUS = ?, SHOWONWEB = ?, PURCHASEORDER = ?, REFERENCE = ?, CHECKNUMBER = ?, ROUNDINGAMOUNT = ?, UNDERUSEAMOUNT = ?, COSTCENTERHISTINVDATASTATUS = ?, SETTLEMENTREJECTREASON = ?, EXPORTEDYN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?";
        LOAD = "select INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, PAYBYCUSTOMER_LINK_ID, DEBTOR_ID, CURRENCY_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, INVOICEDATE, STARTDATE, ENDDATE, STARTWEEK, ENDWEEK, INVOICENUMBER, INVOICETYPE, DOCUMENTTYPE, STATUS_ID, ROUTECONTROL_ID, STOP_ID, ROUTESTOP_ID, PARENTINVOICEHEADER_ID, CREDITEDINVOICEHEADER_ID, CREDITED, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, NEXTPERIODSTARTWEEK, NEXTPERIODENDWEEK, NEXTPERIODNOWEEKS, PAYTHISAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, TOTALPLUSADJUSTMENT, TOTALMINUSADJUSTMENT, CASHCOLLECTED, SPLITUPCODE, SPLITUPDESCRIPTION, SPLITLEVEL, INVOICECOMMENTS, INTERNALREMARK, REALCOLLECTIONTYPE, CONTACTPERSON_ID, COSTCENTER_ID, CLUSTER_ID, ADJUSTMENTREASON_ID, INVOICEJOBSCHEDULE_ID, PAYMENTTERMSDUEDATE, PAYMENTTERMSDESCRIPTION, PRINTDATE, EMAILSTATUS, SHOWONWEB, PURCHASEORDER, REFERENCE, CHECKNUMBER, ROUNDINGAMOUNT, UNDERUSEAMOUNT, COSTCENTERHISTINVDATASTATUS, SETTLEMENTREJECTREASON, EXPORTEDYN, SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ?";
        REMOVE = "delete from INVOICEHEADER where INVOICEHEADER_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "INVOICEHEADER");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceHeader obj, int idx, long sysUserID) throws SQLException {
        if (obj.getCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomer().getID());
        }
        if (obj.getBillToCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBillToCustomer().getID());
        }
        if (obj.getPayByCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPayByCustomer().getID());
        }
        if (obj.getDebtor() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDebtor().getID());
        }
        if (obj.getCurrency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCurrency().getID());
        }
        if (obj.getInvoiceBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceBusinessUnit().getID());
        }
        if (obj.getInvoiceFrequency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
        }
        stmt.setDate(idx++, obj.getInvoiceDate());
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setDate(idx++, obj.getEndDate());
        stmt.setInt(idx++, obj.getStartWeek());
        stmt.setInt(idx++, obj.getEndWeek());
        stmt.setLong(idx++, obj.getInvoiceNumber());
        stmt.setInt(idx++, obj.getInvoiceType());
        stmt.setInt(idx++, obj.getDocumentType());
        if (obj.getStatus() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStatus().getID());
        }
        if (obj.getRouteControl() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getRouteControl().getID());
        }
        if (obj.getStop() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStop().getID());
        }
        if (obj.getRouteStop() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getRouteStop().getID());
        }
        if (obj.getParentInvoiceHeaderID() <= 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getParentInvoiceHeaderID());
        }
        if (obj.getCreditedInvoiceHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCreditedInvoiceHeader().getID());
        }
        stmt.setInt(idx++, obj.getCredited());
        stmt.setDate(idx++, obj.getNextPeriodStartDate());
        stmt.setDate(idx++, obj.getNextPeriodEndDate());
        stmt.setInt(idx++, obj.getNextPeriodStartWeek());
        stmt.setInt(idx++, obj.getNextPeriodEndWeek());
        stmt.setInt(idx++, obj.getNextPeriodNoWeeks());
        stmt.setDouble(idx++, obj.getPayThisAmount());
        stmt.setDouble(idx++, obj.getPreBilledAmount());
        stmt.setDouble(idx++, obj.getTotalAmountExclVAT());
        stmt.setDouble(idx++, obj.getTotalPlusAdjustment());
        stmt.setDouble(idx++, obj.getTotalMinusAdjustment());
        stmt.setDouble(idx++, obj.getCashCollected());
        stmt.setString(idx++, obj.getSplitUpCode());
        stmt.setString(idx++, obj.getSplitUpDesc());
        stmt.setInt(idx++, obj.getSplitLevel());
        stmt.setString(idx++, obj.getInvoiceComments());
        stmt.setString(idx++, obj.getInternalRemark());
        stmt.setInt(idx++, obj.getRealCollectionType());
        if (obj.getContactPerson() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getContactPerson().getID());
        }
        if (obj.getCostCenter() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCostCenter().getID());
        }
        if (obj.getCluster() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCluster().getID());
        }
        if (obj.getAdjustmentReason() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getAdjustmentReason().getID());
        }
        if (obj.getInvoiceJobSchedule() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceJobSchedule().getID());
        }
        stmt.setDate(idx++, obj.getPaymentTermsDueDate());
        stmt.setString(idx++, obj.getPaymentTermsDescription());
        stmt.setDate(idx++, obj.getPrintDate());
        stmt.setInt(idx++, obj.getEmailStatus());
        stmt.setInt(idx++, obj.getShowOnWeb());
        stmt.setString(idx++, obj.getPurchaseOrder());
        stmt.setString(idx++, obj.getReference());
        stmt.setString(idx++, obj.getCheckNumber());
        stmt.setDouble(idx++, obj.getRoundingAmount());
        stmt.setDouble(idx++, obj.getUnderUseAmount());
        stmt.setInt(idx++, obj.getCostCenterHistInvDataStatus());
        stmt.setInt(idx++, obj.getSettlementRejectReason());
        stmt.setString(idx++, obj.getExported() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceHeader obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            long customerID = rs.getLong(idx++);
            obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
            long billToCustomerID = rs.getLong(idx++);
            obj.setBillToCustomer(rs.wasNull() ? null : new Customer(billToCustomerID));
            long payByCustomerID = rs.getLong(idx++);
            obj.setPayByCustomer(rs.wasNull() ? null : new Customer(payByCustomerID));
            long debtorID = rs.getLong(idx++);
            obj.setDebtor(rs.wasNull() ? null : new Debtor(debtorID));
            long currencyID = rs.getLong(idx++);
            obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
            long invoiceBusinessUnitID = rs.getLong(idx++);
            obj.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoiceBusinessUnitID));
            long invoiceFrequencyID = rs.getLong(idx++);
            obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
            obj.setInvoiceDate(rs.getDate(idx++));
            obj.setStartDate(rs.getDate(idx++));
            obj.setEndDate(rs.getDate(idx++));
            obj.setStartWeek(rs.getInt(idx++));
            obj.setEndWeek(rs.getInt(idx++));
            obj.setInvoiceNumber(rs.getLong(idx++));
            obj.setInvoiceType(rs.getInt(idx++));
            obj.setDocumentType(rs.getInt(idx++));
            long statusID = rs.getLong(idx++);
            obj.setStatus(rs.wasNull() ? null : new Status(statusID));
            long routeControlID = rs.getLong(idx++);
            obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
            long stopID = rs.getLong(idx++);
            obj.setStop(rs.wasNull() ? null : new Stop(stopID));
            long routeStopID = rs.getLong(idx++);
            obj.setRouteStop(rs.wasNull() ? null : new RouteStop(routeStopID));
            obj.setParentInvoiceHeaderID(rs.getLong(idx++));
            long creditedInvoiceHeaderID = rs.getLong(idx++);
            obj.setCreditedInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(creditedInvoiceHeaderID));
            obj.setCredited(rs.getInt(idx++));
            obj.setNextPeriodStartDate(rs.getDate(idx++));
            obj.setNextPeriodEndDate(rs.getDate(idx++));
            obj.setNextPeriodStartWeek(rs.getInt(idx++));
            obj.setNextPeriodEndWeek(rs.getInt(idx++));
            obj.setNextPeriodNoWeeks(rs.getInt(idx++));
            obj.setPayThisAmount(rs.getDouble(idx++));
            obj.setPreBilledAmount(rs.getDouble(idx++));
            obj.setTotalAmountExclVAT(rs.getDouble(idx++));
            obj.setTotalPlusAdjustment(rs.getDouble(idx++));
            obj.setTotalMinusAdjustment(rs.getDouble(idx++));
            obj.setCashCollected(rs.getDouble(idx++));
            obj.setSplitUpCode(rs.getString(idx++));
            obj.setSplitUpDesc(rs.getString(idx++));
            obj.setSplitLevel(rs.getInt(idx++));
            obj.setInvoiceComments(rs.getString(idx++));
            obj.setInternalRemark(rs.getString(idx++));
            obj.setRealCollectionType(rs.getInt(idx++));
            long contactPersonID = rs.getLong(idx++);
            obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
            long costCenterID = rs.getLong(idx++);
            obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
            long clusterID = rs.getLong(idx++);
            obj.setCluster(rs.wasNull() ? null : new Cluster(clusterID));
            long adjustmentReasonID = rs.getLong(idx++);
            obj.setAdjustmentReason(rs.wasNull() ? null : new ReasonCode(adjustmentReasonID));
            long invoiceJobScheduleID = rs.getLong(idx++);
            obj.setInvoiceJobSchedule(rs.wasNull() ? null : new InvoiceJobSchedule(invoiceJobScheduleID));
            obj.setPaymentTermsDueDate(rs.getDate(idx++));
            obj.setPaymentTermsDescription(rs.getString(idx++));
            obj.setPrintDate(rs.getDate(idx++));
            obj.setEmailStatus(rs.getInt(idx++));
            obj.setShowOnWeb(rs.getInt(idx++));
            obj.setPurchaseOrder(rs.getString(idx++));
            obj.setReference(rs.getString(idx++));
            obj.setCheckNumber(rs.getString(idx++));
            obj.setRoundingAmount(rs.getDouble(idx++));
            obj.setUnderUseAmount(rs.getDouble(idx++));
            obj.setCostCenterHistInvDataStatus(rs.getInt(idx++));
            obj.setSettlementRejectReason(rs.getInt(idx++));
            obj.setExported("Y".equals(rs.getString(idx++)));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
        loadClientInfo(conn, obj);
    }

    /**
     * Creates the header; a client invoice (clientInvoice) also gets its INVOICEHEADERCLIENT row.
     */
    public long create(Transaction trans, boolean clientInvoice, InvoiceHeader obj) throws ServerArchipelException {
        long id = create(trans, obj);
        if (clientInvoice && obj.getInvoiceHeaderClient() != null) {
            PreparedStatement stmt = null;
            try {
                InvoiceHeaderClient ihc = obj.getInvoiceHeaderClient();
                stmt = trans.getConnection().prepareStatement(CREATE_CLIENT);
                stmt.setLong(1, id);
                bindClient(stmt, ihc, 2);
                ihc.setID(id);
                stmt.executeUpdate();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(stmt);
            }
        }
        return id;
    }

    /**
     * Stores the header; with withExtraInfo the client data of a client invoice is stored too.
     */
    @Override
    public void store(Transaction trans, InvoiceHeader obj, boolean withExtraInfo) throws ServerArchipelException {
        store(trans, obj);
        if (withExtraInfo && obj.getInvoiceHeaderClient() != null) {
            PreparedStatement stmt = null;
            try {
                stmt = trans.getConnection().prepareStatement(STORE_CLIENT);
                int idx = bindClient(stmt, obj.getInvoiceHeaderClient(), 1);
                stmt.setLong(idx, obj.getID());
                stmt.executeUpdate();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(stmt);
            }
        }
    }

    private int bindClient(PreparedStatement stmt, InvoiceHeaderClient ihc, int idx) throws SQLException {
        if (ihc.getClient() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, ihc.getClient().getID());
        }
        stmt.setInt(idx++, ihc.getClientInvoiceType());
        stmt.setDate(idx++, ihc.getPaidDate());
        stmt.setString(idx++, ihc.getRoomNumber());
        stmt.setInt(idx++, ihc.getSendInvoiceTo());
        return idx;
    }

    private void loadClientInfo(Connection conn, InvoiceHeader obj) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(LOAD_CLIENT);
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                InvoiceHeaderClient ihc = new InvoiceHeaderClient(obj.getID());
                long clientID = rs.getLong(1);
                ihc.setClient(rs.wasNull() ? null : new Client(clientID));
                ihc.setClientInvoiceType(rs.getInt(2));
                ihc.setPaidDate(rs.getDate(3));
                ihc.setRoomNumber(rs.getString(4));
                ihc.setSendInvoiceTo(rs.getInt(5));
                obj.setInvoiceHeaderClient(ihc);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // ------------------------------------------------------------------------------------------
    // statement helpers

    private void bind(PreparedStatement stmt, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
    }

    /** The first column of the first row as a long, or -1 when there is no row or it is null. */
    private long selectLong(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long value = rs.getLong(1);
                return rs.wasNull() ? -1L : value;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    private Date selectDate(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    private int execute(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return 0;
    }

    /** The headers whose keys the query selects (first column), each loaded in full. */
    private ArrayList<InvoiceHeader> loadHeaders(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        ArrayList<InvoiceHeader> headers = new ArrayList<InvoiceHeader>();
        for (Long id : selectIDs(trans, sql, params)) {
            InvoiceHeader ih = new InvoiceHeader(id);
            loadInfo(trans, ih);
            headers.add(ih);
        }
        return headers;
    }

    private ArrayList<Long> selectIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ids;
    }

    /** "(?, ?, ...)" for the keys of a list of persistent objects or Long values, which are added to params. */
    private String inList(ArrayList list, ArrayList<Object> params) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            params.add(o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(")").toString();
    }

    /** The condition limiting IH to invoices of the given activities (none: no limit). */
    private String activityCondition(ArrayList customerActivities, ArrayList<Object> params) {
        if (customerActivities == null || customerActivities.isEmpty()) {
            return "";
        }
        return " and exists (select 1 from ACTIVITYPERINVOICE A where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and A.ACTIVITY_ID in "
                + inList(customerActivities, params) + ")";
    }

    // ------------------------------------------------------------------------------------------
    // generation

    public boolean existsGeneratedInvoice(Transaction trans, long customerID, long businessUnitID, long routeControlID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ROUTECONTROL_ID = ?",
                customerID, businessUnitID, routeControlID) > 0;
    }

    public long existsGeneratedInvoice(Transaction trans, long customerID, long businessUnitID, Date fromDate, Date toDate) throws ServerArchipelException {
        return existsGeneratedInvoice(trans, customerID, businessUnitID, fromDate, toDate, null);
    }

    /**
     * The number of an invoice of the customer and business unit dated in the period (of the given
     * activities, when there are any), or -1 when there is none.
     */
    public long existsGeneratedInvoice(Transaction trans, long customerID, long businessUnitID, Date fromDate, Date toDate, ArrayList customerActivities) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(customerID);
        params.add(businessUnitID);
        params.add(fromDate);
        params.add(toDate);
        String sql = "select min(IH.INVOICENUMBER) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? "
                + "and IH.INVOICEDATE between ? and ?" + activityCondition(customerActivities, params);
        return selectLong(trans, sql, params.toArray());
    }

    public InvoiceHeader getPreviousGeneratedInvoice(Transaction trans, long customerID, long invoiceHeaderID, String splitUpCode, boolean checkSplitUpCode, long businessUnitID) throws ServerArchipelException {
        return getPreviousGeneratedInvoice(trans, customerID, invoiceHeaderID, splitUpCode, checkSplitUpCode, businessUnitID, null);
    }

    /**
     * The latest invoice of the customer other than invoiceHeaderID (-1: none to skip), of the same
     * split-up code when checkSplitUpCode, of the business unit when one is given (> 0) and of the
     * given activities; null when there is none.
     */
    public InvoiceHeader getPreviousGeneratedInvoice(Transaction trans, long customerID, long invoiceHeaderID, String splitUpCode, boolean checkSplitUpCode, long businessUnitID, ArrayList customerActivities) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEHEADER_ID <> ?");
        params.add(customerID);
        params.add(invoiceHeaderID);
        if (checkSplitUpCode) {
            if (splitUpCode == null) {
                sql.append(" and IH.SPLITUPCODE is null");
            } else {
                sql.append(" and IH.SPLITUPCODE = ?");
                params.add(splitUpCode);
            }
        }
        if (businessUnitID > 0) {
            sql.append(" and IH.INVOICEBUSINESSUNIT_ID = ?");
            params.add(businessUnitID);
        }
        sql.append(activityCondition(customerActivities, params));
        sql.append(" order by IH.ENDDATE desc, IH.INVOICEDATE desc, IH.INVOICEHEADER_ID desc");
        ArrayList<Long> ids = selectIDs(trans, sql.toString(), params.toArray());
        if (ids.isEmpty()) {
            return null;
        }
        InvoiceHeader ih = new InvoiceHeader(ids.get(0));
        loadInfo(trans, ih);
        return ih;
    }

    /**
     * The latest final invoice of the customer that ends before the given date, other than
     * invoiceHeaderID; null when there is none.
     */
    public InvoiceHeader getPreviousFinalInvoice(Transaction trans, long customerID, Date beforeDate, long invoiceHeaderID) throws ServerArchipelException {
        ArrayList<Long> ids = selectIDs(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEHEADER_ID <> ? "
                + "and IH.ENDDATE < ? and IH.STATUS_ID in (" + FINAL_STATUS + ") order by IH.ENDDATE desc, IH.INVOICEHEADER_ID desc",
                customerID, invoiceHeaderID, beforeDate);
        if (ids.isEmpty()) {
            return null;
        }
        InvoiceHeader ih = new InvoiceHeader(ids.get(0));
        loadInfo(trans, ih);
        return ih;
    }

    /**
     * The invoices of the customer and business unit that billed the given period in advance (their
     * next period lies in it).
     */
    public ArrayList getGeneratedInvoicesInAdvance(Transaction trans, long customerID, long businessUnitID, Date startDate, Date endDate, ArrayList customerActivities) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(customerID);
        params.add(businessUnitID);
        params.add(startDate);
        params.add(endDate);
        String sql = "select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? "
                + "and IH.NEXTPERIODSTARTDATE >= ? and IH.NEXTPERIODENDDATE <= ?" + activityCondition(customerActivities, params)
                + " order by IH.NEXTPERIODSTARTDATE, IH.INVOICEHEADER_ID";
        return loadHeaders(trans, sql, params.toArray());
    }

    public Date getLastCustomerInvoicedBillingDate(Transaction trans, long customerID) throws ServerArchipelException {
        return selectDate(trans, "select max(INVOICEDATE) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ?", customerID);
    }

    public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(Transaction trans, Date cutOffDate, long customerID, long invoiceFrequencyID, long businessUnitID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEFREQUENCY_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ENDDATE > ?",
                customerID, invoiceFrequencyID, businessUnitID, cutOffDate) > 0;
    }

    public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(Transaction trans, Date cutOffDate, long customerID, long activityID, long businessUnitID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? and IH.ENDDATE > ? "
                + "and exists (select 1 from ACTIVITYPERINVOICE A where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and A.ACTIVITY_ID = ?)",
                customerID, businessUnitID, cutOffDate, activityID) > 0;
    }

    /** The generated (not yet final) invoices of the customer, business unit and invoice frequency. */
    public ArrayList getNotFinalizedInvoices(Transaction trans, long customerID, long businessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEBUSINESSUNIT_ID = ? "
                + "and INVOICEFREQUENCY_ID = ? and STATUS_ID in (" + GENERATED_STATUS + ") order by INVOICEDATE, INVOICEHEADER_ID",
                customerID, businessUnitID, invoiceFrequencyID);
    }

    public boolean getNotFinalizedInvoicesPerActivity(Transaction trans, long customerID, long businessUnitID, long activityID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? "
                + "and IH.STATUS_ID in (" + GENERATED_STATUS + ") "
                + "and exists (select 1 from ACTIVITYPERINVOICE A where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and A.ACTIVITY_ID = ?)",
                customerID, businessUnitID, activityID) > 0;
    }

    /** True when no invoice of the customer ends later than this one (or, ending the same day, was made after it). */
    public boolean isLastGeneratedInvoice(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER O, INVOICEHEADER IH where IH.INVOICEHEADER_ID = ? "
                + "and O.DELTOCUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID and O.INVOICEHEADER_ID <> IH.INVOICEHEADER_ID "
                + "and (O.ENDDATE > IH.ENDDATE or (O.ENDDATE = IH.ENDDATE and O.INVOICEHEADER_ID > IH.INVOICEHEADER_ID))",
                invoiceHeader.getID()) == 0;
    }

    /** Gives the invoice its number from the business unit's sequence seqPrefix + BU code. */
    public void updateInvoiceNumber(Transaction trans, InvoiceHeader invoiceHeader, String seqPrefix) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String buCode = null;
        try {
            stmt = trans.getConnection().prepareStatement("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?");
            stmt.setLong(1, invoiceHeader.getInvoiceBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                buCode = rs.getString(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        long number = getSequenceNextVal(trans, seqPrefix + buCode);
        invoiceHeader.setInvoiceNumber(number);
        execute(trans, "update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", number, invoiceHeader.getID());
    }

    public void updateInvoiceNumber(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        updateInvoiceNumber(trans, invoiceHeader, "SEQ_INVOICE_");
    }

    /** Links the invoices (keys, Long) to the invoice job schedule that made them. */
    public void updateInvoiceJob(Transaction trans, ArrayList invoiceHeaderIDs, long invoiceJobScheduleID) throws ServerArchipelException {
        for (Object id : invoiceHeaderIDs) {
            execute(trans, "update INVOICEHEADER set INVOICEJOBSCHEDULE_ID = ? where INVOICEHEADER_ID = ?", invoiceJobScheduleID,
                    id instanceof PersistentObject ? Long.valueOf(((PersistentObject) id).getID()) : id);
        }
    }

    /**
     * The invoices of an invoice job schedule, those of the business unit first; loadAll loads them
     * in full, else only key, customer and business unit are filled.
     */
    public ArrayList getInvoiceHeadersForSchedule(Transaction trans, long invoiceJobScheduleID, long businessUnitID, boolean loadAll) throws ServerArchipelException {
        String sql = "select INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID from INVOICEHEADER where INVOICEJOBSCHEDULE_ID = ? "
                + "order by case when INVOICEBUSINESSUNIT_ID = ? then 0 else 1 end, INVOICEHEADER_ID";
        if (loadAll) {
            return loadHeaders(trans, sql, invoiceJobScheduleID, businessUnitID);
        }
        ArrayList headers = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            stmt.setLong(1, invoiceJobScheduleID);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
                ih.setCustomer(new Customer(rs.getLong(2)));
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(3)));
                headers.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return headers;
    }

    /**
     * Writes the header's amounts; the minus and plus adjustments only when asked.
     */
    public void updateInvoiceHeaderAmounts(Transaction trans, InvoiceHeader invoiceHeader, boolean updateMinusTotal, boolean updateTotalToPayInBaseCurrency,
            boolean updateTotalPlusAdj, boolean deliveredVsInvoiced) throws ServerArchipelException {
        StringBuilder sql = new StringBuilder("update INVOICEHEADER set PAYTHISAMOUNT = ?, PREBILLAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, CASHCOLLECTED = ?");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(invoiceHeader.getPayThisAmount());
        params.add(invoiceHeader.getPreBilledAmount());
        params.add(invoiceHeader.getTotalAmountExclVAT());
        params.add(invoiceHeader.getCashCollected());
        if (updateMinusTotal) {
            sql.append(", TOTALMINUSADJUSTMENT = ?");
            params.add(invoiceHeader.getTotalMinusAdjustment());
        }
        if (updateTotalPlusAdj) {
            sql.append(", TOTALPLUSADJUSTMENT = ?");
            params.add(invoiceHeader.getTotalPlusAdjustment());
        }
        sql.append(", SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?");
        params.add(getSession().getSystemUserID());
        params.add(new Timestamp(System.currentTimeMillis()));
        params.add(invoiceHeader.getID());
        execute(trans, sql.toString(), params.toArray());
    }

    // ------------------------------------------------------------------------------------------
    // single columns

    public void updateInvoiceHeaderStatus(Transaction trans, long invoiceHeaderID, long newStatusID) throws ServerArchipelException {
        execute(trans, "update INVOICEHEADER set STATUS_ID = ? where INVOICEHEADER_ID = ?", newStatusID, invoiceHeaderID);
    }

    public void updateCredited(Transaction trans, long invoiceHeaderID, int credited) throws ServerArchipelException {
        execute(trans, "update INVOICEHEADER set CREDITED = ? where INVOICEHEADER_ID = ?", credited, invoiceHeaderID);
    }

    public void updateEmailStatus(Transaction trans, long invoiceHeaderID, int emailStatus) throws ServerArchipelException {
        execute(trans, "update INVOICEHEADER set EMAILSTATUS = ? where INVOICEHEADER_ID = ?", emailStatus, invoiceHeaderID);
    }

    public void updateInvoiceCheckNumber(Transaction trans, long invoiceHeaderID, String checkNumber) throws ServerArchipelException {
        execute(trans, "update INVOICEHEADER set CHECKNUMBER = ? where INVOICEHEADER_ID = ?", checkNumber, invoiceHeaderID);
    }

    public void updateInvoiceHeaderRouteControl(Transaction trans, InvoiceHeader invoice, RouteControl newRouteControl, Stop stop) throws ServerArchipelException {
        execute(trans, "update INVOICEHEADER set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICEHEADER_ID = ?",
                newRouteControl == null ? null : Long.valueOf(newRouteControl.getID()), stop == null ? null : Long.valueOf(stop.getID()), invoice.getID());
        invoice.setRouteControl(newRouteControl);
        invoice.setStop(stop);
    }

    /** Unlinks the invoice from its route control, and from its stop too when withStop. */
    public void disconnectIHFromRC(Transaction trans, InvoiceHeader ih, boolean withStop) throws ServerArchipelException {
        if (withStop) {
            execute(trans, "update INVOICEHEADER set ROUTECONTROL_ID = null, STOP_ID = null where INVOICEHEADER_ID = ?", ih.getID());
            ih.setStop(null);
        } else {
            execute(trans, "update INVOICEHEADER set ROUTECONTROL_ID = null where INVOICEHEADER_ID = ?", ih.getID());
        }
        ih.setRouteControl(null);
    }

    public void cancelInvoiceHeader(Transaction trans, ArrayList invoices, long cancelledStatusID) throws ServerArchipelException {
        for (Object o : invoices) {
            execute(trans, "update INVOICEHEADER set STATUS_ID = ? where INVOICEHEADER_ID = ?", cancelledStatusID, ((PersistentObject) o).getID());
        }
    }

    public void updatePrintDate(Transaction trans, ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        for (Object o : invoiceHeaders) {
            long id = ((PersistentObject) o).getID();
            if (updateExternalRUN) {
                execute(trans, "update INVOICEHEADER set EXTERNALPRINTDATE = ? where INVOICEHEADER_ID = ?", today, id);
            } else {
                execute(trans, "update INVOICEHEADER set PRINTDATE = ? where INVOICEHEADER_ID = ?", today, id);
            }
        }
    }

    public void updateInvoicesForSettlementRejectReason(Transaction trans, ArrayList invoiceHeaders, int settlementRejectReason) throws ServerArchipelException {
        for (Object o : invoiceHeaders) {
            execute(trans, "update INVOICEHEADER set SETTLEMENTREJECTREASON = ? where INVOICEHEADER_ID = ?", settlementRejectReason, ((PersistentObject) o).getID());
        }
    }

    public void updateInvoiceHeadersForShowOnWeb(Transaction trans, ArrayList invoiceHeaders) throws ServerArchipelException {
        for (Object o : invoiceHeaders) {
            InvoiceHeader ih = (InvoiceHeader) o;
            execute(trans, "update INVOICEHEADER set SHOWONWEB = ? where INVOICEHEADER_ID = ?", ih.getShowOnWeb(), ih.getID());
        }
    }

    public void updateCostCenterHistInvDataStatus(Transaction trans, long invoiceHeaderID, long status) throws ServerArchipelException {
        execute(trans, "update INVOICEHEADER set COSTCENTERHISTINVDATASTATUS = ? where INVOICEHEADER_ID = ?", status, invoiceHeaderID);
    }

    // ------------------------------------------------------------------------------------------
    // look-ups

    public boolean existsInvoice(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID) > 0;
    }

    public InvoiceHeader getInvoiceHeaderByNumber(Transaction trans, long invoiceNumber) throws ServerArchipelException {
        ArrayList<InvoiceHeader> headers = loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = ? order by INVOICEHEADER_ID", invoiceNumber);
        return headers.isEmpty() ? null : headers.get(0);
    }

    public InvoiceHeader getDocumentHeaderByNumber(Transaction trans, long number, int documentType) throws ServerArchipelException {
        ArrayList<InvoiceHeader> headers = loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = ? order by INVOICEHEADER_ID",
                number, documentType);
        return headers.isEmpty() ? null : headers.get(0);
    }

    /** The number of invoices of the customer that carry this number. */
    public int checkInvoiceNumber(Transaction trans, long invoiceNumber, long customerID) throws ServerArchipelException {
        return (int) selectLong(trans, "select count(*) from INVOICEHEADER where INVOICENUMBER = ? and DELTOCUSTOMER_LINK_ID = ?", invoiceNumber, customerID);
    }

    public long getCustomerInvoiceByNumberAndType(Transaction trans, int invoiceType, long invoiceNumber) throws ServerArchipelException {
        return selectLong(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICETYPE = ? and INVOICENUMBER = ?", invoiceType, invoiceNumber);
    }

    public long getPayByCustomerFromInvoiceNumberAndType(Transaction trans, int invoiceType, long invoiceNumber) throws ServerArchipelException {
        return selectLong(trans, "select PAYBYCUSTOMER_LINK_ID from INVOICEHEADER where INVOICETYPE = ? and INVOICENUMBER = ?", invoiceType, invoiceNumber);
    }

    public long getInvoiceNumberForInvoiceHeaderID(Connection conn, long invoiceHeaderID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?");
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    public Date getInvoiceDateFromInvoiceLine(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        return selectDate(trans, "select IH.INVOICEDATE from INVOICEHEADER IH, INVOICELINE IL where IL.INVOICELINE_ID = ? and IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID",
                invoiceLineID);
    }

    public int getNextInvoiceLineNumber(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        return (int) selectLong(trans, "select nvl(max(LINENUMBER), 0) + 1 from INVOICELINE where INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    public Date getMinInvoiceDate(Transaction trans) throws ServerArchipelException {
        return selectDate(trans, "select min(INVOICEDATE) from INVOICEHEADER");
    }

    public Date getPaymentTermsDueDate(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        return selectDate(trans, "select PAYMENTTERMSDUEDATE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    /** The number of accounts-receivable transactions booked on the invoice. */
    public int checkARTransactionForInvoice(Transaction trans, long invoiceID) throws ServerArchipelException {
        return (int) selectLong(trans, "select count(*) from ARTRANSACTION where INVOICEHEADER_ID = ?", invoiceID);
    }

    /** Fills number, dates, customer, business unit and status of the header. */
    public void loadMinInfo(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, DELTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, "
                    + "STATUS_ID, INVOICETYPE from INVOICEHEADER where INVOICEHEADER_ID = ?");
            stmt.setLong(1, ih.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            ih.setInvoiceNumber(rs.getLong(1));
            ih.setInvoiceDate(rs.getDate(2));
            ih.setStartDate(rs.getDate(3));
            ih.setEndDate(rs.getDate(4));
            ih.setCustomer(new Customer(rs.getLong(5)));
            long buID = rs.getLong(6);
            ih.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(buID));
            long statusID = rs.getLong(7);
            ih.setStatus(rs.wasNull() ? null : new Status(statusID));
            ih.setInvoiceType(rs.getInt(8));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // ------------------------------------------------------------------------------------------
    // consolidated invoices

    public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(Transaction trans, long parentInvoiceID) throws ServerArchipelException {
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? order by INVOICEHEADER_ID", parentInvoiceID);
    }

    public ArrayList getChildsOfConsolidatedInvoice(Transaction trans, long parentInvoiceID) throws ServerArchipelException {
        return getChildrenForConsolidatedInvoices(trans, parentInvoiceID);
    }

    public long getNoOfCreditedChildrenForConsolidatedInvoices(Transaction trans, long parentInvoiceID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and CREDITED > 0", parentInvoiceID);
    }

    // ------------------------------------------------------------------------------------------
    // route controls and stops

    public ArrayList getInvoiceNumbersForRouteControls(Transaction trans, ArrayList routeControls) throws ServerArchipelException {
        ArrayList numbers = new ArrayList();
        if (routeControls == null || routeControls.isEmpty()) {
            return numbers;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(routeControls, params);
        numbers.addAll(selectIDs(trans, "select INVOICENUMBER from INVOICEHEADER where ROUTECONTROL_ID in " + in + " order by INVOICENUMBER", params.toArray()));
        return numbers;
    }

    public ArrayList getInvoiceNumbersForStop(Transaction trans, Stop stop) throws ServerArchipelException {
        return new ArrayList(selectIDs(trans, "select INVOICENUMBER from INVOICEHEADER where STOP_ID = ? order by INVOICENUMBER", stop.getID()));
    }

    public int getNumberOfInvoicesForRoutes(Transaction trans, ArrayList routeControlList) throws ServerArchipelException {
        if (routeControlList == null || routeControlList.isEmpty()) {
            return 0;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(routeControlList, params);
        return (int) selectLong(trans, "select count(*) from INVOICEHEADER where ROUTECONTROL_ID in " + in, params.toArray());
    }

    /** The invoices of the stop that are not cancelled. */
    public ArrayList getInvoicesForPDAStop(Transaction trans, Stop stop, long statusInvoiceCancelled) throws ServerArchipelException {
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where STOP_ID = ? and (STATUS_ID is null or STATUS_ID <> ?) order by INVOICENUMBER",
                stop.getID(), statusInvoiceCancelled);
    }

    /** Locks the invoice headers of the route control and their lines until the transaction ends. */
    public void lockInvoiceHeadersAndLines(Transaction trans, long routeControlID) throws ServerArchipelException {
        selectIDs(trans, "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? for update", routeControlID);
        selectIDs(trans, "select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ?) for update",
                routeControlID);
    }


    // ------------------------------------------------------------------------------------------
    // route control totals

    /** The invoices that are not cancelled (status IN/3) count for the route control's totals. */
    private static final String RC_TOTALS = "select nvl(C.PAYMENTMETHOD, 0), sum(nvl(IH.PREBILLAMOUNT, 0)), sum(nvl(IH.PAYTHISAMOUNT, 0)), "
            + "sum(nvl(IH.TOTALPLUSADJUSTMENT, 0)), sum(nvl(IH.TOTALMINUSADJUSTMENT, 0)), sum(nvl(IH.CASHCOLLECTED, 0)) "
            + "from INVOICEHEADER IH, CUSTOMER C where IH.ROUTECONTROL_ID = ? and C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
            + "and (IH.STATUS_ID is null or IH.STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '3')) "
            + "group by nvl(C.PAYMENTMETHOD, 0)";

    public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        return fillRouteControlTotalAmountsFromInvoiceHeader(trans.getConnection(), routeControl);
    }

    /**
     * Sets the route control's prebilled, pay-this and adjustment totals from its invoices: those of
     * cash-on-delivery customers (payment method 1) in the COD totals, those of charge customers
     * (payment method 2) in the charge totals; the cash collected over all of them.
     */
    public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Connection conn, RouteControl routeControl) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            routeControl.setTotalCodPreBilled(0);
            routeControl.setTotalCodPayThisAmnt(0);
            routeControl.setTotalCodPlusAdj(0);
            routeControl.setTotalCodMinusAdj(0);
            routeControl.setTotalChargePreBilled(0);
            routeControl.setTotalChargePayThisAmnt(0);
            routeControl.setTotalChargePlusAdj(0);
            routeControl.setTotalChargeMinusAdj(0);
            double cash = 0;
            stmt = conn.prepareStatement(RC_TOTALS);
            stmt.setLong(1, routeControl.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                int paymentMethod = rs.getInt(1);
                if (paymentMethod == 1) {
                    routeControl.setTotalCodPreBilled(rs.getDouble(2));
                    routeControl.setTotalCodPayThisAmnt(rs.getDouble(3));
                    routeControl.setTotalCodPlusAdj(rs.getDouble(4));
                    routeControl.setTotalCodMinusAdj(rs.getDouble(5));
                } else if (paymentMethod == 2) {
                    routeControl.setTotalChargePreBilled(rs.getDouble(2));
                    routeControl.setTotalChargePayThisAmnt(rs.getDouble(3));
                    routeControl.setTotalChargePlusAdj(rs.getDouble(4));
                    routeControl.setTotalChargeMinusAdj(rs.getDouble(5));
                }
                cash += rs.getDouble(6);
            }
            routeControl.setTotalCashCollected(cash);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControl;
    }

    /** Recomputes the totals of each route control and writes them to it. */
    public void updateRouteControlTotalAmountsFromInvoiceHeader(Transaction trans, ArrayList routeControls) throws ServerArchipelException {
        for (Object o : routeControls) {
            updateRCPrebillAndPayThisAmount(trans, ((PersistentObject) o).getID());
        }
    }

    /** Recomputes the prebilled, pay-this and adjustment totals of the route control from its invoices. */
    public void updateRCPrebillAndPayThisAmount(Transaction trans, long routeControlID) throws ServerArchipelException {
        RouteControl rc = fillRouteControlTotalAmountsFromInvoiceHeader(trans, new RouteControl(routeControlID));
        execute(trans, "update ROUTECONTROL set TOTALCODPREBILLED = ?, TOTALCODPAYTHISAMNT = ?, TOTALCODPLUSADJ = ?, TOTALCODMINUSADJ = ?, "
                + "TOTALCHARGEPREBILLED = ?, TOTALCHARGEPAYTHISAMNT = ?, TOTALCHARGEPLUSADJ = ?, TOTALCHARGEMINUSADJ = ?, TOTALCASHCOLLECTED = ? "
                + "where ROUTECONTROL_ID = ?", rc.getTotalCodPreBilled(), rc.getTotalCodPayThisAmnt(), rc.getTotalCodPlusAdj(), rc.getTotalCodMinusAdj(),
                rc.getTotalChargePreBilled(), rc.getTotalChargePayThisAmnt(), rc.getTotalChargePlusAdj(), rc.getTotalChargeMinusAdj(), rc.getTotalCashCollected(),
                routeControlID);
    }

    public void updateRCPrebillAndPayThisAmount(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        updateRCPrebillAndPayThisAmount(trans, routeControl.getID());
    }

    /** Recomputes the totals of the route controls of the invoices. */
    public void updateRCPrebillAndPayThisAmount(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        for (Long rcID : routeControlIDs(invoices)) {
            updateRCPrebillAndPayThisAmount(trans, rcID.longValue());
        }
    }

    /**
     * A route control left without invoices that count (not cancelled) is again marked as having
     * none generated.
     */
    public void resetRCInvoiceStatus(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        for (Long rcID : routeControlIDs(invoices)) {
            execute(trans, "update ROUTECONTROL set INVOICESGENERATED = 0 where ROUTECONTROL_ID = ? and not exists (select 1 from INVOICEHEADER IH "
                    + "where IH.ROUTECONTROL_ID = ? and (IH.STATUS_ID is null or IH.STATUS_ID not in "
                    + "(select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '3')))", rcID, rcID);
        }
    }

    private ArrayList<Long> routeControlIDs(ArrayList invoices) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Object o : invoices) {
            InvoiceHeader ih = (InvoiceHeader) o;
            if (ih.getRouteControl() != null && !ids.contains(Long.valueOf(ih.getRouteControl().getID()))) {
                ids.add(Long.valueOf(ih.getRouteControl().getID()));
            }
        }
        return ids;
    }

    /** Removes the invoices with their lines and client data. */
    public void remove(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        for (Object o : invoices) {
            long id = ((PersistentObject) o).getID();
            execute(trans, "delete from INVOICELINE where INVOICEHEADER_ID = ?", id);
            execute(trans, "delete from INVOICEHEADERCLIENT where INVOICEHEADER_ID = ?", id);
            remove(trans, id);
        }
    }

    /**
     * Undoes what generating the invoice marked on its delivery notes: their lines no longer carry
     * the invoice, and each note's invoice status follows its lines again.
     */
    public void cleanAdditionalInfo(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        ArrayList<Long> notes = selectIDs(trans, "select distinct PACKINGNOTE_ID from PACKINGNOTELINE where INVOICEHEADER_ID = ?", invoiceHeaderID);
        execute(trans, "update PACKINGNOTELINE set INVOICEHEADER_ID = null where INVOICEHEADER_ID = ?", invoiceHeaderID);
        for (Long noteID : notes) {
            execute(trans, "update PACKINGNOTE set INVOICESTATUS = (select case when count(PNL.INVOICEHEADER_ID) = 0 then 0 "
                    + "when count(PNL.INVOICEHEADER_ID) = count(PNL.PACKINGNOTELINE_ID) then 2 else 1 end "
                    + "from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?) where PACKINGNOTE_ID = ?", noteID, noteID);
        }
    }

    public void cleanAdditionalInfo(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        for (Object o : invoices) {
            cleanAdditionalInfo(trans, ((PersistentObject) o).getID());
        }
    }

    /** True when an invoice meets the criteria. */
    public boolean existsInvoice(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String where = getSQLWhere(sc);
            stmt = trans.getConnection().prepareStatement("select count(*) from INVOICEHEADER" + (where == null ? "" : " where " + where));
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /** Locks the invoice headers until the transaction ends. */
    public void lockInvoiceHeaders(Transaction trans, ArrayList<Long> invoiceHeaderIDs) throws ServerArchipelException {
        if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
            return;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(invoiceHeaderIDs, params);
        selectIDs(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID in " + in + " for update", params.toArray());
    }

    // ------------------------------------------------------------------------------------------
    // printing and settlement

    /** The invoices of the route controls, by stop number (ascending or descending) and number. */
    public ArrayList getInvoicesToPrintForRouteControls(Transaction trans, ArrayList routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
        if (routeControls == null || routeControls.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(routeControls, params);
        return loadHeaders(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH left outer join STOP S on S.STOP_ID = IH.STOP_ID "
                + "where IH.ROUTECONTROL_ID in " + in + " order by S.STOPNUMBER " + (orderByStopNrAsc ? "asc" : "desc") + ", IH.INVOICENUMBER",
                params.toArray());
    }

    /** The invoices that lines of the delivery notes were invoiced on. */
    public ArrayList getInvoicesToPrintForDeliveryNotes(Transaction trans, ArrayList deliveryNotes) throws ServerArchipelException {
        if (deliveryNotes == null || deliveryNotes.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(deliveryNotes, params);
        return loadHeaders(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.INVOICEHEADER_ID in (select PNL.INVOICEHEADER_ID "
                + "from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID in " + in + ") order by IH.INVOICENUMBER", params.toArray());
    }

    /** True when one of the invoices (keys, Long) is final (status IN/2). */
    public boolean existsInvoiceFinalized(Transaction trans, ArrayList invoiceHeaderIDs) throws ServerArchipelException {
        if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
            return false;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(invoiceHeaderIDs, params);
        return selectLong(trans, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID in " + in + " and STATUS_ID in (" + FINAL_STATUS + ")",
                params.toArray()) > 0;
    }

    /** True when invoices are paid by the customer for other customers. */
    public boolean checkInvoicesForPayByCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from INVOICEHEADER where PAYBYCUSTOMER_LINK_ID = ?", customerID) > 0;
    }

    /**
     * Writes what the settlement of the route set on the invoice: its status, the collection and
     * the cash collected, the check number, and the reject reason (-999: none).
     */
    public void updateInvoiceForCompleteSettlement(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException {
        execute(trans, "update INVOICEHEADER set STATUS_ID = ?, SETTLEMENTREJECTREASON = ?, CASHCOLLECTED = ?, CHECKNUMBER = ?, REALCOLLECTIONTYPE = ?, "
                + "PAYTHISAMOUNT = ? where INVOICEHEADER_ID = ?", invoice.getStatus() == null ? null : Long.valueOf(invoice.getStatus().getID()),
                invoice.getSettlementRejectReason() == -999 ? null : Integer.valueOf(invoice.getSettlementRejectReason()), invoice.getCashCollected(),
                invoice.getCheckNumber(), invoice.getRealCollectionType(), invoice.getPayThisAmount(), invoice.getID());
    }

    /**
     * The business unit that processed the invoice's lines (those of its children for a
     * consolidated invoice), for its accounts-receivable transaction: the customer's default unit
     * when it is one of them, else the one with the largest amount; null when no line names one.
     */
    public BusinessUnit getProcessBUForARTransaction(Transaction trans, long invoiceHeaderID, boolean consolidatedInvoice, long defaultBUID) throws ServerArchipelException {
        String headers = consolidatedInvoice ? "IL.INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ?)"
                : "IL.INVOICEHEADER_ID = ?";
        ArrayList<Long> units = selectIDs(trans, "select IL.PROCESSINGBUSINESSUNIT_ID from INVOICELINE IL where " + headers
                + " and IL.PROCESSINGBUSINESSUNIT_ID is not null group by IL.PROCESSINGBUSINESSUNIT_ID order by sum(abs(nvl(IL.AMOUNT, 0))) desc",
                invoiceHeaderID);
        if (units.isEmpty()) {
            return null;
        }
        return new BusinessUnit(units.contains(Long.valueOf(defaultBUID)) ? defaultBUID : units.get(0).longValue());
    }
}
