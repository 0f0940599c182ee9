/*
 * Reads and writes AR transactions (ARTRANSACTION) and runs receivables bookkeeping on them.
 * create, store and loadInfo share one column order through bindFields and readFields, and nearly
 * every query selects keys only, then loads each match in full through load or select.
 * processTransaction applies a credit to the open debits of its bill-to customer, records each
 * step in CASHAPPLICATION and keeps AMOUNTOPEN and ISOPEN_YN in step through setOpen;
 * unapplySelectedPayment, unapplyPayment and reversePayment undo or offset that. After a create,
 * actionsAfterCreatePO stores the transaction's details and derives its ledger lines through
 * PDARTransLedgerAccounts. The session supplies the current business unit and the user of new cash
 * applications.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * ARTransaction records (ARTRANSACTION).
 *
 * @see obvatia.dal.billing.IPDARTransaction
 */
@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

    /**
     * There are 30 columns: the key, 27 fields, then SYSTEMUSER_ID and TIMESTAMP. CREATE puts the
     * key first and STORE last, so the same bindFields call serves both.
     */
    public PDARTransaction() {
        TABLENAME = "ARTRANSACTION";
        TABLENAME_ID = "ARTRANSACTION_ID";
        TABLE_FIELDS = "artransaction_id, amount, amountopen, artransactiondate, billtocustomer_link_id, businessunit_id, client_link_id, commissioncalculated, creditcardtransaction_id, currency_id, debitcredit, deltocustomer_link_id, discount, exportstatus, invoiceheader_id, invoicenumber, isopen_yn, origin, originalartransaction, parentartransaction_id, paymenttype, processbusinessunit_id, remark, remitbatch_id, remitidentification, route_id, taxamount, writeoff_id, systemuser_id, timestamp";
        CREATE = "insert into ARTRANSACTION (ARTRANSACTION_ID, AMOUNT, AMOUNTOPEN, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, CLIENT_LINK_ID, COMMISSIONCALCULATED, CREDITCARDTRANSACTION_ID, CURRENCY_ID, DEBITCREDIT, DELTOCUSTOMER_LINK_ID, DISCOUNT, EXPORTSTATUS, INVOICEHEADER_ID, INVOICENUMBER, ISOPEN_YN, ORIGIN, ORIGINALARTRANSACTION, PARENTARTRANSACTION_ID, PAYMENTTYPE, PROCESSBUSINESSUNIT_ID, REMARK, REMITBATCH_ID, REMITIDENTIFICATION, ROUTE_ID, TAXAMOUNT, WRITEOFF_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ARTRANSACTION set AMOUNT = ?, AMOUNTOPEN = ?, ARTRANSACTIONDATE = ?, BILLTOCUSTOMER_LINK_ID = ?, BUSINESSUNIT_ID = ?, CLIENT_LINK_ID = ?, COMMISSIONCALCULATED = ?, CREDITCARDTRANSACTION_ID = ?, CURRENCY_ID = ?, DEBITCREDIT = ?, DELTOCUSTOMER_LINK_ID = ?, DISCOUNT = ?, EXPORTSTATUS = ?, INVOICEHEADER_ID = ?, INVOICENUMBER = ?, ISOPEN_YN = ?, ORIGIN = ?, ORIGINALARTRANSACTION = ?, PARENTARTRANSACTION_ID = ?, PAYMENTTYPE = ?, PROCESSBUSINESSUNIT_ID = ?, REMARK = ?, REMITBATCH_ID = ?, REMITIDENTIFICATION = ?, ROUTE_ID = ?, TAXAMOUNT = ?, WRITEOFF_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ?";
        LOAD = "select ARTRANSACTION_ID, AMOUNT, AMOUNTOPEN, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, CLIENT_LINK_ID, COMMISSIONCALCULATED, CREDITCARDTRANSACTION_ID, CURRENCY_ID, DEBITCREDIT, DELTOCUSTOMER_LINK_ID, DISCOUNT, EXPORTSTATUS, INVOICEHEADER_ID, INVOICENUMBER, ISOPEN_YN, ORIGIN, ORIGINALARTRANSACTION, PARENTARTRANSACTION_ID, PAYMENTTYPE, PROCESSBUSINESSUNIT_ID, REMARK, REMITBATCH_ID, REMITIDENTIFICATION, ROUTE_ID, TAXAMOUNT, WRITEOFF_ID, SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTION where ARTRANSACTION_ID = ?";
        REMOVE = "delete from ARTRANSACTION where ARTRANSACTION_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTION where ARTRANSACTION_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, ARTransaction obj, long sysUserID) throws Exception {
        // The key is taken and set on obj before binding, so the caller holds it once the insert
        // returns.
        long id = getTableNextID(conn, "ARTRANSACTION");
        obj.setID(id);
        stmt.setLong(1, id);
        // Fields start at placeholder 2, after the key.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ARTransaction obj, long sysUserID) throws Exception {
        // Binding from 1 fills placeholders 1 to 29 and returns 30, the position of the key in
        // STORE's where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update that touches no row is raised as NO_DATA_FOUND, so a deleted record is not
        // stored silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ARTransaction obj, int idx, long sysUserID) throws SQLException {
        // The order must match the column lists exactly: one bind out of place shifts every later
        // value into the wrong column.
        stmt.setDouble(idx++, obj.getAmount());
        stmt.setDouble(idx++, obj.getAmountOpen());
        stmt.setDate(idx++, obj.getArtransactionDate());
        // A missing reference is written as SQL NULL of type NUMERIC, since setLong cannot carry
        // null.
        if (obj.getBillToCustomerLinK() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBillToCustomerLinK().getID());
        }
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        if (obj.getClientLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getClientLink().getID());
        }
        // Flags are stored as 'Y' or 'N'. readFields maps anything but 'Y', including NULL, back
        // to false.
        stmt.setString(idx++, obj.isCommissionCalculated() ? "Y" : "N");
        if (obj.getCreditCardTransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCreditCardTransaction().getID());
        }
        if (obj.getCurrency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCurrency().getID());
        }
        stmt.setString(idx++, obj.getDebitCredit());
        if (obj.getDelToCustomerLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDelToCustomerLink().getID());
        }
        stmt.setDouble(idx++, obj.getDiscount());
        stmt.setInt(idx++, obj.getExportStatus());
        if (obj.getInvoiceHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceHeader().getID());
        }
        stmt.setLong(idx++, obj.getInvoiceNumber());
        stmt.setString(idx++, obj.getIsOpen_YN() ? "Y" : "N");
        stmt.setInt(idx++, obj.getOrigin());
        // ORIGINALARTRANSACTION is bound as a plain number with no null branch, unlike
        // PARENTARTRANSACTION_ID below.
        stmt.setLong(idx++, obj.getOriginalArtransaction());
        if (obj.getParentARTransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getParentARTransaction().getID());
        }
        stmt.setInt(idx++, obj.getPaymenttype());
        // getProcessBusinessUnitID returns a BusinessUnit, and its key is what gets bound.
        if (obj.getProcessBusinessUnitID() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProcessBusinessUnitID().getID());
        }
        stmt.setString(idx++, obj.getRemark());
        if (obj.getRemitBatch() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getRemitBatch().getID());
        }
        stmt.setString(idx++, obj.getRemitIdentification());
        if (obj.getRoute() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getRoute().getID());
        }
        stmt.setDouble(idx++, obj.getTaxAmount());
        if (obj.getWriteOff() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getWriteOff().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // The stored TIMESTAMP is the moment of this write, not obj's value.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ARTransaction obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A key with no row is raised as NO_DATA_FOUND, and obj keeps only its key.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at column 2 because column 1 of LOAD is the key.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, ARTransaction obj, int idx) throws SQLException {
        obj.setAmount(rs.getDouble(idx++));
        obj.setAmountOpen(rs.getDouble(idx++));
        obj.setArtransactionDate(rs.getDate(idx++));
        // getLong gives 0 for NULL, so wasNull, read right after each key, decides between null
        // and an object holding only the key; referenced objects are not loaded further.
        long billToCustomerLinKID = rs.getLong(idx++);
        obj.setBillToCustomerLinK(rs.wasNull() ? null : new CustomerLink(billToCustomerLinKID));
        long businessUnitID = rs.getLong(idx++);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
        long clientLinkID = rs.getLong(idx++);
        obj.setClientLink(rs.wasNull() ? null : new ClientLink(clientLinkID));
        // Only the text 'Y' reads as true.
        obj.setCommissionCalculated("Y".equals(rs.getString(idx++)));
        long creditCardTransactionID = rs.getLong(idx++);
        obj.setCreditCardTransaction(rs.wasNull() ? null : new CreditCardTransaction(creditCardTransactionID));
        long currencyID = rs.getLong(idx++);
        obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
        obj.setDebitCredit(rs.getString(idx++));
        long delToCustomerLinkID = rs.getLong(idx++);
        obj.setDelToCustomerLink(rs.wasNull() ? null : new CustomerLink(delToCustomerLinkID));
        obj.setDiscount(rs.getDouble(idx++));
        obj.setExportStatus(rs.getInt(idx++));
        long invoiceHeaderID = rs.getLong(idx++);
        obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
        obj.setInvoiceNumber(rs.getLong(idx++));
        obj.setIsOpen_YN("Y".equals(rs.getString(idx++)));
        obj.setOrigin(rs.getInt(idx++));
        obj.setOriginalArtransaction(rs.getLong(idx++));
        long parentARTransactionID = rs.getLong(idx++);
        obj.setParentARTransaction(rs.wasNull() ? null : new ARTransaction(parentARTransactionID));
        obj.setPaymenttype(rs.getInt(idx++));
        long processBusinessUnitIDID = rs.getLong(idx++);
        obj.setProcessBusinessUnitID(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitIDID));
        obj.setRemark(rs.getString(idx++));
        long remitBatchID = rs.getLong(idx++);
        obj.setRemitBatch(rs.wasNull() ? null : new RemitBatch(remitBatchID));
        obj.setRemitIdentification(rs.getString(idx++));
        long routeID = rs.getLong(idx++);
        obj.setRoute(rs.wasNull() ? null : new Route(routeID));
        obj.setTaxAmount(rs.getDouble(idx++));
        long writeOffID = rs.getLong(idx++);
        // WRITEOFF_ID is read as the key of an ARTransactionType.
        obj.setWriteOff(rs.wasNull() ? null : new ARTransactionType(writeOffID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<ARTransaction> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<ARTransaction> list = new java.util.ArrayList<ARTransaction>();
        // The keys come from one query and each record from its own loadInfo call, so n matches
        // cost n + 1 queries.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            ARTransaction obj = new ARTransaction(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /**
     * Starts true; in this class only setLockAndGetUpdateInfo writes it.
     */
    private boolean lockAndGetUpdateInfo = true;

    /**
     * A NULL ISOPEN_YN counts as closed, so such rows fall out of every open-item query. The
     * column is unqualified, and every query here that uses it reads ARTRANSACTION alone.
     */
    private static final String OPEN = "nvl(ISOPEN_YN, 'N') = 'Y'";

    /** The criteria's properties as columns of ARTRANSACTION (the debtor's or pay-by customer's transactions). */
    public String getDBColumnByProperty(String property) {
        // Maps criteria property names to SQL expressions; any other name passes through unchanged
        // and is used as a column name.
        switch (property) {
        case "customer":
            return "BILLTOCUSTOMER_LINK_ID";
        case "debtorOrPayByCust":
            // This correlated subquery gives the invoice's pay-by customer when it is set. It
            // falls back to the bill-to link when the link is empty or the transaction has no
            // invoice header.
            return "nvl((select IH.PAYBYCUSTOMER_LINK_ID from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ARTRANSACTION.INVOICEHEADER_ID), BILLTOCUSTOMER_LINK_ID)";
        default:
            return property;
        }
    }

    /**
     * "open" and "not_child_consolid" name a state, not a column: their value is the marker "null",
     * bound as the other conditions' values are.
     */
    public String getOneWhereClause(String fieldName, String propertyName, int relOperator) {
        if ("open".equals(fieldName)) {
            // The condition holds only when the criterion's value binds as the text 'null'. It
            // keeps exactly one placeholder, so the bind positions that select counts per
            // condition stay in step.
            return "(" + OPEN + " and 'null' = ?)";
        }
        if ("not_child_consolid".equals(fieldName)) {
            // A transaction whose parent is itself counts as not a child, like one with no parent.
            return "((PARENTARTRANSACTION_ID is null or PARENTARTRANSACTION_ID = ARTRANSACTION_ID) and 'null' = ?)";
        }
        return super.getOneWhereClause(fieldName, propertyName, relOperator);
    }

    private ArrayList<ARTransaction> first(String sql, Transaction trans, Object... params) throws ServerArchipelException {
        // Same as load, with the SQL and the transaction in swapped order.
        return load(trans, sql, params);
    }

    private ARTransaction one(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // Every match is loaded although only the first is kept, so the SQL's order by decides
        // which one is returned; null when nothing matches.
        ArrayList<ARTransaction> l = load(trans, sql, params);
        return l.isEmpty() ? null : l.get(0);
    }

    private double selectDouble(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Parameters are bound by position through setObject, so their Java types decide the
            // SQL types.
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            // Returns the first column of the first row. No row gives 0, and a NULL value also
            // reads as 0 through getDouble.
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            // If handle returns instead of throwing, the method falls through to return 0.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /** The AR transactions the criteria select (the columns of ARTRANSACTION), by date. */
    private ArrayList<ARTransaction> select(Transaction trans, SelectionCriteria sc, String extra, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> keys = new ArrayList<Long>();
        try {
            String where = getSQLWhere(sc);
            // "1 = 1" lets the criteria's clause and the extra clause each be appended with " and
            // ", with or without the other. Sorting by date and then key keeps the order
            // repeatable.
            stmt = trans.getConnection().prepareStatement("select ARTRANSACTION_ID from ARTRANSACTION where 1 = 1" + (where == null ? "" : " and " + where)
                    + (extra == null ? "" : " and " + extra) + " order by ARTRANSACTIONDATE, ARTRANSACTION_ID");
            int idx = 1;
            if (where != null) {
                // doBindVariables fills the criteria's placeholders from 1. The count takes one
                // placeholder for each condition whose operator is neither 13 nor 14, so the extra
                // values follow them. Example: three conditions, one of them with operator 13,
                // take placeholders 1 and 2, so idx ends at 3.
                doBindVariables(1, stmt, sc);
                for (int i = 0; i < sc.getNoConditions(); i++) {
                    if (sc.getRelOperator(i) != 13 && sc.getRelOperator(i) != 14) {
                        idx++;
                    }
                }
            }
            // The values of extra are bound after the criteria's, in the order extra names them.
            for (Object p : params) {
                stmt.setObject(idx++, p);
            }
            rs = stmt.executeQuery();
            // All keys are read and the statement is closed before any record is loaded, so the
            // loads never run while this cursor is open.
            while (rs.next()) {
                keys.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // If handle returns, the keys read before the failure are still loaded and returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        ArrayList<ARTransaction> list = new ArrayList<ARTransaction>();
        for (Long id : keys) {
            ARTransaction at = new ARTransaction(id);
            loadInfo(trans, at);
            list.add(at);
        }
        return list;
    }

    /**
     * Appends the business unit value to params. Callers must call this where its placeholder
     * comes last in the SQL, so that the values stay in placeholder order.
     */
    private String buCondition(boolean allBu, ArrayList<Object> params) {
        if (allBu) {
            return "";
        }
        // The value is the session's current business unit.
        params.add(Long.valueOf(getSession().getCurrentBusinessUnit().getID()));
        return " and BUSINESSUNIT_ID = ?";
    }

    // ------------------------------------------------------------------------------------------
    // collections

    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean isCashApplication) throws ServerArchipelException {
        // isCashApplication limits the result to open transactions; no business unit filter is
        // added.
        return select(trans, sc, isCashApplication ? OPEN : null);
    }

    /** With a row helper the rows it makes of the transactions; the session's business unit unless allBu. */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean isCashApplication, ITableRowHelper tableRowHelper, boolean allBu)
            throws ServerArchipelException {
        // Without allBu the extra clause is, for example, "nvl(ISOPEN_YN, 'N') = 'Y' and
        // BUSINESSUNIT_ID = ?" for a cash application, and the business unit value binds after the
        // criteria's values.
        ArrayList<ARTransaction> l = allBu ? select(trans, sc, isCashApplication ? OPEN : null)
                : select(trans, sc, (isCashApplication ? OPEN + " and " : "") + "BUSINESSUNIT_ID = ?", getSession().getCurrentBusinessUnit().getID());
        // Without a helper the ARTransactions themselves are returned; with one, a list of its
        // rows in the same order.
        if (tableRowHelper == null) {
            return l;
        }
        ArrayList rows = new ArrayList();
        for (ARTransaction at : l) {
            rows.add(tableRowHelper.mapObjectToRow(at));
        }
        return rows;
    }

    public ArrayList getARTransactionsForCustomerFinancialDetails(Transaction trans, SelectionCriteria sc, ITableRowHelper tableRowHelper, boolean allBu)
            throws ServerArchipelException {
        // Never restricted to open transactions.
        return getCollection(trans, sc, false, tableRowHelper, allBu);
    }

    public ArrayList getARTransSimpleCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return select(trans, sc, null);
    }

    /** The open transactions of the criteria with their age in days. */
    public ArrayList getARTransForAragingControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Only open transactions get an age.
        ArrayList<ARTransaction> l = select(trans, sc, OPEN);
        long today = System.currentTimeMillis();
        for (ARTransaction at : l) {
            if (at.getArtransactionDate() != null) {
                // Age is whole days, truncated: a transaction dated 36 hours ago gets 1. A
                // transaction without a date keeps its age unset.
                at.setAge((int) ((today - at.getArtransactionDate().getTime()) / 86400000L));
            }
        }
        return l;
    }

    public ArrayList getARTransactionsForOpenChargesInApplyCash(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Only open debits ('D').
        return select(trans, sc, OPEN + " and DEBITCREDIT = 'D'");
    }

    public boolean existsARTransactions(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Every match is loaded in full just to test whether the list is empty.
        return !select(trans, sc, null).isEmpty();
    }

    /** True when other transactions than the given one meet the criteria. */
    public boolean existsARTransactions(Transaction trans, SelectionCriteria sc, ARTransaction ar) throws ServerArchipelException {
        // ar's key binds after the criteria's values, so ar itself never counts.
        return !select(trans, sc, "ARTRANSACTION_ID <> ?", ar.getID()).isEmpty();
    }

    public boolean existsARTransactionsForCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        // customerID binds to both placeholders, so a match on either the bill-to or the delivery
        // link counts.
        return !StatementPDHelper.selectLongs(trans, "select ARTRANSACTION_ID from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID = ? or DELTOCUSTOMER_LINK_ID = ?", customerID, customerID).isEmpty();
    }

    // ------------------------------------------------------------------------------------------
    // open items

    private ArrayList side(Transaction trans, String debitCredit, long customerLinkID, Date fromDate, boolean onlyOpen, boolean allBu) throws ServerArchipelException {
        // Values are added in placeholder order: side, customer link, then the date if given, then
        // the business unit if one is required.
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(debitCredit);
        params.add(Long.valueOf(customerLinkID));
        StringBuilder sql = new StringBuilder("select ARTRANSACTION_ID from ARTRANSACTION where DEBITCREDIT = ? and BILLTOCUSTOMER_LINK_ID = ?");
        if (onlyOpen) {
            sql.append(" and ").append(OPEN);
        }
        if (fromDate != null) {
            sql.append(" and ARTRANSACTIONDATE >= ?");
            params.add(fromDate);
        }
        sql.append(buCondition(allBu, params)).append(" order by ARTRANSACTIONDATE, ARTRANSACTION_ID");
        // Example: side(trans, "D", 42, null, true, false) runs "... DEBITCREDIT = ? and
        // BILLTOCUSTOMER_LINK_ID = ? and nvl(ISOPEN_YN, 'N') = 'Y' and BUSINESSUNIT_ID = ? order
        // by ARTRANSACTIONDATE, ARTRANSACTION_ID" with the values "D", 42 and the session's
        // business unit.
        return load(trans, sql.toString(), params.toArray());
    }

    public ArrayList getOpenCreditARTransactions(Transaction trans, long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
        // memoryImpr does not change the query.
        return side(trans, "C", customerLinkID, null, true, allBu);
    }

    public ArrayList getOpenDebitARTransactions(Transaction trans, long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
        return side(trans, "D", customerLinkID, null, true, allBu);
    }

    /** The open debits of the customer; with a type number only those of the type. */
    public ArrayList getOpenDebitARTransactions(Transaction trans, long customerLinkID, int typeNumber, boolean allBu, boolean flag2, boolean flag3) throws ServerArchipelException {
        // A typeNumber of 0 or below returns all open debits; flag2 and flag3 do not enter.
        ArrayList all = side(trans, "D", customerLinkID, null, true, allBu);
        if (typeNumber <= 0) {
            return all;
        }
        ArrayList of = new ArrayList();
        for (Object o : all) {
            ARTransaction at = (ARTransaction) o;
            // Transactions without a type are dropped, and each one with a type costs another
            // query.
            if (at.getARTransactionType() != null && typeOf(trans, at) == typeNumber) {
                of.add(at);
            }
        }
        return of;
    }

    private int typeOf(Transaction trans, ARTransaction at) throws ServerArchipelException {
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select TYPENUMBER from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?", at.getARTransactionType().getID());
        // A missing type row gives 0, which never equals a positive typeNumber.
        return l.isEmpty() ? 0 : l.get(0).intValue();
    }

    public ArrayList getFromDateCreditARTransactions(Transaction trans, long customerLinkID, Date date, long businessUnitID) throws ServerArchipelException {
        // The business unit is the one passed in, not the session's. Closed credits are included,
        // and the list is ordered by date only.
        return load(trans, "select ARTRANSACTION_ID from ARTRANSACTION where DEBITCREDIT = 'C' and BILLTOCUSTOMER_LINK_ID = ? and ARTRANSACTIONDATE >= ? "
                + "and BUSINESSUNIT_ID = ? order by ARTRANSACTIONDATE", customerLinkID, date, businessUnitID);
    }

    public ArrayList getFromDateCreditARTransactions(Transaction trans, long customerLinkID, Date date, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
        // Not limited to open credits; fromDate is inclusive (>=).
        return side(trans, "C", customerLinkID, date, false, allBu);
    }

    public ArrayList getFromDateDebitARTransactions(Transaction trans, long customerLinkID, Date date, boolean allBu, boolean improvePerf) throws ServerArchipelException {
        return side(trans, "D", customerLinkID, date, false, allBu);
    }

    public ArrayList getFromDateDebitARTransactions(Transaction trans, long customerLinkID, Date date, int typeNumber, boolean allBu, boolean flag2, boolean flag3)
            throws ServerArchipelException {
        // typeNumber, flag2 and flag3 do not enter, so this returns the same as the five-argument
        // overload.
        return side(trans, "D", customerLinkID, date, false, allBu);
    }

    /** The open debits with delayed cash (payment type 0, cash on delivery) of the debtor's customer. */
    public ArrayList getOutstandCashDelayTransactions(Transaction transaction, long debtorID, long customerID) throws ServerArchipelException {
        // debtorID must match the bill-to link and customerID the delivery link.
        return load(transaction, "select ARTRANSACTION_ID from ARTRANSACTION where DEBITCREDIT = 'D' and PAYMENTTYPE = 0 and " + OPEN
                + " and BILLTOCUSTOMER_LINK_ID = ? and DELTOCUSTOMER_LINK_ID = ? order by ARTRANSACTIONDATE", debtorID, customerID);
    }

    /** True when the cash delays of the customer can be closed by the payment: their open total is not more than the amount. */
    public boolean canCloseCashDelaysTransactions(Transaction trans, long debtorID, long customerID, double amount, long paymentID, ArrayList list) throws ServerArchipelException {
        // Example: open cash delays of 60 and 60.50 sum to 120.50, so a payment of 100 gives false
        // and one of 120.50 gives true. paymentID and list do not enter.
        double open = selectDouble(trans, "select nvl(sum(AMOUNTOPEN), 0) from ARTRANSACTION where DEBITCREDIT = 'D' and PAYMENTTYPE = 0 and " + OPEN
                + " and BILLTOCUSTOMER_LINK_ID = ? and DELTOCUSTOMER_LINK_ID = ?", debtorID, customerID);
        return open <= amount;
    }

    // ------------------------------------------------------------------------------------------
    // payments and applications

    /** The payments of the invoice (credits applied to its debit). */
    public ArrayList findPaymentsForStatement(Transaction trans, long invoiceNr) throws ServerArchipelException {
        // Payments are matched through the debit's invoice number. An application with a NULL
        // UNAPPLIED_YN counts as applied.
        return load(trans, "select C.ARTRANSACTION_ID from ARTRANSACTION C, CASHAPPLICATION CA, ARTRANSACTION D where CA.CREDITARTRANSACTION_ID = C.ARTRANSACTION_ID "
                + "and CA.DEBITARTRANSACTION_ID = D.ARTRANSACTION_ID and D.INVOICENUMBER = ? and nvl(CA.UNAPPLIED_YN, 'N') = 'N' order by C.ARTRANSACTIONDATE", invoiceNr);
    }

    public ArrayList getCreditsForDebit(Transaction trans, long arTransactionID) throws ServerArchipelException {
        // Only applications still in force, ordered by apply date.
        return load(trans, "select CA.CREDITARTRANSACTION_ID from CASHAPPLICATION CA where CA.DEBITARTRANSACTION_ID = ? and nvl(CA.UNAPPLIED_YN, 'N') = 'N' "
                + "order by CA.APPLYDATE", arTransactionID);
    }

    public ArrayList getCreditsForDebit(Transaction trans, long arTransactionID, long languageID) throws ServerArchipelException {
        // languageID does not enter the query.
        return getCreditsForDebit(trans, arTransactionID);
    }

    /** The debits the credit was applied to (remittance, date and business unit narrow the choice of a reversed payment's debits). */
    public ArrayList getDebitsForCredit(Transaction trans, long creditID, long businessUnitID, String savRemitt, Date artransactionDate, long id2) throws ServerArchipelException {
        // Only creditID is bound; businessUnitID, savRemitt, artransactionDate and id2 do not
        // enter the query.
        return load(trans, "select CA.DEBITARTRANSACTION_ID from CASHAPPLICATION CA where CA.CREDITARTRANSACTION_ID = ? and nvl(CA.UNAPPLIED_YN, 'N') = 'N' "
                + "order by CA.APPLYDATE", creditID);
    }

    /** The debits the payment was applied to, without the given debit. */
    public ArrayList getAppliedDebits(Transaction trans, long paymentID, long exceptDebitID) throws ServerArchipelException {
        // Only applications still in force, in no fixed order.
        return load(trans, "select CA.DEBITARTRANSACTION_ID from CASHAPPLICATION CA where CA.CREDITARTRANSACTION_ID = ? and CA.DEBITARTRANSACTION_ID <> ? "
                + "and nvl(CA.UNAPPLIED_YN, 'N') = 'N'", paymentID, exceptDebitID);
    }

    /** The payments applied to the debit that can be unapplied. */
    public ArrayList getPaymentForUnapply(Transaction trans, long arTransactionID) throws ServerArchipelException {
        return getCreditsForDebit(trans, arTransactionID);
    }

    /** The transactions of the parent (with a side type, 1 debits, 2 credits; else all). */
    public ArrayList getAllChildTransactions(Transaction trans, long parentID, int side) throws ServerArchipelException {
        // side 1 gives debits, 2 credits and any other value both. The second parentID binding
        // leaves out a parent that is its own parent.
        String dc = side == 1 ? " and DEBITCREDIT = 'D'" : side == 2 ? " and DEBITCREDIT = 'C'" : "";
        return load(trans, "select ARTRANSACTION_ID from ARTRANSACTION where PARENTARTRANSACTION_ID = ? and ARTRANSACTION_ID <> ?" + dc
                + " order by ARTRANSACTION_ID", parentID, parentID);
    }

    public ArrayList getARTransactionsforChildInvoiceOfConsolidatedInvoice(Transaction trans, long consolidatedInvoiceID) throws ServerArchipelException {
        // Children are found through their invoice header's PARENTINVOICEHEADER_ID, not through
        // the transaction's parent key.
        return load(trans, "select AT.ARTRANSACTION_ID from ARTRANSACTION AT, INVOICEHEADER IH where AT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
                + "and IH.PARENTINVOICEHEADER_ID = ? order by AT.ARTRANSACTION_ID", consolidatedInvoiceID);
    }

    /** The write-offs (credits with a write-off type) of the debit; with flag the open ones only. */
    public ArrayList getWriteOffTransaction(Transaction trans, long debitID, boolean onlyOpen) throws ServerArchipelException {
        // A write-off here is a child of the debit with WRITEOFF_ID set.
        return load(trans, "select ARTRANSACTION_ID from ARTRANSACTION where PARENTARTRANSACTION_ID = ? and WRITEOFF_ID is not null"
                + (onlyOpen ? " and " + OPEN : "") + " order by ARTRANSACTION_ID", debitID);
    }

    /** The transactions of the credit card transaction's AR transaction and its children, for a combo box. */
    public ArrayList getARTransactionForComboBox(Transaction trans, long cctARTransID) throws ServerArchipelException {
        // Returns the transaction itself and its children, ordered by key.
        return load(trans, "select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = ? or PARENTARTRANSACTION_ID = ? order by ARTRANSACTION_ID",
                cctARTransID, cctARTransID);
    }

    /** The transactions whose remittance identification is the reference number. */
    public ArrayList getARTransactionViaReferenceNumber(Transaction trans, long referenceNumber) throws ServerArchipelException {
        // The number is compared as its decimal text: 1234 matches only the text '1234'.
        return load(trans, "select ARTRANSACTION_ID from ARTRANSACTION where REMITIDENTIFICATION = ? order by ARTRANSACTION_ID", String.valueOf(referenceNumber));
    }

    /** The debit of the invoice for a remittance of the customer; null without. */
    public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(Transaction trans, long invoiceNumber, int value, long customerID, boolean allBu, int value2)
            throws ServerArchipelException {
        // value, allBu and value2 do not enter. With several matches the lowest key wins; null
        // when there is none.
        return one(trans, "select ARTRANSACTION_ID from ARTRANSACTION where INVOICENUMBER = ? and DEBITCREDIT = 'D' and BILLTOCUSTOMER_LINK_ID = ? order by ARTRANSACTION_ID",
                invoiceNumber, customerID);
    }

    /** The key of another transaction of the customer with the remittance and amount than the given one; -1 without. */
    public long verifyIfAnyOtherTransactionExist(Transaction trans, long customerID, long typeID, String remitIdentification, long exceptID) throws ServerArchipelException {
        // There is no order by, so with several matches which key is returned is not fixed; -1
        // when there is none.
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select ARTRANSACTION_ID from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID = ? and ARTRANSACTIONTYPE_ID = ? "
                + "and REMITIDENTIFICATION = ? and ARTRANSACTION_ID <> ?", customerID, typeID, remitIdentification, exceptID);
        return l.isEmpty() ? -1L : l.get(0);
    }

    public long getARTransBillToCustID(Transaction trans, long invoiceNumber) throws ServerArchipelException {
        // -1 when no debit carries the invoice number; with several, the first row returned.
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select BILLTOCUSTOMER_LINK_ID from ARTRANSACTION where INVOICENUMBER = ? and DEBITCREDIT = 'D'", invoiceNumber);
        return l.isEmpty() ? -1L : l.get(0);
    }

    /** The driver (employee) of the route of the invoice's route control; -1 without. */
    public long getDriverForInvoiceHeaderRoute(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        // Path: invoice header to route control to route, whose DRIVER_ID is returned.
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select R.DRIVER_ID from ROUTECONTROL RC, ROUTE R, INVOICEHEADER IH where R.ROUTE_ID = RC.ROUTE_ID and RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID "
                + "and IH.INVOICEHEADER_ID = ?",
                invoiceHeaderID);
        return l.isEmpty() ? -1L : l.get(0);
    }

    /** The driver of the route (a route keeps its driver whatever the date); -1 without. */
    public long getDriverForRoute(Transaction trans, long routeID, Date date) throws ServerArchipelException {
        // date does not enter the query.
        ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select DRIVER_ID from ROUTE where ROUTE_ID = ?", routeID);
        return l.isEmpty() ? -1L : l.get(0);
    }

    /** The customer's last payment (credit) collected in cash; with isWMU of any payment type. */
    public ARTransaction getLastCollectedARTransaction(Transaction trans, long customerID, boolean isWMU) throws ServerArchipelException {
        // The newest comes first, by date and then key. Without isWMU only payment type 0 counts.
        return one(trans, "select ARTRANSACTION_ID from ARTRANSACTION where DEBITCREDIT = 'C' and BILLTOCUSTOMER_LINK_ID = ?" + (isWMU ? "" : " and PAYMENTTYPE = 0")
                + " order by ARTRANSACTIONDATE desc, ARTRANSACTION_ID desc", customerID);
    }

    public long getMaxInvNumberForDebitsInApplyCash(Transaction trans, ArrayList debitIDs) throws ServerArchipelException {
        long max = -1L;
        for (Object o : debitIDs) {
            // Elements may be PersistentObjects or Numbers; any other element raises
            // ClassCastException.
            long id = o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue();
            ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select INVOICENUMBER from ARTRANSACTION where ARTRANSACTION_ID = ?", id);
            // Example: keys with invoice numbers 5 and 9 give 9. An empty list, or keys without
            // rows, give -1.
            if (!l.isEmpty() && l.get(0) > max) {
                max = l.get(0);
            }
        }
        return max;
    }

    /** Locks the transaction (its row) until the end of the transaction. */
    public void getMinInfo(Transaction trans, long arTransID) throws ServerArchipelException {
        // The result is discarded; the row lock taken by "for update" lasts until the transaction
        // ends.
        StatementPDHelper.selectLongs(trans, "select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = ? for update", arTransID);
    }

    /** The amount of the transaction not yet in an AR balance. */
    public double getNotInBalanceAmount(Transaction trans, long arTransID) throws ServerArchipelException {
        // Example: a parent of 100 and a child of -30, both without ARBALANCE_ID, give 70. A
        // parent that is its own parent matches once, since the OR is tested per row.
        return selectDouble(trans, "select nvl(sum(AMOUNT), 0) from ARTRANSACTION where (ARTRANSACTION_ID = ? or PARENTARTRANSACTION_ID = ?) and ARBALANCE_ID is null",
                arTransID, arTransID);
    }

    /** The tax on the transaction's invoice. */
    public double getTaxAmount(Transaction trans, ARTransaction at) throws ServerArchipelException {
        if (at.getInvoiceHeader() == null) {
            return 0;
        }
        // Sums the invoice lines whose line type has TYPE 18; a transaction without an invoice
        // header gives 0.
        return selectDouble(trans, "select nvl(sum(IL.AMOUNT), 0) from INVOICELINE IL, INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "and ILT.TYPE = 18 and IL.INVOICEHEADER_ID = ?", at.getInvoiceHeader().getID());
    }

    /**
     * True when the ledger account is a VAT account (for the FIBU export): a ledger account linked
     * to a tax group takes that group's tax amounts.
     */
    public boolean isVATLineFIBU(Transaction trans, long ledgerAccountID) throws ServerArchipelException {
        // The count comes back through selectDouble, so any row above 0 means true.
        return selectDouble(trans, "select count(*) from LEDGERACCOUNT where LEDGERACCOUNT_ID = ? and TAXGROUP_ID is not null", ledgerAccountID) > 0;
    }

    /**
     * The tax of a ledger line of the AR transaction, for the bookkeeping export: a list of the
     * tax group's export code (String), the tax rate at the transaction date (Double) and whether
     * the ledger account is the tax group's VAT account (Integer, 1 or 0). A VAT account gives its
     * own tax group. A revenue account gives the tax group of the turnover group booked on it
     * (LEDGERACCTSPERTURNOVERGROUP, by account number) that lines of the transaction's invoice
     * carry; for a consolidated invoice, the invoices of its child transactions. The list is
     * empty when no tax group is found.
     */
    public ArrayList getTaxInfo(Transaction trans, long arTransactionID, long ledgerAccountID, boolean isConsolidated) throws ServerArchipelException {
        ArrayList info = new ArrayList();
        // The old rate applies when the transaction is dated before the new rate's start. Example:
        // TAXRATE 21 with a start date and OLDTAXRATE 19 gives 19 for a transaction dated earlier,
        // and 21 when no start date is set.
        String rate = "case when TG.STARTDATETAXRATE is not null and A.ARTRANSACTIONDATE < TG.STARTDATETAXRATE then TG.OLDTAXRATE else TG.TAXRATE end";
        String vatSql = "select TG.EXPORTCODE, " + rate + " from LEDGERACCOUNT LA, TAXGROUP TG, ARTRANSACTION A "
                + "where LA.LEDGERACCOUNT_ID = ? and TG.TAXGROUP_ID = LA.TAXGROUP_ID and A.ARTRANSACTION_ID = ?";
        // The non-consolidated form repeats one condition, so both forms have four placeholders
        // and the binding below serves either.
        String lineSql = "select TG.EXPORTCODE, " + rate + " from LEDGERACCOUNT LA, LEDGERACCTSPERTURNOVERGROUP LT, TURNOVERGROUP T, TAXGROUP TG, ARTRANSACTION A "
                + "where LA.LEDGERACCOUNT_ID = ? and LT.ACCOUNTNUMBER = LA.ACCOUNTNUMBER and T.TURNOVERGROUP_ID = LT.TURNOVERGROUP_ID "
                + "and TG.TAXGROUP_ID = T.TAXGROUP_ID and A.ARTRANSACTION_ID = ? and T.TURNOVERGROUP_ID in (select IL.TURNOVERGROUP_ID from INVOICELINE IL, ARTRANSACTION AI "
                + "where IL.INVOICEHEADER_ID = AI.INVOICEHEADER_ID and " + (isConsolidated ? "(AI.ARTRANSACTION_ID = ? or AI.PARENTARTRANSACTION_ID = ?)" : "AI.ARTRANSACTION_ID = ? and AI.ARTRANSACTION_ID = ?")
                + ") order by TG.TAXGROUP_ID";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The ledger account decides the query, at the cost of one extra query.
            boolean vat = isVATLineFIBU(trans, ledgerAccountID);
            stmt = trans.getConnection().prepareStatement(vat ? vatSql : lineSql);
            stmt.setLong(1, ledgerAccountID);
            stmt.setLong(2, arTransactionID);
            if (!vat) {
                stmt.setLong(3, arTransactionID);
                stmt.setLong(4, arTransactionID);
            }
            rs = stmt.executeQuery();
            // Only the first row is used, the lowest TAXGROUP_ID for revenue accounts; no row
            // leaves the list empty.
            if (rs.next()) {
                info.add(rs.getString(1));
                info.add(Double.valueOf(rs.getDouble(2)));
                info.add(Integer.valueOf(vat ? 1 : 0));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return info;
    }

    /** True when the payment was reversed (a debit of it exists). */
    public boolean isPaymentReversed(Transaction trans, long arTransactionID) throws ServerArchipelException {
        // reversePayment creates such a child debit, so this is true once a payment has been
        // reversed.
        return !StatementPDHelper.selectLongs(trans, "select ARTRANSACTION_ID from ARTRANSACTION where PARENTARTRANSACTION_ID = ? and DEBITCREDIT = 'D' and ARTRANSACTION_ID <> ?",
                arTransactionID, arTransactionID).isEmpty();
    }

    /** Before a statement invoice is applied its payments are checked: its debit must still be open. */
    public void checkStatementForApply(Transaction trans, InvoiceHeader obj) throws ServerArchipelException {
        // The exception carries the invoice number when the invoice has no open debit.
        if (StatementPDHelper.selectLongs(trans, "select ARTRANSACTION_ID from ARTRANSACTION where INVOICEHEADER_ID = ? and DEBITCREDIT = 'D' and " + OPEN, obj.getID()).isEmpty()) {
            throw new ServerArchipelException("invoice " + obj.getInvoiceNumber(), "invoice " + obj.getInvoiceNumber());
        }
    }

    /**
     * Books the transaction: its open amount is its amount, and a credit applied to debits of the
     * same customer (oldest first) closes them as far as it reaches. Returns the amount left open.
     */
    public double processTransaction(Transaction trans, ARTransaction at) throws ServerArchipelException {
        // A record without a key is new: it opens with its full amount and is inserted first, so
        // it has a key for the applications.
        if (at.getID() <= 0) {
            at.setAmountOpen(at.getAmount());
            at.setIsOpen_YN(true);
            create(trans, at);
        }
        // Debits, and credits without a bill-to link, are not applied. For an existing credit the
        // amountOpen held in memory is used, not the stored one.
        if (!"C".equals(at.getDebitCredit()) || at.getBillToCustomerLinK() == null) {
            return at.getAmountOpen();
        }
        double left = at.getAmountOpen();
        // Open debits of every business unit (allBu true), oldest first by date and key.
        for (Object o : side(trans, "D", at.getBillToCustomerLinK().getID(), null, true, true)) {
            if (left <= 0) {
                break;
            }
            ARTransaction debit = (ARTransaction) o;
            // Example: a credit of 150 against open debits of 100 and 80 applies 100, then 50. The
            // second debit keeps 30 open, the credit is left at 0, and the next pass stops.
            double applied = Math.min(left, debit.getAmountOpen());
            if (applied <= 0) {
                // A debit with nothing open is skipped without writing an application.
                continue;
            }
            left -= applied;
            // Each step writes a CASHAPPLICATION row dated today and marked applied.
            StatementPDHelper.update(trans, "insert into CASHAPPLICATION (CASHAPPLICATION_ID, AMOUNT, APPLYDATE, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, ORIGIN, UNAPPLIED_YN, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 1, 'N', ?, ?)", getTableNextIDSafe(trans), applied, new Date(System.currentTimeMillis()),
                    at.getID(), debit.getID(), userID(), new java.sql.Timestamp(System.currentTimeMillis()));
            // The debit's new open amount comes from its loaded amountOpen minus the part applied.
            setOpen(trans, debit.getID(), debit.getAmountOpen() - applied);
        }
        // Both the stored row and the object get the amount left, so callers see the result
        // without reloading.
        setOpen(trans, at.getID(), left);
        at.setAmountOpen(left);
        return left;
    }

    private long getTableNextIDSafe(Transaction trans) throws ServerArchipelException {
        // -1 is returned only if handle returns without throwing.
        try {
            return getTableNextID(trans.getConnection(), "CASHAPPLICATION");
        } catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        return -1L;
    }

    private long userID() {
        // 0 when the session has no user profile.
        return getSession().getSysUserProfile() == null ? 0L : getSession().getSysUserProfile().getID();
    }

    private void setOpen(Transaction trans, long arTransID, double amountOpen) throws ServerArchipelException {
        // Amounts up to 0.000001 count as closed: 0.0000005 stays stored in AMOUNTOPEN but sets
        // ISOPEN_YN to 'N', as does any negative amount.
        StatementPDHelper.update(trans, "update ARTRANSACTION set AMOUNTOPEN = ?, ISOPEN_YN = ? where ARTRANSACTION_ID = ?", amountOpen, amountOpen > 0.000001 ? "Y" : "N", arTransID);
    }

    /** Undoes the application of the payment to the debit (the cash application given). */
    public void unapplySelectedPayment(Transaction trans, long debitID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID)
            throws ServerArchipelException {
        // An unknown cash application gives 0, so the open amounts below stay unchanged even
        // though the application is marked unapplied.
        double amount = selectDouble(trans, "select AMOUNT from CASHAPPLICATION where CASHAPPLICATION_ID = ?", cashApplicationID);
        StatementPDHelper.update(trans, "update CASHAPPLICATION set UNAPPLIED_YN = 'Y', UNAPPLYDATE = ?, UNAPPLYSYSTEMUSERID = ?, UNAPPLYTIMESTAMP = ? where CASHAPPLICATION_ID = ?",
                new Date(System.currentTimeMillis()), userID(), new java.sql.Timestamp(System.currentTimeMillis()), cashApplicationID);
        // The amount goes back on both sides, read from the stored open amounts, which reopens the
        // debit and the payment. debitTransWithNeutralizingWriteOffs does not enter.
        setOpen(trans, debitID, selectDouble(trans, "select AMOUNTOPEN from ARTRANSACTION where ARTRANSACTION_ID = ?", debitID) + amount);
        setOpen(trans, paymentID, selectDouble(trans, "select AMOUNTOPEN from ARTRANSACTION where ARTRANSACTION_ID = ?", paymentID) + amount);
    }

    /** Undoes every application of the payment, in a transaction of its own. */
    public void unapplyPayment(long artransactionID, Object object) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // All applications of the payment still in force are undone in one transaction and
            // committed once. On a failure the transaction is released without commit; object does
            // not enter.
            for (Long caID : StatementPDHelper.selectLongs(trans, "select CASHAPPLICATION_ID from CASHAPPLICATION where CREDITARTRANSACTION_ID = ? and nvl(UNAPPLIED_YN, 'N') = 'N'", artransactionID)) {
                // The application row was just selected, so its debit key is read from the same
                // row.
                ArrayList<Long> debit = StatementPDHelper.selectLongs(trans, "select DEBITARTRANSACTION_ID from CASHAPPLICATION where CASHAPPLICATION_ID = ?", caID);
                unapplySelectedPayment(trans, debit.get(0), artransactionID, null, caID);
            }
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Reverses the payment: its applications are undone and a debit of the type takes its amount back
     * (with recordNsfFee the debit is marked as a non-sufficient-funds fee in its remark).
     */
    public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException {
        // The unapplying commits in its own transaction first, so it stays in place even if the
        // steps below fail.
        unapplyPayment(artransactionID, null);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ARTransaction payment = new ARTransaction(artransactionID);
            // The payment is loaded so the reversing debit can copy its business unit, customers,
            // currency and amount.
            loadInfo(trans, payment);
            ARTransaction reversal = new ARTransaction();
            reversal.setBusinessUnit(payment.getBusinessUnit());
            reversal.setBillToCustomerLinK(payment.getBillToCustomerLinK());
            reversal.setDelToCustomerLink(payment.getDelToCustomerLink());
            reversal.setCurrency(payment.getCurrency());
            reversal.setDebitCredit("D");
            reversal.setARTransactionType(new obvatia.bl.billing.ARTransactionType(transactionTypeID));
            reversal.setAmount(payment.getAmount());
            // The reversing debit opens with the payment's full amount.
            reversal.setAmountOpen(payment.getAmount());
            reversal.setIsOpen_YN(true);
            reversal.setArtransactionDate(new Date(System.currentTimeMillis()));
            // With the payment as parent, isPaymentReversed finds this debit.
            reversal.setParentARTransaction(payment);
            // With recordNsfFee and a null remark the remark becomes "NSF ".
            reversal.setRemark(recordNsfFee ? "NSF " + (remark == null ? "" : remark) : remark);
            create(trans, reversal);
            // The payment is closed with nothing open.
            setOpen(trans, artransactionID, 0);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Closes the transaction with the remark. */
    public void updateARTransWithClosingInfo(Transaction trans, long arTransID, String remark) throws ServerArchipelException {
        // The existing remark is replaced, not extended.
        StatementPDHelper.update(trans, "update ARTRANSACTION set ISOPEN_YN = 'N', AMOUNTOPEN = 0, REMARK = ? where ARTRANSACTION_ID = ?", remark, arTransID);
    }

    /** The transactions (and invoices) go to the new debtor; returns it. */
    public Customer updateForTransferBillTo(Transaction trans, ArrayList arTransactionIDs, long newDebtorID, ArrayList invoiceheaderIDs) throws ServerArchipelException {
        for (Object o : arTransactionIDs) {
            // Elements must be Numbers; a PersistentObject here raises ClassCastException.
            StatementPDHelper.update(trans, "update ARTRANSACTION set BILLTOCUSTOMER_LINK_ID = ? where ARTRANSACTION_ID = ?", newDebtorID, ((Number) o).longValue());
        }
        // The invoice list may be null, and then only the transactions move.
        if (invoiceheaderIDs != null) {
            for (Object o : invoiceheaderIDs) {
                StatementPDHelper.update(trans, "update INVOICEHEADER set DEBTOR_ID = ? where INVOICEHEADER_ID = ?", newDebtorID, ((Number) o).longValue());
            }
        }
        // The returned Customer holds only its key.
        return new Customer(newDebtorID);
    }

    /** The export status of the transactions goes back to 0 (with flag) or they are marked exported (1). */
    public void resetExportedFlag(Transaction trans, ArrayList all, boolean flag) throws ServerArchipelException {
        for (Object o : all) {
            long id = o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue();
            // flag true writes 0, false writes 1, to every element, whether PersistentObject or
            // Number.
            StatementPDHelper.update(trans, "update ARTRANSACTION set EXPORTSTATUS = ? where ARTRANSACTION_ID = ?", flag ? 0 : 1, id);
        }
    }

    /** The transactions get the export status of another system. */
    public void resetExportedFlagOther(Transaction trans, ArrayList arTransactions, int exportStatus) throws ServerArchipelException {
        for (Object o : arTransactions) {
            long id = o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue();
            StatementPDHelper.update(trans, "update ARTRANSACTION set EXPORTSTATUS = ? where ARTRANSACTION_ID = ?", exportStatus, id);
        }
    }

    /** The commission of the transactions is to be calculated again, in a transaction of its own. */
    public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            for (Object o : transactions) {
                long id = o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue();
                // Each transaction's COMMISSIONCALCULATED becomes 'N', with one commit after all
                // of them.
                StatementPDHelper.update(trans, "update ARTRANSACTION set COMMISSIONCALCULATED = 'N' where ARTRANSACTION_ID = ?", id);
            }
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Whether storing takes the lock on the row first. */
    public void setLockAndGetUpdateInfo(boolean flag) throws ServerArchipelException {
        lockAndGetUpdateInfo = flag;
    }

    /** The amounts per turnover group of a new transaction are stored with it. */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, ARTransaction obj) throws ServerArchipelException {
        // Without details neither details nor ledger lines are written.
        if (obj.getAllARTransactionDetails() == null) {
            return;
        }
        PDARTransactionDetail pdDetail = new PDARTransactionDetail();
        for (Object o : obj.getAllARTransactionDetails()) {
            obvatia.bl.billing.ARTransactionDetail detail = (obvatia.bl.billing.ARTransactionDetail) o;
            // Each detail is linked to obj before it is created, so its row refers to this
            // transaction.
            detail.setArtransaction(obj);
            pdDetail.create(trans, detail);
        }
        // The ledger lines are derived from the same details.
        createLedgerLines(trans, obj);
    }

    /**
     * The ledger lines of a new transaction (ARTRANSLEDGERACCOUNTS), which the bookkeeping
     * exports read: the amount of each turnover group and business unit goes to the ledger account
     * of the turnover group (LEDGERACCTSPERTURNOVERGROUP) for the bill-to customer's country and
     * market segment, else for any country or segment. A ledger account is registered in
     * LEDGERACCOUNT by its account number when first used; when the turnover group is that of a
     * tax group, the account is the tax group's VAT account. Turnover groups without a ledger
     * account get no line.
     */
    private void createLedgerLines(Transaction trans, ARTransaction obj) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection conn = trans.getConnection();
            // -1 is kept when there is no bill-to link or when a column is NULL; the lookup's "or
            // ... is null" branches then provide the match.
            long countryID = -1L;
            long segmentID = -1L;
            if (obj.getBillToCustomerLinK() != null) {
                stmt = conn.prepareStatement("select COUNTRY_ID, MARKETSEGMENT_ID from CUSTOMER where CUSTOMER_ID = ?");
                stmt.setLong(1, obj.getBillToCustomerLinK().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    countryID = rs.getLong(1);
                    countryID = rs.wasNull() ? -1L : countryID;
                    segmentID = rs.getLong(2);
                    segmentID = rs.wasNull() ? -1L : segmentID;
                }
                // Closing and clearing the handles here keeps the finally block from closing them
                // again.
                DbUtils.close(rs, stmt);
                rs = null;
                stmt = null;
            }
            PDARTransLedgerAccounts pdLines = new PDARTransLedgerAccounts();
            for (Object o : obj.getAllARTransactionDetails()) {
                obvatia.bl.billing.ARTransactionDetail detail = (obvatia.bl.billing.ARTransactionDetail) o;
                if (detail.getTurnoverGroup() == null) {
                    continue;
                }
                long tgID = detail.getTurnoverGroup().getID();
                String accountNumber = null;
                String description = null;
                String exportCode = null;
                // The sort ranks the rows from most to least specific: country and segment both
                // matching, then country with any segment, then segment with any country, then
                // rows with neither set.
                stmt = conn.prepareStatement("select ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE from LEDGERACCTSPERTURNOVERGROUP where TURNOVERGROUP_ID = ? "
                        + "and (COUNTRY_ID = ? or COUNTRY_ID is null) and (MARKETSEGMENT_ID = ? or MARKETSEGMENT_ID is null) and ACCOUNTNUMBER is not null "
                        + "order by case when COUNTRY_ID is null then 1 else 0 end, case when MARKETSEGMENT_ID is null then 1 else 0 end");
                stmt.setLong(1, tgID);
                stmt.setLong(2, countryID);
                stmt.setLong(3, segmentID);
                rs = stmt.executeQuery();
                // Only the best-ranked row is used.
                if (rs.next()) {
                    accountNumber = rs.getString(1);
                    description = rs.getString(2);
                    exportCode = rs.getString(3);
                }
                DbUtils.close(rs, stmt);
                rs = null;
                stmt = null;
                // A turnover group without an account number gets no line.
                if (accountNumber == null) {
                    continue;
                }
                long ledgerAccountID = -1L;
                // With several accounts of the same number, the lowest key is used.
                stmt = conn.prepareStatement("select LEDGERACCOUNT_ID from LEDGERACCOUNT where ACCOUNTNUMBER = ? order by LEDGERACCOUNT_ID");
                stmt.setString(1, accountNumber);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    ledgerAccountID = rs.getLong(1);
                }
                DbUtils.close(rs, stmt);
                rs = null;
                stmt = null;
                if (ledgerAccountID < 0) {
                    ledgerAccountID = getTableNextID(conn, "LEDGERACCOUNT");
                    // A new account takes the lowest tax group of this turnover group, or NULL
                    // when there is none, which makes it a VAT account when a tax group exists.
                    stmt = conn.prepareStatement("insert into LEDGERACCOUNT (LEDGERACCOUNT_ID, ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "
                            + "values (?, ?, ?, ?, (select min(TAXGROUP_ID) from TAXGROUP where TURNOVERGROUP_ID = ?), ?, ?)");
                    stmt.setLong(1, ledgerAccountID);
                    stmt.setString(2, accountNumber);
                    stmt.setString(3, description);
                    stmt.setString(4, exportCode);
                    stmt.setLong(5, tgID);
                    // The new account records the transaction's system user.
                    stmt.setLong(6, trans.getSysUserID());
                    stmt.setTimestamp(7, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmt.executeUpdate();
                    DbUtils.close(stmt);
                    stmt = null;
                }
                int tgCode = 0;
                stmt = conn.prepareStatement("select CODE from TURNOVERGROUP where TURNOVERGROUP_ID = ?");
                stmt.setLong(1, tgID);
                rs = stmt.executeQuery();
                // The code is trimmed and parsed: " 07 " gives 7, while "A1" or NULL gives 0.
                if (rs.next() && rs.getString(1) != null) {
                    try {
                        tgCode = Integer.parseInt(rs.getString(1).trim());
                    } catch (NumberFormatException nfe) {
                        tgCode = 0;
                    }
                }
                DbUtils.close(rs, stmt);
                rs = null;
                stmt = null;
                obvatia.bl.billing.ARTransLedgerAccounts line = new obvatia.bl.billing.ARTransLedgerAccounts();
                line.setArtransaction(obj);
                line.setAmount(detail.getAmount());
                // The line's business unit is the detail's, or the transaction's when the detail
                // has none.
                line.setBusinessUnit(detail.getBusinessUnit() != null ? detail.getBusinessUnit() : obj.getBusinessUnit());
                line.setLedgerAccount(new obvatia.bl.billing.LedgerAccount(ledgerAccountID));
                line.setTurnoverGroupCode(tgCode);
                // One line per detail that has a ledger account, created in the same transaction.
                pdLines.create(trans, line);
            }
        } catch (SQLException e) {
            // SQL failures go to handle; lines created before the failure stay in the transaction.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
