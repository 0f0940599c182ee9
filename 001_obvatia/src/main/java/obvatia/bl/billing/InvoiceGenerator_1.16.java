package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

    /**
     * Orders distribution points by cost center ID so that points of the same cost center sit next
     * to each other; the loop in createSALESInvoiceLineForWOLE relies on this to skip repeats.
     */
    private static class MyDistributionPointComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            DistributionPoint dip1 = (DistributionPoint) o1;
            DistributionPoint dip2 = (DistributionPoint) o2;
            if (dip1.getCostCenter().getID() == dip2.getCostCenter().getID()) {
                return 0;
            } else {
                return dip1.getCostCenter().getID() < dip2.getCostCenter().getID() ? -1 : 1;
            }
        }
    }

    protected void createSALESInvoiceLineForWOLE(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, Hashtable costCenterReportLinesPerProductSizePrice, Hashtable costCenterInvoiceLinesPerProductSizePrice, long invoiceLineSubType, Hashtable invoiceLineActivitiesPerProductSizePrice) throws ServerArchipelException {
        ArrayList processedCostCenter = new ArrayList();
        ArrayList distributionPoints = null;
        showDebugMessage(proxyPL, logProcessing, 3, "create SALES Invoice Line For WOL Emblem ");
        // Distribution points are loaded only for split invoicing (setting 2); otherwise the list
        // stays null and every product size price gets a single line.
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(), -1, -1, -1, -1, -1, -1, -1, -1);
        }
        Iterator it = costCenterReportLinesPerProductSizePrice.keySet().iterator();
        while (it.hasNext()) {
            ProductSizePrice psp = (ProductSizePrice) it.next();
            double price = psp.getPrice();
            Product product = new Product(psp.getProduct_ID());
            SizeDefinition size = new SizeDefinition(psp.getSizeDefinition_ID());
            loadProductFromList(trans, product);
            loadSizeDefinitionFromList(trans, size);

            updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
            updateStrDescription(size, invoiceHeader.getCustomer().getLanguage());
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerProductSizePrice.get(psp);
            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerProductSizePrice.get(psp);
            ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProductSizePrice.get(psp);
            // A split is only done with more than one distribution point; with one or none the
            // whole quantity goes on a single line.
            if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints != null && distributionPoints.size() > 1) {
                // create one line per cost center
                Collections.sort(distributionPoints, new MyDistributionPointComparator());
                Iterator itCC = distributionPoints.iterator();
                long prevCostCenter_ID = -1;
                while (itCC.hasNext()) {
                    CostCenter costCenter = ((DistributionPoint) itCC.next()).getCostCenter();
                    // processedCostCenter is shared by all product size prices, so a cost center
                    // that already got its line for an earlier price is skipped for later ones.
                    if (!processedCostCenter.contains(costCenter)) {
                        ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
                        ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                        ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
                        if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
                            double billQuantity = processCostCenterReport(costCenterReportLinesSplit, 0, 0, 0, false, 0);
                            // Zero quantity gives no line; the prevCostCenter_ID check also stops
                            // a second line for the next point of the same cost center.
                            if (!(billQuantity == 0) && prevCostCenter_ID != costCenter.getID()) {
                                double amount = getTotalAmountCostCenterReport(costCenterReportLinesSplit);
                                // The quantity is also passed cast to int, so a fractional
                                // quantity such as 2.5 is truncated to 2 in that argument.
                                InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5], invoiceHeader, product, size, null, null, null, 0, 0, price, 0, billQuantity, (int) billQuantity, 0, amount, session.getCurrentBusinessUnit().getID());
                                // The amount is rounded to the currency's invoice decimals, e.g.
                                // 12.345 with 2 decimals becomes 12.35 or 12.34 depending on
                                // ABSUtil.round.
                                invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                                invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                                // Per business unit activities are only stored when more than one
                                // processing business unit took part.
                                boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                                if (hasMoreBU) {
                                    createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                                }
                                invLine.setInvoiceLineSubType(invoiceLineSubType);
                            }
                        }
                        processedCostCenter.add(costCenter);
                    }
                    prevCostCenter_ID = costCenter.getID();
                }
            } else {
                // Without a split, the quantity is the total over all cost center report lines for
                // this product size price.
                double billQuantity = getTotalQuantityCostCenterReport(costCenterReportLines);
                if (!(billQuantity == 0)) {
                    double amount = getTotalAmountCostCenterReport(costCenterReportLines);
                    showDebugMessage(proxyPL, logProcessing, 4, "Product=" + product.getCode() + ", SizeDef=" + size.getCode() + ", BilledQty=" + billQuantity + ", SalesPrice=" + price);
                    InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5], invoiceHeader, product, size, null, null, null, 0, 0, price, 0, billQuantity, (int) billQuantity, 0, amount, session.getCurrentBusinessUnit().getID());
                    invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                    if (hasMoreBU) {
                        createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
                    }
                    invLine.setInvoiceLineSubType(invoiceLineSubType);
                }
            }
            costCenterReportLines = null;
            costCenterInvoiceLines = null;
        }
    }

    protected void createREPAIRInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList repairLines) throws ServerArchipelException {
        // Nothing to invoice without repair lines; returns before the price lists are loaded.
        if (repairLines == null || repairLines.size() == 0) {
            return;
        }
        // Document types 4 and 5 are treated like the zero lines option, so repair lines are
        // written even with zero quantity.
        boolean zeroLinesOrRevenue = zeroLines || ((invoiceHeader.getDocumentType() == 4) || (invoiceHeader.getDocumentType() == 5));
        ArrayList repairPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 6, invoiceHeader.getEndDate(), true);
        showDebugMessage(proxyPL, logProcessing, 2, "Number of Repair Price Lists " + (repairPriceLists == null ? -1 : repairPriceLists.size()));
        showDebugMessage(proxyPL, logProcessing, 2, "Customer's charge repair COG = " + invoiceHeader.getCustomer().getChargeRepairCog());
        showDebugMessage(proxyPL, logProcessing, 2, "Customer's charge repair = " + invoiceHeader.getCustomer().getChargeRepairs());
        ArrayList distinctCostCenters = new ArrayList();
        Hashtable repairLinesPerRepairTypeAndSubtype = new Hashtable();
        if (hasVariableServices) {
            splitRepairLinesPerSubtypes(repairLines, repairLinesPerRepairTypeAndSubtype);
        } else {
            splitRepairLinesPerSubtypesNoVariableServices(repairLines, repairLinesPerRepairTypeAndSubtype, invoiceHeader.getCustomer().getRepairSpecifOnInvoice());
        }
        boolean isRepairSpecifOnInvoice = invoiceHeader.getCustomer().getRepairSpecifOnInvoice() != 0;
        long wearerID = -1;
        int subtype = 0;
        String key;
        for (Iterator it2 = repairLinesPerRepairTypeAndSubtype.keySet().iterator(); it2.hasNext();) {
            key = (String) it2.next();
            wearerID = -1;
            // Keys are plain subtype numbers here; otherwise they carry the subtype after '#' and,
            // when the setting is 2, a wearer ID before '$'. For example "123$...#4" gives wearer
            // 123 and subtype 4.
            if (hasVariableServices || invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 0) {
                subtype = Integer.parseInt(key);
            } else {
                if (invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 2) {
                    wearerID = Long.parseLong(key.substring(0, key.indexOf('$')));
                }
                subtype = Integer.parseInt(key.substring(key.indexOf('#') + 1, key.length()));
            }
            BusinessUnit processBU = null;
            double billQty = 0;
            double amount = 0;
            double price = 0;
            // The remark is rebuilt per key so missing price codes of one subtype do not show on
            // another.
            String remark = "";
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
            ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
            ArrayList repairLinesPerSubType = (ArrayList) repairLinesPerRepairTypeAndSubtype.get(key);
            if (repairLinesPerSubType == null || repairLinesPerSubType.size() < 1) {
                continue;
            }
            Iterator it = repairLinesPerSubType.iterator();
            RepairHistory rh;
            GenericRepairPrice currentPrice;
            String repairTypeCode = null;
            String repairTypeDesc = null;
            int repairNumberOfMinutes = 0;
            double repairPricePerMinute = 0;
            WearerEmployment wearerEmp = null;
            while (it.hasNext()) {
                rh = (RepairHistory) it.next();
                if (processBU == null) {
                    processBU = rh.getBusinessUnit();
                }
                currentPrice = pdPrices.findRepairPrice(trans, repairPriceLists, rh.getRepairType(), invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
                rh.setPricePerMinute((currentPrice == null ? -999 : currentPrice.getPricePerMinute()));
                rh.setUnitPrice((currentPrice == null ? -999 : currentPrice.getPrice()));
                // A missing price gives an amount of 0 but keeps the -999 markers on unit price
                // and price per minute; the line still reaches the invoice and its repair type
                // code is added to the remark.
                rh.setAmount((currentPrice == null ? 0 : ABSUtil.round(rh.getQuantity() * (rh.getUnitPrice() + rh.getPricePerMinute() * rh.getMinutes()), invoiceHeader.getCurrency().getInvoiceAmountDecimals())));
                // if this is a customer who does not pay all repairs (i.e. for cost of goods sold only
                // or does not charge for all variable services
                // do not use this repair line
                if (rh.getRepairType().getCategory() == 1) {
                    if (rh.getUniqueItem() != null && rh.getUniqueItem().isCustomerOwned()) {
                        if (invoiceHeader.getCustomer().getChargeRepairCog() != 2) {
                            rh.setStatus(3);
                        } // customer does not pay repairs owned by him/her
                    } else if (invoiceHeader.getCustomer().getChargeRepairs() != 2) {
                        rh.setStatus(3);
                    } // customer does not pay any repairs
                } else {
                    // category of repair is a variable service
                    if (hasVariableServices && invoiceHeader.getCustomer().getVariableServices() != 2) {
                        rh.setStatus(3);
                    }
                }
                showDebugMessage(proxyPL, logProcessing, 6, "RepairHistID=" + rh.getID() + (rh.getUniqueItem() != null ? ", uniqueItem is cust owned=" + rh.getUniqueItem().isCustomerOwned() : "") + ", repairType=" + rh.getRepairType().getCode() + ", price/min=" + rh.getPricePerMinute() + ", price/UNIT=" + rh.getUnitPrice() + ", amount=" + rh.getAmount() + ", MINUTES=" + rh.getMinutes() + ", Status=" + rh.getStatus() + ", process on BU.ID=" + rh.getBusinessUnit().getID());

                // Only repairs still in status 0 are billed; status 3 set above marks a repair the
                // customer does not pay, so it is left out of quantity, amount and cost center
                // totals.
                boolean addRepairToInvoice = rh.getStatus() == 0;
                // for this customer group, leave out repair lines priced 0.00
                if (isCustomerBNL) {
                    addRepairToInvoice = addRepairToInvoice
                            && !(rh.getPricePerMinute() == 0 && rh.getUnitPrice() == 0);
                }
                if (addRepairToInvoice) {
                    CostCenter cc = null;
                    if (rh.getDistributionPoint() != null && rh.getDistributionPoint().getCostCenter() != null) {
                        cc = rh.getDistributionPoint().getCostCenter();

                    }
                    if (cc != null && !existsCostCenter(distinctCostCenters, cc.getID())) {
                        distinctCostCenters.add(cc);
                    }
                    // Price -999 flags a missing repair price on the resulting line; once set it
                    // stays for the rest of this key, even if later repairs are priced.
                    if (currentPrice == null) {
                        price = -999;
                        // Each unpriced repair adds ", CODE"; substring(1) below drops the leading
                        // comma when the remark is written.
                        remark = remark + ", " + rh.getRepairType().getCode();
                    } else if (!hasVariableServices && isRepairSpecifOnInvoice) {
                        price = currentPrice.getPrice();
                    }

                    // These calls read the cost center through the distribution point without a
                    // null check, so every billed repair is expected to carry one; cc above only
                    // guards the distinct list.
                    insertOrUpdateCostCenterReport(costCenterReportLines, rh.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(rh.getRepairDate()), ABSUtil.getWeekNumber(rh.getRepairDate()), rh.getQuantity(), rh.getAmount());
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, rh.getDistributionPoint().getCostCenter(), rh.getQuantity(), rh.getAmount());
                    // The cost center is attached to activities only when invoices are split per
                    // cost center (setting 2), so extractILA_basedOnCostCenter can find them
                    // later.
                    insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, rh.getBusinessUnit(),
                            invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : rh.getDistributionPoint().getCostCenter(),
                            ABSUtil.getYearNumberOfWeek(rh.getRepairDate()), ABSUtil.getWeekNumber(rh.getRepairDate()), rh.getQuantity(), rh.getAmount());
                    amount += rh.getAmount();
                    billQty += rh.getQuantity();
                    repairTypeCode = rh.getRepairType().getCode();
                    repairTypeDesc = rh.getRepairType().getDescription();
                    if (rh.getStatus() == 0) {
                        repairNumberOfMinutes += rh.getMinutes();
                    }
                    // Only the last billed repair's price per minute is kept, and the -999 marker
                    // is turned into 0 so it does not appear as a rate.
                    repairPricePerMinute = isRepairSpecifOnInvoice ? (rh.getPricePerMinute() == -999 ? 0 : rh.getPricePerMinute()) : 0;
                    wearerEmp = rh.getWearerEmployment();
                }
            } // for each repair line
            // Without a split, one line is written per key; with the split, one line per distinct
            // cost center, each with its own quantity from its report lines.
            if (invoiceHeader.getCustomer().getSplitInvoices() != 2) {
                // a line without quantity is still written when zero lines are requested
                // or for document types 4 and 5
                if (!(billQty == 0) || zeroLinesOrRevenue) {
                    InvoiceLine invLine;
                    // Per-wearer specification (setting 2) without variable services needs a
                    // product line so the wearer employment can be stored on it.
                    if (hasVariableServices || invoiceHeader.getCustomer().getRepairSpecifOnInvoice() != 2) {
                        // processBU comes from the first repair of the key, and is null if the key
                        // had no repairs, so the list check above must stay before this.
                        invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[6], invoiceHeader, (!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR")), (!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(invoiceLineTypes[6], invoiceHeader.getCustomer().getLanguage())), billQty, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price, processBU.getID(), "", 0, 0, repairNumberOfMinutes, repairPricePerMinute);
                        if (!remark.equals("")) {
                            invLine.setRemark(res.getString("Repair_Type") + remark.substring(1));
                        }
                        invLine.setPrice(price);
                        invLine.setInvoiceLineSubType(subtype);
                        invLine.setAllCostCenterReportLines(costCenterReportLines);
                        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                        if (hasMoreBU) {
                            createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
                        }
                    } else {
                        InvoiceLineProduct invLineProd = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[6], invoiceHeader, null, null,
                                null, (isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"))
                                , (isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(invoiceLineTypes[6], invoiceHeader.getCustomer().getLanguage()))
                                , 0, 0, price, 0, billQty, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, null, null, repairNumberOfMinutes, repairPricePerMinute);
                        invLineProd.setWearerEmployment(wearerEmp);
                        if (!remark.equals("")) {
                            invLineProd.setRemark(res.getString("Repair_Type") + remark.substring(1));
                        }
                        invLineProd.setPrice(price);
                        invLineProd.setInvoiceLineSubType(subtype);
                        invLineProd.setAllCostCenterReportLines(costCenterReportLines);
                        invLineProd.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                        if (hasMoreBU) {
                            createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLineProd);
                        }

                    }
                }
            } else {
                //  one repair line per cost center is created
                Iterator itCC = distinctCostCenters.iterator();
                while (itCC.hasNext()) {
                    CostCenter costCenter = (CostCenter) itCC.next();
                    ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
                    ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                    ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
                    if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
                        // Each cost center line gets its own quantity, but amount, price, minutes
                        // and remark stay the totals for the whole key.
                        billQty = processCostCenterReport(costCenterReportLinesSplit, 0, 0, 0, false, 0);
                        if (hasVariableServices || invoiceHeader.getCustomer().getRepairSpecifOnInvoice() != 2) {
                            InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[6], invoiceHeader, (!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR")), (!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(invoiceLineTypes[6], invoiceHeader.getCustomer().getLanguage())), billQty, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price, processBU.getID(), "", 0, 0, repairNumberOfMinutes, repairPricePerMinute);
                            if (!remark.equals("")) {
                                invLine.setRemark(res.getString("Repair_Type") + remark.substring(1));
                            }
                            invLine.setPrice(price);
                            invLine.setInvoiceLineSubType(subtype);
                            invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                            boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                            if (hasMoreBU) {
                                createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                            }
                        } else {
                            InvoiceLineProduct invLineProd = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[6], invoiceHeader, null, null,
                                    null, (isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"))
                                    , (isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(invoiceLineTypes[6], invoiceHeader.getCustomer().getLanguage()))
                                    , 0, 0, price, 0, billQty, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, null, null, repairNumberOfMinutes, repairPricePerMinute);
                            invLineProd.setWearerEmployment(wearerEmp);
                            if (!remark.equals("")) {
                                invLineProd.setRemark(res.getString("Repair_Type") + remark.substring(1));
                            }
                            invLineProd.setPrice(price);
                            invLineProd.setInvoiceLineSubType(subtype);
                            invLineProd.setAllCostCenterReportLines(costCenterReportLinesSplit);
                            invLineProd.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                            boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                            if (hasMoreBU) {
                                createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLineProd);
                            }

                        }
                    }
                }
            }
            //need to release allocated space
            costCenterReportLines = null;
            costCenterInvoiceLines = null;
            invoiceLineActivitiesPerProcBU = null;
        }
    }

}
