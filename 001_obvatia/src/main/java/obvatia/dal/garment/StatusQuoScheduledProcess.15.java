package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class StatusQuoScheduledProcess extends MethodObject {

    ABSResourceBundle res = null;
    private Session session;
    private ContractService contractService;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDResidualValueScheme pdResidualValueScheme;
    private PricesPDHelper pdPrices;
    private String absBEGIN = "abs(";
    private String absEND = ")";

    private int[] runSQResidualValue(Transaction trans, StatusQuoHeader sq, ScheduledProcessLogFile logOk,
                    boolean sqFreezeResidualValue, PlantProcess plantprocess)
                    throws ServerArchipelException {
        int[] result = { 0, 0 };
        Connection conn = trans.getConnection();
        PreparedStatement stmtWI = null;
        PreparedStatement stmtUI = null;
        PreparedStatement stmtUINoMatchFinMeth = null;
        PreparedStatement stmtUpd = null;
        PreparedStatement stmtCountUI = null;
        PreparedStatement stmtCountUINoMatchFinMeth = null;
        ResultSet rsWI = null;
        ResultSet rsCount = null;
        long customerNo = 0;
        long wearerNo = 0;
        long wearerID = -1;
        long prevWearerID = -1;
        long wiID, productID, sizeID, finMethID, customerID = 0;
        long prevCustomerID = -1;
        String customerName = "";
        String wearerName = "";
        long statusID = AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
        ProductListPerCustomer plpc = null;
        int countOK = 0;
        int countNoPLPC = 0;
        int countErrorSql = 0;
        int decimals = 0;
        long countUI = 0;
        long sysUserID = session.getSysUserProfile().getID();
        // choose selection method
        int settingSQResidualValueSelection = 0;
        try {
            settingSQResidualValueSelection = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "SQRESIDUALVALUESELECTION");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        ArrayList prices = null;
        GenericPrice price = null;
        Customer customer = new Customer(-1L);
        try {
            stmtUpd = conn.prepareStatement(
                                            "update uniqueitem " +
                                                            " set residualvalue = ?, replacementprice = ?, residualvalueamount = ?," +
                                                            "      systemuser_id = ?, timestamp = ? " +
                                                            " where uniqueitem_id = ?");
            stmtWI = prepareSQResidualValueWI(conn, settingSQResidualValueSelection);
            stmtUI = prepareSQResidualValueUI(conn);
            stmtUINoMatchFinMeth = prepareSQResidualValueUINoMatchFinMeth(conn);
            stmtCountUI = prepareCountSQResidualValueUI(conn);
            stmtCountUINoMatchFinMeth = prepareCountSQResidualValueUINoMatchFinMeth(conn);
            stmtWI.setLong(1, sq.getProcessBusinessUnit().getID());
            stmtWI.setLong(2, sq.getInvoiceBusinessUnit().getID());
            if (settingSQResidualValueSelection == 0) {
                stmtWI.setDate(3, ABSUtil.getABSMaxDate());
            }
            rsWI = stmtWI.executeQuery();
            while (rsWI.next()) {
                wiID = rsWI.getLong(1);
                customerID = rsWI.getLong(2);
                productID = rsWI.getLong(3);
                // Column order here must match the select list in prepareSQResidualValueWI: 1
                // wearerinventory_id through 11 invoiceamountdecimals; reordering the select
                // breaks every getter below.
                sizeID = rsWI.getLong(4);
                finMethID = rsWI.getLong(5);
                wearerID = rsWI.getLong(6);
                customerNo = rsWI.getLong(7);
                customerName = rsWI.getString(8);
                wearerNo = rsWI.getLong(9);
                wearerName = rsWI.getString(10);
                decimals = rsWI.getInt(11);
                // Price lists are reloaded only when the customer changes, so the control break
                // depends on the WI query ordering by customer before wearer; a customer appearing
                // in two separate runs of rows is loaded twice.
                if (customerID != prevCustomerID) {
                    customer.setID(customerID);
                    prices = pdPrices.getAllActivePriceLists(trans, customer, 3, sq.getStatusQuoDate(), true);
                }
                // Per-wearer counters are flushed into result and the log before the new wearer's
                // header is written; the prevWearerID != -1 guard skips the flush on the first
                // row, when nothing has been counted yet.
                if ((wearerID != prevWearerID) && (prevWearerID != -1)) {
                    result[0] += countOK;
                    result[1] += countNoPLPC + countErrorSql;
                    writeToLogSQResidualValueItems(logOk, countOK, countNoPLPC, countErrorSql);
                    countOK = 0;
                    countNoPLPC = 0;
                    countErrorSql = 0;
                }
                if (customerID != prevCustomerID)
                    writeToLogSQResidualValueCustomer(logOk, customerNo, customerName);
                if (wearerID != prevWearerID)
                    writeToLogSQResidualValueWearer(logOk, wearerNo, wearerName);
                // The previous ids must be updated after both control-break checks above,
                // otherwise the customer and wearer headers would never be written.
                prevWearerID = wearerID;
                prevCustomerID = customerID;
                stmtCountUI.setLong(1, finMethID);
                stmtCountUI.setLong(2, wiID);
                stmtCountUI.setLong(3, statusID);
                // The count is read first so that the product list per customer and price lookups
                // only run when at least one matching unique item exists for this wearer inventory
                // row.
                rsCount = stmtCountUI.executeQuery();
                rsCount.next();
                countUI = rsCount.getInt(1);
                rsCount.close();
                // Items whose finishing method equals the wearer inventory's finishing method are
                // priced with a product list per customer matched on that finishing method.
                if (countUI > 0) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sq.getStatusQuoDate(), customerID, productID, sizeID, finMethID);
                    ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
                    dummyPLPC.setBillingMethod(1);
                    dummyPLPC.setCustomer(new Customer(customerID));
                    dummyPLPC.setProduct(new Product(productID));
                    dummyPLPC.setSizeDefinition(new SizeDefinition(sizeID));
                    // A finishing method id of -1 is left unset on the dummy, so the price lookup
                    // is done without a finishing method.
                    if (finMethID != -1)
                        dummyPLPC.setFinishingMethod(new FinishingMethod(finMethID));

                    price = pdPrices.findPrice(trans, 3, prices, dummyPLPC, sq.getStatusQuoDate());
                    if ((plpc != null) && (plpc.getResidualValueScheme() != null)) {
                        pdResidualValueScheme.load(trans, plpc.getResidualValueScheme());
                        stmtUI.setLong(1, finMethID);
                        stmtUI.setLong(2, wiID);
                        stmtUI.setLong(3, statusID);
                        int[] count = updateResidualValue(trans, stmtUI, stmtUpd, plpc.getResidualValueScheme(), price, decimals, sq.getStatusQuoDate(), sysUserID, sqFreezeResidualValue, plpc);
                        countOK += count[0];
                        countErrorSql += count[1];
                    } else {
                        // Without a residual value scheme no item is updated, and every counted
                        // item is reported as not processed.
                        countNoPLPC += countUI;
                    }
                }
                // check now without matching FinishingMethod
                stmtCountUINoMatchFinMeth.setLong(1, finMethID);
                stmtCountUINoMatchFinMeth.setLong(2, wiID);
                stmtCountUINoMatchFinMeth.setLong(3, statusID);
                rsCount = stmtCountUINoMatchFinMeth.executeQuery();
                rsCount.next();
                countUI = rsCount.getInt(1);
                rsCount.close();
                if (countUI > 0) {
                    ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
                    dummyPLPC.setBillingMethod(1);
                    dummyPLPC.setCustomer(new Customer(customerID));
                    dummyPLPC.setProduct(new Product(productID));
                    dummyPLPC.setSizeDefinition(new SizeDefinition(sizeID));

                    price = pdPrices.findPrice(trans, 3, prices, dummyPLPC, sq.getStatusQuoDate());
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sq.getStatusQuoDate(), customerID, productID, sizeID, -1L);
                    if (plpc != null && (plpc.getResidualValueScheme() != null)) {
                        pdResidualValueScheme.load(trans, plpc.getResidualValueScheme());
                        stmtUINoMatchFinMeth.setLong(1, finMethID);
                        stmtUINoMatchFinMeth.setLong(2, wiID);
                        stmtUINoMatchFinMeth.setLong(3, statusID);
                        int[] count = updateResidualValue(trans, stmtUINoMatchFinMeth, stmtUpd, plpc.getResidualValueScheme(), price, decimals, sq.getStatusQuoDate(), sysUserID, sqFreezeResidualValue, plpc);
                        countOK += count[0];
                        countErrorSql += count[1];
                    } else {
                        countNoPLPC += countUI;
                    }
                }
            } // while result sets records left
            // The last wearer is never followed by a change of wearer, so its counters are added
            // here after the loop.
            result[0] += countOK;
            result[1] += countNoPLPC + countErrorSql;
            // write logging
            if ((customerID != prevCustomerID) && (prevCustomerID != -1))
                writeToLogSQResidualValueCustomer(logOk, customerNo, customerName);
            writeToLogSQResidualValueItems(logOk, countOK, countNoPLPC, countErrorSql);
        } catch (ExhaustedResultSetException e) {
            // do nothing
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (stmtUpd != null) {
                    stmtUpd.close();
                }
                if (stmtWI != null) {
                    stmtWI.close();
                }
                if (rsWI != null) {
                    rsWI.close();
                }
                if (rsCount != null) {
                    rsCount.close();
                }
                if (stmtUI != null) {
                    stmtUI.close();
                }
                if (stmtUINoMatchFinMeth != null) {
                    stmtUINoMatchFinMeth.close();
                }
                if (stmtCountUI != null) {
                    stmtCountUI.close();
                }
                if (stmtCountUINoMatchFinMeth != null) {
                    stmtCountUINoMatchFinMeth.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } // try-catch-finally
        return result;
    }

    /**
     * Selects wearer inventory rows with a positive circulating inventory for the given process
     * and invoice business units. With selection setting 0, a third parameter is bound and wearers
     * whose inactive date equals it are excluded. The order by puts customer before wearer, which
     * the control breaks in runSQResidualValue rely on.
     */
    private PreparedStatement prepareSQResidualValueWI(Connection conn, int settingSQResidualValueSelection) throws Exception {
        String sql = "select a.wearerinventory_id, d.customer_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id, "
                        + "\t\t\t\tw.wearer_id, i.customernumber, i.name, w.wearernumber,  w.fullname, j.invoiceamountdecimals"
                        +
                        "   from wearerinventory a, weareremployment b, wearer w, distributionpoint c, department d,   "
                        +
                        "\t\tproduct e, productgroup f, customeractivities g, customer i, currency j " +
                        " where a.weareremployment_id = b.weareremployment_id and "
                        +
                        " \t\t\t\tb.wearer_id = w.wearer_id and "
                        +
                        " \t\t\t\tb.distributionpoint_id = c.distributionpoint_id and "
                        +
                        " \t\t\t\tc.department_id = d.department_id and "
                        +
                        " \t\t\t\ta.product_id = e.product_id and " + "  \t\t\t\te.productgroup_id = f.productgroup_id and "
                        + " \t\t\t\t" + absBEGIN + "f.activity_id" + absEND
                        + " = " + absBEGIN + "g.activity_id" + absEND + " and  "
                        + "\t\t\t\t  d.customer_id = g.customer_id and "
                        + "\t\t\t\t  d.customer_id = i.customer_id and "
                        + "\t\t\t\t  i.currency_id = j.currency_id and "
                        + " \t\t\t\ta.circinventory > 0 and " + " \t\t\t\tg.processbusinessunit_id = ? and "
                        + " \t\t\t\tg.invoicebusinessunit_id = ? ";

        // Only with setting 0 does the statement get a third placeholder; the caller binds
        // parameter 3 under the same condition, so both checks must change together.
        if (settingSQResidualValueSelection == 0) {
            sql += "\t\t\tand w.dateinactive != ? ";
        }

        sql += " order by i.customernumber, i.name, w.wearernumber, d.customer_id, c.distributionpoint_id, "
                        +
                        "         a.product_id, a.sizedefinition_id, a.finishingmethod_id";
        return conn.prepareStatement(sql);
    }

    /**
     * Unique items of one wearer inventory, with the given status and finishing method and no
     * lease weeks (null counts as 0). Column order is read positionally by updateResidualValue.
     */
    private PreparedStatement prepareSQResidualValueUI(Connection conn) throws Exception {
        String sql = "select a.uniqueitem_id, a.washestotal, b.daysincircprevissue, b.lastissuedate, a.residualvalue, b.histreplacementpricefirstissue, b.histreplacementpricelastissue "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id = ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    /**
     * Same selection as prepareSQResidualValueUI, but for items whose finishing method differs
     * from the inventory's.
     */
    private PreparedStatement prepareSQResidualValueUINoMatchFinMeth(Connection conn) throws Exception {
        String sql = "select a.uniqueitem_id, a.washestotal, b.daysincircprevissue, b.lastissuedate, a.residualvalue, b.histreplacementpricefirstissue, b.histreplacementpricelastissue "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id != ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    // /////// count
    private PreparedStatement prepareCountSQResidualValueUI(Connection conn) throws Exception {
        String sql = "select count(*) "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id = ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    /**
     * Must keep the same where clause as prepareSQResidualValueUINoMatchFinMeth so the count
     * matches the rows later updated.
     */
    private PreparedStatement prepareCountSQResidualValueUINoMatchFinMeth(Connection conn) throws Exception {
        String sql = "select count(*) "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id != ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    /**
     * Updates residual value, replacement price and residual value amount for each item returned
     * by stmt. Returns {updated, failed}; a single SQL error stops the loop and counts as one
     * failure, while rows already updated stay counted.
     */
    private int[] updateResidualValue(Transaction trans, PreparedStatement stmt, PreparedStatement stmtUpd,
                    ResidualValueScheme rvs, GenericPrice price, int decimals, Date dt, long sysUserID,
                    boolean sqFreezeResidualValue, ProductListPerCustomer plpc) throws ServerArchipelException {
        ResultSet rs = null;
        int[] result = { 0, 0 }; // OK NOK
        try {
            rs = stmt.executeQuery();
            ArrayList al;
            double residualValue;
            double residualValueUI;
            UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
            double histReplacementPriceFirstUse, histReplacementPriceLastUse, replacementPrice;
            while (rs.next()) {
                residualValueUI = rs.getDouble(5);
                // With freezing on, an item that already has a nonzero residual value is skipped
                // and is not counted as updated.
                if (sqFreezeResidualValue && residualValueUI != 0) {
                    continue;
                }
                histReplacementPriceFirstUse = rs.getDouble(6);
                histReplacementPriceLastUse = rs.getDouble(7);
                uifi.setHistReplacementPriceFirstUse(histReplacementPriceFirstUse);
                uifi.setHistReplacementPriceLastUse(histReplacementPriceLastUse);
                replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc, uifi);

                al = rvs.determineResidualValue(dt, rs.getInt(3), rs.getDate(4), rs.getInt(2));
                // Index 1 of the list from determineResidualValue is used as the residual value
                // percentage.
                residualValue = ((Double) al.get(1)).doubleValue();
                if (price != null) {
                    stmtUpd.setDouble(1, residualValue);
                    stmtUpd.setDouble(2, replacementPrice);
                    // The amount is the replacement price times the percentage, rounded to the
                    // currency's invoice decimals; e.g. 40.00 at 25 percent with 2 decimals gives
                    // 10.00.
                    stmtUpd.setDouble(3, ABSUtil.round(replacementPrice * residualValue / 100, decimals));
                } else {
                    // Without a price the residual value is written as 0 and both replacement
                    // price and amount are set to null, yet the row still counts as updated.
                    residualValue = 0.0;
                    stmtUpd.setDouble(1, residualValue);
                    stmtUpd.setNull(2, java.sql.Types.NUMERIC);
                    stmtUpd.setNull(3, java.sql.Types.NUMERIC);
                }
                stmtUpd.setLong(4, sysUserID);
                stmtUpd.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                stmtUpd.setLong(6, rs.getLong(1));
                stmtUpd.executeUpdate();
                result[0]++;
            }
        } catch (SQLException sqle) {
            result[1]++;
            ExceptionHandlerServer.handleWithLogOnly(sqle, "");
        } finally {
            try {
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        return result;
    }

    private void writeToLogSQResidualValueCustomer(ScheduledProcessLogFile logOk, long customerNo, String customerName) throws ServerArchipelException {
        // Customer Number #### comapnyname
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_1") + " " + customerNo + " " + customerName);
    } // writeToLogSQResidualValueCustomer
    private void writeToLogSQResidualValueWearer(ScheduledProcessLogFile logOk, long wearerNo, String wearerName) throws ServerArchipelException {
        // Wearer #### wearername
        String blank = ABSUtil.rightPad(" ", 6, ' ');
        logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_2") + " " + wearerNo + " "
                        + wearerName);
    } // writeToLogSQResidualValueWearer

    private void writeToLogSQResidualValueItems(ScheduledProcessLogFile logOk, int countOK, int countNoPLPC,
                    int countErrorSql) throws ServerArchipelException {
        // The padding is 7 plus the length of the wearer label, so item lines are indented one
        // more than the wearer line, which is indented 6 plus a space.
        String blank = ABSUtil.rightPad(" ", 7 + res.getString("msgSQResVal_2").length(), ' ');
        logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_3") + " " + countOK);
        // Lines for items lacking a product list per customer or failing with an SQL error are
        // written only when their count is above zero; the OK count line is always written.
        if (countNoPLPC > 0)
            logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_4")
                            + " "
                            + countNoPLPC
                            + " "
                            + res.getString("msgSQResVal_5")
                            + " "
                            + res.getString("msgSQResVal_6"));
        if (countErrorSql > 0)
            logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_4")
                            + " "
                            + countErrorSql
                            + " "
                            + res.getString("msgSQResVal_5")
                            + " "
                            + res.getString("msgSQResVal_7"));
    } // writeToLogSQResidualValueItems

}
