/*
 * Reads and writes client invoices by handing every persistence call to a private PDInvoiceHeader,
 * so they follow the same rules as plain invoice headers. It also lists the client invoices that a
 * SelectionCriteria selects. Both the connection-level and the transaction-level create, store and
 * loadInfo forward unchanged, apart from the fixed true argument passed on create and store. The
 * listing reads only keys, closes its statement, then loads each invoice through loadInfo.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The invoices of clients (residents): invoice headers with their client data (INVOICEHEADERCLIENT).
 * The header itself is read and written as the invoice headers are.
 *
 * @see obvatia.dal.billing.IPDClientInvoiceHeader
 */
@Repository
public final class PDClientInvoiceHeader extends PersistenceDelegate<InvoiceHeaderClient> implements IPDClientInvoiceHeader {

    /**
     * One delegate per instance, created here and used for every call, including the
     * property-to-column mapping.
     */
    private final PDInvoiceHeader headers = new PDInvoiceHeader();

    public PDClientInvoiceHeader() {
        // The table name and key column point at INVOICEHEADER, the table the listing query
        // selects from.
        TABLENAME = "INVOICEHEADER";
        TABLENAME_ID = "INVOICEHEADER_ID";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceHeaderClient obj, long sysUserID) throws Exception {
        return headers.create(conn, stmt, obj, sysUserID);
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceHeaderClient obj, long sysUserID) throws Exception {
        headers.store(conn, stmt, obj, sysUserID);
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceHeaderClient obj) throws Exception {
        headers.loadInfo(conn, stmt, obj);
    }

    @Override
    public long create(Transaction trans, InvoiceHeaderClient obj) throws ServerArchipelException {
        return headers.create(trans, true, obj);
    }

    @Override
    public void store(Transaction trans, InvoiceHeaderClient obj) throws ServerArchipelException {
        headers.store(trans, obj, true);
    }

    @Override
    public void loadInfo(Transaction trans, InvoiceHeaderClient obj) throws ServerArchipelException {
        headers.loadInfo(trans, obj);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        return headers.getDBColumnByProperty(property);
    }

    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, Boolean filterForRouteControlNotNull) throws ServerArchipelException {
        // A null Boolean is taken as false, which leaves the route-control filter off.
        return getCollection(trans, sc, orderByColumn, filterForRouteControlNotNull != null && filterForRouteControlNotNull.booleanValue());
    }

    /** The client invoices the criteria select, in the column's order; with the filter only those of a route control. */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            // A null where clause adds no condition and skips binding, since there are no
            // placeholders to fill.
            String where = getSQLWhere(sc);
            // Only a value made of letters, digits, underscores, spaces, commas and periods goes
            // to getDBColumnByProperty. A null value, or one with any other character such as a
            // semicolon, orders by the invoice key.
            String order = (orderByColumn == null || !orderByColumn.matches("[A-Za-z0-9_ ,.]+")) ? "INVOICEHEADER.INVOICEHEADER_ID"
                    : getDBColumnByProperty(orderByColumn.trim());
            // The exists subquery keeps only headers that have an INVOICEHEADERCLIENT row. When
            // the filter is on, it adds a test that ROUTECONTROL_ID is not null.
            stmt = trans.getConnection().prepareStatement("select INVOICEHEADER.INVOICEHEADER_ID from INVOICEHEADER where exists (select 1 from INVOICEHEADERCLIENT C "
                    + "where C.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID)" + (where == null ? "" : " and " + where)
                    + (filterForRouteControlNotNull ? " and INVOICEHEADER.ROUTECONTROL_ID is not null" : "") + " order by " + order);
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the keys read so far are still loaded
            // below.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        ArrayList invoices = new ArrayList();
        // Each invoice is loaded after the query has been closed, in the query's order.
        for (Long id : ids) {
            InvoiceHeaderClient ih = new InvoiceHeaderClient(id);
            loadInfo(trans, ih);
            invoices.add(ih);
        }
        return invoices;
    }
}
