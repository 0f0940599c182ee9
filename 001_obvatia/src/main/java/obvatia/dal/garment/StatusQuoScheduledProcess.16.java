package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Builds the status quo "materials in circulation" items for one status quo header. It reads
 * delivery and stock data per billing method and writes one item per customer, department,
 * distribution point, product, size and finishing method.
 */
public class StatusQuoScheduledProcess extends MethodObject {

    ABSResourceBundle res = null;
    private IPDSQMatInCirculation pdSQMatsInCirculation;
    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    /**
     * Wraps both activity ids in abs() in the billing method 1 query, so activities that differ
     * only in sign are joined as equal.
     */
    private String absBEGIN = "abs(";
    private String absEND = ")";
    /**
     * Adds the "ca.invoicebusinessunit_id = ?" clause to the SQL and also decides whether that
     * parameter is bound. The SQL text and the binding must read the same flag, or every later
     * parameter shifts by one.
     */
    private boolean checkInvoicedBU = true;

    /**
     * Writes the header block for one header: a blank line, then the process and invoice business
     * unit codes, then a 100-character dash rule.
     */
    private void writeLogSQResidualValueBegin(ScheduledProcessLogFile logOk, StatusQuoHeader sqHeader) throws ServerArchipelException {
        logOk.addMessageLinePlusNewLine("");
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_10") + ": " + res.getString("msgSQResVal_11") + ABSUtil.rightPad(" ", 30, ' ')
                + res.getString("msgSQResVal_12") + ": " + sqHeader.getProcessBusinessUnit().getCode() + " "
                + res.getString("msgSQResVal_13") + ": " + sqHeader.getInvoiceBusinessUnit().getCode());
        logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 100, '-'));
    }

    /**
     * Writes the closing rule and the counts of succeeded and failed results.
     */
    private void writeLogSQResidualValueEnd(ScheduledProcessLogFile logOk, int resultOK, int resultFailed) throws ServerArchipelException {
        logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 100, '-'));
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_8") + " " + resultOK);
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_9") + " " + resultFailed);
    }

    /**
     * Runs three passes in order: billing method 1, then billing method 3, then billing method 3
     * again with different bind values. A commit follows each of the first two passes, so later
     * passes see the items already written and load them through the item id in column 9. Errors
     * inside a pass go to the exception handler, and the next steps still run.
     */
    private void createSQMatsInCirculation(Transaction trans, Plant plant, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
                                                                                                       throws ServerArchipelException {
        // If the setting cannot be read, the value stays 0. The optional active-date filter on the
        // product list per customer is then left out of both queries.
        int inactivePLPC = 0;
        try {
            inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        // One set of objects is reused for every row of every pass. Only the ids and quantities
        // change, so each row must be fully written before the next one overwrites them.
        SQMatInCirculation sq = new SQMatInCirculation();
        Customer customer = new Customer();
        Department dep = new Department();
        DistributionPoint dip = new DistributionPoint();
        Product product = new Product();
        SizeDefinition size = new SizeDefinition();
        FinishingMethod finMeth = new FinishingMethod();

        sq.setStatusQuoHeader(sqHeader);
        sq.setCustomer(customer);
        sq.setDepartment(dep);
        sq.setDistributionPoint(dip);
        sq.setProduct(product);
        sq.setSizeDefinition(size);
        sq.setFinishingMethod(finMeth);

        Connection conn = trans.getConnection();
        PreparedStatement stmtBillMeth1 = null;
        PreparedStatement stmtBillMeth3 = null;

        ResultSet rsBillMeth1 = null;
        ResultSet rsBillMeth3 = null;
        ResultSet rsBillMeth2 = null;

        try {
            /*************************************************  
             *                                               
             * Bill method 1                                 
             *                                               
             *************************************************/
            stmtBillMeth1 = prepareSQMatsInCirculationBillingMethod1(conn, inactivePLPC);

            int param = 1;
            // Server type 0 uses the Oracle quantity expressions; any other type uses the MSSQL
            // ones. The helper binds that fragment's parameters first and returns the next free
            // index.
            if (ServerMgr.getInstance().getServerType() == 0)
                param = getBindSQMatsInCirculationOracle(stmtBillMeth1, param, sqHeader, inactivePLPC);
            else //MSSQL
                param = getBindSQMatsInCirculationMSSql(stmtBillMeth1, param, sqHeader, inactivePLPC);

            // These binds fill, in this order: plpc.billingmethod = 1, plpc.changesperweek = 'N',
            // then p.typeofmerchandise. The order must match the placeholders in
            // prepareSQMatsInCirculationBillingMethod1.
            stmtBillMeth1.setInt(param++, 1);
            stmtBillMeth1.setString(param++, "N");
            //merchandise type is always Rental(1)
            stmtBillMeth1.setInt(param++, 1);
            stmtBillMeth1.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmtBillMeth1.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            // This date is the value tested by "? between sdl.dateactive and sdl.dateinactive".
            stmtBillMeth1.setDate(param++, sqHeader.getStatusQuoDate());

            /*CRITERIA CORRESPONDENT TO STATUS QUO QUERY*/
            Date now = new Date(System.currentTimeMillis());
            // Binds the dates for "plpc.dateactive <= ? and plpc.dateinactive >= ?", which is
            // added only when inactivePLPC is 2. Both binds use today's date, not the status quo
            // date.
            if (inactivePLPC == 2) {
                stmtBillMeth1.setDate(param++, now);
                stmtBillMeth1.setDate(param++, now);
            }

            rsBillMeth1 = stmtBillMeth1.executeQuery();
            try {
                while (rsBillMeth1.next()) {
                    ///set IDs for all the objects
                    customer.setID(rsBillMeth1.getLong(1));
                    dep.setID(rsBillMeth1.getLong(2));
                    dip.setID(rsBillMeth1.getLong(3));
                    product.setID(rsBillMeth1.getLong(4));
                    size.setID(rsBillMeth1.getLong(5));
                    finMeth.setID(rsBillMeth1.getLong(6));

                    //set main values for sq
                    sq.setCustomer(customer);
                    sq.setDepartment(dep);
                    sq.setDistributionPoint(dip);
                    sq.setProduct(product);
                    sq.setSizeDefinition(size);
                    sq.setFinishingMethod(finMeth);

                    long qty = rsBillMeth1.getLong(7);

                    //Rent stop quantity comes as a decimal and is rounded up
                    double qtyRentStopDouble = rsBillMeth1.getDouble(8);

                    // The rent stop quantity is a decimal and is rounded up, so 2.1 becomes 3.
                    long qtyRentStop = ABSUtil.roundUp(qtyRentStopDouble);

                    long qtyFreeSeason = rsBillMeth1.getLong(9);

                    sq.setQtyRentStop(qtyRentStop);
                    sq.setQtyFreeSeason(qtyFreeSeason);

                    //As there is no nominal stock, qty rented is the
                    //delivered qty minus rent stop and free season qty
                    sq.setQtyRented(qty - qtyRentStop - qtyFreeSeason);

                    //There's no sample qty
                    long qtySample = 0;
                    sq.setQtySample(qtySample);

                    //There's no nominal stock, so all quantities related
                    //are set to zero
                    sq.setQtyNominalStock(0);
                    sq.setQtyLoan(0);
                    sq.setQtyChargeableStock(0);
                    sq.setQtyFreeOfCharge(0);

                    //SQ Item 
                    pdSQMatsInCirculation.createInfo(trans, sq);
                }
            } catch (ExhaustedResultSetException ex2) {
                /*** NOT FOUND ***/
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // The result set and statement are closed here so the variables can be reused. The
            // finally block closes them again; JDBC treats closing an already closed object as a
            // no-op.
            if (rsBillMeth1 != null) {
                rsBillMeth1.close();
            }

            if (stmtBillMeth1 != null) {
                stmtBillMeth1.close();
            }

            // Pass 1 items are committed before pass 3, so pass 3 can find them as existing items
            // and add to them instead of creating duplicates.
            trans.commit();

            /*************************************************  
             *                                               
             * Bill method 3                                 
             *                                               
             *************************************************/
            stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn, inactivePLPC);
            //Bind vars
            param = 1;
            // Binds the header id and then five integer criteria. This pass differs from the
            // second pass only in the third integer, which is 3 here and 2 there.
            stmtBillMeth3.setLong(param++, sqHeader.getID());
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 3);
            stmtBillMeth3.setInt(param++, 1);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
            stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            /*CRITERIA CORRESPONDENT TO STATUS QUO QUERY*/
            if (inactivePLPC == 2) {
                stmtBillMeth3.setDate(param++, now);
                stmtBillMeth3.setDate(param++, now);
            }
            //execute query
            rsBillMeth3 = stmtBillMeth3.executeQuery();
            try {
                while (rsBillMeth3.next()) {
                    // Clears the id left by the previous row, so a row with no existing item is
                    // created as a new record.
                    sq.setID(-1L);
                    //set IDs for all the objects
                    customer.setID(rsBillMeth3.getLong(1));
                    dep.setID(rsBillMeth3.getLong(2));
                    dip.setID(rsBillMeth3.getLong(3));
                    product.setID(rsBillMeth3.getLong(4));
                    size.setID(rsBillMeth3.getLong(5));
                    finMeth.setID(rsBillMeth3.getLong(6));
                    //set main values for sq
                    sq.setCustomer(customer);
                    sq.setDepartment(dep);
                    sq.setDistributionPoint(dip);
                    sq.setProduct(product);
                    sq.setSizeDefinition(size);
                    sq.setFinishingMethod(finMeth);
                    //Check if current combinations has rental stop defined
                    boolean rentStopDefined = false;
                    // Rent stop is checked against today's date, not the status quo date.
                    rentStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(trans, customer.getID(), product.getID(), size.getID(), finMeth.getID(), dip.getID(), now);
                    long qtyFreeSeason = 0;
                    sq.setQtyFreeSeason(qtyFreeSeason);
                    //Check if current item exists
                    long sqItemID = rsBillMeth3.getLong(9);
                    // A null item id in column 9 is mapped to -999, which marks "no existing item"
                    // for the rest of this row.
                    if (rsBillMeth3.wasNull()) {
                        sqItemID = -999L;
                    }

                    if (sqItemID != -999L) {
                        //If item exists, get previous values
                        sq.setID(sqItemID);
                        pdSQMatsInCirculation.loadInfo(trans, sq, true);

                        //Check if there is rental stop or not
                        if (rentStopDefined) {
                            //If rental stop is defined, all items are 
                            // rental stops and should never be counted
                            // as rented. No matters the amount.
                            sq.setQtyRented(sq.getQtyRented() + 0);
                            // With a rent stop, the whole row quantity in column 7 counts as rent
                            // stop and the rented quantity stays as it was loaded.
                            sq.setQtyRentStop(sq.getQtyRentStop() + rsBillMeth3.getLong(7));
                        } else {
                            //if there's no rental stop, current rent stop
                            //is set to 0, and the qty is added to current
                            //rental value.
                            sq.setQtyRented(sq.getQtyRented() + rsBillMeth3.getLong(7));
                            // Without a rent stop, any rent stop loaded from the existing item is
                            // dropped and set to 0.
                            sq.setQtyRentStop(0);
                        }
                        long qtySample = rsBillMeth3.getLong(8);
                        // When adding to an existing item, a negative sample quantity is treated
                        // as 0. In the new-item branch the value is taken as it comes.
                        sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));
                    } else {
                        //If item doesn't exits, the existent values
                        //for currently retrieved item are set
                        sq.setQtyRented(rsBillMeth3.getLong(7));
                        //If rental stop is defined, the rented values should
                        //be set to 0
                        if (rentStopDefined) {
                            sq.setQtyRented(0);
                            sq.setQtyRentStop(rsBillMeth3.getLong(7));
                        } else //In opposition, if no rental stop exists, everything
                            //passes as not rental stop
                        {
                            sq.setQtyRented(rsBillMeth3.getLong(7));
                            sq.setQtyRentStop(0);
                        }
                        sq.setQtySample(rsBillMeth3.getLong(8));
                    }

                    // Chargeable and free-of-charge stock replace the loaded values instead of
                    // being added to them.
                    sq.setQtyChargeableStock(rsBillMeth3.getLong(10));
                    sq.setQtyFreeOfCharge(rsBillMeth3.getLong(11));

                    //Subtotals
                    sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                    //Resulting Loan
                    sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());

                    // Existing items are updated; the others are inserted.
                    if (sqItemID != -999L) {
                        //Update item
                        pdSQMatsInCirculation.storeInfo(trans, sq);
                    } else {
                        try {
                            pdSQMatsInCirculation.createInfo(trans, sq);
                        } catch (UniqueConstrainedException ex) {
                            // The insert hit a unique constraint, so the record already holding
                            // this key is reloaded. This row's quantities are then added to it,
                            // stock included, and the subtotals are recomputed. sq now refers to
                            // the returned object for all later rows.
                            sq = pdSQMatsInCirculation.getDuplicateRecord(trans, sq);
                            sq.setQtyRented(sq.getQtyRented() + rsBillMeth3.getLong(7));
                            long qtySample = rsBillMeth3.getLong(8);
                            sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));
                            sq.setQtyChargeableStock(sq.getQtyChargeableStock() + rsBillMeth3.getLong(10));
                            sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge() + rsBillMeth3.getLong(11));
                            //Subtotals
                            sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                            //Resulting Loan
                            sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());
                            pdSQMatsInCirculation.storeInfo(trans, sq);
                        }
                    }
                }
            } catch (ExhaustedResultSetException ex2) {
                /*** NOT FOUND ***/
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            if (rsBillMeth3 != null) {
                rsBillMeth3.close();
            }

            if (stmtBillMeth3 != null) {
                stmtBillMeth3.close();
            }

            // Commits the first billing method 3 pass so the second pass finds its items.
            trans.commit();

            /*************************************************  
             *                                               
             * Bill method 3 - second pass
             *                                               
             *************************************************/
            stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn, inactivePLPC);

            //Bind vars
            param = 1;
            stmtBillMeth3.setLong(param++, sqHeader.getID());
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 1);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
            stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
            }

            /*CRITERIA CORRESPONDENT TO STATUS QUO QUERY*/
            if (inactivePLPC == 2) {
                stmtBillMeth3.setDate(param++, now);
                stmtBillMeth3.setDate(param++, now);
            }
            //execute query
            rsBillMeth2 = stmtBillMeth3.executeQuery();
            try {
                while (rsBillMeth2.next()) {
                    sq.setID(-1L);
                    //set IDs for all the objects
                    customer.setID(rsBillMeth2.getLong(1));
                    dep.setID(rsBillMeth2.getLong(2));
                    dip.setID(rsBillMeth2.getLong(3));
                    product.setID(rsBillMeth2.getLong(4));
                    size.setID(rsBillMeth2.getLong(5));
                    finMeth.setID(rsBillMeth2.getLong(6));
                    //set main values for sq
                    sq.setCustomer(customer);
                    sq.setDepartment(dep);
                    sq.setDistributionPoint(dip);
                    sq.setProduct(product);
                    sq.setSizeDefinition(size);
                    sq.setFinishingMethod(finMeth);
                    //No rental stop in this pass
                    sq.setQtyRentStop(0);
                    long qtyFreeSeason = 0;
                    sq.setQtyFreeSeason(qtyFreeSeason);
                    //Check if current item exists
                    long sqItemID = rsBillMeth2.getLong(9);
                    if (rsBillMeth2.wasNull()) {
                        sqItemID = -999L;
                    }

                    if (sqItemID != -999L) {
                        //If item exists, get previous values
                        sq.setID(sqItemID);
                        // Loads the existing item so that the rented and sample quantities add to
                        // it instead of replacing it.
                        pdSQMatsInCirculation.loadInfo(trans, sq, true);

                        //everything is added to current values
                        sq.setQtyRented(sq.getQtyRented() + rsBillMeth2.getLong(7));
                        long qtySample = rsBillMeth2.getLong(8);
                        sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));

                    } else {
                        //If item doesn't exist, everything should be set to
                        //proper retrieved values
                        sq.setQtyRented(rsBillMeth2.getLong(7));
                        sq.setQtySample(rsBillMeth2.getLong(8));
                    }

                    sq.setQtyChargeableStock(rsBillMeth2.getLong(10));
                    sq.setQtyFreeOfCharge(rsBillMeth2.getLong(11));

                    //Subtotals
                    sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                    //Resulting Loan
                    sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());

                    if (sqItemID != -999L) {
                        //Update item
                        pdSQMatsInCirculation.storeInfo(trans, sq);
                    } else {
                        try {
                            pdSQMatsInCirculation.createInfo(trans, sq);
                        } catch (UniqueConstrainedException ex) {
                            // Handles the same duplicate-key recovery as the first pass: this
                            // row's quantities are added onto the stored record.
                            sq = pdSQMatsInCirculation.getDuplicateRecord(trans, sq);
                            sq.setQtyRented(sq.getQtyRented() + rsBillMeth2.getLong(7));
                            long qtySample = rsBillMeth2.getLong(8);
                            sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));
                            sq.setQtyChargeableStock(sq.getQtyChargeableStock() + rsBillMeth2.getLong(10));
                            sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge() + rsBillMeth2.getLong(11));
                            //Subtotals
                            sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                            //Resulting Loan
                            sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());
                            pdSQMatsInCirculation.storeInfo(trans, sq);
                        }
                    }
                }
            } catch (ExhaustedResultSetException ex2) {
                /*** NOT FOUND ***/
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closes every statement and result set that is still open, including when a pass
            // failed partway through.
            try {
                if (rsBillMeth1 != null) {
                    rsBillMeth1.close();
                }
                if (stmtBillMeth1 != null) {
                    stmtBillMeth1.close();
                }
                if (rsBillMeth3 != null) {
                    rsBillMeth3.close();
                }
                if (rsBillMeth2 != null) {
                    rsBillMeth2.close();
                }
                if (stmtBillMeth3 != null) {
                    stmtBillMeth3.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Builds the billing method 1 query. Rows are summed per customer, department, distribution
     * point, product, size and finishing method. The first placeholders belong to the
     * server-specific fragment, then billing method, changes per week, merchandise type and the
     * business units. Lines with a zero fixed rent quantity are skipped. A product list per
     * customer line counts only if it has the latest dateinactive among lines with the same key
     * and billing method, and no line of any billing method ends later.
     */
    private PreparedStatement prepareSQMatsInCirculationBillingMethod1(Connection conn, int inactivePLPC) throws Exception {

        //Quantities are retrieved taking PLPC information
        //as a base
        String sqlStatement = new StringBuilder().append("select c.customer_id, dep.department_id, dip.distributionpoint_id, \n").append(
                "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n").append("\t\t\t\tsum(sdl.fixedrentquantity), \n").append(
                (ServerMgr.getInstance().getServerType() == 0 ? getSQMatsInCirculationOracle() : getSQMatsInCirculationMSSql())).append(
                "\tfrom standarddeliveryline sdl, " + "productlistperdistribpoint plpdp, " + "distributionpoint dip, " + "department dep, " + "\n").append(
                "\t\t\t\tproductlistpercustomer plpc, " + "product p, " + "productgroup pg, " + "customeractivities ca, " + "customer c " + "\n").append(
                "\twhere sdl.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and " + "\n").append(
                "\t\t\t\tplpdp.distributionpoint_id = dip.distributionpoint_id and " + "\n").append(
                "\t\t\t\tdip.department_id = dep.department_id and " + "\n").append("\t\t\t\tdep.customer_id = c.customer_id and " + "\n").append(
                "\t\t\t\tc.customer_id = ca.customer_id and " + "\n").append(
                "\t\t\t\tsdl.productlistpercustomer_id = plpc.productlistpercustomer_id and " + "\n").append(
                "\t\t\t\tplpdp.product_id = p.product_id and " + "\n").append("\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n").append(
                "\t\t\t\t").append(absBEGIN).append("pg.activity_id").append(absEND).append(" = ").append(absBEGIN).append("ca.activity_id").append(absEND).append(
                " and " + "\n").append("\t\t\t\tplpc.billingmethod = ? and plpc.changesperweek = ? and " + "\n").append(
                "\t\t\t\tp.typeofmerchandise = ? and " + "\n").append("\t\t\t\tsdl.fixedrentquantity != 0 and " + "\n").append(
                "\t\t\t\tca.processbusinessunit_id = ? and " + "\n").append(
                (checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and "
                                 : "")).append("\n").append(
                "\t\t\t\t? between sdl.dateactive and sdl.dateinactive " + "\n").append((inactivePLPC == 2 ? " and plpc.dateactive <= ? and plpc.dateinactive >= ? " : "")).append(
                "\n").append("and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n").append(
                "                   where plpc1.customer_id = plpc.customer_id\n").append(
                "                   and plpc1.product_id = plpc.product_id\n").append(
                "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n").append(
                "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n").append(
                "                   and plpc1.billingmethod = plpc.billingmethod)\n").append(
                "                   and not exists (select 1 from productlistpercustomer plpc1 \n").append(
                "                   where plpc1.customer_id = plpc.customer_id\n").append(
                "                   and plpc1.product_id = plpc.product_id\n").append(
                "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n").append(
                "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n").append(
                "                   and plpc1.dateinactive > plpc.dateinactive)\n").append(
                "\tgroup by c.customer_id, dep.department_id, dip.distributionpoint_id, " + "\n").append(
                "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id ").toString();
        return conn.prepareStatement(sqlStatement);
    }

}
