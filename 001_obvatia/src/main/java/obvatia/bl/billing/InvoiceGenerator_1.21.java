package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Adds the REMAIN and RESTOCKING invoice lines, which are built from out-of-circulation histories,
 * on top of the in-advance invoice generator.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {
    
    /**
     * Create the REMAIN invoice lines.
     * @param   proxyPL             Progresslistener
     * @param   invoiceHeader       Header
     * @param   outOfCircLines      Remaining
     */
    protected void createREMAININGInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList outOfCircLines) throws ServerArchipelException {
        // A null or empty list returns at once, so no lines are created and no debug message is
        // logged.
        if (outOfCircLines == null || outOfCircLines.size() == 0) return;
        // the default replace price list
        ArrayList replacePriceLists = this.pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 3, invoiceHeader.getEndDate(), true);
        showDebugMessage(proxyPL, logProcessing, 2, "Number of Replace Price Lists " + (replacePriceLists == null ? -1 : replacePriceLists.size()));
        Hashtable costCenterReportLinesPerInvoiceCategory = new Hashtable();
        Hashtable costCenterInvoiceLinesPerInvoiceCategory = new Hashtable();
        Hashtable invoiceLineActivitiesPerProcBUPerInvoiceCategory = new Hashtable();
        Hashtable remarkPerInvoiceCategory = new Hashtable();
        Hashtable pricePerInvoiceCategory = new Hashtable();
        GenericPrice currentPrice = null;
        ArrayList distinctCostCenters = new ArrayList();
        Iterator it = outOfCircLines.iterator();
        OutOfCirculationHistory och = null;
        long processBU_ID = -1;
        boolean missingPrice = false;
        ProductListPerCustomer plpc = null;
        while(it.hasNext()) {
            och = (OutOfCirculationHistory) it.next();
            // The category is always 0 unless the customer is BNL. For BNL customers it comes from
            // the reason code. Only categories 1 to 3 get a line subtype (26 to 28); any other
            // value keeps subtype 0.
            Integer invoiceCategory = 0;
            if (isCustomerBNL) {
                invoiceCategory = och.getReasonCode().getInvoiceCategory();
            }
            // Takes the process business unit of the first history that has a non-zero id. Every
            // line created below uses this one id, even when the histories come from several
            // units.
            if (processBU_ID == -1 || processBU_ID == 0) {
                processBU_ID = och.getProcessBusinessUnit().getID();
            }
            // Prices are looked up only when the status is not 5 and the residual value history is
            // off. The value -999.0 means "no price".
            if (och.getStatus() != 5 && !hasResidualValueHistory) {
                // Re-prices when the residual value is unknown (-999.0), or when it is zero on a
                // status other than 1 or 2.
                if (och.getResidualValue() == -999.0 || 
                  (och.getResidualValue() == 0 && och.getStatus() != 1 && och.getStatus() != 2)) {
                    plpc = new ProductListPerCustomer();
                    plpc.setBillingMethod(1);
                    plpc.setCustomerID(invoiceHeader.getCustomer().getID());
                    plpc.setProduct(och.getProduct());
                    plpc.setSizeDefinition(och.getSizeDefinition());
                    currentPrice = this.pdPrices.findPrice(trans, 3, replacePriceLists, plpc, invoiceHeader.getEndDate());
                    // When no price is found, the -999.0 marker is stored as the residual value,
                    // so later checks can recognise it.
                    och.setResidualValue(currentPrice == null ? -999.0 : currentPrice.getPrice());
                    // keep an amount that is already filled
                    if (!(och.getAmount() > 0)) {
                        // Example: residual value 12.50, quantity 4 and percentage 50 give 12.50 *
                        // 4 * 50 / 100 = 25.00 at 2 decimals. Without a price the amount becomes
                        // 0.
                        och.setAmount(currentPrice == null ? 0 : ABSUtil.round(och.getResidualValue() * och.getQuantity() * och.getToBeChargePercentage() / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    }
                    // Once set, the flag stays true for the whole invoice and every category.
                    // Status 1 is not counted as a missing price.
                    if (currentPrice == null && och.getStatus() != 1) {
                        missingPrice = true;
                    }
                }
            } else if (!hasResidualValueHistory) {
                // residual value already filled in: amount is residual value times quantity
                och.setAmount(ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            // Statuses 1 and 2 are kept. For any other status, a percentage of 0 gives status 3,
            // and a customer who is not charged residual value gives status 4. That check runs
            // second, so 4 overrides 3.
            if (och.getStatus() != 1 && och.getStatus() != 2) {
                if (och.getToBeChargePercentage() == 0) {
                    och.setStatus(3);
                }
                if (!invoiceHeader.getCustomer().isChargeResidualValue()) {
                    och.setStatus(4);
                }
            }
            showDebugMessage(proxyPL, logProcessing, 6, "OutOfCircHistID=" + och.getID() + ", RESVAL=" + och.getResidualValue() + ", QTY=" + och.getQuantity() + ", PERC=" + och.getToBeChargePercentage() + ", STATUS=" + och.getStatus() + ", procBU=" + och.getProcessBusinessUnit().getID());
            // If the minimum residual value has to be taken into account, then we have to take the highest between the calculated value and the minimum value
            if (hasMinResidualValueAmount && och.getStatus() == 0) {
                // A failing lookup is only logged. The history keeps its calculated amount and the
                // loop goes on.
                try {
                    // Get the customer price list to verify if the customer has the min residual value flag ON
                    plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(),
                                                                                   och.getProduct().getID(), och.getSizeDefinition().getID(), -1, -1,
                                                                                   false, true);
                    // If yes, then retrieve the minimum residual value amount
                    if (plpc != null && plpc.isMinResidualValueAmount()) {
                        CustomerMinResValueAmount cmrva = (CustomerMinResValueAmount) this.pdPrices.findPrice(trans, 108, plpc, invoiceHeader.getEndDate());
                        // A missing minimum price counts as 0, which leaves the amount unchanged.
                        double minResValueAmount = cmrva != null ? cmrva.getPrice() : 0;
                        // If this minimum residual value amount is filled, then we can compare it with the amount from the scan history
                        if (minResValueAmount > 0 && minResValueAmount > och.getAmount()) {
                            // If the amount on the scan history is lower than the minimum residual value amount, then we set the amount on the history to this min res amount
                            och.setAmount(minResValueAmount);
                            // mark the history as charged at the minimum amount
                            och.setMinimumAmountCharged(true);
                        }
                    }
                } catch (Exception exc) {
                    ExceptionHandlerServer.handleWithLogOnly(exc, "");
                }
            }
            // Only statuses 0 and 5 go into the totals. Histories with any other status still get
            // their values set above but are not billed.
            if (och.getStatus() == 0 ||
                och.getStatus() == 5)
            {
                Double dPrice = (Double) pricePerInvoiceCategory.get(invoiceCategory);
                if (dPrice == null) dPrice = 0.0;
                // currentPrice holds the result of the most recent lookup in this loop. That
                // lookup may belong to an earlier history when this one was not re-priced.
                if (och.getResidualValue() == -999.0 || och.getResidualValue() == 0) {
                    // no price found: remember product and size in the remark
                    if (currentPrice == null) {
                        loadProductFromList(trans, och.getProduct());
                        loadSizeDefinitionFromList(trans, och.getSizeDefinition());
                        String remark = (String) remarkPerInvoiceCategory.get(invoiceCategory);
                        if (remark == null) {
                            remark = "";
                        }
                        // Each entry starts with a comma, which substring(1) drops later. Example:
                        // ",(A,S),(B,T)" becomes "(A,S),(B,T)".
                        remark += ",(" + och.getProduct().getCode() + "," + och.getSizeDefinition().getCode() + ")";
                        remarkPerInvoiceCategory.put(invoiceCategory, remark);
                        // The category price is only ever 0.0 or -999.0. Once it is -999.0 it
                        // stays that way for the rest of the category.
                        dPrice = -999.0;
                    }
                }
                // The per-category lists are fetched or created here and stored back below, so the
                // first history of a category starts its list.
                ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerInvoiceCategory.get(invoiceCategory);
                if (costCenterReportLines == null) {
                    costCenterReportLines = new ArrayList();
                }
                ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerInvoiceCategory.get(invoiceCategory);
                if (costCenterInvoiceLines == null) {
                    costCenterInvoiceLines = new ArrayList();
                }
                ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBUPerInvoiceCategory.get(invoiceCategory);
                if (invoiceLineActivitiesPerProcBU == null) {
                    invoiceLineActivitiesPerProcBU = new ArrayList();
                }
                insertOrUpdateCostCenterReport(costCenterReportLines, och.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()), ABSUtil.getWeekNumber(och.getOutOfCircDate()), och.getQuantity(), och.getAmount());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, och.getDistributionPoint().getCostCenter(), och.getQuantity(), och.getAmount());
                // The cost center is passed only when splitting on cost center, so the activities
                // can later be extracted per cost center.
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, och.getProcessBusinessUnit(), invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : och.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()), ABSUtil.getWeekNumber(och.getOutOfCircDate()), och.getQuantity(), och.getAmount()); 
                pricePerInvoiceCategory.put(invoiceCategory, dPrice);
                
                // put back in hash array lists
                costCenterReportLinesPerInvoiceCategory.put(invoiceCategory, costCenterReportLines);
                costCenterInvoiceLinesPerInvoiceCategory.put(invoiceCategory, costCenterInvoiceLines);
                invoiceLineActivitiesPerProcBUPerInvoiceCategory.put(invoiceCategory, invoiceLineActivitiesPerProcBU);
                
                // remember all cost centers
                if (!existsCostCenter(distinctCostCenters, och.getDistributionPoint().getCostCenter().getID())) {
                    distinctCostCenters.add(och.getDistributionPoint().getCostCenter());
                }
            }
        }
        String code = res.getString("REMAIN");
        String description = getInvLineDescription(this.invoiceLineTypes[10], invoiceHeader.getCustomer().getLanguage());
        // Hashtable key order is not defined, so the order of the categories' lines is not sorted.
        Iterator itInvoiceCategories = costCenterReportLinesPerInvoiceCategory.keySet().iterator();
        while (itInvoiceCategories.hasNext()) {            
            Integer invoiceCategory = (Integer) itInvoiceCategories.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerInvoiceCategory.get(invoiceCategory);
            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerInvoiceCategory.get(invoiceCategory);
            ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBUPerInvoiceCategory.get(invoiceCategory);
            Double price = (Double) pricePerInvoiceCategory.get(invoiceCategory);
            int invoiceLineSubType = 0;
            switch (invoiceCategory.intValue()) {
                case 1 : invoiceLineSubType = 26; break;
                case 2 : invoiceLineSubType = 27; break;
                case 3 : invoiceLineSubType = 28; break;
            }
            // INVOICE NOT SPLITTED
            if (invoiceHeader.getCustomer().getSplitInvoices() != 2) {                
                // A category whose total quantity is zero gets no line.
                double billQty = getTotalQuantityCostCenterReport(costCenterReportLines);                
                if (billQty != 0) {
                    double amount = getTotalAmountCostCenterReport(costCenterReportLines);
                    // The price argument is 0 when there is a positive amount. Otherwise it is
                    // -999.0 if any price was missing on the invoice, or else the category price.
                    InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[10], invoiceHeader, null, null, null, code, description, 0, 0, 
                                                                          amount > 0 ? 0: (missingPrice ? -999.0 : price.doubleValue()), 
                                                                          0, billQty, (int) billQty, 0, amount, processBU_ID);
                    invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    String remark = (String) remarkPerInvoiceCategory.get(invoiceCategory);
                    if (remark != null && !remark.equals("")) {
                        invLine.setRemark("(Product, Size)=" + remark.substring(1));
                    }
                    // The final price is set after creation. A positive amount with an unknown
                    // price (-999.0) becomes 0.0. An amount of zero or less always gets -999.0.
                    if (amount > 0) {
                        // in case we were not able to find the price, which is still needed as we have an amount (> 0)
                        if (price.doubleValue() == -999.0) {
                            invLine.setPrice(0.0);
                        } else {
                            invLine.setPrice(price);
                        }
                    } else {
                        invLine.setPrice(-999.0);
                    }
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    // Activities per processing business unit are attached only when more than one
                    // unit is involved.
                    boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                    if (hasMoreBU) {
                        createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
                    }
                    invLine.setInvoiceLineSubType(invoiceLineSubType);
                }
            }            
            // SPLIT INVOICES ON COST CENTER LEVEL
            else if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
                Iterator itCC = distinctCostCenters.iterator();
                InvoiceLineProduct invLine = null;
                while (itCC.hasNext()) {
                    CostCenter costCenter = (CostCenter) itCC.next();
                    // extract out the corresponding arraylists
                    ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
                    ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                    ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
                    if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
                        double billQty = processCostCenterReport(costCenterReportLinesSplit, 0, 0, 0, false, 0);
                        if (billQty != 0) {
                            double amount = getTotalAmountCostCenterReport(costCenterReportLinesSplit);
                            invLine = createProductInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[10], invoiceHeader, null, null, null, code, description, 0, 0, 
                                                               amount > 0 ? 0 : price.doubleValue(), 0, billQty, (int) billQty, 0, amount, processBU_ID);
                            invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));                            
                            String remark = (String) remarkPerInvoiceCategory.get(invoiceCategory);
                            if (remark != null && !remark.equals("")) {
                                invLine.setRemark("(Product, Size)=" + remark.substring(1));
                            }                            
                            if (amount > 0) {
                                if (price.doubleValue() == -999.0) {
                                    invLine.setPrice(0.0);
                                } else {
                                    invLine.setPrice(price);
                                }
                            } else {
                                invLine.setPrice(-999.0);
                            }
                            invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                            boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                            if (hasMoreBU) {
                                createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                            }
                            invLine.setInvoiceLineSubType(invoiceLineSubType);
                        }
                    }
                }
            }            
        }
        // Drops the working maps once all lines exist. The activities map is not cleared here.
        replacePriceLists = null;
        costCenterReportLinesPerInvoiceCategory.clear(); 
        costCenterReportLinesPerInvoiceCategory = null;
        costCenterInvoiceLinesPerInvoiceCategory.clear(); 
        costCenterInvoiceLinesPerInvoiceCategory = null;
        remarkPerInvoiceCategory.clear(); 
        remarkPerInvoiceCategory = null;
        pricePerInvoiceCategory.clear(); 
        pricePerInvoiceCategory = null;
    }

    /**
     * Create the RESTOCKING invoice lines.
     * @param   proxyPL             Progresslistener
     * @param   invoiceHeader       Header
     * @param   outOfCircLines      Remaining
     */
    protected void createRESTOCKINGInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList outOfCircLines) throws ServerArchipelException {
        if (outOfCircLines == null || outOfCircLines.size() == 0) return;
        IPOPrice poPrice = null;
        double price = 0;
        double billQty = 0;
        double amount = 0;
        String remark = "";
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList distinctCostCenters = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        BusinessUnit processBU = null;
        // When there is no price, the residual value is set to -999.0 and the amount to 0.
        poPrice = this.pdCustomerRestockingFeePrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
        Iterator it = outOfCircLines.iterator();
        OutOfCirculationHistory och = null;
        String code = res.getString("RESTOCK");
        String description = res.getString("RESTOCK_DESCR");
        while(it.hasNext()) {
            och = (OutOfCirculationHistory) it.next();
            // This overwrites the residual value and amount on every history, including those with
            // statuses that are not billed below.
            och.setResidualValue(poPrice == null ? -999.0 : poPrice.getPrice());
            // No percentage is applied here. Example: price 3.00 and quantity 7 give 21.00.
            och.setAmount(poPrice == null ? 0 : ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            showDebugMessage(proxyPL, logProcessing, 3, "RESVAL=" + och.getResidualValue() + ", QTY=" + och.getQuantity() + ", PERC=" + och.getToBeChargePercentage() + ", STATUS=" + och.getStatus());
            if (och.getStatus() == 0 ||
                och.getStatus() == 5)
            {
                // The price is set only when at least one history is billed. Otherwise it stays 0.
                price = (poPrice == null ? -999.0 : poPrice.getPrice());
                insertOrUpdateCostCenterReport(costCenterReportLines, och.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()), ABSUtil.getWeekNumber(och.getOutOfCircDate()), och.getQuantity(), och.getAmount());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, och.getDistributionPoint().getCostCenter(), och.getQuantity(), och.getAmount());
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, och.getProcessBusinessUnit(), invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : och.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()), ABSUtil.getWeekNumber(och.getOutOfCircDate()), och.getQuantity(), och.getAmount()); 
                // Both totals are accumulated here. In the unsplit case billQty is then replaced
                // by the report total, while amount is used as summed.
                amount += och.getAmount();
                billQty += och.getQuantity();
                // remember all cost centers
                if (!existsCostCenter(distinctCostCenters, och.getDistributionPoint().getCostCenter().getID())) {
                    distinctCostCenters.add(och.getDistributionPoint().getCostCenter());
                }
            }
        }
        // INVOICE NOT SPLITTED
        if (invoiceHeader.getCustomer().getSplitInvoices() != 2) {
            // A total quantity of zero creates no line.
            billQty = getTotalQuantityCostCenterReport(costCenterReportLines);
            if (billQty != 0) {
                // create the invoice line
                InvoiceLine invLine = this.createVariousInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[12], invoiceHeader, 
                                                                    code, description, billQty, 0, 0, 
                                                                    ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price, 
                                                                    ((InvoiceLineActivity) invoiceLineActivitiesPerProcBU.get(0)).getProcessingBusinessUnit().getID(), "");
                if (!remark.equals("")) {
                    invLine.setRemark("(Product, Size)=" + remark.substring(1));
                }
                // Restocking lines always get subtype 12.
                invLine.setInvoiceLineSubType(12L);
                invLine.setPrice(price);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                if (hasMoreBU) {
                    createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
                }
            }
        }
        // SPLIT INVOICES ON COST CENTER LEVEL
        else {
            Iterator itCC = distinctCostCenters.iterator();
            InvoiceLine invLine = null;
            while (itCC.hasNext()) {
                CostCenter costCenter = (CostCenter) itCC.next();
                // extract out the corresponding arraylists
                ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
                ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
                if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
                    billQty = processCostCenterReport(costCenterReportLinesSplit, 0, 0, 0, false, 0);
                    if (billQty != 0) {
                        invLine = this.createVariousInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[12], invoiceHeader, 
                                                                    code, description, billQty, 0, 0, 
                                                                    ABSUtil.round(getTotalAmountCostCenterReport(costCenterReportLinesSplit), invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price, 
                                                                    ((InvoiceLineActivity) invoiceLineActivitiesPerProcBUSplit.get(0)).getProcessingBusinessUnit().getID(), "");
                        if (!remark.equals("")) {
                            invLine.setRemark("(Product, Size)=" + remark.substring(1));
                        }
                        invLine.setInvoiceLineSubType(12L);
                        invLine.setPrice(price);
                        invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                        if (hasMoreBU) {
                            createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                        }
                    }
                }
            }
        }
    }
    
}
