package obvatia.dal.billing;
import obvatia.bl.billing.CostReportExtraInfo;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineClientRent;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
    /**
     * Returns the customer's open, not-yet-invoiced excess amount and invoice count, packed into a
     * Customer object. On error the handler is invoked and null may be returned.
     */
    public Customer getCustomerForInvoiceLineExcessAmount(Transaction trans, long custID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        // The business unit comes from the session, so the result depends on which unit the caller
        // is logged into.
        long buID = getSession().getCurrentBusinessUnit().getID();

        try {
            // Every select column is an aggregate and there is no group by, so the query always
            // returns exactly one row. When nothing matches, that row has a null customer_id, so
            // getLong gives 0 and a Customer with ID 0 is returned rather than null.
            String sqlStatement =
                "select  min(c.customer_id), min(c.customernumber), min(c.name), " +
                "(-1) * sum(il.amount) ," +
                "count(distinct(ih.invoiceheader_id)) " + '\n' +
                "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih" + '\n' +

                "                    where c.customer_id = i.invoicecustomer_link_id" + '\n' +
                "                    and il.invoiceline_id = i.invoiceline_id" + '\n' +
                "                    and ih.invoiceheader_id = il.invoiceheader_id" + '\n' +
                "                    and i.customerinvoiceline_id is null" + '\n' +
                "                    and i.invoicedtocustomer_yn = ?  " + '\n' +
                "                    and ih.invoicebusinessunit_id = ? " + '\n' +
                "                    and ih.status_id = ?" + '\n' +
                "                    and i.invoicecustomer_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Only excess amounts not yet invoiced to the customer are counted, so this flag must
            // stay "N".
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            // Restricts the sum to invoice headers in the status that AppServer resolves for the
            // "IN"/"2" pair under the session locale.
            stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()));
            stmt.setLong(index++, custID);

            rs = stmt.executeQuery();

            // The query is aggregated and returns one row at most, so this loop sets cust once at
            // most.
            while (rs.next()) {
                index = 1;
                cust = new Customer(rs.getLong(index++)); // customer ID
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                // The minimum invoice amount field is reused to carry the excess total to the
                // caller. It does not hold the customer's real minimum.
                cust.setMinimumInvoiceAmount(rs.getDouble(index++)); // AMOUNT for compute purpose
                // The allocation method field is reused to carry the number of distinct invoices
                // that contain excess amounts.
                cust.setAllocationMethod(rs.getInt(index++)); // count of invoices with excess amount
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return cust;
    }

    @Override
    public ArrayList getCostReportExtraInfoLines(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "select " + "INVOICELINE_ID, " + "COSTCENTER_LINK_ID, " + "WEEK, " + "YEAR, " + "STANDARDQUANTITY, "
                + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from COSTREPORTEXTRAINFO CREI " + "where INVOICELINE_ID = ? " +
                "order by YEAR, WEEK ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);

            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();

            while (rs.next()) {
                CostReportExtraInfo cri = new CostReportExtraInfo();
                // The ID is taken from COSTCENTER_LINK_ID, not INVOICELINE_ID. Column 1 is
                // selected but never read.
                cri.setID(rs.getLong(2));
                cri.setWeek(rs.getInt(3));
                cri.setYear(rs.getInt(4));
                cri.setStandardQuantity(rs.getDouble(5));
                cri.setSystemUserID(rs.getLong(6));
                cri.setTimestamp(rs.getTimestamp(7));
                result.add(cri);
            }

            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null on failure instead of an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns false when the module lookup throws. The failure is only logged.
     */
    private boolean hasTrade() {
        boolean hasTrade = false;

        try {
            hasTrade = AppServer.getInstance().hasModule("TRADE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return hasTrade;
    }

    @Override
    public void createInvoiceLineClientRents(Transaction trans, long invoiceLineID,
                                             ArrayList invoiceLineClientRents) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is shared by all client rent rows inserted in this call.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            // insert the list of invoiceline clientrents
            String sqlStatement =
                "insert into INVOICELINECLIENTRENT(INVOICELINE_ID, CLIENT_LINK_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) " +
                "values (?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            // An empty list inserts nothing. The statement is still prepared and closed.
            Iterator it = invoiceLineClientRents.iterator();

            while (it.hasNext()) {
                InvoiceLineClientRent ilcr = (InvoiceLineClientRent)it.next();
                // The statement is reused for each row, so parameters are cleared before
                // rebinding.
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                stmt.setLong(2, ilcr.getClient().getID());
                stmt.setDouble(3, ilcr.getQuantity());
                stmt.setLong(4, trans.getSysUserID());
                stmt.setTimestamp(5, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void createInvoiceLineActivitiesPerProcBU(Transaction trans, long invoiceLineID,
                                                     ArrayList invoiceLineActivitiesPerProcBU) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is shared by every row of this batch, so all inserted activities carry the
        // same time.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            // insert the list of activities for invoiceline
            String sqlStatement =
                "insert into INVOICELINEACTIVITY(INVOICELINEACTIVITY_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, " +
                "BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) " + "values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            long id = 0;
            // Activities are collapsed before insert so that no two inserted rows collide on the
            // table's unique constraint. The collapsed list replaces the parameter.
            invoiceLineActivitiesPerProcBU = collapsLinesForUniqueConstraint(invoiceLineActivitiesPerProcBU);

            Iterator it = invoiceLineActivitiesPerProcBU.iterator();

            while (it.hasNext()) {
                InvoiceLineActivity ilA = (InvoiceLineActivity)it.next();
                stmt.clearParameters();

                // A missing processing business unit is only logged. The row is still inserted,
                // using the session's current business unit.
                if (ilA.getProcessingBusinessUnit() == null) {
                    ExceptionHandlerServer.addToLogOnly("InvoiceGeneration error : ProcessBu is not set up on the " +
                                                        "invoicelineactivity, default is taken!!!! invoicelineID : " + invoiceLineID);
                }
                //get the id from invoicelineactivity table
                try {
                    id = getTableNextID(con, "INVOICELINEACTIVITY");
                } catch (Exception ex) {
                    // Turns any ID lookup failure into an SQLException, so the outer handler
                    // reports a message from the resource bundle.
                    throw new SQLException(getResourceBundle("InvoiceLineType_Res").getString("msgFail_to_get_nextID"));
                }

                stmt.setLong(1, id);
                stmt.setLong(2, invoiceLineID);
                stmt.setLong(3,
                             (ilA.getProcessingBusinessUnit() != null ?
                              ilA.getProcessingBusinessUnit().getID() :
                              getSession().getCurrentBusinessUnit().getID()));
                stmt.setInt(4, ilA.getYear());
                stmt.setInt(5, ilA.getWeek());
                stmt.setDouble(6, ilA.getBilledQty());
                stmt.setDouble(7, ilA.getAmount());
                stmt.setLong(8, trans.getSysUserID());
                stmt.setTimestamp(9, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getWearerInventoriesToCreditLossChargeLine(Transaction trans, long productID, long sizeID,
                                                                long wearerEmploymentID) throws ServerArchipelException {
        ArrayList wiLines = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement("select wi.wearerinventory_id " + " from weareremployment we, wearerinventory wi " +
                                         " where we.weareremployment_id = wi.weareremployment_id" + " and  we.weareremployment_id = ?" +
                                         " and  wi.product_id = ?" + " and  wi.sizedefinition_id = ? ");

            stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);

            rs = stmt.executeQuery();

            // The list is created only after the query succeeds. If execution fails first, null is
            // returned.
            wiLines = new ArrayList();

            while (rs.next()) {
                // Each ID is stored as a boxed Long in a raw list.
                wiLines.add(rs.getLong(1));
            }

            return wiLines;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return wiLines;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getDeliveredQtyForSoilTicketLine(Transaction trans, long soilTicketLineID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    conn.prepareStatement("select decode(stl.invoicelinenumber, 0, 0, ilp.deliveredqty)\n" +
                                          "  from soilticket         st,\n" + "       invoiceheader      ih,\n" +
                                          "       soilticketline     stl,\n" + "       invoiceline        il,\n" +
                                          "       invoicelineproduct ilp\n" + " where st.processbusinessunit_id = ih.invoicebusinessunit_id\n" +
                                          "   and st.invoicenumber = ih.invoicenumber\n" +
                                          "   and stl.soilticket_id = st.soilticket_id\n" +
                                          "   and ih.invoiceheader_id = il.invoiceheader_id\n" +
                                          "   and stl.product_id = ilp.product_link_id\n" +
                                          "   and stl.sizedefinition_id = ilp.sizedefinition_link_id\n" +
                                          "   and stl.finishingmethod_id = ilp.finishingmethod_id\n" +
                                          "   and il.invoiceline_id = ilp.invoiceline_id\n" + "   and stl.soilticketline_id = ?");

            stmt.setLong(1, soilTicketLineID);
            rs = stmt.executeQuery();

            // No matching invoice line means nothing was delivered, so 0 is returned instead of an
            // error.
            if (!rs.next()) {
                return 0;
            }

            // Only the first row is read. If several invoice lines match, the others are ignored.
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void removeAllInvoiceLineAdjustments(Transaction trans, long invoiceID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // update invoiceline
            stmt =
                    con.prepareStatement("UPDATE INVOICELINE INV " + "SET INV.ADJUSTEDAMOUNT = 0, " +
                                         "INV.ADJUSTMENTBILLEDQTY = 0, " + "INV.ADJUSTMENTREASON_ID = NULL, " +
                                         "INV.SYSTEMUSER_ID = ?, " + "INV.TIMESTAMP = ?  " + "WHERE INV.INVOICEHEADER_ID = ? ");

            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, invoiceID);
            stmt.executeUpdate();
            // Closes the first statement before stmt is reassigned. The finally block only closes
            // the last one.
            stmt.close();

            // update invoicelineproduct
            stmt =
                    con.prepareStatement("UPDATE INVOICELINEPRODUCT INVP " + "SET INVP.ADJUSTMENTDELIVEREDQTY = 0, " +
                                         "INVP.SYSTEMUSER_ID = ?, " + "INVP.TIMESTAMP = ? " +
                                         "WHERE INVP.INVOICELINE_ID IN (SELECT INL.INVOICELINE_ID " + "FROM INVOICELINE INL " +
                                         "WHERE INL.INVOICEHEADER_ID = ?) ");

            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, invoiceID);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(Transaction trans, long invoiceHeaderID,
                                                                       long productID, long sizeID, long fmID,
                                                                       int lineNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement(" select il.invoiceline_id " + " from invoiceline il, invoicelineproduct ilp, invoicelinetype ilt " +
                                         " where il.invoiceheader_id = ? " + "  and il.invoicelinetype_id = ilt.invoicelinetype_id " +
                                         " and ilt.type = 8 " + " and ilp.invoiceline_id = il.invoiceline_id " +
                                         " and ilp.product_link_id = ? " + " and ilp.sizedefinition_link_id = ? " +
                                         " and ilp.finishingmethod_id = ?" + " and il.linenumber = ? ");

            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, fmID);
            stmt.setInt(5, lineNumber);
            rs = stmt.executeQuery();

            // Returns null when no such auto-replacement line exists on the invoice.
            if (!rs.next()) {
                return null;
            }

            // Only the ID is read here. load fills in the rest of the product line.
            InvoiceLineProduct ilp = new InvoiceLineProduct(rs.getLong(1));
            load(trans, ilp);

            return ilp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getBilledAmountReplacementGenerated(Transaction trans, long delToCustomerID, long productID,
                                                   long sizeDefinitionID, long finishingMethodID, int invoiceLineSubType,
                                                   Date startDate, Date endDate,
                                                   boolean extend) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    conn.prepareStatement("select --+index(ih XSPINVOICEHEADER_DELTO) " + '\n' +
                                          "  sum(ILP.DELIVEREDQTY) from INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH where IL.INVOICELINE_ID = ILP.INVOICELINE_ID and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IH.DOCUMENTTYPE = 1 and IH.INVOICETYPE = 1 and IH.STATUS_ID <> ? and IL.INVOICELINETYPE_ID = 7 and IL.INVOICELINESUBTYPE = ? " +
                                          "and IL.EXTEND = " + (extend ? "'Y'" : "'N'") + " and " + "ILP.PRODUCT_LINK_ID = ? and " +
                                          "ILP.SIZEDEFINITION_LINK_ID = ? and " + "ILP.FINISHINGMETHOD_ID = ? and " +
                                          "IH.DELTOCUSTOMER_LINK_ID = ? and " + "IH.INVOICEDATE >= ? and " + "IH.INVOICEDATE <= ? ");

            int idx = 1;
            // Cancelled invoices are excluded from the delivered quantity sum.
            stmt.setLong(idx++, getCancelledInvoiceStatusID());
            stmt.setInt(idx++, invoiceLineSubType);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, delToCustomerID);
            // Both date bounds are inclusive.
            stmt.setDate(idx++, startDate);
            stmt.setDate(idx++, endDate);

            rs = stmt.executeQuery();

            // A sum with no group by always returns one row, so this branch does not fire on empty
            // data. A null sum reads as 0 through getInt.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Date getLastInvoicedBillingDateForPLPC(Transaction trans, long delToCustomerID, long productID,
                                                  long sizeDefinitionID,
                                                  long finishingMethodID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date lastInvoicedBillingDateForPLPC = null;

        try {
            stmt =
                    conn.prepareStatement("SELECT MAX(IH.INVOICEDATE)\n" + "  FROM INVOICEHEADER IH, INVOICELINE IL, INVOICELINEPRODUCT ILP\n" +
                                          " WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
                                          "   AND IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" + "   AND IH.DOCUMENTTYPE = 1\n" +
                                          "   AND IH.INVOICETYPE = 1\n" + "   AND IH.INVOICEFREQUENCY_ID = ? " + '\n' +
                                          "   AND IH.STATUS_ID <> ?\n" + "   AND IL.INVOICELINETYPE_ID = 7\n" +
                                          "   AND IL.EXTEND = ?\n" + "   AND ILP.PRODUCT_LINK_ID = ?\n" +
                                          "   AND ILP.SIZEDEFINITION_LINK_ID = ?\n" + "   AND ILP.FINISHINGMETHOD_ID = ?\n" +
                                          "   AND IH.DELTOCUSTOMER_LINK_ID = ?");

            int idx = 1;
            // Only headers with invoice frequency ID 0 are considered.
            stmt.setLong(idx++, 0);
            stmt.setLong(idx++, getCancelledInvoiceStatusID());
            stmt.setString(idx++, "Y");
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, delToCustomerID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Returns null through getDate when no invoice matches, because MAX then yields null.
            return rs.getDate(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    @Override
    public boolean existsInvoiceLineForContractPOCustomer(Transaction trans, long contractPurchaseOrderID,
                                                          long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement(" select 1 " + " from invoiceline il, invoiceheader ih " +
                                         " where il.invoiceheader_id = ih.invoiceheader_id " + " and il.contractpurchaseorder_id = ? " +
                                         " and ih.deltocustomer_link_id = ? ");
            stmt.setLong(1, contractPurchaseOrderID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();

            // Any single matching row is enough. Its selected value is never read.
            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public double getSumInvoiceLineAmountWithoutPO(Transaction trans,
                                                   long invoiceHeaderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double totalAmounts = 0;

        try {
            String sqlStatement =
                " SELECT SUM(A.AMOUNT)" + " FROM INVOICELINE A, INVOICELINETYPE ILT" + " WHERE A.INVOICEHEADER_ID = ?" +
                " AND A.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID" + " AND ILT.INCLUDEPOCHECK = 'Y'" +
                " AND CONTRACTPURCHASEORDER_ID IS NULL" + " AND A.EXTEND = 'Y'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);

            rs = stmt.executeQuery();

            // SUM over no rows gives null, and getDouble turns that into 0.
            if (rs.next()) { // sum of the amounts of lines without PO
                totalAmounts = totalAmounts + rs.getDouble(1);
            }

            return totalAmounts;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsInvoiceLineWithoutContractPO(Transaction trans, long invoiceHeaderID,
                                                      long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement(" select 1 " + " from invoiceline il, invoiceheader ih " +
                                         " where il.invoiceheader_id = ih.invoiceheader_id and ih.invoiceheader_id = ? " +
                                         " and il.contractpurchaseorder_id is null" + " and il.extend = 'Y' " +
                                         " and il.invoicelinetype_id <> ?" + " and il.invoicelinetype_id <> ? " +
                                         " and ih.deltocustomer_link_id = ?");
            stmt.setLong(1, invoiceHeaderID);
            // Line types 14 and 18 are excluded from the check for lines without a PO.
            stmt.setLong(2, 14L);
            stmt.setLong(3, 18L);
            stmt.setLong(4, customerID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private ABSResourceBundle getServerResourceBundle() {
        return getResourceBundle("ServerMessages_Res");
    }

    private ABSResourceBundle getSettlementResourceBundle() {
        return getResourceBundle("CompleteSettlement_Res");
    }
}
