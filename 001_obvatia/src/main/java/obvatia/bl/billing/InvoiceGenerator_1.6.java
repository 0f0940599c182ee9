package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

    protected long crtTemporarDummyID = 1;

    /**
     * Main method to find cdn on delivery date and group them in invoice lines
     * 
     * @param proxyPL
     *            -ProxyCallbackProgressListener instance
     * @param logProcessing
     *            -ScheduledProcessLogFile instance
     * @param trans
     *            -Transaction instance
     * @param invoiceHeader
     *            -InvoiceHeader for this activity
     * @param plpcLines
     *            -plpc for current activity
     * @param cdnLines
     *            -cdn for customer within the range
     * @param processedCDNLines
     *            -the cdn that will be updated
     * @param custActivities
     *            -ArrayList with custActivities for customer
     * @throws ServerArchipelException
     */
    protected void createRESIDENTIAL_WASHInvoiceLines(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing,
            final Transaction trans, final InvoiceHeader invoiceHeader, final ArrayList plpcLines, final ArrayList cdnLines,
            final ArrayList processedCDNLines, final ArrayList custActivities) throws ServerArchipelException {
        // The price and discount lists are loaded before the empty-input checks, so these queries
        // run even when nothing is invoiced.
        ArrayList wPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 1,
                invoiceHeader.getEndDate(), true);
        ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 1,
                invoiceHeader.getEndDate(), false);
        if (plpcLines == null || plpcLines.size() == 0) {
            return;
        }
        if (cdnLines == null || cdnLines.size() == 0) {
            return;
        }
        // Only PLPCs that pass shouldInvoice(26, 0) are processed. Type 26 is also the invoice
        // line type used when the lines are created.
        for (final Iterator it = plpcLines.iterator(); it.hasNext();) {
            final ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            if (!plpc.shouldInvoice(26, 0)) {
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PLPC " + plpc.getProduct().getCode() + ", "
                    + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
            // A size code of "*" stands for all sizes. Per-line PLPCs are first built from the
            // delivery note lines and invoiced, then the wildcard PLPC itself is still priced and
            // run below against whatever lines remain.
            if (plpc.getSizeDefinition().getCode().equals("*")) {
                final ArrayList dummyPLPCs = getDummyPLPCLinesFromCDNLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, cdnLines, wPriceLists,
                        wDiscountLists);
                if (dummyPLPCs != null) {
                    for (final Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();) {
                        final ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
                        createRESIDENTIAL_WASHInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, dummyPLPC, cdnLines, processedCDNLines, false);
                    }
                }
            }

            // Load current price and discount, then create the invoice line (processed cdnl are removed from cdnLines).
            // Plpc lines are processed first, products not in plpc are invoiced after that
            plpc.setCurrentPrice(1,
                    pdPrices.findWashPrice(trans,
                            plpc.getPriceUsage() == 1 ? 4
                                    : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, plpc.getID()));
            plpc.setCurrentDiscount(1,
                    pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, invoiceHeader.getEndDate(), plpc.getProduct() != null
                            && plpc.getProduct().getTypeOfMerchandise() != 1));
            createRESIDENTIAL_WASHInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, plpc, cdnLines, processedCDNLines, false);

        }

        // Runs after all PLPC lines are done, so it sees only the delivery note lines that no PLPC
        // claimed.
        ProductListPerCustomer plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists,
                5, custActivities);
        // Each call builds a PLPC from the remaining cdnLines, and the loop ends when it returns
        // null. Termination therefore depends on every returned PLPC leading to its lines being
        // removed from cdnLines. The customerID == -1 branch creates no invoice line and removes
        // nothing here.
        while (plpc != null) {
            // A customerID of -1 marks products whose activity is separate or has a different
            // frequency. They are only logged and are not invoiced.
            if (plpc.getCustomerID() == -1) {
                showDebugMessage(proxyPL, logProcessing, 2, "PRODUCT " + plpc.getProduct().getCode() + ", "
                        + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + " "
                        + "will not be invoiced: Activity is separate or with different frequency");
            } else {
                showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode()
                        + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                createRESIDENTIAL_WASHInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, plpc, cdnLines, processedCDNLines, true);
            }
            plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists,
                    5, custActivities);
        }

    }

    /**
     * Method to create Residential wash client Invoice Lines
     * 
     * @param proxyPL
     *            -ProxyCallbackProgressListener instance
     * @param logProcessing
     *            -ScheduledProcessLogFile instance
     * @param trans
     *            -Transaction instance
     * @param invoiceHeader
     *            -InvoiceHeader for this activity
     * @param plpcLines
     *            -plpc for current activity
     * @param cdnLines
     *            -cdn for customer within the range
     * @param processedCDNLines
     *            -the cdn that will be updated
     * @param wPriceLists
     *            -ArrayList with active price lists
     * @param wDiscountLists
     *            -ArrayList with active discount lists
     * @param custActivities
     *            -ArrayList with custActivities for customer
     * @param clientCategoryID
     *            -long with client category id
     * @throws ServerArchipelException
     */
    protected void createRESIDENTIAL_WASH_Client_InvoiceLines(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing,
            final Transaction trans, final InvoiceHeader invoiceHeader, final ArrayList plpcLines, final ArrayList cdnLines,
            final ArrayList processedCDNLines, final ArrayList wPriceLists, final ArrayList wDiscountLists, final ArrayList custActivities,
            final long clientCategoryID) throws ServerArchipelException {
        // Unlike the non-client variant, the price and discount lists come from the caller here.
        // Apart from passing clientCategoryID through, the flow is the same as
        // createRESIDENTIAL_WASHInvoiceLines.
        if (plpcLines == null || plpcLines.size() == 0) {
            return;
        }
        if (cdnLines == null || cdnLines.size() == 0) {
            return;
        }

        for (final Iterator it = plpcLines.iterator(); it.hasNext();) {
            final ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            if (!plpc.shouldInvoice(26, 0)) {
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PLPC " + plpc.getProduct().getCode() + ", "
                    + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
            if (plpc.getSizeDefinition().getCode().equals("*")) {
                final ArrayList dummyPLPCs = getDummyPLPCLinesFromCDNLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, cdnLines, wPriceLists,
                        wDiscountLists);
                if (dummyPLPCs != null) {
                    for (final Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();) {
                        final ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
                        createRESIDENTIAL_WASH_Client_InvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, dummyPLPC, cdnLines, processedCDNLines,
                                clientCategoryID, false);
                    }
                }
            }

            // Load current price and discount, then create the invoice line.
            // Plpc lines are processed first, products not in plpc are invoiced after that
            plpc.setCurrentPrice(1,
                    pdPrices.findWashPrice(trans,
                            plpc.getPriceUsage() == 1 ? 4
                                    : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, plpc.getID()));
            plpc.setCurrentDiscount(1,
                    pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, invoiceHeader.getEndDate(), plpc.getProduct() != null
                            && plpc.getProduct().getTypeOfMerchandise() != 1));
            createRESIDENTIAL_WASH_Client_InvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, plpc, cdnLines, processedCDNLines, clientCategoryID,
                    false);

        }

        ProductListPerCustomer plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists,
                5, custActivities);
        while (plpc != null) {
            if (plpc.getCustomerID() == -1) {
                showDebugMessage(proxyPL, logProcessing, 2, "PRODUCT " + plpc.getProduct().getCode() + ", "
                        + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + " "
                        + "will not be invoiced: Activity is separate or with different frequency");
            } else {
                showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode()
                        + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                createRESIDENTIAL_WASH_Client_InvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, plpc, cdnLines, processedCDNLines, clientCategoryID,
                        true);
            }
            plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists,
                    5, custActivities);
        }

    }

    /**
     * Method to create RESIDENTIAL WASH InvoiceLine based on PLPC activity
     * 
     * @param proxyPL
     *            -ProxyCallbackProgressListener instance
     * @param logProcessing
     *            -ScheduledProcessLogFile instance
     * @param trans
     *            -Transaction instance
     * @param invoiceHeader
     *            -InvoiceHeader for this activity
     * @param plpc
     *            -plpc for current activity
     * @param cdnLines
     *            -ArrayList with cdnLines for this customer
     * @param processedCDNLines
     *            -ArrayList to update with cdn lines that are processed for this invoice line
     * @param dummyPlpc
     *            -true to take matching cdnl even when plpc is not active on their delivery date
     * @throws ServerArchipelException
     */
    protected void createRESIDENTIAL_WASHInvoiceLine(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing,
            final Transaction trans, final InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc, final ArrayList cdnLines,
            final ArrayList processedCDNLines, boolean dummyPlpc) throws ServerArchipelException {
        if (cdnLines == null || cdnLines.size() == 0) {
            return;
        }

        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
        Hashtable costCenterReportLinesPerBudget = new Hashtable();
        boolean useBudget = false;
        // The budget applies only when budget usage is 2 and the invoice end date falls within the
        // budget's start and end dates, inclusive on both ends, and the budget is marked as used
        // for invoicing.
        if (plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null) {
            final CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
            if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
                    && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0 && budget.isUsedForInvoicing()) {
                useBudget = true;
            }
        }
        HashMap cprocessedHash = new HashMap();
        for (final Iterator it = cdnLines.iterator(); it.hasNext();) {
            final ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
            // A line is taken when product, size and finishing method match the PLPC and the PLPC
            // is active on the delivery date. With dummyPlpc true the date check is skipped, so a
            // generated PLPC collects every matching line in the period.
            if (lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(), cdnl.getFinishingMethod()) && (plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()) || dummyPlpc)) { // cdnl
                                                                                                                                                                                              // belongs
                                                                                                                                                                                              // to
                                                                                                                                                                                              // this
                                                                                                                                                                                              // plpc
                final DistributionPoint dp = pdClient.getDipAndCC(trans, cdnl.getClientDeliveryNote().getClient().getID());
                final CostCenter cc = dp.getCostCenter();
                showDebugMessage(proxyPL, logProcessing, 3, "ClientDeliveryNoteLineID=" + cdnl.getID() + ", CostCenterID="
                        + cc.getID());

                int year = ABSUtil.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
                int week = ABSUtil.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());

                // An empty budget code is the no-budget group. Lines with a department budget
                // exemption, or whose distribution point is listed in the PLPC's no-budget points,
                // fall into it, so one PLPC can yield one invoice line per budget code.
                String budgetCode = "";
                // add to costCenterReportLines and costCenterInvoiceLines based on plpc budget code
                if (useBudget) {
                    if (cdnl.isNoDepartmentBudget()) {
                        budgetCode = "";
                    } else {
                        budgetCode = plpc.getCustomerBudegetDef().getCode();
                    }
                    if (!budgetCode.equals("")) {
                        final ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
                        if (list != null) {
                            for (final PLPCDistribPointNoBudget pointNoBudget : list) {
                                if (dp.equals(pointNoBudget.getDistributionPoint())) {
                                    budgetCode = "";
                                    break;
                                }
                            }
                        }
                    }
                }

                // When clientInvoicedBasedOn is 0, the quantity is counted out plus scanned out
                // and is reported by the delivery date's ISO-style year and week. Otherwise it is
                // counted in plus scanned in and is reported by the batch's year and week.
                if (clientInvoicedBasedOn == 0) {
                    insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week, cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(),
                            budgetCode);
                    insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), false,
                            budgetCode);
                } else {
                    insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, cdnl.getClientDeliveryNote().getBatch().getYear(), cdnl
                            .getClientDeliveryNote().getBatch().getWeek(), cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), budgetCode);
                    insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), false, budgetCode);
                }
                // Per-processing-BU activity uses the same out or in quantity choice as the cost
                // center lines, so the totals agree.
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, cdnl.getClientDeliveryNote().getProcessBU(), cdnl
                        .getClientDeliveryNote().getDeliveryDate(), clientInvoicedBasedOn == 0 ? (cdnl.getQtyCountedOut() + cdnl
                                .getQtyScannedOut()) : (cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn()));
                // Removing through the iterator takes this line out of the caller's cdnLines list,
                // so later PLPCs and the products-not-in-PLPC pass never see it again. This is why
                // the first PLPC in list order that matches a line is the one that invoices it.
                it.remove();
                cdnl.setCostCenter(cc); // Save reference to CostCenter
                // Processed lines are grouped by the same budget code that keys the cost center
                // tables, so each invoice line below gets exactly the delivery note lines of its
                // budget.
                ArrayList cprocessed = (ArrayList) cprocessedHash.get(budgetCode);
                if (cprocessed != null) {
                    cprocessed.add(cdnl);
                } else {
                    cprocessed = new ArrayList();
                    cprocessed.add(cdnl);
                    cprocessedHash.put(budgetCode, cprocessed);
                }
            }

        }

        // No matching line means no invoice line is created.
        if (costCenterReportLinesPerBudget == null || costCenterReportLinesPerBudget.size() == 0) {
            return;
        }

        for (final Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator(); itCostCenterReportLinesPerBudget.hasNext();) {
            final String budget = (String) itCostCenterReportLinesPerBudget.next();
            costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get(budget);
            costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budget);
            // A price of -999.0 marks a missing price. In that case the invoiced amount stays 0
            // and the delivery note lines get a null price, but a line is still created with the
            // report quantity.
            double price = plpc.getCurrentPriceValue(1);
            double discount = plpc.getCurrentDiscountValue(1);
            // The report quantity is computed with two extra decimals beyond the currency's
            // invoice amount decimals. For example, with 2 currency decimals it uses 4.
            final double quantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                    plpc.getFinishingMethod().getPriceFactor());
            double notRoundedAmount = 0;
            if (price != -999.0) {
                notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                        plpc.getFinishingMethod().getPriceFactor());
            }
            processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc
                    .getFinishingMethod().getPriceFactor());

            final InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[26], invoiceHeader,
                    plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc
                    .getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 0, 0, notRoundedAmount,
                    plpc.getProcessBU_ID(), 0, budget, plpc);
            // Each created line gets a new temporary id from a counter shared by this generator
            // instance.
            invLine.setTemporarDummyID(crtTemporarDummyID++);

            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

            // Per-BU activity records are attached only when more than one processing BU occurs.
            // The same list covers all budget groups of this PLPC.
            final boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);

            if (hasMoreBU) {
                createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
            }
            // update all CDNs
            ArrayList cprocessed = (ArrayList) cprocessedHash.get(budget);
            if (cprocessed != null && cprocessed.size() > 0) {
                long processBU_ID = -1;
                for (final Iterator it = cprocessed.iterator(); it.hasNext();) {
                    final ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                    cdnl.setInvoiceLine(invLine);
                    cdnl.setPrice(price == -999.0 ? null : price);

                    // add to processed cdn lines
                    processedCDNLines.add(cdnl);

                    // The first nonzero processing BU found among the lines is kept. A BU id of 0
                    // is treated like unset and replaced by the next line's BU.
                    if (processBU_ID == -1 || processBU_ID == 0) {
                        processBU_ID = cdnl.getClientDeliveryNote().getProcessBU().getID(); // keep the first processing BU that is set
                    }
                }

                invLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
            }
        }
        costCenterReportLines = null;
        costCenterInvoiceLines = null;
        cprocessedHash = null;

    }

}
