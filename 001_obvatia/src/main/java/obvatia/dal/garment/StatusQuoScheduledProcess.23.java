package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQCostsPBA;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

public class StatusQuoScheduledProcess extends MethodObject {
  
  ABSResourceBundle res =null ;

    private Session session;
    private IPDSQCostsPBA pdSQCostsPBA;

    private  String dbo = "";

    private boolean checkInvoicedBU = true;


    private void createSQCostsPBAResidualValue(Transaction trans,
                                               StatusQuoHeader sqHeader,
                                               long sizeStarID,
                                               ScheduledProcessLogFile logOk,
                                               ScheduledProcessLogFile logFailed)
            throws ServerArchipelException {

	
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        Customer customer = new Customer();
        Product product = new Product();
        SizeDefinition size = new SizeDefinition();
        FinishingMethod finMeth = new FinishingMethod();
        SQCostsPBA sq = new SQCostsPBA();
        ABSUtil.getDateFirstDayOfWeek(
                sqHeader.getStatusQuoDate());


        // Type 3 makes the prepared update set only residualvalue; it must match the type later
        // passed to updateSQCostsPBA.
        int updateType = 3;  // Residual value
        int roundingDecimals = sqHeader.getProcessBusinessUnit().getPlant().
                getCountry().getDefaultCurrency().getInvoiceAmountDecimals();
        
        try {
            //check existence of internal value history records
            stmt = conn.prepareStatement(
                "select count(ivh.internalvaluehistory_id) " +
                "\tfrom internalvaluehistory ivh " +
                "\twhere ivh.year = ? and ivh.week = ?");
            stmt.setInt(1, sqHeader.getYear());
            stmt.setInt(2, sqHeader.getWeek());

            rs = stmt.executeQuery();
            // A count query always returns exactly one row, so next() is called without a check.
            rs.next();
            boolean ivhExists = rs.getInt(1) > 0;
            rs.close();
            stmt.close();
            // When there are no history rows for this year and week, the fact is only logged to
            // both logs. Processing carries on, and the select below then yields no rows.
            if (!ivhExists) {
            
                logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_12"), 2);
                logFailed.addMessageLinePlusNewLine(
                            res.getString("msgSQPBA_12"), 2);
            }

            // One update statement is prepared and reused for every result row. It is closed in
            // the finally block.
            stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);


            String sqlStatement;

            // Two halves joined with union all: unique items reach the wearer through
            // uniqueitemnonpool, while non-unique items go through wearerinventory. Any customer,
            // product, size and finishing method found in both comes back as two rows, and each
            // row adds its own share to the same sqcostspba record.
            sqlStatement =
                "select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, \n" +
                "\t\t\t\tsum(ivh.percentage), " + dbo + "f_costprice(ca.processbusinessunit_id, ?, p.product_id, " + "\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ts.sizedefinition_id, ?, f.finishingmethod_id, ?), " + "\n" +
                "\t\t\t\tc.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
                "\tfrom internalvaluehistory ivh, uniqueitem ui, uniqueitemnonpool uinp, " + "\n" +
                "\t\t\t\tcustomer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " + "\n" +
                "\t\t\t\tproductgroup pg, customeractivities ca " + "\n" +
                "\twhere ivh.uniqueitem_id = ui.uniqueitem_id and " + "\n" +
                "\t\t\t\tui.uniqueitem_id = uinp.uniqueitem_id and " + "\n" +
                "\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and " + "\n" +
                "\t\t\t\twe.wearer_id = w.wearer_id and " + "\n" +
                "\t\t\t\tw.customer_id = c.customer_id and " + "\n" +
                "\t\t\t\tui.product_id = p.product_id and " + "\n" +
                "\t\t\t\tui.sizedefinition_id = s.sizedefinition_id and " + "\n" +
                "\t\t\t\tui.finishingmethod_id = f.finishingmethod_id and " + "\n" +
                "\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n" +
                "\t\t\t\tpg.activity_id = ca.activity_id and " + "\n" +
                "\t\t\t\tc.customer_id = ca.customer_id and " + "\n" +
                "\t\t\t\tivh.year = ? and " + "\n" +
                "\t\t\t\tivh.week = ? and " + "\n" +
                "\t\t\t\tca.processbusinessunit_id = ?  " + "\n" +
                (checkInvoicedBU?
                " and ca.invoicebusinessunit_id = ? ":"") + "\n" +
                "\tgroup by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " + "\n" +
                "\t\t\t\t\t\tca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +

                //now add the non-uniques
                "union all " + "\n" +

                "select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " + "\n" +
                "\t\t\t\tsum(ivh.percentage), " + dbo+"f_costprice(ca.processbusinessunit_id, ?, p.product_id, " + "\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ts.sizedefinition_id, ?, f.finishingmethod_id, ?), " + "\n" +
                "\t\t\t\tc.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
                "\tfrom internalvaluehistory ivh, nonuniqueitem nui, wearerinventory wi, " + "\n" +
                "\t\t\t\tcustomer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " + "\n" +
                "\t\t\t\tproductgroup pg, customeractivities ca " + "\n" +
                "\twhere ivh.nonuniqueitem_id = nui.nonuniqueitem_id and " + "\n" +
                "\t\t\t\tnui.wearerinventory_id = wi.wearerinventory_id and " + "\n" +
                "\t\t\t\twi.weareremployment_id = we.weareremployment_id and " + "\n" +
                "\t\t\t\twe.wearer_id = w.wearer_id and " + "\n" +
                "\t\t\t\tw.customer_id = c.customer_id and " + "\n" +
                "\t\t\t\twi.product_id = p.product_id and " + "\n" +
                "\t\t\t\twi.sizedefinition_id = s.sizedefinition_id and " + "\n" +
                "\t\t\t\twi.finishingmethod_id = f.finishingmethod_id and " + "\n" +
                "\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n" +
                "\t\t\t\tpg.activity_id = ca.activity_id and " + "\n" +
                "\t\t\t\tc.customer_id = ca.customer_id and " + "\n" +
                "\t\t\t\tivh.year = ? and " + "\n" +
                "\t\t\t\tivh.week = ? and " + "\n" +
                "\t\t\t\tca.processbusinessunit_id = ? " + "\n" +
                (checkInvoicedBU?
                " and ca.invoicebusinessunit_id = ? ":"") + "\n" +
                "\tgroup by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " + "\n" +
                "\t\t\t\t\t\tca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor";


            stmt = conn.prepareStatement(sqlStatement);

            int i = 1;
            // Placeholder order must follow the SQL text: the function's three parameters come
            // first, then year, week and process business unit, and the invoice business unit only
            // when checkInvoicedBU is set. The second half of the union repeats the same sequence,
            // so with the flag on each half takes seven values (fourteen in all), and with it off
            // six (twelve in all).
            stmt.setInt(i++, 1);
            stmt.setLong(i++, sizeStarID);
            stmt.setDate(i++, sqHeader.getStatusQuoDate());
            stmt.setInt(i++, sqHeader.getYear());
            stmt.setInt(i++, sqHeader.getWeek());
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
          if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

            stmt.setInt(i++, 1);
            stmt.setLong(i++, sizeStarID);
            stmt.setDate(i++, sqHeader.getStatusQuoDate());
            stmt.setInt(i++, sqHeader.getYear());
            stmt.setInt(i++, sqHeader.getWeek());
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
        if (checkInvoicedBU)    stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());


            rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    // The same sq, customer, product, size and finishMeth objects are refilled for
                    // every row, so each row is written before the next one overwrites them.
                    sq.fillDefaultValues();
                    i = 1;
                    sq.setStatusQuoHeader(sqHeader);
                    customer.setID(rs.getLong(i++));
                    sq.setCustomer(customer);
                    product.setID(rs.getLong(i++));
                    sq.setProduct(product);
                    size.setID(rs.getLong(i++));
                    sq.setSizeDefinition(size);
                    finMeth.setID(rs.getLong(i++));
                    sq.setFinishingMethod(finMeth);
                    // The summed percentage is read as a long, which drops any fractional part of
                    // the sum.
                    long qty = rs.getLong(i++);
                    double price = rs.getDouble(i++);

                    // Check if price is negative
                    price = (price < 0.0? 0.0: price);
                    
                    // The summed percentage is divided by 100 to turn it into a fraction of the
                    // unit price. For example, a summed percentage of 250 and a price of 12.40
                    // give 2.5 × 12.40 = 31.00, rounded to the plant currency's invoice decimals.
                    sq.setResidualValue(ABSUtil.round(qty * price / 100,
                                                    roundingDecimals));
                    customer.setNumber(rs.getLong(i++));
                    product.setCode(rs.getString(i++));
                    size.setCode(rs.getString(i++));
                    // This column still has to be read to keep the column index in step for the
                    // price factor that follows.
                    rs.getString(i++); // finishing method code, not used
                    sq.setPriceFactor(rs.getInt(i++));
                    try {
                        // The update adds to residualvalue rather than replacing it, so a second
                        // row for the same key (one from each half of the union) sums up. A key
                        // with no record yet gets NO_DATA_FOUND from updateSQCostsPBA, and the
                        // record is then created from the same sq values.
                        updateSQCostsPBA(stmtUpd, sq, updateType);
                    } catch (SQLException sqle) {
                        if (sqle.getErrorCode() ==
                            ExceptionHandlerServer.NO_DATA_FOUND) {
                            //now create if update was not possible
                            pdSQCostsPBA.createInfo(trans, sq);
                        }
                        else{
                            throw sqle;
                        }
                    }
                }
            }
            catch (SQLException sqle) {
            	 // An exhausted result set ends the loop without error; any other SQL error is
            	 // thrown on to the outer handler.
            	 if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET){
            		 throw sqle;
            	 }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                // DbUtils.close covers rs and stmt only, so the update statement is closed
                // separately here.
                if (stmtUpd != null) {
                	stmtUpd.close();
                }
        
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            }
        }
    }


    /**
     * Returns true when the process business unit's plant has a cost price list of the given type
     * covering the status quo date. On any error it returns false, after the error has been passed
     * to the handler.
     */
    private boolean existsCostPriceListsPerPlant(Transaction trans,
                                                 StatusQuoHeader sqHeader,
                                                 int priceType) throws
            ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsList;
        try {
            stmt = conn.prepareStatement(
                    "select cpp.costpricelist_id " +
                    "\tfrom costpricelistperplant cpp, businessunit b " +
                    "\twhere cpp.plant_id = b.plant_id and " +
                    "\t\t\t\tb.businessunit_id = ? and " +
                    "\t\t\t\tcpp.pricetype = ? and " +
                    "\t\t\t\t? between cpp.startdate and cpp.enddate");
            stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
            stmt.setInt(2, priceType);
            stmt.setDate(3, sqHeader.getStatusQuoDate());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                existsList = false;
            }
            else {
                existsList = true;
            }
        } catch (Exception ex) {
            existsList = false;
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
        return existsList;
    }


    /**
     * Builds the update for one of four cost kinds: 0 for circulating inventory, 1 for processed,
     * 2 for sold, 3 for residual value. Any other type leaves the SET clause with only the user
     * and timestamp. The bind order in updateSQCostsPBA must match this text.
     */
    private PreparedStatement prepareUpdateSQCostsPBA(Connection conn, int type) throws
            Exception {
        String sqlSet = "";
        if (type == 0) {
            sqlSet = "circulatinginventory = circulatinginventory + ?, " +
                     "merchandisecostprice = ?,";
        }
        if (type == 1) {
            sqlSet = "processedqty = processedqty + ?, " +
                     "processingcostprice = ?,";
        }
        if (type == 2) {
            sqlSet = "soldqty = soldqty + ?, " +
                     "purchasecostprice = ?,";
        }
        if (type == 3) {
            sqlSet = "residualvalue = residualvalue + ?,";
        }

        // Each sqlSet ends with a comma so the user and timestamp assignments can follow it
        // directly.
        String sql = "update sqcostspba set " + sqlSet + " systemuser_id = ?, timestamp = ? " +
                     "where statusquoheader_id = ? and " +
                     "\t\t\tcustomer_link_id = ? and " +
                     "\t\t\tproduct_link_id = ? and " +
                     "\t\t\tsizedefinition_link_id = ? and " +
                     "\t\t\tfinishingmethod_id = ?";
        return conn.prepareStatement(sql);
    }

    /**
     * Binds the values for the given type, then the user, timestamp and five key columns, in the
     * same order as prepareUpdateSQCostsPBA.
     */
    private void updateSQCostsPBA(PreparedStatement stmt, SQCostsPBA sq, int type)
            throws SQLException {
        int i = 1;
        if (type == 0) {
            stmt.setLong(i++, sq.getCirculatingInventory());
            stmt.setDouble(i++, sq.getMerchandiseCostPrice());
        }
        if (type == 1) {
            stmt.setLong(i++, sq.getProcessedQty());
            stmt.setDouble(i++, sq.getProcessingCostPrice());
        }
        if (type == 2) {
            stmt.setLong(i++, sq.getSoldQty());
            stmt.setDouble(i++, sq.getPurchaseCostPrice());
        }
        if (type == 3) {
            stmt.setDouble(i++, sq.getResidualValue());
        }
        stmt.setLong(i++, session.getSysUserProfile().getID());
        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

        stmt.setLong(i++, sq.getStatusQuoHeader().getID());
        stmt.setLong(i++, sq.getCustomer().getID());
        stmt.setLong(i++, sq.getProduct().getID());
        stmt.setLong(i++, sq.getSizeDefinition().getID());
        stmt.setLong(i++, sq.getFinishingMethod().getID());

        int rows = stmt.executeUpdate();
        // When no row matched, this is reported as an SQLException with NO_DATA_FOUND so the
        // caller can insert the record instead.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }


    /**
     * Writes plant-wide totals of processed, circulating, sold and residual value for one status
     * quo type and date into the ok log.
     */
    private void writeLogSQCostsPBA(Transaction trans,
                                    long plantID,
                                    int sqType,
                                    Date sqDate,
                                    ScheduledProcessLogFile logOk) throws
            Exception {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(
                    "select sum(b.processedqty), sum(b.circulatinginventory), sum(b.soldqty), sum(b.residualvalue) " +
                    "from statusquoheader a, sqcostspba b, businessunit c " +
                    " where a.statusquoheader_id = b.statusquoheader_id and " +
                    " a.processbusinessunit_id = c.businessunit_id and " +
                    " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
            stmt.setLong(1, plantID);
            stmt.setInt(2, sqType);
            stmt.setDate(3, sqDate);
            rs = stmt.executeQuery();
            // A sum over any rows returns one row, but its columns are SQL null when nothing
            // matched. getLong and getDouble then read null as 0, so the log shows zeros.
            rs.next();
            int i = 1;

            logOk.addLineSQ(res.getString("msgSQPBA_13"), String.valueOf(rs.getLong(i++)),"");
            logOk.addLineSQ(res.getString("msgSQPBA_14"), String.valueOf(rs.getLong(i++)),"");
            logOk.addLineSQ(res.getString("msgSQPBA_15"), String.valueOf(rs.getLong(i++)),"");
            logOk.addLineSQ(res.getString("msgSQPBA_16"), String.valueOf(rs.getDouble(i++)),"");

          } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {}
        }
    }
}
