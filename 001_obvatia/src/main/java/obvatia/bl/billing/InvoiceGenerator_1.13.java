package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {
    protected void createUNDERUSELinePerWeek(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                                             Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
                                             int fromIndex, int toIndex, CostCenter defaultCostCenter) throws ServerArchipelException {

        showDebugMessage(proxyPL, logProcessing, 3, "Create UNDERUSE Line ");
        /*
        Create one underuse line for this PLPC (customer/product/size/finishing):
        a) Load the rental quantity per week between the invoice start date and the end of the invoice's last week.
        b) Apply the MinimumTurnAround (PLPC.MinimumTurnAround) and keep the weekly values rounded up.
        c) Sum all these values => sumAllMinQtys.
        d) Sum the billed quantities of the invoice lines fromIndex..toIndex => qtyDelivered.
        e) if (sumAllMinQtys - qtyDelivered > 0) then
        -> create one invoice line for the product/size with quantity = (sumAllMinQtys - qtyDelivered),
           spread over the weeks as one costcenterreport per week; the last week takes the rest.
        -> if price <> -999 -> calculate the amount.
        else
        -> no invoice line is needed.
        */
        if (plpc.getMinimumTurnAround() == 0.0) {
            showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
            return;
        }
        showDebugMessage(proxyPL, logProcessing, 4, "Min Turn Around=" + plpc.getMinimumTurnAround());

        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);

        Date startDateUnderUse = invoiceHeader.getStartDate();
        // The period runs to the end of the invoice's last week, so a partial final week still
        // counts its full rent.
        Date endDateUnderUse = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());

        showDebugMessage(proxyPL, logProcessing, 4, "Determine rental quantities in period: " + startDateUnderUse + "," + endDateUnderUse);
        java.util.Hashtable rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDateUnderUse, endDateUnderUse, -1, false);
        if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size() <= 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no rental quantities found in period: " + startDateUnderUse + "," + endDateUnderUse);
            return;
        }

        java.util.Hashtable minQtysPerYearWeek = new java.util.Hashtable();
        java.util.Hashtable delQtysPerYearWeek = new java.util.Hashtable(); //keep track of the delivered quantities, to be inserted in the underse line

        long minQtyPerWeek;
        long sumAllMinQtys = 0;
        long qtyDelivered;
        long lastYearWeek = 0;
        Long yearWeek;
        Iterator it = rentQtyPerYearWeek.keySet().iterator();
        while (it.hasNext()) {
            yearWeek = (Long) it.next();
            // MinimumTurnAround is read as a percentage. Example: rent 37 at 80 gives 29.6,
            // rounded up to a minimum of 30 for that week.
            double qty = 1.0 * ((Long) rentQtyPerYearWeek.get(yearWeek)).longValue() * plpc.getMinimumTurnAround();
            qty = qty / 100;
            //Round it UP for now...
            minQtyPerWeek = ABSUtil.roundUp(qty);
            // The rent table is overwritten with the minimum quantity. From here on it no longer
            // holds rent quantities. The delivered loop subtracts from these values.
            rentQtyPerYearWeek.put(yearWeek, minQtyPerWeek);//Modify this hashtable to indicate the min Quantity
            minQtysPerYearWeek.put(yearWeek, minQtyPerWeek);
            sumAllMinQtys += minQtyPerWeek;
            // lastYearWeek keys are year*100+week, so a numeric comparison orders them
            // chronologically. Example: 202352 < 202401.
            if (lastYearWeek < yearWeek) lastYearWeek = yearWeek;
        }//for all rent qtys per week.

        qtyDelivered = 0;
        InvoiceLine invoiceLine;
        CostCenter costCenter;
        CostCenterReport costCenterReport;
        CostCenter firstCostCenter = null;
        StringBuilder sbDelQtysPerWeek = new StringBuilder("DeliveredQtys/yearweek: ");
        for (int i = fromIndex; i <= toIndex; i++) {
            invoiceLine = (InvoiceLine) invoiceHeader.getInvoiceLines().get(i);
            qtyDelivered += invoiceLine.getBilledQty();
            if (firstCostCenter == null) {
                // Only the first cost center report of the first line in range is used, and all
                // underuse quantities are booked on it. A line with no report lines would fail at
                // get(0).
                costCenter = ((CostCenterReport) invoiceLine.getAllCostCenterReportLines().get(0)).getCostCenter();
                firstCostCenter = costCenter;
            }
            Iterator itCC = invoiceLine.getAllCostCenterReportLines().iterator();
            while (itCC.hasNext()) {
                costCenterReport = (CostCenterReport) itCC.next();
                // This builds the same year*100+week key that the rent table uses, so delivered
                // weeks line up with rent weeks.
                yearWeek = new Long(costCenterReport.getYear() * 100 + costCenterReport.getWeek());
                sbDelQtysPerWeek.append(costCenterReport.getQuantity() + "/" + yearWeek + "; ");
                if (rentQtyPerYearWeek.containsKey(yearWeek))
                    rentQtyPerYearWeek.put(yearWeek, (Long) rentQtyPerYearWeek.get(yearWeek) - ABSUtil.roundUp(costCenterReport.getQuantity()));
                else //Insert negative rent quantity
                    rentQtyPerYearWeek.put(yearWeek, -1 * ABSUtil.roundUp(costCenterReport.getQuantity()));

                if (delQtysPerYearWeek.containsKey(yearWeek))
                    delQtysPerYearWeek.put(yearWeek, (Long) delQtysPerYearWeek.get(yearWeek) + ABSUtil.roundUp(costCenterReport.getQuantity()));
                else //Insert delivered quantity
                    delQtysPerYearWeek.put(yearWeek, ABSUtil.roundUp(costCenterReport.getQuantity()));
                // A delivered week later than every rent week also becomes the last week, so the
                // remainder can land in a week without a minimum.
                if (lastYearWeek < yearWeek) lastYearWeek = yearWeek;
            }
        }
        // The default cost center is used only when fromIndex..toIndex covers no lines.
        if (firstCostCenter == null) {
            firstCostCenter = defaultCostCenter;
        }

        showDebugMessage(proxyPL, logProcessing, 4, sbDelQtysPerWeek.toString());

        showDebugMessage(proxyPL, logProcessing, 3, "Sum of all min qtys per weeks=" + sumAllMinQtys + ";Bill qty on this invoice=" + qtyDelivered + "==> Underuse qty=" + (sumAllMinQtys-qtyDelivered));
        // Nothing is created when the delivered quantity meets or exceeds the summed minimums.
        // Exact equality also produces no line.
        if (sumAllMinQtys - qtyDelivered <= 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; Underuse qty < 0 (" + (sumAllMinQtys - qtyDelivered) + ")!");
            return;
        }
        long underuseTotalAmt = (sumAllMinQtys - qtyDelivered);
        long underuseQtyPerWeek;
        long underusePositiveAmt = 0;
        // underusePositiveAmt is the base of the rule of three below. It is greater than zero only
        // when some week still has a positive remainder. Otherwise the division at the scaling
        // step has a zero divisor.
        Iterator itR = rentQtyPerYearWeek.keySet().iterator();
        while (itR.hasNext()) {
            yearWeek = (Long) itR.next();
            underuseQtyPerWeek = ((Long) rentQtyPerYearWeek.get(yearWeek)).longValue();
            if (underuseQtyPerWeek > 0)
                underusePositiveAmt += underuseQtyPerWeek;
        }
        ArrayList costCenterReportLines = new ArrayList();//All CostCenterReportLines created for this invoice line (for all prices here)
        ArrayList costCenterInvoiceLines = new ArrayList();
        long underuseQtyPerLastWeek = 0;
        long qtyAlreadyBilled = 0;//This will be the part of the total underuse quantity invoiced for all weeks except the last
        long minQtyPerLastWeek = 0;
        long delQtyPerWeek;
        long delQtyPerYearWeek = 0;
        // After the delivered-quantity loop, rentQtyPerYearWeek holds the minimum quantity minus
        // the rounded-up delivered quantity per week. Weeks with deliveries but no rent appear
        // with a negative value and get zero here.
        Iterator itCC = rentQtyPerYearWeek.keySet().iterator();
        while (itCC.hasNext()) {
            yearWeek = (Long) itCC.next();
            // The last week is skipped here so it can take whatever the rounding of the other
            // weeks left over. The week totals then add up to exactly underuseTotalAmt.
            if (yearWeek == lastYearWeek) continue;//Treat it later
            //What is the underuse qty part of the underuse total qty?
            underuseQtyPerWeek = ((Long) rentQtyPerYearWeek.get(yearWeek)).longValue();
            //Apply rule of three!
            underuseQtyPerWeek = Math.round(underuseQtyPerWeek * underuseTotalAmt / underusePositiveAmt);
            if (underuseQtyPerWeek <= 0) {//no underuse for this week
                underuseQtyPerWeek = 0;
            }
            qtyAlreadyBilled += underuseQtyPerWeek;
            minQtyPerWeek = 0;
            if ((Long) minQtysPerYearWeek.get(yearWeek) != null) minQtyPerWeek = (Long) minQtysPerYearWeek.get(yearWeek);

            //How much was delivered for this specific week
            delQtyPerWeek = 0;
            if ((Long) delQtysPerYearWeek.get(yearWeek) != null) delQtyPerWeek = (Long) delQtysPerYearWeek.get(yearWeek);

            insertOrUpdateCostCenterReport_UnderuseUK(costCenterReportLines, firstCostCenter, (int) (yearWeek / 100), (int) (yearWeek % 100), underuseQtyPerWeek, minQtyPerWeek, delQtyPerWeek);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, underuseQtyPerWeek);
        }
        //what we did not process in all previous weeks goes to the last week
        underuseQtyPerLastWeek = underuseTotalAmt - qtyAlreadyBilled;
        if (minQtysPerYearWeek.get(lastYearWeek) != null) minQtyPerLastWeek = (Long) minQtysPerYearWeek.get(lastYearWeek);
        if (delQtysPerYearWeek.get(lastYearWeek) != null) delQtyPerYearWeek = (Long) delQtysPerYearWeek.get(lastYearWeek);
        insertOrUpdateCostCenterReport_UnderuseUK(costCenterReportLines, firstCostCenter, (int) (lastYearWeek / 100), (int) (lastYearWeek % 100), underuseQtyPerLastWeek, minQtyPerLastWeek, delQtyPerYearWeek);
        double notRoundAmount = 0;
        // -999 marks a missing price. The amount stays 0 in that case, and the line is still
        // created with its quantity.
        if (price != -999.0) {
            // Example: 40 units at price 2.5 with discount 10 gives 40*2.5*90/100 = 90.
            notRoundAmount = 1.0 * underuseTotalAmt * price * (100.0 - discount) / 100.0;
        }
        // The whole amount is attached to the last-week cost center invoice entry. The earlier
        // weeks were added without an amount.
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, underuseQtyPerLastWeek, notRoundAmount);

        // The report quantity is processed with two more decimals than the currency's invoice
        // precision.
        double quantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
        double notRoundedAmount = 0;
        if (price != -999.0) {
            notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
            //What about the amount -> is the same (for this invoice line) for this particular date.. NOT ROUNDED TO CURR PREC
        }

        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
                plpc.getBillingMethod(),
                plpc.getSoilCountMethod(),
                price, discount,
                quantity, 0,/*round*/
                0/*costcenterreportsource*/, notRoundedAmount, plpc.getProcessBU_ID(), 0/*mopqv*/, "", plpc);

        // Subtype 6 marks this product line as the underuse line.
        invLine.setInvoiceLineSubType(6L);
        invLine.setMinQuantity(sumAllMinQtys);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        rentQtyPerYearWeek.clear();
        rentQtyPerYearWeek = null;
        minQtysPerYearWeek.clear();
        minQtysPerYearWeek = null;
        delQtysPerYearWeek.clear();
        delQtysPerYearWeek = null;
    }//createUNDERUSELinePerWeek

    //Creates one sales invoice line per product and process business unit
    protected void createSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                                           Transaction trans, InvoiceHeader invoiceHeader, ArrayList salesHistoryLines)
            throws ServerArchipelException {
        if (salesHistoryLines == null || salesHistoryLines.size() == 0) return;
        boolean checkInternalBusinessUnit = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;

        //Get price lists to use:
        ArrayList salesPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 4, invoiceHeader.getEndDate(), true);
        showDebugMessage(proxyPL, logProcessing, 2, "Number of Sales Price Lists active at " + invoiceHeader.getEndDate() + " " + (salesPriceLists == null ? -1 : salesPriceLists.size()));
        Hashtable allActiveSALESPriceListsPerDate = new Hashtable();
        ArrayList allDates = new ArrayList();
        Date endOfWeek = invoiceHeader.getEndDate();
        allActiveSALESPriceListsPerDate.put(endOfWeek, salesPriceLists);
        GarmentSalesHistory gsh;
        Product product = null;
        SizeDefinition sizeDef = null;
        BusinessUnit processBU = null;
        Date endWeekOfSalesDate = null;

        // The loop below only emits a line when product or process business unit changes, so lines
        // of the same product and business unit must be adjacent. This depends on
        // SalesHistoryLinesComparator.
        Collections.sort(salesHistoryLines, new SalesHistoryLinesComparator());

        //Collect the active price lists per end-of-week date of the sales lines
        Iterator itS = salesHistoryLines.iterator();
        Date auxiliarDate;
        while (itS.hasNext()) {
            gsh = (GarmentSalesHistory) itS.next();
            auxiliarDate = ABSUtil.getDateLastDayOfWeek(new Date(gsh.getSalesdate().getTime()));
            //endOfWeek is now the end of the week EXCEPT when it goes beyond the invoiceHeader.getEndDate()
            endOfWeek = ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), auxiliarDate) < 0 ? invoiceHeader.getEndDate() : auxiliarDate;
            if (!allDates.contains(endOfWeek)) {
                allDates.add(endOfWeek);
                ArrayList activePriceLists = salesPriceLists;
                // Weekly price lists are loaded only for method 1 and frequency other than 115.
                // Otherwise every date maps to the price lists at the invoice end date.
                if (super.invoicePriceDeterminationMethod == 1 && invoiceHeader.getInvoiceFrequency().getID() != 115L) {
                    activePriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 4, endOfWeek, true);
                }
                allActiveSALESPriceListsPerDate.put(endOfWeek, activePriceLists);
            }
        }//all gsh lines
        boolean determineNewPrice;
        ArrayList activePriceLists;
        Date endOfWeekToGetPrice;
        double price = -999.0;
        GenericPrice gPrice;
        ProductListPerCustomer plpc;
        long invoiceLineSubType = 0L;
        // previousDate starts at the last week end collected above. A week change is detected by
        // comparing it with the week of the previous price lookup.
        Date previousDate = endOfWeek;
        boolean oneGSHFoundWithoutAPrice = false;
        Hashtable costCenterReportLinesPerPrice = new Hashtable();
        Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        String remark = "";

        Iterator it = salesHistoryLines.iterator();
        while (it.hasNext()) {
            gsh = (GarmentSalesHistory) it.next();

            loadProductFromList(trans, gsh.getProduct());

            //A new price is needed when product or size changes, or when prices are determined per week and the week changed
            determineNewPrice = (product == null || sizeDef == null || endWeekOfSalesDate == null || (!product.equals(gsh.getProduct()) || !sizeDef.equals(gsh.getSizeDefinition())
                    || ((super.invoicePriceDeterminationMethod == 1) && (invoiceHeader.getInvoiceFrequency().getID() != 115L) && (ABSUtil.compareSQLDates(endWeekOfSalesDate, previousDate) != 0))));

            sizeDef = gsh.getSizeDefinition();
            // This is reset to the last collected week end for every line, and is only replaced by
            // the sales week when a new price is determined.
            endWeekOfSalesDate = endOfWeek;
            // A change of product or process business unit flushes the accumulated cost center
            // tables into one invoice line before new ones are started.
            if (!(product == null || processBU == null) && (product.getID() != gsh.getProduct().getID() || processBU.getID() != gsh.getProcessBusinessUnit().getID())) {
                createSALESInvoiceLine(proxyPL, logProcessing,
                        trans, invoiceHeader, product,
                        costCenterReportLinesPerPrice,
                        costCenterInvoiceLinesPerPrice,
                        remark,
                        invoiceLineSubType,
                        oneGSHFoundWithoutAPrice,
                        processBU.getID(),
                        invoiceLineActivitiesPerProcBU);//Insert previous product
                remark = "";
                product = gsh.getProduct();
                processBU = gsh.getProcessBusinessUnit();

                costCenterReportLinesPerPrice = new Hashtable();
                costCenterInvoiceLinesPerPrice = new Hashtable();
                invoiceLineActivitiesPerProcBU = new ArrayList();

                showDebugMessage(proxyPL, logProcessing, 2, "PROCESS "
                        + gsh.getProduct().getCode() + " ON BusinessUnit_ID= "
                        + processBU.getID());
                oneGSHFoundWithoutAPrice = false;
            } else if (product == null || processBU == null) {
                product = gsh.getProduct();
                processBU = gsh.getProcessBusinessUnit();
                showDebugMessage(proxyPL, logProcessing, 2, "PROCESS "
                        + gsh.getProduct().getCode() + " ON BusinessUnit_ID= "
                        + processBU.getID());
            }
            if (determineNewPrice) {
                activePriceLists = salesPriceLists;//get the overall
                endOfWeekToGetPrice = invoiceHeader.getEndDate();
                if ((super.invoicePriceDeterminationMethod == 1) && (invoiceHeader.getInvoiceFrequency().getID() != 115L)) {
                    //Find price available per week of sales... (bound by beginning and end of invoice)
                    Date auxiliarSalesDate = ABSUtil.getDateLastDayOfWeek(new Date(gsh.getSalesdate().getTime()));
                    //endOfWeek is now the end of the week EXCEPT when it goes beyond the invoiceHeader.getEndDate()
                    endOfWeekToGetPrice = ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), auxiliarSalesDate) < 0 ? invoiceHeader.getEndDate() : auxiliarSalesDate;
                    endWeekOfSalesDate = endOfWeekToGetPrice;
                    activePriceLists = (ArrayList) allActiveSALESPriceListsPerDate.get(endOfWeekToGetPrice);
                }

                gPrice = null;
                if (activePriceLists != null) {
                    plpc = new ProductListPerCustomer();
                    plpc.setBillingMethod(4);
                    plpc.setCustomerID(invoiceHeader.getCustomer().getID());
                    plpc.setProduct(gsh.getProduct());
                    plpc.setSizeDefinition(gsh.getSizeDefinition());
                    gPrice = pdPrices.findPrice(trans, 4, activePriceLists, plpc, endOfWeekToGetPrice);
                }
                // A missing price list or price yields -999, which flags the invoice line as
                // having at least one unpriced sale.
                price = (gPrice != null ? gPrice.getPrice() : -999.0);
                if (price == -999.0) {
                    oneGSHFoundWithoutAPrice = true;
                }
                previousDate = endOfWeekToGetPrice;
            }//determine it new
            // Only lines without a stored sales price take the looked-up price. A preset price and
            // amount are kept as they are.
            if (gsh.getSalesPrice() == -999.0) {
                gsh.setSalesPrice(price);
                // A discount of -999 means no discount. Example: price 5, qty 3, discount 20 gives
                // 12 before rounding to currency decimals.
                double discount = (gsh.getDiscountPercentage() == -999 ? 0 : gsh.getDiscountPercentage());
                gsh.setAmount(price == -999.0 ? 0 : ABSUtil.round(1.0 * gsh.getSalesPrice() * gsh.getQuantity() * (100.0 - discount) / 100.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            showDebugMessage(proxyPL, logProcessing, 3, "SizeDefID=" + gsh.getSizeDefinition().getID() + ", QTY=" + gsh.getQuantity() + ", PRICE=" + (price == -999.0 ? "NULL" : "" + price));

            // Only status 0 lines are booked on cost centers. Other statuses still take part in
            // price and product changes.
            if (gsh.getStatus() == 0) {
                if (price == -999.0) {
                    loadSizeDefinitionFromList(trans,gsh.getSizeDefinition());
                    // Unpriced product/size codes are collected into the remark of the current
                    // invoice line.
                    remark +=",("+gsh.getProduct().getCode()+","+gsh.getSizeDefinition().getCode()+")";
                }
                insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, gsh.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(gsh.getSalesdate()), ABSUtil.getWeekNumber(gsh.getSalesdate()), gsh.getQuantity(), gsh.getAmount(), 0);
                //create/update cost center invoice
                insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, gsh.getDistributionPoint().getCostCenter(), gsh.getQuantity(), gsh.getAmount(), 0);
                if (checkInternalBusinessUnit||hasWeekStatistics)
                    insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, gsh.getProcessBusinessUnit(), gsh.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(gsh.getSalesdate()), ABSUtil.getWeekNumber(gsh.getSalesdate()), gsh.getQuantity(), gsh.getAmount());
            }//status is open
        }//All GSHLines
        //create last invoice line
        createSALESInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, product,
                costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice,
                remark,
                invoiceLineSubType, oneGSHFoundWithoutAPrice, processBU.getID(), invoiceLineActivitiesPerProcBU);

        salesPriceLists = null;
        allActiveSALESPriceListsPerDate.clear();
        allActiveSALESPriceListsPerDate = null;
        allDates = null;
        costCenterReportLinesPerPrice.clear();
        costCenterReportLinesPerPrice = null;
        costCenterInvoiceLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice = null;
        invoiceLineActivitiesPerProcBU.clear();
        invoiceLineActivitiesPerProcBU = null;
    }//createSALESInvoiceLines

    /**
     * Linear search by ID. Returns null when no work order matches.
     */
    private WorkOrder getWO(ArrayList array, long WOid) {
        Iterator it = array.iterator();
        while (it.hasNext()) {
            WorkOrder wo = (WorkOrder) it.next();
            if (wo.getID() == WOid)
                return wo;
        }
        return null;
    }
}
