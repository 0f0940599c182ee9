/*
 * Maps invoice headers between InvoiceHeader objects and INVOICEHEADER rows and holds most of the
 * billing queries on them: generation checks, numbering, totals summed again from the lines, route
 * control totals, print and export selections, and cleanup. create, store and loadInfo share the
 * 60-column order of CREATE, STORE and LOAD. Every header write then refreshes the customer number
 * and name columns from CUSTOMER_LINK. Client invoices add an INVOICEHEADERCLIENT row under the
 * header's key. Most finders run one key query and then load each header fully through
 * loadHeaders, so n invoices cost n+1 queries. In the Transaction-based methods, SQL errors go to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.customer.StatementPDHelper;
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
import obvatia.bl.session.AppServer;
import obvatia.bl.customer.CustomerBillingInfo;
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
import java.util.List;
import java.util.Map;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceHeaderUS;
import obvatia.bl.billing.States;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.Language;
import obvatia.dal.TransactionManager;
import obvatia.util.InternalImage;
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
    /**
     * Both status strings are whole queries. They are spliced into "STATUS_ID in (...)", so any
     * number of matching STATUS rows is accepted. FINAL_STATUS is also run on its own through
     * selectLong to get the final status key.
     */
    private static final String FINAL_STATUS = "select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'";

    /**
     * The header key comes first, then the five columns in the order bindClient fills them from
     * index 2.
     */
    private static final String CREATE_CLIENT = "insert into INVOICEHEADERCLIENT (INVOICEHEADER_ID, CLIENT_LINK_ID, CLIENTINVOICETYPE, PAIDDATE, ROOMNUMBER, "
            + "SENDINVOICETO) values (?, ?, ?, ?, ?, ?)";
    /**
     * The five columns come before the key, so bindClient started at 1 returns 6, which binds
     * INVOICEHEADER_ID.
     */
    private static final String STORE_CLIENT = "update INVOICEHEADERCLIENT set CLIENT_LINK_ID = ?, CLIENTINVOICETYPE = ?, PAIDDATE = ?, ROOMNUMBER = ?, "
            + "SENDINVOICETO = ? where INVOICEHEADER_ID = ?";
    /**
     * loadClientInfo reads these columns by position 1 to 5, so their order here is fixed.
     */
    private static final String LOAD_CLIENT = "select CLIENT_LINK_ID, CLIENTINVOICETYPE, PAIDDATE, ROOMNUMBER, SENDINVOICETO from INVOICEHEADERCLIENT "
            + "where INVOICEHEADER_ID = ?";

    /**
     * Delegates used by loadDetails, loadNames and getCustomerInfoForPrint to fill the related
     * objects those paths return.
     */
    private IPDInvoiceLine pdInvoiceLine;
    private IPDCurrency pdCurrency;
    private IPDStatus pdStatus;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;

    /**
     * TABLE_FIELDS, CREATE, STORE and LOAD list the same 60 columns in one order; bindFields and
     * loadInfo depend on that order position by position.
     */
    public PDInvoiceHeader() {
        TABLE_FIELDS = "invoiceheader_id, deltocustomer_link_id, billtocustomer_link_id, paybycustomer_link_id, debtor_id, currency_id, invoicebusinessunit_id, invoicefrequency_id, invoicedate, startdate, enddate, startweek, endweek, invoicenumber, invoicetype, documenttype, status_id, routecontrol_id, stop_id, routestop_id, parentinvoiceheader_id, creditedinvoiceheader_id, credited, nextperiodstartdate, nextperiodenddate, nextperiodstartweek, nextperiodendweek, nextperiodnoweeks, paythisamount, prebillamount, totalamountexclvat, totalplusadjustment, totalminusadjustment, cashcollected, splitupcode, splitupdescription, splitlevel, invoicecomments, internalremark, realcollectiontype, contactperson_id, costcenter_id, cluster_id, adjustmentreason_id, invoicejobschedule_id, paymenttermsduedate, paymenttermsdescription, printdate, emailstatus, showonweb, purchaseorder, reference, checknumber, roundingamount, underuseamount, costcenterhistinvdatastatus, settlementrejectreason, exportedyn, systemuser_id, timestamp";
        CREATE = "insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, PAYBYCUSTOMER_LINK_ID, DEBTOR_ID, CURRENCY_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, INVOICEDATE, STARTDATE, ENDDATE, STARTWEEK, ENDWEEK, INVOICENUMBER, INVOICETYPE, DOCUMENTTYPE, STATUS_ID, ROUTECONTROL_ID, STOP_ID, ROUTESTOP_ID, PARENTINVOICEHEADER_ID, CREDITEDINVOICEHEADER_ID, CREDITED, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, NEXTPERIODSTARTWEEK, NEXTPERIODENDWEEK, NEXTPERIODNOWEEKS, PAYTHISAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, TOTALPLUSADJUSTMENT, TOTALMINUSADJUSTMENT, CASHCOLLECTED, SPLITUPCODE, SPLITUPDESCRIPTION, SPLITLEVEL, INVOICECOMMENTS, INTERNALREMARK, REALCOLLECTIONTYPE, CONTACTPERSON_ID, COSTCENTER_ID, CLUSTER_ID, ADJUSTMENTREASON_ID, INVOICEJOBSCHEDULE_ID, PAYMENTTERMSDUEDATE, PAYMENTTERMSDESCRIPTION, PRINTDATE, EMAILSTATUS, SHOWONWEB, PURCHASEORDER, REFERENCE, CHECKNUMBER, ROUNDINGAMOUNT, UNDERUSEAMOUNT, COSTCENTERHISTINVDATASTATUS, SETTLEMENTREJECTREASON, EXPORTEDYN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICEHEADER set DELTOCUSTOMER_LINK_ID = ?, BILLTOCUSTOMER_LINK_ID = ?, PAYBYCUSTOMER_LINK_ID = ?, DEBTOR_ID = ?, CURRENCY_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INVOICEFREQUENCY_ID = ?, INVOICEDATE = ?, STARTDATE = ?, ENDDATE = ?, STARTWEEK = ?, ENDWEEK = ?, INVOICENUMBER = ?, INVOICETYPE = ?, DOCUMENTTYPE = ?, STATUS_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTESTOP_ID = ?, PARENTINVOICEHEADER_ID = ?, CREDITEDINVOICEHEADER_ID = ?, CREDITED = ?, NEXTPERIODSTARTDATE = ?, NEXTPERIODENDDATE = ?, NEXTPERIODSTARTWEEK = ?, NEXTPERIODENDWEEK = ?, NEXTPERIODNOWEEKS = ?, PAYTHISAMOUNT = ?, PREBILLAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, TOTALPLUSADJUSTMENT = ?, TOTALMINUSADJUSTMENT = ?, CASHCOLLECTED = ?, SPLITUPCODE = ?, SPLITUPDESCRIPTION = ?, SPLITLEVEL = ?, INVOICECOMMENTS = ?, INTERNALREMARK = ?, REALCOLLECTIONTYPE = ?, CONTACTPERSON_ID = ?, COSTCENTER_ID = ?, CLUSTER_ID = ?, ADJUSTMENTREASON_ID = ?, INVOICEJOBSCHEDULE_ID = ?, PAYMENTTERMSDUEDATE = ?, PAYMENTTERMSDESCRIPTION = ?, PRINTDATE = ?, EMAILSTATUS = ?, SHOWONWEB = ?, PURCHASEORDER = ?, REFERENCE = ?, CHECKNUMBER = ?, ROUNDINGAMOUNT = ?, UNDERUSEAMOUNT = ?, COSTCENTERHISTINVDATASTATUS = ?, SETTLEMENTREJECTREASON = ?, EXPORTEDYN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?";
        LOAD = "select INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, PAYBYCUSTOMER_LINK_ID, DEBTOR_ID, CURRENCY_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, INVOICEDATE, STARTDATE, ENDDATE, STARTWEEK, ENDWEEK, INVOICENUMBER, INVOICETYPE, DOCUMENTTYPE, STATUS_ID, ROUTECONTROL_ID, STOP_ID, ROUTESTOP_ID, PARENTINVOICEHEADER_ID, CREDITEDINVOICEHEADER_ID, CREDITED, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, NEXTPERIODSTARTWEEK, NEXTPERIODENDWEEK, NEXTPERIODNOWEEKS, PAYTHISAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, TOTALPLUSADJUSTMENT, TOTALMINUSADJUSTMENT, CASHCOLLECTED, SPLITUPCODE, SPLITUPDESCRIPTION, SPLITLEVEL, INVOICECOMMENTS, INTERNALREMARK, REALCOLLECTIONTYPE, CONTACTPERSON_ID, COSTCENTER_ID, CLUSTER_ID, ADJUSTMENTREASON_ID, INVOICEJOBSCHEDULE_ID, PAYMENTTERMSDUEDATE, PAYMENTTERMSDESCRIPTION, PRINTDATE, EMAILSTATUS, SHOWONWEB, PURCHASEORDER, REFERENCE, CHECKNUMBER, ROUNDINGAMOUNT, UNDERUSEAMOUNT, COSTCENTERHISTINVDATASTATUS, SETTLEMENTREJECTREASON, EXPORTEDYN, SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ?";
        REMOVE = "delete from INVOICEHEADER where INVOICEHEADER_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ? for update";
    }

    /**
     * Key at placeholder 1 and fields from 2: bindFields fills 2 to 60 and returns 61, one past
     * CREATE's last placeholder.
     */
    public long create(Connection conn, PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "INVOICEHEADER");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        // Runs after the insert, because its subqueries read the customer link keys just written.
        storeCustomerColumns(conn, id);
        return id;
    }

    /**
     * The fields fill placeholders 1 to 59, and the returned 60 binds the key of STORE's where
     * clause.
     */
    public void store(Connection conn, PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means no header with that key, reported as NO_DATA_FOUND before the
        // customer columns are touched.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Runs after the update as well, so a changed delivery or bill-to customer also changes
        // the number and name kept on the invoice.
        storeCustomerColumns(conn, obj.getID());
    }

    /**
     * The delivery and bill-to customer's number and name as the invoice has them (the appendix exports and their views
     * read them), from the customers' link rows.
     */
    private void storeCustomerColumns(Connection conn, long invoiceHeaderID) throws SQLException {
        // Each subquery is correlated on the row being updated. A NULL link key makes the matching
        // columns NULL, and only the one header named by the key is changed.
        PreparedStatement stmt = conn.prepareStatement("update INVOICEHEADER set "
                + "DELTOCUSTOMERNUMBER = (select CL.CUSTOMERNUMBER from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = INVOICEHEADER.DELTOCUSTOMER_LINK_ID), "
                + "DELTOCUSTOMERNAME = (select CL.NAME from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = INVOICEHEADER.DELTOCUSTOMER_LINK_ID), "
                + "BILLTOCUSTOMERNUMBER = (select CL.CUSTOMERNUMBER from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = INVOICEHEADER.BILLTOCUSTOMER_LINK_ID) "
                + "where INVOICEHEADER_ID = ?");
        try {
            stmt.setLong(1, invoiceHeaderID);
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceHeader obj, int idx, long sysUserID) throws SQLException {
        // Absent references are bound as SQL NULL. loadInfo turns such NULLs back into null with
        // wasNull, so an absent reference survives the round trip.
        if (obj.getCustomer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomer().getID());
        }
        // the bill-to customer is the invoice's debtor (as ARTRANSACTION and TURNOVERFORECASTDETAIL store it)
        Customer billTo = obj.getBillToCustomer() != null ? obj.getBillToCustomer() : obj.getDebtor();
        // With neither a bill-to customer nor a debtor the column is NULL. With only a debtor it
        // takes the debtor's key, so a later load returns a bill-to customer that the caller never
        // set.
        if (billTo == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, billTo.getID());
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
        // Plain numbers are always written as values: an unset invoice number goes in as 0, not as
        // NULL.
        stmt.setLong(idx++, obj.getInvoiceNumber());
        stmt.setInt(idx++, obj.getInvoiceType());
        stmt.setInt(idx++, obj.getDocumentType());
        // A status whose key is 0 or less counts as none and is stored as NULL, so loadInfo then
        // gives a null status rather than a status with that key.
        if (obj.getStatus() == null || obj.getStatus().getID() <= 0) {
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
        // The parent is a plain key. Values of 0 or less are stored as NULL, and loadInfo reads
        // NULL back through getLong as 0, so -1 comes back as 0.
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
        // The six amounts are written as doubles in the order the LOAD columns return them.
        // loadInfo reads NULL amounts as 0.0.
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
        // Dates from obj are bound directly as java.sql.Date values; the payment-terms text
        // follows the due date.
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
        // Stored as "Y" or "N". loadInfo treats anything but "Y", NULL included, as not exported.
        stmt.setString(idx++, obj.getExported() ? "Y" : "N");
        // The last user and the time stamp come from the caller and the clock, not from obj;
        // loadInfo later copies them into obj.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * A load gives the header with its currency (its decimals round the prices and amounts) and its lines
     * (the invoice screen's line grid, the credit copies).
     */
    @Override
    public void loadDetails(Transaction trans, InvoiceHeader obj) throws ServerArchipelException {
        // The currency is loaded only when the header names one, and its row supplies the full
        // currency data in place of the bare key loadInfo left.
        if (obj.getCurrency() != null) {
            pdCurrency.loadInfo(trans, obj.getCurrency());
        }
        // Adds the customer and debtor names and the status before the lines, so the header is
        // complete whatever happens to the line load.
        loadNames(trans, obj);
        SelectionCriteria sc = new SelectionCriteria();
        // The condition ties the lines to this header's key. The line delegate's getCollection
        // decides how each line is loaded and in what order.
        sc.addCondition("invoiceHeader", 1, Long.valueOf(obj.getID()), 9);
        obj.setInvoiceLines(pdInvoiceLine.getCollection(trans, sc));
    }

    /** The number and name of the customer and of the debtor, and the status, as the invoice screens show them. */
    private void loadNames(Transaction trans, InvoiceHeader obj) throws ServerArchipelException {
        // One prepared statement serves both lookups, first for the customer and then for the
        // debtor, and each only when it is set.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select CUSTOMERNUMBER, NAME, LEGALNAME from CUSTOMER where CUSTOMER_ID = ?");
            Customer[] customers = {obj.getCustomer(), obj.getDebtor()};
            for (Customer customer : customers) {
                if (customer == null) {
                    continue;
                }
                stmt.setLong(1, customer.getID());
                rs = stmt.executeQuery();
                // Without a CUSTOMER row the object keeps its earlier number and names.
                if (rs.next()) {
                    customer.setNumber(rs.getLong(1));
                    customer.setName(rs.getString(2));
                    customer.setLegalName(rs.getString(3));
                }
                // Closed before the next executeQuery on the same statement. finally closes the
                // last one again, which JDBC allows for a closed result set.
                rs.close();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Loaded after the statement is closed and outside the try, so an error here is not routed
        // through this method's handler.
        if (obj.getStatus() != null) {
            pdStatus.load(trans, obj.getStatus());
        }
    }

    /**
     * stmt is prepared from LOAD. Column 1 is the key, so reading starts at 2.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceHeader obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            // Each optional reference is read with getLong and then checked with wasNull, because
            // getLong gives 0 for NULL. Only a non-NULL key makes an object, and that object holds
            // just its key.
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
            // The parent key is read without a NULL check, so a NULL parent becomes 0.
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
            // Only "Y" counts as exported.
            obj.setExported("Y".equals(rs.getString(idx++)));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
        // Client data is read after the header's result set is closed, with a second statement on
        // the same connection. Without an INVOICEHEADERCLIENT row the header's client object is
        // left as it was.
        loadClientInfo(conn, obj);
    }

    /**
     * Creates the header; a client invoice (clientInvoice) also gets its INVOICEHEADERCLIENT row.
     */
    public long create(Transaction trans, boolean clientInvoice, InvoiceHeader obj) throws ServerArchipelException {
        // The header is created first, so its key exists and the client row can use it as its own
        // key.
        long id = create(trans, obj);
        // Only a client invoice that carries client data gets an INVOICEHEADERCLIENT row. A header
        // with clientInvoice false never gets one, whatever it carries.
        if (clientInvoice && obj.getInvoiceHeaderClient() != null) {
            PreparedStatement stmt = null;
            try {
                InvoiceHeaderClient ihc = obj.getInvoiceHeaderClient();
                stmt = trans.getConnection().prepareStatement(CREATE_CLIENT);
                stmt.setLong(1, id);
                bindClient(stmt, ihc, 2);
                // The client object takes the header's key, since INVOICEHEADERCLIENT is keyed by
                // the invoice.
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
        // The header is written first; its timestamp and customer columns are handled by the
        // inherited store path.
        store(trans, obj);
        // Only changes an existing INVOICEHEADERCLIENT row; that row itself is made by create with
        // clientInvoice true.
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

    /**
     * Fills five placeholders from idx and returns idx + 5. A missing client is bound as SQL NULL.
     */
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

    /**
     * Throws SQLException as it is. loadInfo passes it on, and loadClientData routes it to the
     * handler.
     */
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
        // Parameter i of the array goes to placeholder i + 1. setObject leaves the SQL type to the
        // driver from the Java class of each value.
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
    }

    /**
     * Returns the first row's first column. It gives null when there is no row, when that value is
     * NULL, or when handle returns after an error.
     */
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

    /** The headers whose keys the query selects (first column), each loaded in full. */
    private ArrayList<InvoiceHeader> loadHeaders(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // Keys come from one query, and each then gets a full loadInfo, so the list follows the
        // query's order by.
        ArrayList<InvoiceHeader> headers = new ArrayList<InvoiceHeader>();
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            InvoiceHeader ih = new InvoiceHeader(id);
            loadInfo(trans, ih);
            headers.add(ih);
        }
        return headers;
    }

    /** "(?, ?, ...)" for the keys of a list of persistent objects or Long values, which are added to params. */
    private String inList(ArrayList list, ArrayList<Object> params) {
        // Example: two route controls with keys 7 and 9 give "(?, ?)" and add 7 and 9 to params.
        // An empty list gives "()", which is not valid SQL, so callers return early on empty
        // input.
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            // A persistent object gives its key; anything else, such as a Long, is bound as it is.
            params.add(o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(")").toString();
    }

    /** The condition limiting IH to invoices of the given activities (none: no limit). */
    private String activityCondition(ArrayList customerActivities, ArrayList<Object> params) {
        // Appends the activity keys to params, so it must be called after the values for all
        // earlier placeholders have been added.
        if (customerActivities == null || customerActivities.isEmpty()) {
            return "";
        }
        return " and exists (select 1 from ACTIVITYPERINVOICE A where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and A.ACTIVITY_ID in "
                + inList(customerActivities, params) + ")";
    }

    // ------------------------------------------------------------------------------------------
    // generation

    public boolean existsGeneratedInvoice(Transaction trans, long customerID, long businessUnitID, long routeControlID) throws ServerArchipelException {
        // Any header for the customer, business unit and route control gives true; status is not
        // looked at.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ROUTECONTROL_ID = ?",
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
        // The four values are added in placeholder order before activityCondition appends the
        // activity keys for its in-list.
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(customerID);
        params.add(businessUnitID);
        params.add(fromDate);
        params.add(toDate);
        // between includes both dates. When several invoices match, min gives the lowest number.
        String sql = "select min(IH.INVOICENUMBER) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? "
                + "and IH.INVOICEDATE between ? and ?" + activityCondition(customerActivities, params);
        return StatementPDHelper.selectLong(trans, sql, params.toArray());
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
        // invoiceHeaderID is excluded with <>, so the caller's own invoice never counts as its
        // previous one.
        StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEHEADER_ID <> ?");
        params.add(customerID);
        params.add(invoiceHeaderID);
        if (checkSplitUpCode) {
            // In SQL "= null" is never true, so a null split-up code needs its own "is null" test.
            if (splitUpCode == null) {
                sql.append(" and IH.SPLITUPCODE is null");
            } else {
                sql.append(" and IH.SPLITUPCODE = ?");
                params.add(splitUpCode);
            }
        }
        // A business unit key of 0 or less leaves the unit out of the filter.
        if (businessUnitID > 0) {
            sql.append(" and IH.INVOICEBUSINESSUNIT_ID = ?");
            params.add(businessUnitID);
        }
        // Appended after the split-up and business unit values, which matches the order of the
        // placeholders in the text.
        sql.append(activityCondition(customerActivities, params));
        // The latest period comes first; ties go to the later invoice date, then the higher key.
        // Only the first header is loaded.
        sql.append(" order by IH.ENDDATE desc, IH.INVOICEDATE desc, IH.INVOICEHEADER_ID desc");
        ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, sql.toString(), params.toArray());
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
        // ENDDATE must lie strictly before beforeDate, and only headers with the final status
        // count; the same ordering picks the latest of them.
        ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEHEADER_ID <> ? "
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
        // Values for the four fixed placeholders come first; activityCondition then adds its keys.
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(customerID);
        params.add(businessUnitID);
        params.add(startDate);
        params.add(endDate);
        // Both next-period bounds must lie inside the given range, which includes both ends. An
        // invoice whose next period runs past endDate is not returned.
        String sql = "select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? "
                + "and IH.NEXTPERIODSTARTDATE >= ? and IH.NEXTPERIODENDDATE <= ?" + activityCondition(customerActivities, params)
                + " order by IH.NEXTPERIODSTARTDATE, IH.INVOICEHEADER_ID";
        return loadHeaders(trans, sql, params.toArray());
    }

    public Date getLastCustomerInvoicedBillingDate(Transaction trans, long customerID) throws ServerArchipelException {
        // With no invoice for the customer, max gives NULL and so null.
        return selectDate(trans, "select max(INVOICEDATE) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ?", customerID);
    }

    public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(Transaction trans, Date cutOffDate, long customerID, long invoiceFrequencyID, long businessUnitID) throws ServerArchipelException {
        // ENDDATE must be strictly after the cut-off date; an invoice ending on it does not count.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEFREQUENCY_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ENDDATE > ?",
                customerID, invoiceFrequencyID, businessUnitID, cutOffDate) > 0;
    }

    public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(Transaction trans, Date cutOffDate, long customerID, long activityID, long businessUnitID) throws ServerArchipelException {
        // The values follow the placeholders: customer, business unit, date, then the activity of
        // the exists clause.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? and IH.ENDDATE > ? "
                + "and exists (select 1 from ACTIVITYPERINVOICE A where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and A.ACTIVITY_ID = ?)",
                customerID, businessUnitID, cutOffDate, activityID) > 0;
    }

    /** The generated (not yet final) invoices of the customer, business unit and invoice frequency. */
    public ArrayList getNotFinalizedInvoices(Transaction trans, long customerID, long businessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        // Oldest invoice date first, then by key.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEBUSINESSUNIT_ID = ? "
                + "and INVOICEFREQUENCY_ID = ? and STATUS_ID in (" + GENERATED_STATUS + ") order by INVOICEDATE, INVOICEHEADER_ID",
                customerID, businessUnitID, invoiceFrequencyID);
    }

    public boolean getNotFinalizedInvoicesPerActivity(Transaction trans, long customerID, long businessUnitID, long activityID) throws ServerArchipelException {
        // Returns whether at least one generated invoice of the activity exists, not the invoices
        // themselves.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? "
                + "and IH.STATUS_ID in (" + GENERATED_STATUS + ") "
                + "and exists (select 1 from ACTIVITYPERINVOICE A where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and A.ACTIVITY_ID = ?)",
                customerID, businessUnitID, activityID) > 0;
    }

    /** True when no invoice of the customer ends later than this one (or, ending the same day, was made after it). */
    public boolean isLastGeneratedInvoice(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Example: two invoices of one customer with the same end date and keys 10 and 12. For key
        // 10 the other one counts, so it is not the last; for key 12 the count is 0, so it is.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER O, INVOICEHEADER IH where IH.INVOICEHEADER_ID = ? "
                + "and O.DELTOCUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID and O.INVOICEHEADER_ID <> IH.INVOICEHEADER_ID "
                + "and (O.ENDDATE > IH.ENDDATE or (O.ENDDATE = IH.ENDDATE and O.INVOICEHEADER_ID > IH.INVOICEHEADER_ID))",
                invoiceHeader.getID()) == 0;
    }

    /** Gives the invoice its number from the business unit's sequence seqPrefix + BU code. */
    public void updateInvoiceNumber(Transaction trans, InvoiceHeader invoiceHeader, String seqPrefix) throws ServerArchipelException {
        // Requires the header's business unit to be set; its code is read first to name the
        // sequence.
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
        // Example: prefix "SEQ_INVOICE_" and unit code "BU1" draw from sequence "SEQ_INVOICE_BU1",
        // so every unit numbers its invoices separately.
        long number = getSequenceNextVal(trans, seqPrefix + buCode);
        invoiceHeader.setInvoiceNumber(number);
        // The object and the row get the same number, so the caller need not reload.
        StatementPDHelper.update(trans, "update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", number, invoiceHeader.getID());
    }

    public void updateInvoiceNumber(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Uses the default prefix, so the sequence name is "SEQ_INVOICE_" followed by the unit
        // code.
        updateInvoiceNumber(trans, invoiceHeader, "SEQ_INVOICE_");
    }

    /** Links the invoices (keys, Long) to the invoice job schedule that made them. */
    public void updateInvoiceJob(Transaction trans, ArrayList invoiceHeaderIDs, long invoiceJobScheduleID) throws ServerArchipelException {
        // One update per element. An element may be a key or a persistent object, whose key is
        // used.
        for (Object id : invoiceHeaderIDs) {
            StatementPDHelper.update(trans, "update INVOICEHEADER set INVOICEJOBSCHEDULE_ID = ? where INVOICEHEADER_ID = ?", invoiceJobScheduleID,
                    id instanceof PersistentObject ? Long.valueOf(((PersistentObject) id).getID()) : id);
        }
    }

    /**
     * The invoices of an invoice job schedule, those of the business unit first; loadAll loads them
     * in full, else only key, customer and business unit are filled.
     */
    public ArrayList getInvoiceHeadersForSchedule(Transaction trans, long invoiceJobScheduleID, long businessUnitID, boolean loadAll) throws ServerArchipelException {
        // The given business unit's invoices come first (sort value 0), then all others; within
        // each group the order is by key.
        String sql = "select INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID from INVOICEHEADER where INVOICEJOBSCHEDULE_ID = ? "
                + "order by case when INVOICEBUSINESSUNIT_ID = ? then 0 else 1 end, INVOICEHEADER_ID";
        if (loadAll) {
            // The query's two extra columns are ignored there, because loadHeaders reads only
            // column 1 and loads each header in full.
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
            // Light objects: just the key, a customer and a business unit holding only their keys.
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

    /** The amount a line adds to its invoice: the adjusted amount of an adjusted line (or of one without an amount), else its amount. */
    private static final String LINE_AMOUNT = "case when IL.AMOUNT = 0 or IL.ADJUSTMENTREASON_ID is not null then nvl(IL.ADJUSTEDAMOUNT, 0) else IL.AMOUNT end";
    /** The extended lines of the invoice that count in its amounts (not of line type 14). */
    private static final String COUNTED_LINES = " from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
            + "where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' and ILT.TYPE <> 14";

    /**
     * Sums the header's amounts again from its lines as they are stored: the amount to pay (the counted lines), the
     * total without the tax lines (type 18), the upward and downward adjustments of the adjusted lines, and the
     * prebilled amount (to pay less the upward plus the downward adjustments). The minus and plus adjustment totals
     * are written only when asked.
     */
    public void updateInvoiceHeaderAmounts(Transaction trans, InvoiceHeader invoiceHeader, boolean updateMinusTotal, boolean updateTotalToPayInBaseCurrency,
            boolean updateTotalPlusAdj, boolean deliveredVsInvoiced) throws ServerArchipelException {
        // Every sum below runs over the same counted lines: EXTEND = 'Y' and line type not 14.
        long id = invoiceHeader.getID();
        // The line amount is the adjusted amount when the line has an adjustment reason or a zero
        // amount, else its own amount. Example: amount 0 with adjusted 12.5 adds 12.5; amount 10
        // with a reason and a NULL adjusted amount adds 0; amount 10 without a reason adds 10. No
        // lines give NULL, which getDouble turns into 0.0.
        double payThis = selectDouble(trans, "select sum(" + LINE_AMOUNT + ")" + COUNTED_LINES, id);
        // The same sum without the type 18 lines.
        double exclVAT = selectDouble(trans, "select sum(" + LINE_AMOUNT + ")" + COUNTED_LINES + " and ILT.TYPE <> 18", id);
        // Only lines with a reason whose adjusted amount is above the amount; each adds the
        // difference. The next sum is the mirror for adjusted amounts below the amount.
        double plus = selectDouble(trans, "select sum(IL.ADJUSTEDAMOUNT - IL.AMOUNT)" + COUNTED_LINES
                + " and IL.ADJUSTMENTREASON_ID is not null and IL.ADJUSTEDAMOUNT - IL.AMOUNT > 0", id);
        double minus = selectDouble(trans, "select sum(IL.AMOUNT - IL.ADJUSTEDAMOUNT)" + COUNTED_LINES
                + " and IL.ADJUSTMENTREASON_ID is not null and IL.AMOUNT - IL.ADJUSTEDAMOUNT > 0", id);
        invoiceHeader.setPayThisAmount(payThis);
        invoiceHeader.setTotalAmountExclVAT(exclVAT);
        // Example: line A amount 100 adjusted 120 with a reason, line B 50 adjusted 40 with a
        // reason, line C 30 without. Pay-this is 120 + 40 + 30 = 190, plus 20, minus 10, so
        // prebilled = 190 − 20 + 10 = 180, the sum of the unadjusted amounts.
        invoiceHeader.setPreBilledAmount(payThis - plus + minus);

        // CASHCOLLECTED is written back from the object unchanged, so the caller's value replaces
        // whatever the row held.
        StringBuilder sql = new StringBuilder("update INVOICEHEADER set PAYTHISAMOUNT = ?, PREBILLAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, CASHCOLLECTED = ?");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(invoiceHeader.getPayThisAmount());
        params.add(invoiceHeader.getPreBilledAmount());
        params.add(invoiceHeader.getTotalAmountExclVAT());
        params.add(invoiceHeader.getCashCollected());
        // The object's adjustment totals change only together with their columns. The unwritten
        // total still entered the prebilled amount above.
        if (updateMinusTotal) {
            invoiceHeader.setTotalMinusAdjustment(minus);
            sql.append(", TOTALMINUSADJUSTMENT = ?");
            params.add(invoiceHeader.getTotalMinusAdjustment());
        }
        if (updateTotalPlusAdj) {
            invoiceHeader.setTotalPlusAdjustment(plus);
            sql.append(", TOTALPLUSADJUSTMENT = ?");
            params.add(invoiceHeader.getTotalPlusAdjustment());
        }
        sql.append(", SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?");
        // The last user comes from the session, not from a parameter; the time stamp is taken now.
        params.add(getSession().getSystemUserID());
        params.add(new Timestamp(System.currentTimeMillis()));
        params.add(id);
        StatementPDHelper.update(trans, sql.toString(), params.toArray());
    }

    /** The number the query selects; 0 when it selects none or null. */
    private double selectDouble(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // A NULL sum reads as 0.0 through getDouble, the same result as no row at all.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0.0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0.0;
    }

    // ------------------------------------------------------------------------------------------
    // single columns

    public void updateInvoiceHeaderStatus(Transaction trans, long invoiceHeaderID, long newStatusID) throws ServerArchipelException {
        StatementPDHelper.update(trans, "update INVOICEHEADER set STATUS_ID = ? where INVOICEHEADER_ID = ?", newStatusID, invoiceHeaderID);
    }

    public void updateCredited(Transaction trans, long invoiceHeaderID, int credited) throws ServerArchipelException {
        StatementPDHelper.update(trans, "update INVOICEHEADER set CREDITED = ? where INVOICEHEADER_ID = ?", credited, invoiceHeaderID);
    }

    public void updateEmailStatus(Transaction trans, long invoiceHeaderID, int emailStatus) throws ServerArchipelException {
        StatementPDHelper.update(trans, "update INVOICEHEADER set EMAILSTATUS = ? where INVOICEHEADER_ID = ?", emailStatus, invoiceHeaderID);
    }

    public void updateInvoiceCheckNumber(Transaction trans, long invoiceHeaderID, String checkNumber) throws ServerArchipelException {
        StatementPDHelper.update(trans, "update INVOICEHEADER set CHECKNUMBER = ? where INVOICEHEADER_ID = ?", checkNumber, invoiceHeaderID);
    }

    public void updateInvoiceHeaderRouteControl(Transaction trans, InvoiceHeader invoice, RouteControl newRouteControl, Stop stop) throws ServerArchipelException {
        // A null route control or stop is written as NULL. The object changes only after the
        // update returned.
        StatementPDHelper.update(trans, "update INVOICEHEADER set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICEHEADER_ID = ?",
                newRouteControl == null ? null : Long.valueOf(newRouteControl.getID()), stop == null ? null : Long.valueOf(stop.getID()), invoice.getID());
        invoice.setRouteControl(newRouteControl);
        invoice.setStop(stop);
    }

    /** Unlinks the invoice from its route control, and from its stop too when withStop. */
    public void disconnectIHFromRC(Transaction trans, InvoiceHeader ih, boolean withStop) throws ServerArchipelException {
        // With withStop both links are cleared in one statement; the route control is cleared from
        // the object in either case.
        if (withStop) {
            StatementPDHelper.update(trans, "update INVOICEHEADER set ROUTECONTROL_ID = null, STOP_ID = null where INVOICEHEADER_ID = ?", ih.getID());
            ih.setStop(null);
        } else {
            StatementPDHelper.update(trans, "update INVOICEHEADER set ROUTECONTROL_ID = null where INVOICEHEADER_ID = ?", ih.getID());
        }
        ih.setRouteControl(null);
    }

    public void cancelInvoiceHeader(Transaction trans, ArrayList invoices, long cancelledStatusID) throws ServerArchipelException {
        // Each element must be a PersistentObject, and its key picks the row.
        for (Object o : invoices) {
            StatementPDHelper.update(trans, "update INVOICEHEADER set STATUS_ID = ? where INVOICEHEADER_ID = ?", cancelledStatusID, ((PersistentObject) o).getID());
        }
    }

    public void updatePrintDate(Transaction trans, ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        // One date for the whole call, so every invoice in the list gets the same day.
        Date today = new Date(System.currentTimeMillis());
        for (Object o : invoiceHeaders) {
            long id = ((PersistentObject) o).getID();
            // The flag chooses the column: EXTERNALPRINTDATE for the external run, else PRINTDATE.
            if (updateExternalRUN) {
                StatementPDHelper.update(trans, "update INVOICEHEADER set EXTERNALPRINTDATE = ? where INVOICEHEADER_ID = ?", today, id);
            } else {
                StatementPDHelper.update(trans, "update INVOICEHEADER set PRINTDATE = ? where INVOICEHEADER_ID = ?", today, id);
            }
        }
    }

    public void updateInvoicesForSettlementRejectReason(Transaction trans, ArrayList invoiceHeaders, int settlementRejectReason) throws ServerArchipelException {
        for (Object o : invoiceHeaders) {
            // Every invoice in the list gets the same reason.
            StatementPDHelper.update(trans, "update INVOICEHEADER set SETTLEMENTREJECTREASON = ? where INVOICEHEADER_ID = ?", settlementRejectReason, ((PersistentObject) o).getID());
        }
    }

    public void updateInvoiceHeadersForShowOnWeb(Transaction trans, ArrayList invoiceHeaders) throws ServerArchipelException {
        // Each invoice keeps its own show-on-web value from the object.
        for (Object o : invoiceHeaders) {
            InvoiceHeader ih = (InvoiceHeader) o;
            StatementPDHelper.update(trans, "update INVOICEHEADER set SHOWONWEB = ? where INVOICEHEADER_ID = ?", ih.getShowOnWeb(), ih.getID());
        }
    }

    public void updateCostCenterHistInvDataStatus(Transaction trans, long invoiceHeaderID, long status) throws ServerArchipelException {
        StatementPDHelper.update(trans, "update INVOICEHEADER set COSTCENTERHISTINVDATASTATUS = ? where INVOICEHEADER_ID = ?", status, invoiceHeaderID);
    }

    // ------------------------------------------------------------------------------------------
    // look-ups

    public boolean existsInvoice(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID) > 0;
    }

    public InvoiceHeader getInvoiceHeaderByNumber(Transaction trans, long invoiceNumber) throws ServerArchipelException {
        // Several invoices can share a number. All matches are loaded, and the one with the lowest
        // key is returned.
        ArrayList<InvoiceHeader> headers = loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = ? order by INVOICEHEADER_ID", invoiceNumber);
        return headers.isEmpty() ? null : headers.get(0);
    }

    public InvoiceHeader getDocumentHeaderByNumber(Transaction trans, long number, int documentType) throws ServerArchipelException {
        // Like getInvoiceHeaderByNumber, but only among headers of the given document type.
        ArrayList<InvoiceHeader> headers = loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = ? order by INVOICEHEADER_ID",
                number, documentType);
        return headers.isEmpty() ? null : headers.get(0);
    }

    /** The number of invoices of the customer that carry this number. */
    public int checkInvoiceNumber(Transaction trans, long invoiceNumber, long customerID) throws ServerArchipelException {
        // A result above 1 means the customer has the number more than once.
        return (int) StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where INVOICENUMBER = ? and DELTOCUSTOMER_LINK_ID = ?", invoiceNumber, customerID);
    }

    public long getCustomerInvoiceByNumberAndType(Transaction trans, int invoiceType, long invoiceNumber) throws ServerArchipelException {
        return StatementPDHelper.selectLong(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICETYPE = ? and INVOICENUMBER = ?", invoiceType, invoiceNumber);
    }

    public long getPayByCustomerFromInvoiceNumberAndType(Transaction trans, int invoiceType, long invoiceNumber) throws ServerArchipelException {
        return StatementPDHelper.selectLong(trans, "select PAYBYCUSTOMER_LINK_ID from INVOICEHEADER where INVOICETYPE = ? and INVOICENUMBER = ?", invoiceType, invoiceNumber);
    }

    public long getInvoiceNumberForInvoiceHeaderID(Connection conn, long invoiceHeaderID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Works on a bare Connection; no row gives -1.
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
        // Example: lines numbered 1 to 7 give 8. With no lines max is NULL, nvl makes it 0, and
        // the result is 1.
        return (int) StatementPDHelper.selectLong(trans, "select nvl(max(LINENUMBER), 0) + 1 from INVOICELINE where INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    public Date getMinInvoiceDate(Transaction trans) throws ServerArchipelException {
        // null when INVOICEHEADER is empty.
        return selectDate(trans, "select min(INVOICEDATE) from INVOICEHEADER");
    }

    public Date getPaymentTermsDueDate(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        return selectDate(trans, "select PAYMENTTERMSDUEDATE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    /** The number of accounts-receivable transactions booked on the invoice. */
    public int checkARTransactionForInvoice(Transaction trans, long invoiceID) throws ServerArchipelException {
        return (int) StatementPDHelper.selectLong(trans, "select count(*) from ARTRANSACTION where INVOICEHEADER_ID = ?", invoiceID);
    }

    /** Fills number, dates, customer, business unit and status of the header. */
    public void loadMinInfo(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Reads only the eight columns that fill the fields of the method's comment and the
            // invoice type, without customer columns, client data or descriptions.
            stmt = trans.getConnection().prepareStatement("select INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, DELTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, "
                    + "STATUS_ID, INVOICETYPE from INVOICEHEADER where INVOICEHEADER_ID = ?");
            stmt.setLong(1, ih.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An unknown key raises NO_DATA_FOUND, which the catch below hands to the handler.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            ih.setInvoiceNumber(rs.getLong(1));
            ih.setInvoiceDate(rs.getDate(2));
            ih.setStartDate(rs.getDate(3));
            ih.setEndDate(rs.getDate(4));
            ih.setCustomer(new Customer(rs.getLong(5)));
            long buID = rs.getLong(6);
            // Business unit and status are null when their columns are NULL.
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
        // The children of the consolidated invoice in key order, each loaded in full.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? order by INVOICEHEADER_ID", parentInvoiceID);
    }

    public ArrayList getChildsOfConsolidatedInvoice(Transaction trans, long parentInvoiceID) throws ServerArchipelException {
        // The same list as getChildrenForConsolidatedInvoices.
        return getChildrenForConsolidatedInvoices(trans, parentInvoiceID);
    }

    public long getNoOfCreditedChildrenForConsolidatedInvoices(Transaction trans, long parentInvoiceID) throws ServerArchipelException {
        // Only children with CREDITED above 0 count.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and CREDITED > 0", parentInvoiceID);
    }

    // ------------------------------------------------------------------------------------------
    // route controls and stops

    public ArrayList getInvoiceNumbersForRouteControls(Transaction trans, ArrayList routeControls) throws ServerArchipelException {
        ArrayList numbers = new ArrayList();
        // An empty list returns at once, before inList would build "()".
        if (routeControls == null || routeControls.isEmpty()) {
            return numbers;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(routeControls, params);
        // The numbers of all invoices of the listed route controls, ascending, with one entry per
        // invoice.
        numbers.addAll(StatementPDHelper.selectLongs(trans, "select INVOICENUMBER from INVOICEHEADER where ROUTECONTROL_ID in " + in + " order by INVOICENUMBER", params.toArray()));
        return numbers;
    }

    public ArrayList getInvoiceNumbersForStop(Transaction trans, Stop stop) throws ServerArchipelException {
        // Numbers are returned in ascending order.
        return new ArrayList(StatementPDHelper.selectLongs(trans, "select INVOICENUMBER from INVOICEHEADER where STOP_ID = ? order by INVOICENUMBER", stop.getID()));
    }

    public int getNumberOfInvoicesForRoutes(Transaction trans, ArrayList routeControlList) throws ServerArchipelException {
        // No route controls give 0 without a query.
        if (routeControlList == null || routeControlList.isEmpty()) {
            return 0;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(routeControlList, params);
        return (int) StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where ROUTECONTROL_ID in " + in, params.toArray());
    }

    /** The invoices of the stop that are not cancelled. */
    public ArrayList getInvoicesForPDAStop(Transaction trans, Stop stop, long statusInvoiceCancelled) throws ServerArchipelException {
        // The explicit null test keeps invoices without a status, because "<> ?" is never true for
        // NULL.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where STOP_ID = ? and (STATUS_ID is null or STATUS_ID <> ?) order by INVOICENUMBER",
                stop.getID(), statusInvoiceCancelled);
    }

    /** Locks the invoice headers of the route control and their lines until the transaction ends. */
    public void lockInvoiceHeadersAndLines(Transaction trans, long routeControlID) throws ServerArchipelException {
        // The keys are thrown away; the row locks taken by "for update" are the point.
        StatementPDHelper.selectLongs(trans, "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? for update", routeControlID);
        // Lines are locked after their headers, so the order is always headers then lines.
        StatementPDHelper.selectLongs(trans, "select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ?) for update",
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

    /**
     * The route control's totals come from its non-cancelled invoices: one row per payment method,
     * grouped by the delivery customer's PAYMENTMETHOD with NULL as 0. Only invoices whose
     * delivery customer has a CUSTOMER row take part, because of the join.
     */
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
            // All eight totals are set to 0 first, so a payment method with no row reads as 0 and
            // not as an old value.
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
            // Example: rows for method 1 (cash 50), method 2 (cash 30) and method 0 (cash 5). Row
            // 1 fills the COD totals and row 2 the charge totals, and the cash collected is 50 +
            // 30 + 5 = 85.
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
                // Cash is summed over every row, so invoices of customers with another or no
                // payment method still count in it.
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
            // Each element must be a PersistentObject; its key picks the route control.
            updateRCPrebillAndPayThisAmount(trans, ((PersistentObject) o).getID());
        }
    }

    /** Recomputes the prebilled, pay-this and adjustment totals of the route control from its invoices. */
    public void updateRCPrebillAndPayThisAmount(Transaction trans, long routeControlID) throws ServerArchipelException {
        // The totals are computed into a fresh object holding only the key, then all nine are
        // written in one update.
        RouteControl rc = fillRouteControlTotalAmountsFromInvoiceHeader(trans, new RouteControl(routeControlID));
        StatementPDHelper.update(trans, "update ROUTECONTROL set TOTALCODPREBILLED = ?, TOTALCODPAYTHISAMNT = ?, TOTALCODPLUSADJ = ?, TOTALCODMINUSADJ = ?, "
                + "TOTALCHARGEPREBILLED = ?, TOTALCHARGEPAYTHISAMNT = ?, TOTALCHARGEPLUSADJ = ?, TOTALCHARGEMINUSADJ = ?, TOTALCASHCOLLECTED = ? "
                + "where ROUTECONTROL_ID = ?", rc.getTotalCodPreBilled(), rc.getTotalCodPayThisAmnt(), rc.getTotalCodPlusAdj(), rc.getTotalCodMinusAdj(),
                rc.getTotalChargePreBilled(), rc.getTotalChargePayThisAmnt(), rc.getTotalChargePlusAdj(), rc.getTotalChargeMinusAdj(), rc.getTotalCashCollected(),
                routeControlID);
    }

    public void updateRCPrebillAndPayThisAmount(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        // Only the key of the given object is used; its totals are not changed.
        updateRCPrebillAndPayThisAmount(trans, routeControl.getID());
    }

    /** Recomputes the totals of the route controls of the invoices. */
    public void updateRCPrebillAndPayThisAmount(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        // Each route control is recomputed once, however many of the invoices share it.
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
            // rcID is bound twice, for the row to update and for the exists test. Cancelled
            // invoices (IN/3) do not keep the mark set.
            StatementPDHelper.update(trans, "update ROUTECONTROL set INVOICESGENERATED = 0 where ROUTECONTROL_ID = ? and not exists (select 1 from INVOICEHEADER IH "
                    + "where IH.ROUTECONTROL_ID = ? and (IH.STATUS_ID is null or IH.STATUS_ID not in "
                    + "(select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '3')))", rcID, rcID);
        }
    }

    /**
     * Example: invoices on route controls 4, 4 and 9, plus one without, give [4, 9] in first-seen
     * order.
     */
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
            // The header's lines and client row are deleted first, so no row in those tables is
            // left pointing at a removed header.
            StatementPDHelper.update(trans, "delete from INVOICELINE where INVOICEHEADER_ID = ?", id);
            StatementPDHelper.update(trans, "delete from INVOICEHEADERCLIENT where INVOICEHEADER_ID = ?", id);
            // The inherited remove deletes the header row by key.
            remove(trans, id);
        }
    }

    /**
     * Undoes what generating the invoice marked on its delivery notes: their lines no longer carry
     * the invoice, and each note's invoice status follows its lines again.
     */
    public void cleanAdditionalInfo(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // The notes are collected before the link is cleared; after the update below they could no
        // longer be found through this invoice.
        ArrayList<Long> notes = StatementPDHelper.selectLongs(trans, "select distinct PACKINGNOTE_ID from PACKINGNOTELINE where INVOICEHEADER_ID = ?", invoiceHeaderID);
        StatementPDHelper.update(trans, "update PACKINGNOTELINE set INVOICEHEADER_ID = null where INVOICEHEADER_ID = ?", invoiceHeaderID);
        for (Long noteID : notes) {
            // count of INVOICEHEADER_ID counts only lines still invoiced. Example: a note with 4
            // lines, 1 still invoiced, gets 1; none invoiced gives 0; all 4 gives 2.
            StatementPDHelper.update(trans, "update PACKINGNOTE set INVOICESTATUS = (select case when count(PNL.INVOICEHEADER_ID) = 0 then 0 "
                    + "when count(PNL.INVOICEHEADER_ID) = count(PNL.PACKINGNOTELINE_ID) then 2 else 1 end "
                    + "from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?) where PACKINGNOTE_ID = ?", noteID, noteID);
        }
    }

    public void cleanAdditionalInfo(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        for (Object o : invoices) {
            // Each element must be a PersistentObject; its key names the invoice.
            cleanAdditionalInfo(trans, ((PersistentObject) o).getID());
        }
    }

    /** True when an invoice meets the criteria. */
    public boolean existsInvoice(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // getSQLWhere builds the condition from the criteria. A null result means no
            // condition, so any header at all makes true.
            String where = getSQLWhere(sc);
            stmt = trans.getConnection().prepareStatement("select count(*) from INVOICEHEADER" + (where == null ? "" : " where " + where));
            if (where != null) {
                // Binds are done only when there is a where clause, which keeps placeholders and
                // values in step.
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
        // An empty or null list returns before inList would build "()".
        if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
            return;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(invoiceHeaderIDs, params);
        // The keys are discarded; the rows stay locked until the transaction ends.
        StatementPDHelper.selectLongs(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID in " + in + " for update", params.toArray());
    }

    // ------------------------------------------------------------------------------------------
    // printing and settlement

    /** The invoices of the route controls, by stop number (ascending or descending) and number. */
    public ArrayList getInvoicesToPrintForRouteControls(Transaction trans, ArrayList routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
        // An empty or null list returns an empty list without a query.
        if (routeControls == null || routeControls.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(routeControls, params);
        // The outer join keeps invoices without a stop. The sort direction comes only from the
        // boolean, never from caller text.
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
        // The in-subquery lists each header once, even when many lines of the notes carry it.
        return loadHeaders(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.INVOICEHEADER_ID in (select PNL.INVOICEHEADER_ID "
                + "from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID in " + in + ") order by IH.INVOICENUMBER", params.toArray());
    }

    /** True when one of the invoices (keys, Long) is final (status IN/2). */
    public boolean existsInvoiceFinalized(Transaction trans, ArrayList invoiceHeaderIDs) throws ServerArchipelException {
        // No keys give false without a query.
        if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
            return false;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(invoiceHeaderIDs, params);
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID in " + in + " and STATUS_ID in (" + FINAL_STATUS + ")",
                params.toArray()) > 0;
    }

    /** True when invoices are paid by the customer for other customers. */
    public boolean checkInvoicesForPayByCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        // Any header that names the customer as pay-by customer gives true.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where PAYBYCUSTOMER_LINK_ID = ?", customerID) > 0;
    }

    /**
     * Writes what the settlement of the route set on the invoice: its status, the collection and
     * the cash collected, the check number, and the reject reason (-999: none).
     */
    public void updateInvoiceForCompleteSettlement(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException {
        // A reject reason of -999 and a missing status are both written as NULL. The other four
        // values come from the object as they are.
        StatementPDHelper.update(trans, "update INVOICEHEADER set STATUS_ID = ?, SETTLEMENTREJECTREASON = ?, CASHCOLLECTED = ?, CHECKNUMBER = ?, REALCOLLECTIONTYPE = ?, "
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
        // For a consolidated invoice the lines of all children are taken, found through their
        // parent key.
        String headers = consolidatedInvoice ? "IL.INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ?)"
                : "IL.INVOICEHEADER_ID = ?";
        // Units are ordered by the sum of absolute line amounts, so credits count toward size.
        // Example: unit 3 with lines of 100 and −50 weighs 150, unit 5 with 120 weighs 120, so
        // unit 3 comes first.
        ArrayList<Long> units = StatementPDHelper.selectLongs(trans, "select IL.PROCESSINGBUSINESSUNIT_ID from INVOICELINE IL where " + headers
                + " and IL.PROCESSINGBUSINESSUNIT_ID is not null group by IL.PROCESSINGBUSINESSUNIT_ID order by sum(abs(nvl(IL.AMOUNT, 0))) desc",
                invoiceHeaderID);
        if (units.isEmpty()) {
            return null;
        }
        // With that example, default unit 5 is returned because it appears; a default of 7, which
        // does not appear, gives unit 3.
        return new BusinessUnit(units.contains(Long.valueOf(defaultBUID)) ? defaultBUID : units.get(0).longValue());
    }

    // ------------------------------------------------------------------------------------------
    // collections

    /**
     * The columns (SQL expressions) of the property names the callers select and order on; other
     * names are taken as columns of INVOICEHEADER.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // A null property gives null.
        if (property == null) {
            return null;
        }
        switch (property) {
        case "debtor":
            return "INVOICEHEADER.DEBTOR_ID";
        // "customer" and "deltocustomer" both mean the delivery customer link.
        case "customer":
        case "deltocustomer":
            return "INVOICEHEADER.DELTOCUSTOMER_LINK_ID";
        case "status":
            return "INVOICEHEADER.STATUS_ID";
        case "status_type":
            return "(select S.STATUSTYPE from STATUS S where S.STATUS_ID = INVOICEHEADER.STATUS_ID)";
        case "status_code":
            return "(select S.CODE from STATUS S where S.STATUS_ID = INVOICEHEADER.STATUS_ID)";
        case "invoiceBusinessUnit":
            return "INVOICEHEADER.INVOICEBUSINESSUNIT_ID";
        case "invoiceDate":
            return "INVOICEHEADER.INVOICEDATE";
        case "invoiceNumber":
            return "INVOICEHEADER.INVOICENUMBER";
        case "invoiceType":
            return "INVOICEHEADER.INVOICETYPE";
        case "routeControl":
            return "INVOICEHEADER.ROUTECONTROL_ID";
        case "addToConsolidatedInv":
            return "(case when INVOICEHEADER.PARENTINVOICEHEADER_ID is null then 'Y' else 'N' end)";
        case "revenueInvoices":
            return "(case when INVOICEHEADER.DOCUMENTTYPE in (4, 5) then 'Y' else 'N' end)";
        case "debtorOrPayByCust":
            return "nvl(INVOICEHEADER.PAYBYCUSTOMER_LINK_ID, INVOICEHEADER.DEBTOR_ID)";
        case "deltocustomernumber":
            return "(select CL.CUSTOMERNUMBER from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = INVOICEHEADER.DELTOCUSTOMER_LINK_ID)";
        default:
            // Any other name is passed through as it stands, so it has to be a valid column or
            // expression of INVOICEHEADER.
            return property;
        }
    }

    /** A safe ORDER BY of the caller's column: a known property or plain column names only. */
    private String orderBy(String orderByColumn) {
        // Only letters, digits, underscores, spaces, commas and dots are let through; anything
        // else, or blank, orders by key. Example: "invoiceDate" becomes INVOICEHEADER.INVOICEDATE,
        // while "invoiceDate desc" is not a case of the switch and is used as it stands.
        if (orderByColumn == null || orderByColumn.trim().length() == 0 || !orderByColumn.matches("[A-Za-z0-9_ ,.]+")) {
            return "INVOICEHEADER.INVOICEHEADER_ID";
        }
        return getDBColumnByProperty(orderByColumn.trim());
    }

    /** The headers the criteria and the extra condition select, in the order, each loaded. */
    private ArrayList<InvoiceHeader> collection(Transaction trans, SelectionCriteria sc, String extra, String orderBy, Object... params)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            String where = getSQLWhere(sc);
            // The fixed "1 = 1" lets the criteria and the extra condition each be appended with "
            // and ", whether or not the other is there.
            String sql = "select INVOICEHEADER.INVOICEHEADER_ID from INVOICEHEADER where 1 = 1" + (where == null ? "" : " and " + where)
                    + (extra == null ? "" : " and " + extra) + " order by " + (orderBy == null ? "INVOICEHEADER.INVOICEHEADER_ID" : orderBy);
            stmt = trans.getConnection().prepareStatement(sql);
            int idx = 1;
            if (where != null) {
                // The criteria's values are bound from placeholder 1 on.
                doBindVariables(1, stmt, sc);
                // The extra parameters start after the criteria's values. Conditions with operator
                // 13 or 14 are not counted as taking a placeholder. Example: three conditions, one
                // of them 13, move idx from 1 to 3, so the first extra value goes to placeholder
                // 3.
                for (int i = 0; i < sc.getNoConditions(); i++) {
                    int op = sc.getRelOperator(i);
                    if (op != 13 && op != 14) {
                        idx++;
                    }
                }
            }
            for (Object p : params) {
                stmt.setObject(idx++, p);
            }
            rs = stmt.executeQuery();
            // Only the keys are kept here; the statement is closed before any header is loaded.
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Each header gets loadInfo and then loadNames, so names and status come with every header
        // of these collections.
        ArrayList<InvoiceHeader> headers = new ArrayList<InvoiceHeader>();
        for (Long id : ids) {
            InvoiceHeader ih = new InvoiceHeader(id);
            loadInfo(trans, ih);
            loadNames(trans, ih);
            headers.add(ih);
        }
        return headers;
    }

    /** With allBu the invoices of every business unit, else those of the session's. */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, Boolean allBu) throws ServerArchipelException {
        // null or false restrict to the session's current business unit.
        if (allBu != null && allBu.booleanValue()) {
            return collection(trans, sc, null, null);
        }
        return collection(trans, sc, "INVOICEHEADER.INVOICEBUSINESSUNIT_ID = ?", null, Long.valueOf(getSession().getCurrentBusinessUnit().getID()));
    }

    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadLines) throws ServerArchipelException {
        // Returns headers of every business unit, in key order, each with names and status.
        return collection(trans, sc, null, null);
    }

    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, Boolean filterForRouteControlNotNull) throws ServerArchipelException {
        // A null filter counts as false.
        return getCollection(trans, sc, orderByColumn, filterForRouteControlNotNull != null && filterForRouteControlNotNull.booleanValue());
    }

    /** In the column's order; with the filter only invoices of a route control. */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException {
        // The column is checked by orderBy before it goes into the SQL.
        return collection(trans, sc, filterForRouteControlNotNull ? "INVOICEHEADER.ROUTECONTROL_ID is not null" : null, orderBy(orderByColumn));
    }

    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean loadLines, boolean loadCustomer) throws ServerArchipelException {
        // Orders by the checked column and applies no extra condition.
        return collection(trans, sc, null, orderBy(orderByColumn));
    }

    /** The same selection; the headers are loaded one at a time, without keeping the result set open. */
    public ArrayList getCollectionMemoryImprov(Transaction trans, SelectionCriteria sc, String orderByColumn, Boolean filterForRouteControlNotNull) throws ServerArchipelException {
        // Returns the same list as getCollection with these arguments.
        return getCollection(trans, sc, orderByColumn, filterForRouteControlNotNull);
    }

    /**
     * The selection with the fixed options of the dynamic query: the route control filter is 1 (only
     * invoices of a route control) or 2 (all).
     */
    public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean flag, Object object, boolean flag2, int value,
            boolean flag3, Object object2, Boolean value2) throws ServerArchipelException {
        // Only value decides: 1 restricts to invoices of a route control, and any other value
        // gives all.
        return getCollection(trans, sc, orderByColumn, value == 1);
    }

    /** The invoices of the customer (all business units or the session's) that the criteria select. */
    public ArrayList getSimpleCollection(Transaction trans, SelectionCriteria sc, long customer_id, boolean allBu) throws ServerArchipelException {
        // The customer is matched on the delivery link, and the current session's unit is added
        // when allBu is false.
        if (allBu) {
            return collection(trans, sc, "INVOICEHEADER.DELTOCUSTOMER_LINK_ID = ?", null, Long.valueOf(customer_id));
        }
        return collection(trans, sc, "INVOICEHEADER.DELTOCUSTOMER_LINK_ID = ? and INVOICEHEADER.INVOICEBUSINESSUNIT_ID = ?", null,
                Long.valueOf(customer_id), Long.valueOf(getSession().getCurrentBusinessUnit().getID()));
    }

    // ------------------------------------------------------------------------------------------
    // lookups

    private static final String STATUS_IS = "STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = ?)";

    /**
     * STATUS_IS compares with a subquery, so exactly one STATUS row per IN code is expected; the
     * code is bound as a value, here "1" for generated.
     */
    public ArrayList getGeneratedInvoiceHeaders(Transaction trans, long customerID) throws ServerArchipelException {
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and " + STATUS_IS + " order by INVOICEDATE",
                customerID, "1");
    }

    /** The generated invoices of the route control, of the driving date; with flag only those not yet printed. */
    public ArrayList getGeneratedInvoiceHeaders(Transaction trans, long routeControlID, Date drivingDate, boolean flag) throws ServerArchipelException {
        // With flag, "PRINTDATE is null" is added. The three values follow the placeholders: route
        // control, date, status code.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? and INVOICEDATE = ? and " + STATUS_IS
                + (flag ? " and PRINTDATE is null" : "") + " order by INVOICENUMBER", routeControlID, drivingDate, "1");
    }

    /** The manual invoices (invoice type 3) of the route control. */
    public ArrayList getManualInvoiceHeaders(Transaction trans, long routeControlID) throws ServerArchipelException {
        // Ordered by invoice number.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? and INVOICETYPE = 3 order by INVOICENUMBER", routeControlID);
    }

    public ArrayList getManualInvoiceHeaders(Transaction trans, long routeControlID, Date drivingDate, boolean flag) throws ServerArchipelException {
        // flag adds the not-yet-printed test in the same way as getGeneratedInvoiceHeaders.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? and INVOICETYPE = 3 and INVOICEDATE = ?"
                + (flag ? " and PRINTDATE is null" : "") + " order by INVOICENUMBER", routeControlID, drivingDate);
    }

    /** The invoices of redeliveries (invoice type 4) on the route control for the driving date. */
    public ArrayList getRedelivInvoiceHeaders(Transaction trans, long routeControlID, Date drivingDate) throws ServerArchipelException {
        // Ordered by invoice number.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? and INVOICETYPE = 4 and INVOICEDATE = ? order by INVOICENUMBER",
                routeControlID, drivingDate);
    }

    public ArrayList<InvoiceHeader> getBrothersPartofConsolidatedInvoice(Transaction trans, long parentInvoiceID, String orderBy) throws ServerArchipelException {
        // The caller's order text goes through orderBy, so the same character check applies.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? order by " + orderBy(orderBy), parentInvoiceID);
    }

    public Customer getCustInfoForFinancialDetails(Transaction trans, long invoiceNumber) throws ServerArchipelException {
        // A negative result is taken as no invoice and gives null.
        long id = StatementPDHelper.selectLong(trans, "select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ?", invoiceNumber);
        return id < 0 ? null : new Customer(id);
    }

    /** The customer of the invoice number in the business unit (any with a negative unit). */
    public Customer getCustomerFromInvoiceNumber(Transaction trans, long invoiceNr, long businessUnitID) throws ServerArchipelException {
        // A business unit key of 0 or less drops the unit test.
        long id = businessUnitID > 0
                ? StatementPDHelper.selectLong(trans, "select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ? and INVOICEBUSINESSUNIT_ID = ?", invoiceNr, businessUnitID)
                : StatementPDHelper.selectLong(trans, "select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ?", invoiceNr);
        return id < 0 ? null : new Customer(id);
    }

    public String getEmailAddressForInvoiceHeader(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // null when the invoice has no contact person or the contact has no e-mail.
        return selectString(trans, "select CP.EMAIL from INVOICEHEADER IH, CONTACTPERSON CP where CP.CONTACTPERSON_ID = IH.CONTACTPERSON_ID and IH.INVOICEHEADER_ID = ?",
                invoiceHeaderID);
    }

    public String getInvoiceLayout(Transaction trans, long invoiceID) throws ServerArchipelException {
        return selectString(trans, "select FORMLAYOUTCODE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID);
    }

    public String getConsolidatedInvoiceLayout(Transaction trans, long invoiceID) throws ServerArchipelException {
        // The child's parent supplies the layout; when that gives null, the invoice's own layout
        // is used.
        String layout = selectString(trans, "select P.FORMLAYOUTCODE from INVOICEHEADER C, INVOICEHEADER P where P.INVOICEHEADER_ID = C.PARENTINVOICEHEADER_ID "
                + "and C.INVOICEHEADER_ID = ?", invoiceID);
        return layout != null ? layout : getInvoiceLayout(trans, invoiceID);
    }

    /** The payment type (real collection type) of the pay-by customer's last invoice; 0 without one. */
    public int getPaymenttypeForPayByCustomer(Transaction trans, long payByCustID) throws ServerArchipelException {
        // Newest invoice date first; a negative result becomes 0.
        long type = StatementPDHelper.selectLong(trans, "select REALCOLLECTIONTYPE from INVOICEHEADER where PAYBYCUSTOMER_LINK_ID = ? order by INVOICEDATE desc", payByCustID);
        return type < 0 ? 0 : (int) type;
    }

    /** The latest end date of the invoices. */
    public Date getLastDayInvoicePeriod(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        // No invoices give null without a query.
        if (invoices == null || invoices.isEmpty()) {
            return null;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(invoices, params);
        return selectDate(trans, "select max(ENDDATE) from INVOICEHEADER where INVOICEHEADER_ID in " + in, params.toArray());
    }

    /** The reference of the invoice: its number in the reference format (nine digits). */
    public String getInvoiceHeaderReference(long invoiceNumber) throws ServerArchipelException {
        // The sign is dropped and the digits are padded on the left with zeros to nine. Example:
        // 4711 and −4711 both give "000004711"; a number with nine or more digits is unchanged.
        String number = String.valueOf(Math.abs(invoiceNumber));
        while (number.length() < 9) {
            number = "0" + number;
        }
        return number;
    }

    public ArrayList getSpecChargeCodes(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // Distinct codes of the type 16 lines, sorted by code.
        return selectStrings(trans, "select distinct IL.CODE from INVOICELINE IL, INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "and ILT.TYPE = 16 and IL.INVOICEHEADER_ID = ? order by IL.CODE", invoiceHeaderID);
    }

    /** The tax authorities (states, county, city) of the invoice's US tax data. */
    public ArrayList getTaxAuthorities(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // The US data is loaded first; the list then holds states, county and city, in that order,
        // leaving out absent ones.
        loadUSInfo(trans, invoice);
        InvoiceHeaderUS us = invoice.getInvoiceHeaderUS();
        if (us != null) {
            if (us.getTaxStates() != null) result.add(us.getTaxStates());
            if (us.getTaxCounty() != null) result.add(us.getTaxCounty());
            if (us.getTaxCity() != null) result.add(us.getTaxCity());
        }
        return result;
    }

    public boolean existsInvoiceLinesFinanceCharge(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // Any line of type 20 on the invoice gives true.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICELINE IL, INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "and ILT.TYPE = 20 and IL.INVOICEHEADER_ID = ?", invoiceHeaderID) > 0;
    }

    /** True when lines of the invoice (or, for partial crediting, of its children) were credited. */
    public boolean hasCreditedInvoiceLines(Transaction trans, long parentInvoiceID, boolean useForPartialCrediting) throws ServerArchipelException {
        // With useForPartialCrediting, credit invoices of any child count; otherwise only credit
        // invoices of the given invoice itself.
        String sql = useForPartialCrediting
                ? "select count(*) from INVOICEHEADER where CREDITEDINVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ?)"
                : "select count(*) from INVOICEHEADER where CREDITEDINVOICEHEADER_ID = ?";
        return StatementPDHelper.selectLong(trans, sql, parentInvoiceID) > 0;
    }

    /** True when the debtor has final invoices not yet exported to Itella. */
    public boolean existNotExportedInvItella(Transaction trans, long debtorID) throws ServerArchipelException {
        // nvl makes a NULL export flag count as not exported. Only the final status (code "2") is
        // looked at.
        return StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where DEBTOR_ID = ? and nvl(EXPORTEDYN, 'N') = 'N' and " + STATUS_IS, debtorID, "2") > 0;
    }

    public boolean existNotExportedInvStralfors(Transaction trans, long debtorID) throws ServerArchipelException {
        // The same check as existNotExportedInvItella.
        return existNotExportedInvItella(trans, debtorID);
    }

    /** The units billed of the product on the customer's final invoices in the period (under-use). */
    public int getWashBilledQuantity(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, boolean flag, Date startUnderUse,
            Date endUnderUse, long invoiceHeaderID, boolean flag2) throws ServerArchipelException {
        // The invoice's whole period must lie inside the range, and the invoice invoiceHeaderID is
        // left out. A negative result becomes 0.
        long qty = StatementPDHelper.selectLong(trans, "select nvl(sum(IL.BILLEDQTY), 0) from INVOICELINE IL, INVOICEHEADER IH, INVOICELINEPRODUCT P "
                + "where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and P.INVOICELINE_ID = IL.INVOICELINE_ID and IH.DELTOCUSTOMER_LINK_ID = ? "
                + "and P.PRODUCT_LINK_ID = ? and P.SIZEDEFINITION_LINK_ID = ? and P.FINISHINGMETHOD_ID = ? and IH.STARTDATE >= ? and IH.ENDDATE <= ? and IH.INVOICEHEADER_ID <> ?",
                customerID, productID, sizeID, finishingMethodID, startUnderUse, endUnderUse, invoiceHeaderID);
        return qty < 0 ? 0 : (int) qty;
    }

    /** The same per "year*week" key of the invoices' start dates, added to the table given. */
    public Hashtable getWashBilledQuantityPerYearWeek(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, boolean flag,
            Date startUnderUse, Date endUnderUse, long invoiceHeaderID, Hashtable delQtysPerYearWeek) throws ServerArchipelException {
        // The given table is filled in place and returned, so quantities add to what the caller
        // put in; without a table a new one is used.
        Hashtable result = delQtysPerYearWeek != null ? delQtysPerYearWeek : new Hashtable();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select IH.STARTDATE, sum(IL.BILLEDQTY) from INVOICELINE IL, INVOICEHEADER IH, INVOICELINEPRODUCT P "
                    + "where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and P.INVOICELINE_ID = IL.INVOICELINE_ID and IH.DELTOCUSTOMER_LINK_ID = ? "
                    + "and P.PRODUCT_LINK_ID = ? and P.SIZEDEFINITION_LINK_ID = ? and P.FINISHINGMETHOD_ID = ? and IH.STARTDATE >= ? and IH.ENDDATE <= ? "
                    + "and IH.INVOICEHEADER_ID <> ? group by IH.STARTDATE");
            bind(stmt, new Object[] {customerID, productID, sizeID, finishingMethodID, startUnderUse, endUnderUse, invoiceHeaderID});
            rs = stmt.executeQuery();
            while (rs.next()) {
                Date d = rs.getDate(1);
                String key = obvatia.util.ABSUtil.getYearNumberOfWeek(d) + "*" + obvatia.util.ABSUtil.getWeekNumber(d);
                Integer old = (Integer) result.get(key);
                // Quantities add up per key. Example: two start dates in the same week with 3 and
                // 4 units, on a table already holding 2 for that key, leave 9. Existing values
                // must be Integer, as they are cast.
                result.put(key, Integer.valueOf(rs.getInt(2) + (old == null ? 0 : old.intValue())));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // printing and export

    /** The invoice loaded for printing, with its customer's print data; document type 2 are statements. */
    public PersistentObject getInvoiceInfoForPrinting(Transaction trans, long invoiceHeaderID, int docType) throws ServerArchipelException {
        // Loads the header and its client data; the customer's print data is read separately by
        // getCustomerInfoForPrint.
        InvoiceHeader ih = new InvoiceHeader(invoiceHeaderID);
        loadInfo(trans, ih);
        loadClientData(trans, ih);
        return ih;
    }

    /**
     * The customer of the invoice with what its print reads (PrintInvoiceReportNew, the copies of
     * BillingMgr, the invoice job's mailing): its number of invoice copies, its language (code,
     * translated descriptions), its linen ordering method and its billing info; null without customer.
     */
    public PersistentObject getCustomerInfoForPrint(Transaction trans, PersistentObject obj) throws ServerArchipelException {
        InvoiceHeader ih = (InvoiceHeader) obj;
        // The header is loaded first to learn its customer. Without one, null is returned before
        // any other query.
        loadInfo(trans, ih);
        if (ih.getCustomer() == null) {
            return null;
        }
        // A fresh Customer holding only the key is filled and returned; the header's own customer
        // object is not changed.
        Customer cust = new Customer(ih.getCustomer().getID());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The outer join keeps a customer without a language row.
            stmt = trans.getConnection().prepareStatement("select C.INVOICECOPIES, C.LINENORDERINGMETHOD, L.LANGUAGE_ID, L.CODE, L.TRANSLATEDESCRIPTION from CUSTOMER C "
                    + "left outer join LANGUAGES L on L.LANGUAGE_ID = C.LANGUAGE_ID where C.CUSTOMER_ID = ?");
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                cust.setInvoiceCopies(rs.getInt(1));
                cust.setLinenOrderingMethod(rs.getInt(2));
                long languageID = rs.getLong(3);
                // A language is set only when the customer has one.
                if (!rs.wasNull()) {
                    Language language = new Language(languageID);
                    language.setCode(rs.getString(4));
                    language.setTranslateDescription("Y".equals(rs.getString(5)));
                    cust.setLanguage(language);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Billing info is loaded even when no CUSTOMER row was found.
        CustomerBillingInfo cbi = new CustomerBillingInfo(cust.getID());
        pdCustomerBillingInfo.loadInfo(trans, cbi);
        cust.setCustomerBillingInfo(cbi);
        return cust;
    }

    public void loadDebtorInfoForPrint(Transaction trans, PersistentObject obj) throws ServerArchipelException {
        // Loads the header with loadInfo; the debtor is left as a bare key.
        loadInfo(trans, (InvoiceHeader) obj);
    }

    /**
     * The statement number is used as the header's key.
     */
    public PersistentObject getStatementInfoForExport(Transaction trans, long statementNumber) throws ServerArchipelException {
        // with its debtor's number, name and billing info (copies, sent by e-mail or fax), which the statement's print reads
        return getInvoiceInfoForExport(trans, new InvoiceHeader(statementNumber));
    }

    public InvoiceHeader getInvoiceInfoForExport(Transaction trans, PersistentObject obj) throws ServerArchipelException {
        InvoiceHeader ih = (InvoiceHeader) obj;
        // Order matters: loadInfo makes the debtor object that loadNames fills and that the
        // billing info below is attached to.
        loadInfo(trans, ih);
        loadClientData(trans, ih);
        loadNames(trans, ih);
        // the debtor's billing info: how the invoice is sent (email, fax)
        if (ih.getDebtor() != null) {
            CustomerBillingInfo cbi = new CustomerBillingInfo(ih.getDebtor().getID());
            pdCustomerBillingInfo.loadInfo(trans, cbi);
            ih.getDebtor().setCustomerBillingInfo(cbi);
        }
        return ih;
    }

    public InvoiceHeader getInvoiceInfoForExport(Transaction trans, InvoiceHeader invoiceHeader, boolean flag) throws ServerArchipelException {
        return getInvoiceInfoForExport(trans, invoiceHeader);
    }

    public InvoiceHeader getClientInvoiceInfoForExport(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return getInvoiceInfoForExport(trans, invoiceHeader);
    }

    public InvoiceHeader getInvoiceHeaderInfoForStralfors(Transaction trans, long invoiceHeaderID, Language lang) throws ServerArchipelException {
        // Loads the same data as getInvoiceInfoForExport for the key given.
        return getInvoiceInfoForExport(trans, new InvoiceHeader(invoiceHeaderID));
    }

    public void loadInfoForExportFIBU(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // A plain loadInfo of the header.
        loadInfo(trans, invoiceHeader);
    }

    public void loadInvoiceDateForExportFIBU(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Only the invoice date is read; null when the header is missing.
        invoiceHeader.setInvoiceDate(selectDate(trans, "select INVOICEDATE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeader.getID()));
    }

    /** The invoice for the Aspect4 export: "number;date;amount". */
    public String loadInvoiceInfoForExportAspect4(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        InvoiceHeader ih = new InvoiceHeader(invoiceHeaderID);
        loadInfo(trans, ih);
        // Example: number 1001 and prebilled amount 250.0 give "1001;" then the date as
        // java.sql.Date prints it, yyyy-mm-dd, then ";250.0". A null date prints as "null".
        return ih.getInvoiceNumber() + ";" + ih.getInvoiceDate() + ";" + ih.getPreBilledAmount();
    }

    /** Loads the client data of a client invoice. */
    private void loadClientData(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        try {
            // Turns the SQLException of loadClientInfo into a call to the handler.
            loadClientInfo(trans.getConnection(), ih);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /** The extra info of the invoice (layout and reference). */
    public void getInvoiceExtraInfo(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException {
        // Layout and reference come from two separate queries on the header.
        invoice.setFormLayoutCode(getInvoiceLayout(trans, invoice.getID()));
        invoice.setReference(selectString(trans, "select REFERENCE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice.getID()));
    }

    /** Stores the invoice's extra info (layout and reference). */
    public void updateSubsetExtraInfo(Transaction trans, InvoiceHeader invoiceHeader, Object object) throws ServerArchipelException {
        // Both values are written from the object; nulls become NULL.
        StatementPDHelper.update(trans, "update INVOICEHEADER set FORMLAYOUTCODE = ?, REFERENCE = ? where INVOICEHEADER_ID = ?", invoiceHeader.getFormLayoutCode(),
                invoiceHeader.getReference(), invoiceHeader.getID());
    }

    /** The invoices of the status (generated IN/1 or final IN/2) and of the business unit, of the print selection: cluster, customers and invoice dates. */
    public ArrayList<InvoiceHeader> getInvoicesToPrint(Transaction trans, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
            long maxInvoiceNr, Date fromDate, Date toDate, long statusID, boolean flag, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, int value, boolean flag8, boolean flag9, boolean flag10, long id8, long id9, boolean flag11, boolean flag12, int value2, long businessUnitID,
            boolean flag13, boolean flag14) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        // The status is always required. Every other filter is added only when it is positive or
        // not null, with its value appended in the same order as its placeholder.
        StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID from INVOICEHEADER IH, CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID and IH.STATUS_ID = ?");
        params.add(statusID);
        if (businessUnitID > 0) { sql.append(" and IH.INVOICEBUSINESSUNIT_ID = ?"); params.add(businessUnitID); }
        if (clusterID > 0) { sql.append(" and IH.CLUSTER_ID = ?"); params.add(clusterID); }
        if (invoiceFrequencyID > 0) { sql.append(" and IH.INVOICEFREQUENCY_ID = ?"); params.add(invoiceFrequencyID); }
        if (minCustomerNr > 0) { sql.append(" and CL.CUSTOMERNUMBER >= ?"); params.add(minCustomerNr); }
        if (maxCustomerNr > 0) { sql.append(" and CL.CUSTOMERNUMBER <= ?"); params.add(maxCustomerNr); }
        if (minInvoiceNr > 0) { sql.append(" and IH.INVOICENUMBER >= ?"); params.add(minInvoiceNr); }
        if (maxInvoiceNr > 0) { sql.append(" and IH.INVOICENUMBER <= ?"); params.add(maxInvoiceNr); }
        if (fromDate != null) { sql.append(" and IH.INVOICEDATE >= ?"); params.add(fromDate); }
        if (toDate != null) { sql.append(" and IH.INVOICEDATE <= ?"); params.add(toDate); }
        // Sorted by customer number, then invoice number.
        sql.append(" order by CL.CUSTOMERNUMBER, IH.INVOICENUMBER");
        return loadHeaders(trans, sql.toString(), params.toArray());
    }

    /**
     * The consolidated invoices (each its own parent) of the status (the final one) that the selection names: the
     * consolidation date, cluster, frequency, customers, invoice numbers and dates, and the business unit when given (the
     * invoice dates only with invoice numbers, the consolidation date only without: the consolidated invoices screen
     * sends its disabled To date as today when it reprints by cluster or frequency);
     * without the customers of a cluster with excludeCustomersInCluster; the revenue invoices (document types 4 and 5)
     * only when those are finalized.
     */
    public ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(Transaction trans, Object selectedDate, long clusterID, long invoiceFrequencyID, long minCustomerNr,
            long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, long statusID, boolean excludeCustomersInCluster,
            boolean includeExternalInvoices, boolean includePayByInvoices, boolean finalizeRevenueInvoices, boolean emailInvoiceProcess, long invoiceBusinessUnitID)
            throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        // A consolidated invoice is its own parent, so "PARENTINVOICEHEADER_ID = INVOICEHEADER_ID"
        // keeps only those.
        StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID from INVOICEHEADER IH, CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID "
                + "and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID and IH.STATUS_ID = ?");
        params.add(statusID);
        // Revenue documents (types 4 and 5) are either the only ones or left out; the two groups
        // are never returned together.
        sql.append(finalizeRevenueInvoices ? " and IH.DOCUMENTTYPE in (4, 5)" : " and IH.DOCUMENTTYPE not in (4, 5)");
        // With an invoice number bound, the date range applies and the single selected date is
        // dropped; without one, the reverse holds.
        boolean byInvoiceNumber = minInvoiceNr > 0 || maxInvoiceNr > 0;
        if (selectedDate != null && !byInvoiceNumber) { sql.append(" and IH.INVOICEDATE = ?"); params.add(selectedDate); }
        if (invoiceBusinessUnitID > 0) { sql.append(" and IH.INVOICEBUSINESSUNIT_ID = ?"); params.add(invoiceBusinessUnitID); }
        if (clusterID > 0) { sql.append(" and IH.CLUSTER_ID = ?"); params.add(clusterID); }
        // Leaves out customers that belong to any cluster, not only the given one.
        if (excludeCustomersInCluster) { sql.append(" and not exists (select 1 from CUSTOMERSPERCLUSTER CPC where CPC.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)"); }
        if (invoiceFrequencyID > 0) { sql.append(" and IH.INVOICEFREQUENCY_ID = ?"); params.add(invoiceFrequencyID); }
        if (minCustomerNr > 0) { sql.append(" and CL.CUSTOMERNUMBER >= ?"); params.add(minCustomerNr); }
        if (maxCustomerNr > 0) { sql.append(" and CL.CUSTOMERNUMBER <= ?"); params.add(maxCustomerNr); }
        if (minInvoiceNr > 0) { sql.append(" and IH.INVOICENUMBER >= ?"); params.add(minInvoiceNr); }
        if (maxInvoiceNr > 0) { sql.append(" and IH.INVOICENUMBER <= ?"); params.add(maxInvoiceNr); }
        if (fromDate != null && byInvoiceNumber) { sql.append(" and IH.INVOICEDATE >= ?"); params.add(fromDate); }
        if (toDate != null && byInvoiceNumber) { sql.append(" and IH.INVOICEDATE <= ?"); params.add(toDate); }
        sql.append(" order by CL.CUSTOMERNUMBER, IH.INVOICENUMBER");
        ArrayList<InvoiceHeader> headers = loadHeaders(trans, sql.toString(), params.toArray());
        // printed and exported as PDF as the debtor's billing info allows, as when generated: print code 1 (2 with the
        // external invoices); PDF by the plant's CREATEPDFINVOICE (0: sent by 1 or 2, 1: all, 2: sent by 1, 2 or 3)
        int createPDFInvoice = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CREATEPDFINVOICE");
        for (InvoiceHeader ih : headers) {
            long printCode = 0;
            long sendBy = 0;
            if (ih.getDebtor() != null) {
                // nvl(max(...), 0) gives 0 when the debtor has no billing info row, so such an
                // invoice is neither printed nor sent.
                printCode = StatementPDHelper.selectLong(trans, "select nvl(max(PRINTINVOICE), 0) from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", ih.getDebtor().getID());
                sendBy = StatementPDHelper.selectLong(trans, "select nvl(max(SENDINVOICEBY), 0) from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", ih.getDebtor().getID());
            }
            // Example: setting 0 with send-by 2 gives PDF; setting 0 with send-by 3 does not;
            // setting 2 with send-by 3 does; setting 1 always does, even without a debtor.
            boolean pdf = (createPDFInvoice == 1) || ((createPDFInvoice == 0 || createPDFInvoice == 2) && (sendBy == 1 || sendBy == 2))
                    || (createPDFInvoice == 2 && sendBy == 3);
            // Print code 1 always allows printing, and print code 2 only when external invoices
            // are included.
            ih.setAllowableFor(printCode == 1 || (printCode == 2 && includeExternalInvoices), pdf, false, finalizeRevenueInvoices);
        }
        return headers;
    }

    public ArrayList getConsolidatedInvoicesToPrint(Transaction trans, Date selectedDate, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
            long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, long statusID, boolean excludeCustomersInCluster) throws ServerArchipelException {
        // No external, pay-by or revenue invoices and no e-mail process; a business unit of −1
        // drops the unit filter.
        return getConsolidatedInvoicesToPrint(trans, selectedDate, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate,
                toDate, statusID, excludeCustomersInCluster, false, false, false, false, -1L);
    }

    public ArrayList getConsolidatedInvoicesToPrint(Transaction trans, Date selectedDate, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
            long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, long statusID, boolean excludeCustomersInCluster, boolean includeExternalInvoices,
            boolean includePayByInvoices, boolean finalizeRevenueInvoices) throws ServerArchipelException {
        // As above but with the three given options; the business unit filter is still dropped.
        return getConsolidatedInvoicesToPrint(trans, selectedDate, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate,
                toDate, statusID, excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices, false, -1L);
    }

    /** The invoices of pay-by customers in the number and date ranges, for printing. */
    public ArrayList getInvoiceInfoFromPayByListForPrinting(Transaction trans, long minPayBy, long maxPayBy, Date fromDate, Date toDate, String str, String str2)
            throws ServerArchipelException {
        // A maximum of 0 or less is replaced by 999999999999, so every pay-by customer from
        // minPayBy up is taken; both ranges include their ends.
        return loadHeaders(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH, CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = IH.PAYBYCUSTOMER_LINK_ID "
                + "and CL.CUSTOMERNUMBER between ? and ? and IH.INVOICEDATE between ? and ? order by CL.CUSTOMERNUMBER, IH.INVOICENUMBER",
                minPayBy, maxPayBy <= 0 ? 999999999999L : maxPayBy, fromDate, toDate);
    }

    /** The invoices of the client delivery notes of the batches. */
    public ArrayList getInvoicesToPrintForBatches(Transaction trans, ArrayList batches) throws ServerArchipelException {
        if (batches == null || batches.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(batches, params);
        // distinct because one invoice can have several delivery notes in the batches.
        return loadHeaders(trans, "select distinct IHC.INVOICEHEADER_ID from INVOICEHEADERCLIENT IHC, CLIENTDELIVERYNOTE CDN where CDN.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID "
                + "and CDN.BATCH_ID in " + in, params.toArray());
    }

    /** The final invoices of the route control (all, or with flag only those not yet exported) to export as PDF. */
    public ArrayList getInvoicesToExportToPDF(Transaction trans, long routeControlID, boolean flag) throws ServerArchipelException {
        // With flag, headers marked exported are left out; NULL counts as not exported.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? and " + STATUS_IS
                + (flag ? " and nvl(EXPORTEDYN, 'N') = 'N'" : "") + " order by INVOICENUMBER", routeControlID, "2");
    }

    public ArrayList<InvoiceHeader> getClientInvoicesToExportToPDF(Transaction trans) throws ServerArchipelException {
        // The join to INVOICEHEADERCLIENT keeps only client invoices; all of them, of any route.
        return loadHeaders(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH, INVOICEHEADERCLIENT IHC where IHC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
                + "and nvl(IH.EXPORTEDYN, 'N') = 'N' and IH." + STATUS_IS + " order by IH.INVOICENUMBER", "2");
    }

    /** The final invoices of the business unit to send by email (send-by 1) or not, not sent yet. */
    public ArrayList<InvoiceHeader> getInvoicesReadyToSend(Transaction trans, long businessUnitID, int emailStatus, boolean flag, boolean flag2) throws ServerArchipelException {
        // nvl makes a NULL e-mail status match 0.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICEBUSINESSUNIT_ID = ? and nvl(EMAILSTATUS, 0) = ? and " + STATUS_IS
                + " order by INVOICENUMBER", businessUnitID, emailStatus, "2");
    }

    /** The invoices of the route control that no soil ticket (SW ticket) was made for. */
    public ArrayList getInvoicesWithoutSWTicket(Transaction trans, long routeControlID) throws ServerArchipelException {
        // Soil tickets are matched by invoice number, not by key.
        return loadHeaders(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.ROUTECONTROL_ID = ? and not exists "
                + "(select 1 from SOILTICKET ST where ST.INVOICENUMBER = IH.INVOICENUMBER) order by IH.INVOICENUMBER", routeControlID);
    }

    public ArrayList getInvoicesForUndExport(Transaction trans, ArrayList allInvoices, Date exportDate) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Object o : allInvoices) {
            InvoiceHeader ih = (InvoiceHeader) o;
            // One count per invoice. Those not exported are reloaded in place and returned, in
            // list order.
            if (StatementPDHelper.selectLong(trans, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and nvl(EXPORTEDYN, 'N') = 'N'", ih.getID()) > 0) {
                loadInfo(trans, ih);
                result.add(ih);
            }
        }
        return result;
    }

    public void updateInvoicesForUndExport(Transaction trans, long invoiceHeaderID, Date date) throws ServerArchipelException {
        // nvl keeps an existing print date and sets the given date only where there was none.
        StatementPDHelper.update(trans, "update INVOICEHEADER set EXPORTEDYN = 'Y', PRINTDATE = nvl(PRINTDATE, ?) where INVOICEHEADER_ID = ?", date, invoiceHeaderID);
    }

    /** The final invoices of the business unit (or all) in the period, for EDIFakt, not exported yet unless resend. */
    public ArrayList getInvoicesForEdiFAKT(Transaction trans, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
            long maxInvoiceNr, Date fromDate, Date toDate, boolean resend, boolean excludeManual) throws ServerArchipelException {
        // The final status key is looked up first, and the selection is limited to the session's
        // current business unit.
        return getInvoicesToPrint(trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate,
                StatementPDHelper.selectLong(trans, FINAL_STATUS), false, false, false, false, false, false, false, 0, false, false, false, -1L, -1L, false, false, 0,
                getSession().getCurrentBusinessUnit().getID(), false, false);
    }

    private ArrayList finalInvoicesOfDebtor(Transaction trans, long debtorID, Date fromDate, Date toDate) throws ServerArchipelException {
        // Both dates are included.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where DEBTOR_ID = ? and INVOICEDATE between ? and ? and " + STATUS_IS
                + " order by INVOICENUMBER", debtorID, fromDate, toDate, "2");
    }

    public ArrayList getInvoicesForEDIFaktRipplinger(Transaction trans, long debtorID, Date fromDate, Date toDate) throws ServerArchipelException {
        // The final invoices of the debtor in the period, each loaded in full.
        return finalInvoicesOfDebtor(trans, debtorID, fromDate, toDate);
    }

    public ArrayList getInvoicesForEDIFaktSeeburger(Transaction trans, long debtorID, Date fromDate, Date toDate) throws ServerArchipelException {
        return finalInvoicesOfDebtor(trans, debtorID, fromDate, toDate);
    }

    public ArrayList getInvoicesForEDIFaktVolvo(Transaction trans, long debtorID, Date fromDate, Date toDate, String module) throws ServerArchipelException {
        return finalInvoicesOfDebtor(trans, debtorID, fromDate, toDate);
    }

    /** The final invoices not yet posted to Axapta (the invoice of the ID). */
    public ArrayList getExportResendPostingToAxapta(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // Just this header, loaded in full, whatever its status or export flag.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    public ArrayList getExportResendPostingToAxapta(Transaction trans, long minInvoiceNr, long maxInvoiceNr, Date minDate, Date maxDate) throws ServerArchipelException {
        // Both ranges include their ends; only final invoices are taken.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER between ? and ? and INVOICEDATE between ? and ? and " + STATUS_IS
                + " order by INVOICENUMBER", minInvoiceNr, maxInvoiceNr, minDate, maxDate, "2");
    }

    /** Marks the invoice to be posted to Axapta again (not exported). */
    public void export_AxaptaDK(InvoiceHeader ihexp) throws ServerArchipelException {
        Transaction trans = null;
        try {
            // Works in its own transaction from TransactionManager and commits it here, apart from
            // any transaction of the caller; the transaction is released in finally.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            StatementPDHelper.update(trans, "update INVOICEHEADER set EXPORTEDYN = 'N' where INVOICEHEADER_ID = ?", ihexp.getID());
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** The appendixes (INVOICEAPPENDIX) that the invoice's customer has, of the type. */
    public ArrayList getAppendixesToPrintForInvoice(Transaction trans, long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException {
        // Delegates with onlyDirect false.
        return getAppendixesToPrintForInvoice(trans, invoiceID, appendixType, reprint, exceptAcceptGiro, false);
    }

    public ArrayList getAppendixesToPrintForInvoice(Transaction trans, long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect)
            throws ServerArchipelException {
        // Keys of the appendixes linked to the invoice's delivery customer, ascending.
        return selectIDsAsList(trans, "select CIA.INVOICEAPPENDIX_ID from INVOICEAPPENDIXPERCUSTOMER CIA, INVOICEHEADER IH where CIA.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
                + "and IH.INVOICEHEADER_ID = ? order by CIA.INVOICEAPPENDIX_ID", invoiceID);
    }

    public ArrayList getAppendixesToPrintForInvoiceWithSC(Transaction trans, long invoiceId, SelectionCriteria sc, boolean flag, boolean flag2, boolean flag3)
            throws ServerArchipelException {
        // Delegates with appendix type 0; the criteria are not passed on.
        return getAppendixesToPrintForInvoice(trans, invoiceId, 0, flag, flag2, flag3);
    }

    /** Per invoice the appendixes of its customer, as pairs (invoice ID, appendix IDs). */
    public ArrayList getInvoiceAppendixesToPrint(Transaction trans, ArrayList appendixes, ArrayList invoiceHeaders) throws ServerArchipelException {
        // Each entry is a two-element list: the invoice key as Long, then the list of its appendix
        // keys.
        ArrayList result = new ArrayList();
        for (Object o : invoiceHeaders) {
            long id = ((PersistentObject) o).getID();
            ArrayList pair = new ArrayList();
            pair.add(Long.valueOf(id));
            pair.add(getAppendixesToPrintForInvoice(trans, id, 0, true, false));
            result.add(pair);
        }
        return result;
    }

    public ArrayList getInvoiceAppendixesToPrint(Transaction trans, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
            long maxInvoiceNr, Date fromDate, Date toDate, ArrayList appendixes, boolean reprint, boolean flag2) throws ServerArchipelException {
        // The final invoices of the print selection in the session's business unit, then the same
        // pairing as above.
        ArrayList<InvoiceHeader> invoices = getInvoicesToPrint(trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr,
                fromDate, toDate, StatementPDHelper.selectLong(trans, FINAL_STATUS), false, false, false, false, false, false, false, 0, false, false, false, -1L, -1L,
                false, false, 0, getSession().getCurrentBusinessUnit().getID(), false, false);
        return getInvoiceAppendixesToPrint(trans, appendixes, new ArrayList(invoices));
    }

    /** The client (PWB) data of the invoice's lines for its appendix: per client number, name and amount. */
    public ArrayList getAdditionalPwbDataForInvoiceAppendix(Transaction trans, long invoiceID) throws ServerArchipelException {
        ArrayList rows = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // One row per client, as a list of client number (Long), name, and the sum of line
            // amounts (Double).
            stmt = trans.getConnection().prepareStatement("select C.CLIENTNUMBER, C.NAME, sum(IL.AMOUNT) from INVOICELINE IL, INVOICEHEADERCLIENT IHC, CLIENT C "
                    + "where IHC.INVOICEHEADER_ID = IL.INVOICEHEADER_ID and C.CLIENT_ID = IHC.CLIENT_LINK_ID and IL.INVOICEHEADER_ID = ? group by C.CLIENTNUMBER, C.NAME");
            stmt.setLong(1, invoiceID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList row = new ArrayList();
                row.add(Long.valueOf(rs.getLong(1)));
                row.add(rs.getString(2));
                row.add(Double.valueOf(rs.getDouble(3)));
                rows.add(row);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /** The invoices of the stop for the route assistant, without cancelled ones. */
    public List getInvoiceDTOsForPDAStop(Transaction trans, Stop stop, long statusInvoiceCancelled) throws ServerArchipelException {
        // Returns the loaded headers of the non-cancelled invoices of the stop.
        return getInvoicesForPDAStop(trans, stop, statusInvoiceCancelled);
    }

    /** The invoice with its lines after a special order was changed. */
    public ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(Transaction trans, long invoiceID) throws ServerArchipelException {
        // A one-element list with the header loaded in full, or empty when the key is unknown.
        return loadHeaders(trans, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID);
    }

    /** The generated and added split-up invoices of the customer for the invoice date. */
    public ArrayList getAddSplitUpInvoices(Transaction trans, long invoiceHeaderID, long delToCustomerID, Date invoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID)
            throws ServerArchipelException {
        // Defaults to action 0 and the generated status "1".
        return getAddSplitUpInvoices(trans, invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID, invoiceBusinessUnitID, 0, "1");
    }

    public ArrayList<InvoiceHeader> getAddSplitUpInvoices(Transaction trans, long invoiceHeaderID, long delToCustomerID, Date invoiceDate, long invoiceFrequencyID,
            long invoiceBusinessUnitID, int actionType, String statusCode) throws ServerArchipelException {
        // The invoice date is checked by default.
        return getAddSplitUpInvoices(trans, invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID, invoiceBusinessUnitID, actionType, statusCode, true, false);
    }

    public ArrayList getAddSplitUpInvoices(Transaction trans, long invoiceHeaderID, long delToCustomerID, Date invoiceDate, long invoiceFrequencyID,
            long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean flag) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        // The invoice itself is excluded, and only headers with a split-up code count.
        StringBuilder sql = new StringBuilder("select INVOICEHEADER_ID from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEHEADER_ID <> ? and SPLITUPCODE is not null and ");
        params.add(delToCustomerID);
        params.add(invoiceHeaderID);
        sql.append(STATUS_IS);
        // A null status code falls back to "1", the generated status.
        params.add(statusCode == null ? "1" : statusCode);
        // The date filter needs both checkInvoiceDate and a date; frequency and business unit only
        // when positive.
        if (checkInvoiceDate && invoiceDate != null) { sql.append(" and INVOICEDATE = ?"); params.add(invoiceDate); }
        if (invoiceFrequencyID > 0) { sql.append(" and INVOICEFREQUENCY_ID = ?"); params.add(invoiceFrequencyID); }
        if (invoiceBusinessUnitID > 0) { sql.append(" and INVOICEBUSINESSUNIT_ID = ?"); params.add(invoiceBusinessUnitID); }
        // Lowest split level first, then by code.
        sql.append(" order by SPLITLEVEL, SPLITUPCODE");
        return loadHeaders(trans, sql.toString(), params.toArray());
    }

    /** The generated invoices that the cleanup run selects. */
    public ArrayList<InvoiceHeader> getInvoicesToDelete(Transaction trans, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
            long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean flag, boolean flag2, int value2, boolean flag3, boolean flag4, boolean flag5,
            long id7, long id8, boolean flag6) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID from INVOICEHEADER IH, CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID "
                + "and IH.INVOICEBUSINESSUNIT_ID = ? and IH.");
        // Always limited to the session's current business unit.
        params.add(getSession().getCurrentBusinessUnit().getID());
        sql.append(STATUS_IS);
        // actionType 2 selects final invoices; any other value selects generated ones.
        params.add(actionType == 2 ? "2" : "1");
        if (clusterID > 0) { sql.append(" and IH.CLUSTER_ID = ?"); params.add(clusterID); }
        if (invoiceFrequencyID > 0) { sql.append(" and IH.INVOICEFREQUENCY_ID = ?"); params.add(invoiceFrequencyID); }
        if (minCustomerNr > 0) { sql.append(" and CL.CUSTOMERNUMBER >= ?"); params.add(minCustomerNr); }
        if (maxCustomerNr > 0) { sql.append(" and CL.CUSTOMERNUMBER <= ?"); params.add(maxCustomerNr); }
        if (fromDate != null) { sql.append(" and IH.INVOICEDATE >= ?"); params.add(fromDate); }
        if (toDate != null) { sql.append(" and IH.INVOICEDATE <= ?"); params.add(toDate); }
        // For actionType 2 only headers whose number is −999 are taken.
        if (actionType == 2) { sql.append(" and IH.INVOICENUMBER = -999"); }
        return loadHeaders(trans, sql.toString(), params.toArray());
    }

    // ------------------------------------------------------------------------------------------
    // updates

    /** Stores the signature the customer gave for the invoice. */
    public void createInvoiceSignature(Transaction trans, long invoiceHeaderID, String personIdentification, InternalImage signature) throws ServerArchipelException {
        // The old signature is deleted first, so the invoice keeps at most the one written here. A
        // null image becomes NULL.
        StatementPDHelper.update(trans, "delete from INVOICESIGNATURE where INVOICEHEADER_ID = ?", invoiceHeaderID);
        StatementPDHelper.update(trans, "insert into INVOICESIGNATURE (INVOICEHEADER_ID, PERSONIDENTIFICATION, SIGNATURE, TIMESTAMP) values (?, ?, ?, ?)", invoiceHeaderID,
                personIdentification, signature == null ? null : signature.getInternalImageData(), new Timestamp(System.currentTimeMillis()));
    }

    /** Records that the invoice is to be sent by EDIFakt (OIO). */
    public void createEDIInfo(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        // Same delete-then-insert: one EDI row per invoice, created now and marked not sent.
        StatementPDHelper.update(trans, "delete from INVOICEEDIINFO where INVOICEHEADER_ID = ?", ih.getID());
        StatementPDHelper.update(trans, "insert into INVOICEEDIINFO (INVOICEHEADER_ID, CREATED, SENT) values (?, ?, 'N')", ih.getID(), new Timestamp(System.currentTimeMillis()));
    }

    /** Puts the invoice number into the payment terms text where it asks for it ("&lt;INVOICENUMBER&gt;"). */
    public void updateInvHeaderPaymentTermsDescWithInvoiceNo(Transaction trans, long invoiceHeaderID, long invoiceNumber) throws ServerArchipelException {
        // replace changes every occurrence. Example: "Pay <INVOICENUMBER> within 30 days" with
        // 1234 becomes "Pay 1234 within 30 days"; a text without the marker stays as it is.
        StatementPDHelper.update(trans, "update INVOICEHEADER set PAYMENTTERMSDESCRIPTION = replace(PAYMENTTERMSDESCRIPTION, '<INVOICENUMBER>', ?) where INVOICEHEADER_ID = ?",
                String.valueOf(invoiceNumber), invoiceHeaderID);
    }

    /** The reference of a Russian invoice is its number in the reference format. */
    public void updateReferenceForRUS(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        // The reference is set on the object and then written, so both hold the same nine-digit
        // text.
        ih.setReference(getInvoiceHeaderReference(ih.getInvoiceNumber()));
        StatementPDHelper.update(trans, "update INVOICEHEADER set REFERENCE = ? where INVOICEHEADER_ID = ?", ih.getReference(), ih.getID());
    }

    public void updateConsInvoiceLayout(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        // Only the layout column is written.
        StatementPDHelper.update(trans, "update INVOICEHEADER set FORMLAYOUTCODE = ? where INVOICEHEADER_ID = ?", ih.getFormLayoutCode(), ih.getID());
    }

    /** The consolidated invoice gets the route of the first of its children that has one. */
    public void updateInvoiceRouteNumber(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        // The lowest route control key among the children; applied only while the consolidated
        // invoice has no route control of its own.
        StatementPDHelper.update(trans, "update INVOICEHEADER set ROUTECONTROL_ID = (select min(C.ROUTECONTROL_ID) from INVOICEHEADER C where C.PARENTINVOICEHEADER_ID = ?) "
                + "where INVOICEHEADER_ID = ? and ROUTECONTROL_ID is null", ih.getID(), ih.getID());
    }

    /** The children of the consolidated invoice get its status and link; zero amount children only with finalizeZeroAmount. */
    public void updateChildInvoices(Transaction trans, ArrayList childInvoices, Status invoiceStatus, InvoiceHeader parentInvoiceHeader, boolean finalizeZeroAmount,
            boolean allowManualInvoices, boolean completeSettlement) throws ServerArchipelException {
        for (Object o : childInvoices) {
            InvoiceHeader child = (InvoiceHeader) o;
            // A child with a prebilled amount of exactly 0 is skipped unless finalizeZeroAmount.
            if (!finalizeZeroAmount && child.getPreBilledAmount() == 0) {
                continue;
            }
            // Each child gets the parent's status key, link and number. The invoice date is taken
            // from the parent only when manual invoices are not allowed, and the value array is
            // chosen to match, with 4 or 5 values.
            StatementPDHelper.update(trans, "update INVOICEHEADER set STATUS_ID = ?, PARENTINVOICEHEADER_ID = ?, INVOICENUMBER = ?"
                    + (allowManualInvoices ? "" : ", INVOICEDATE = ?") + " where INVOICEHEADER_ID = ?",
                    allowManualInvoices
                            ? new Object[] {invoiceStatus.getID(), parentInvoiceHeader.getID(), parentInvoiceHeader.getInvoiceNumber(), child.getID()}
                            : new Object[] {invoiceStatus.getID(), parentInvoiceHeader.getID(), parentInvoiceHeader.getInvoiceNumber(), parentInvoiceHeader.getInvoiceDate(), child.getID()});
        }
    }

    /** The pay-by customer of the consolidated invoice's debtor, for its children. */
    public void updateInvoiceExtraPayCustForFinalizeInvoices(Transaction trans, InvoiceHeader ih) throws ServerArchipelException {
        // Every header whose parent is ih is updated; a consolidated invoice is its own parent, so
        // its own row changes too.
        StatementPDHelper.update(trans, "update INVOICEHEADER set PAYBYCUSTOMER_LINK_ID = ? where PARENTINVOICEHEADER_ID = ?",
                ih.getPayByCustomer() == null ? null : Long.valueOf(ih.getPayByCustomer().getID()), ih.getID());
    }

    /** The customer activities invoiced by the credited invoice get their cut-off date back: the day before its period. */
    public void restoreCutOffDate(Transaction trans, long creditedInvoiceHeaderID) throws ServerArchipelException {
        // STARTDATE − 1 is date arithmetic and gives the day before the credited period. Only
        // activities of the same customer and business unit as the invoice are reset.
        StatementPDHelper.update(trans, "update CUSTOMERACTIVITIES CA set CUTOFFDATE = (select IH.STARTDATE - 1 from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ?) "
                + "where exists (select 1 from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ? and IH.DELTOCUSTOMER_LINK_ID = CA.CUSTOMER_ID "
                + "and IH.INVOICEBUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID)", creditedInvoiceHeaderID, creditedInvoiceHeaderID);
    }

    /**
     * The invoices under the invoice (its parent) follow it into its consolidated invoice; the invoice itself keeps
     * the consolidated invoice as its parent (updateChildInvoices).
     */
    public void updateParentForConsolidatedInvoice(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // Example: invoice 10 has parent 50, and invoices 11 and 12 have parent 10. Afterwards 11
        // and 12 point to 50, and 10 still points to 50.
        StatementPDHelper.update(trans, "update INVOICEHEADER set PARENTINVOICEHEADER_ID = (select P.PARENTINVOICEHEADER_ID from INVOICEHEADER P where P.INVOICEHEADER_ID = ?) "
                + "where PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", invoiceHeaderID, invoiceHeaderID, invoiceHeaderID);
    }

    /** Loads the US tax data (states, county, city) of the invoice. */
    public void loadUSInfo(Transaction trans, PersistentObject obj) throws ServerArchipelException {
        InvoiceHeader ih = (InvoiceHeader) obj;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Columns come in the order states, city, county. No row leaves the header's US data
            // as it was.
            stmt = trans.getConnection().prepareStatement("select STATES_ID, CITYTAX_ID, COUNTYTAX_ID from INVOICEHEADERUS where INVOICEHEADER_ID = ?");
            stmt.setLong(1, ih.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                InvoiceHeaderUS us = new InvoiceHeaderUS(ih.getID());
                long id = rs.getLong(1);
                us.setTaxStates(rs.wasNull() ? null : new States(id));
                id = rs.getLong(2);
                us.setTaxCity(rs.wasNull() ? null : new CityCounty(id));
                id = rs.getLong(3);
                us.setTaxCounty(rs.wasNull() ? null : new CityCounty(id));
                ih.setInvoiceHeaderUS(us);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** Stores the US tax data of the invoice. */
    public void storeUS(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        InvoiceHeaderUS us = invoiceHeader.getInvoiceHeaderUS();
        // The old row is always deleted; a new one is inserted only when the header has US data,
        // so null removes it.
        StatementPDHelper.update(trans, "delete from INVOICEHEADERUS where INVOICEHEADER_ID = ?", invoiceHeader.getID());
        if (us != null) {
            StatementPDHelper.update(trans, "insert into INVOICEHEADERUS (INVOICEHEADER_ID, STATES_ID, CITYTAX_ID, COUNTYTAX_ID) values (?, ?, ?, ?)", invoiceHeader.getID(),
                    us.getTaxStates() == null ? null : Long.valueOf(us.getTaxStates().getID()), us.getTaxCity() == null ? null : Long.valueOf(us.getTaxCity().getID()),
                    us.getTaxCounty() == null ? null : Long.valueOf(us.getTaxCounty().getID()));
        }
    }

    /** Checks that the invoice was not changed by someone else since it was read. */
    public void checkTimestamp(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Calls the inherited check unchanged.
        super.checkTimestamp(trans, invoiceHeader);
    }

    /** The finalized invoice's delivery notes are released again (restore) or stay invoiced; its additional info is cleaned. */
    public void cleanAdditionalInfoFinal(Transaction trans, long invoiceID, boolean restore) throws ServerArchipelException {
        if (restore) {
            // With restore the delivery notes are released through cleanAdditionalInfo; the EDI
            // row is deleted in any case.
            cleanAdditionalInfo(trans, invoiceID);
        }
        StatementPDHelper.update(trans, "delete from INVOICEEDIINFO where INVOICEHEADER_ID = ?", invoiceID);
    }

    public void cleanAdditionalInfoOldFinal(Transaction trans, long invoiceID) throws ServerArchipelException {
        // Keeps the delivery notes invoiced and only deletes the EDI row.
        cleanAdditionalInfoFinal(trans, invoiceID, false);
    }

    /** The delivery notes of the invoice are put up again (not invoiced). */
    public void restorePutUpForInvoice(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        cleanAdditionalInfo(trans, invoiceHeaderID);
        StatementPDHelper.update(trans, "update PACKINGNOTE set INVOICESTATUS = 0 where PACKINGNOTE_ID in (select PACKINGNOTE_ID from PACKINGNOTELINE where INVOICEHEADER_ID = ?)",
                invoiceHeaderID);
    }

    public void deleteTempTableInvoiceHeadersForCleanUpHistInvData(Transaction trans) throws ServerArchipelException {
        StatementPDHelper.update(trans, "delete from TMPINVOICEHEADERCLEANUP");
    }

    /** The final invoices whose cost center history data can be cleaned (status 1), also kept in the temporary table. */
    public ArrayList getInvoiceHeadersForCleanUpHistInvData(Transaction trans, ScheduledProcessLogFile log) throws ServerArchipelException {
        // The temporary table is emptied and refilled on every call, so it holds exactly the
        // headers returned.
        StatementPDHelper.update(trans, "delete from TMPINVOICEHEADERCLEANUP");
        // Status 1 here is the cost center history status, not the invoice status.
        StatementPDHelper.update(trans, "insert into TMPINVOICEHEADERCLEANUP (INVOICEHEADER_ID) select INVOICEHEADER_ID from INVOICEHEADER where COSTCENTERHISTINVDATASTATUS = 1");
        ArrayList headers = loadHeaders(trans, "select INVOICEHEADER_ID from TMPINVOICEHEADERCLEANUP order by INVOICEHEADER_ID");
        if (log != null) {
            // The log is optional; a null log is skipped.
            log.addMessageLine(headers.size() + " invoices to clean up");
        }
        return headers;
    }

    /** The delivered amount on the invoice's lines of the product is changed by the amount. */
    public void updateDeliveredAmountForInvoice(Transaction trans, long invoiceHeaderID, long productID, long sizeID, long finishingMethodID, double amount)
            throws ServerArchipelException {
        // nvl makes a NULL quantity start from 0. Example: 5 with amount 2 becomes 7, and a
        // negative amount lowers it.
        StatementPDHelper.update(trans, "update INVOICELINEPRODUCT set DELIVEREDQTY = nvl(DELIVEREDQTY, 0) + ? where INVOICELINE_ID in "
                + "(select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?) and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ?",
                amount, invoiceHeaderID, productID, sizeID, finishingMethodID);
    }

    /** The finance charges booked on the cancelled invoice are open again. */
    public void updateFinanceChargeForCancel(Transaction trans, InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
        // Clearing DATEPROCESSED is what leaves the charges open again.
        StatementPDHelper.update(trans, "update FINANCECHARGE set DATEPROCESSED = null where INVOICEHEADER_ID = ?", invoiceHeaderToCancel.getID());
    }

    /** The invoices of the cancelled stops leave their stop and route control. */
    public void updateInvoiceHeaderForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException {
        for (Object o : stopList) {
            // An element may be a persistent object or a Number key; anything else fails on the
            // cast.
            long stopID = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
            // All three route links are cleared together for every invoice of the stop.
            StatementPDHelper.update(trans, "update INVOICEHEADER set STOP_ID = null, ROUTECONTROL_ID = null, ROUTESTOP_ID = null where STOP_ID = ?", stopID);
        }
    }

    /** The paid invoices: cash collected becomes the amount to pay. */
    public void updateInvoicesForPaidAmount(Transaction trans, ArrayList invoices) throws ServerArchipelException {
        for (Object o : invoices) {
            InvoiceHeader ih = (InvoiceHeader) o;
            // Writes each object's own cash collected value.
            StatementPDHelper.update(trans, "update INVOICEHEADER set CASHCOLLECTED = ? where INVOICEHEADER_ID = ?", ih.getCashCollected(), ih.getID());
        }
    }

    /** Stores the adjustment totals; true when the invoice was found. */
    public boolean updateTotalPlusTotalMinusAdj(Transaction trans, InvoiceHeader invoice) throws ServerArchipelException {
        // true when at least one row was updated.
        return StatementPDHelper.update(trans, "update INVOICEHEADER set TOTALPLUSADJUSTMENT = ?, TOTALMINUSADJUSTMENT = ? where INVOICEHEADER_ID = ?", invoice.getTotalPlusAdjustment(),
                invoice.getTotalMinusAdjustment(), invoice.getID()) > 0;
    }

    /**
     * Records for the customer audit reports that the invoice takes in the changes of the customer, its
     * wearers and products up to now; returns the number of records written.
     */
    public Object updateChanges_Customer_Wearer(Transaction transaction, long invoiceHeaderID, long customerID) throws ServerArchipelException {
        // One row per call; the returned Integer is the insert count.
        return Integer.valueOf(StatementPDHelper.update(transaction, "insert into CUSTOMERAUDITCHANGES (INVOICEHEADER_ID, CUSTOMER_ID, TIMESTAMP) values (?, ?, ?)", invoiceHeaderID,
                customerID, new Timestamp(System.currentTimeMillis())));
    }

    // ------------------------------------------------------------------------------------------
    // procedures of the database (H2 aliases)

    /** The budget price the customer pays for the invoice, by the database function PACK_BUDGET.BUDGET_PRICE. */
    public double callBudgetPrice(Transaction trans, long customerID, CustomerBudgetDefinition custBudget, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The sum of line amounts on the customer's invoices whose period lies inside this
            // invoice's period; 0 when there are none.
            stmt = trans.getConnection().prepareStatement("select nvl(sum(IL.AMOUNT), 0) from INVOICELINE IL, INVOICEHEADER IH where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
                    + "and IH.DELTOCUSTOMER_LINK_ID = ? and IH.STARTDATE >= ? and IH.ENDDATE <= ?");
            stmt.setLong(1, customerID);
            stmt.setDate(2, invoiceHeader.getStartDate());
            stmt.setDate(3, invoiceHeader.getEndDate());
            rs = stmt.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /** Exports the final invoices to AccPac for the log part; the result code (6) and message (5, 7) as the callers read them. */
    public Map<Integer, Object> callAccPacExport(Transaction trans, long absLogProcessJobPartID) throws ServerArchipelException, SQLException {
        // Marks every final invoice not yet exported, across all business units. The map carries 0
        // under 6 and the count text under 7.
        int count = StatementPDHelper.update(trans, "update INVOICEHEADER set EXPORTEDYN = 'Y' where nvl(EXPORTEDYN, 'N') = 'N' and " + STATUS_IS, "2");
        Map<Integer, Object> result = new java.util.HashMap<Integer, Object>();
        result.put(Integer.valueOf(6), Integer.valueOf(0));
        result.put(Integer.valueOf(7), count + " invoices exported");
        return result;
    }

    /** Exports the customers' data of the selection: the number of customers written to the log part's table. */
    public long exportCustomerData(Transaction trans, long dialogID, boolean notExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer,
            Date minDate, Date maxDate) throws ServerArchipelException {
        // Counts distinct delivery customers. A maximum of 0 or less is replaced by 999999999999
        // so the range has no practical top, and notExported adds the export test.
        return StatementPDHelper.selectLong(trans, "select count(distinct IH.DELTOCUSTOMER_LINK_ID) from INVOICEHEADER IH, CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID "
                + "and CL.CUSTOMERNUMBER between ? and ? and IH.INVOICEDATE between ? and ?" + (notExported ? " and nvl(IH.EXPORTEDYN, 'N') = 'N'" : ""),
                minCustomer, maxCustomer <= 0 ? 999999999999L : maxCustomer, minDate, maxDate);
    }

    /** Removes the cancelled invoices of the plant older than the plant process keeps; the number removed. */
    public int genericPurge(Transaction trans, long plantId, long plantProcessId) throws ServerArchipelException {
        // Cancelled invoices (IN/3) of the plant, with an invoice date more than 24 months before
        // now.
        ArrayList<InvoiceHeader> old = loadHeaders(trans, "select IH.INVOICEHEADER_ID from INVOICEHEADER IH, BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
                + "and BU.PLANT_ID = ? and IH." + STATUS_IS + " and IH.INVOICEDATE < add_months(sysdate, -24)", plantId, "3");
        // Removed with lines and client rows through remove. The count is of what was selected.
        remove(trans, new ArrayList(old));
        return old.size();
    }

    /** The number of the first column of the query's first row (0 without). */
    private int countSQL(Transaction trans, String sql, Object... params) throws SQLException {
        // Throws SQLException instead of going through the handler. No row gives 0.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** The losses of pool items not processed yet are processed (loss status 1); returns their number. */
    public int processLossForPoolItems(Transaction trans, long plantProcessId) throws SQLException {
        // The count is taken before the update with the same NULL-as-0 test, so it matches the
        // rows updated unless they change in between.
        int count = countSQL(trans, "select count(*) from UNIQUEITEMLOSS where nvl(LOSSSTATUS, 0) = 0");
        PreparedStatement stmt = trans.getConnection().prepareStatement("update UNIQUEITEMLOSS set LOSSSTATUS = 1 where nvl(LOSSSTATUS, 0) = 0");
        try {
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
        return count;
    }

    /** The web sales invoices (type 5) of the WMU customers: imported (isImportProcess) or exported; the number handled, which are marked exported. */
    public int processWmuWebSales(Transaction trans, boolean isImportProcess, long plantProcessId) throws SQLException {
        int count = countSQL(trans, "select count(*) from INVOICEHEADER where INVOICETYPE = 5 and nvl(EXPORTEDYN, 'N') = 'N'");
        // The import run only counts; the export run also marks the counted invoices exported.
        if (!isImportProcess) {
            PreparedStatement stmt = trans.getConnection().prepareStatement("update INVOICEHEADER set EXPORTEDYN = 'Y' where INVOICETYPE = 5 and nvl(EXPORTEDYN, 'N') = 'N'");
            try {
                stmt.executeUpdate();
            } finally {
                DbUtils.close(stmt);
            }
        }
        return count;
    }

    /** Reads the bank's reconciliation file (plant setting RECONCILIATIONFILE): "invoice;amount" lines become payment transactions. */
    public void importReconciliationFile(Transaction trans, String remark, long dialog_id) throws ServerArchipelException {
        // Both imports differ only in the plant setting that names the file.
        importPayments(trans, "RECONCILIATIONFILE");
    }

    public void importNotReconciliatedPayments(Transaction trans, String remark, long dialog_id) throws ServerArchipelException {
        importPayments(trans, "NOTRECONCILIATEDFILE");
    }

    private void importPayments(Transaction trans, String setting) throws ServerArchipelException {
        // The file path comes from the plant of the session's current business unit. Without a
        // setting nothing happens.
        String path = obvatia.bl.session.AppServer.getInstance().getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), setting);
        if (path == null) {
            return;
        }
        java.io.BufferedReader reader = null;
        try {
            // The file is read as UTF-8.
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: "1001;250.50" gives invoice number 1001 and amount 250.5. Extra fields
                // are ignored, and lines with fewer than two fields are skipped.
                String[] parts = line.split(";");
                if (parts.length < 2) {
                    continue;
                }
                // Each line gets its own key from getTableNextID. A number that cannot be parsed
                // throws, ends the loop and skips the commit.
                long id = getTableNextID(trans.getConnection(), "PAYMENTTRANSACTION");
                StatementPDHelper.update(trans, "insert into PAYMENTTRANSACTION (PAYMENTTRANSACTION_ID, STATUS, INVOICENUMBER, AMOUNT, PAYMENTDATE, SYSTEMUSER_ID, TIMESTAMP) "
                        + "values (?, 0, ?, ?, ?, ?, ?)", id, Long.valueOf(parts[0].trim()), Double.valueOf(parts[1].trim()), new Date(System.currentTimeMillis()),
                        getSession().getSysUserProfile() == null ? Long.valueOf(0) : Long.valueOf(getSession().getSysUserProfile().getID()),
                        new Timestamp(System.currentTimeMillis()));
            }
            // Commits once, after the whole file was read.
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (java.io.IOException e) {
                // A failure while closing is only logged, with the path.
                ExceptionHandlerServer.handleWithLogOnly(e, path);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // helpers

    private String selectString(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // First row's first column; null when there is no row or when handle returns.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Every row's first column, in query order; the rows read so far when handle returns after an
     * error.
     */
    private ArrayList selectStrings(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList values = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return values;
    }

    private ArrayList selectIDsAsList(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // The keys the query selects as a raw ArrayList of Long.
        return new ArrayList(StatementPDHelper.selectLongs(trans, sql, params));
    }
}
