package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {

    
    /** Removes the free of charge quantity from the cost center report lines and the matching cost center invoice lines. */
    protected void removeQuantityPerInvoiceAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                                                            Hashtable costCenterReportLinesPerPrice, 
                                                            Hashtable costCenterInvoiceLinesPerPrice,
                                                            StandardDeliveryLine sdl, java.sql.Date date) {
        int qtyToRemove = 0;
        // When free of charge is kept per date, the quantity is the sum of the adjustments for the
        // weeks of the given date. Otherwise it is the fixed free of charge quantity of the
        // delivery line.
        if (freeOfChargeInCplPerDate)
            qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date);
        else
            qtyToRemove = sdl.getQtyFreeOfCharge();
        // The debug message is written only in the per-date mode and also for a quantity of 0. A
        // negative quantity removes nothing, because every reduction below requires it to be above
        // 0.
        if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
            showDebugMessage(proxyPL, logProcessing, 4, ", freeOfChargeQty= " + String.valueOf(qtyToRemove));
        }
        
        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
            // The invoice line hashtable must hold a list under every key of the report hashtable;
            // a missing key leaves this list null.
            ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
            
            // Lines are reordered only when there is something to remove, so the order in which
            // quantity is taken from the lines is decided by reorder and not by the hashtable's
            // list order.
            if (qtyToRemove > 0)
                reorder(costCenterReportLines);
        
            Iterator itLines = costCenterReportLines.iterator();
            // qtyToRemove is shared across all price keys. Once it reaches 0 under one key, the
            // later keys are still visited but left untouched.
            while (itLines.hasNext() && qtyToRemove > 0) {
                CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
                // Only lines of the delivery line's distribution point cost center are reduced.
                // Lines of other cost centers are skipped and keep their quantity.
                boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK)
                    continue;
                // The quantity is rounded to whole units before subtracting, so a leftover
                // fraction cannot stay on a line that is being reduced.
                costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0)); 
                CostCenterInvoiceLine ccil = null;
                Iterator it1 = costCenterInvoiceLines.iterator();
                while (it1.hasNext() && ccil == null) {
                    CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine)it1.next();
                    if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                        ccil = ccil1;
                }
                // Only the first matching cost center invoice line (by cost center ID) is reduced,
                // and ccil is dereferenced without a null check, so every cost center report line
                // of the delivery line's cost center must have a matching invoice line under the
                // same key.
                if (costReportInfo.getQuantity() >= qtyToRemove) {
                    costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                    // ca sa fie consistenta informatia din costCenterReportLines si costCenterInvoiceLines, mai reduc
                    // din cantitatea aferenta aceluiasi cost center si din costCenterInvoiceLine
                    ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                    qtyToRemove = 0;
                }
                else {
                    // The report quantity was rounded to 0 decimals above, so this cast drops
                    // nothing. With 7 left to remove and a line of 5, the line drops to 0 and 2
                    // carry on to the next line of the same cost center.
                    qtyToRemove -=  (int)costReportInfo.getQuantity();
                    ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                    costReportInfo.setQuantity(0D);
                }
            }
        }
    }

    /** Removes the free of charge quantity from the invoice line activities. */
    protected void removeQuantityPerInvoiceAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                                                            Hashtable invoicelineActivitiesPerProcBU_PerPrice, StandardDeliveryLine sdl,
                                                            java.sql.Date date) {
        int qtyToRemove = 0;
        if (freeOfChargeInCplPerDate)
            qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date);
        else
            qtyToRemove = sdl.getQtyFreeOfCharge();
        
        if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
            showDebugMessage(proxyPL, logProcessing, 4, ",(for InvoiceLineActivities:) freeOfChargeQty= " + String.valueOf(qtyToRemove));
        }
        
        Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);

            if (qtyToRemove > 0)
                reorderILA(invoicelineActivitiesPerProcBU);

            Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                InvoiceLineActivity iLA = (InvoiceLineActivity)itLines.next();
                // Only activities of the delivery line's cost center take part; all others are
                // skipped.
                boolean sdlOK = iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK)
                    continue;
                iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0)); 
                // This follows the same order as the cost center report removal, but only billed
                // quantities are changed here. Amounts are not recalculated at this point.
                if (iLA.getBilledQty() >= qtyToRemove) {
                    iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
                    qtyToRemove = 0;
                }
                else {
                    // The billed quantity was rounded to 0 decimals just above, so the int cast is
                    // exact.
                    qtyToRemove -=  (int)iLA.getBilledQty();
                    iLA.setBilledQty(0D);
                }
            }
        }
    }

    /** This method updates also cost center report lines. */
       protected double processCostCenterReport(ArrayList costCenterLines, double price,
                            double discount, int decimals) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, false, 1);                
    }
    
    /** This method updates also cost center report lines. */
       protected double processCostCenterReport(ArrayList costCenterLines, double price,
                            double discount, int decimals, int priceFactor) {
        // Unlike the four-argument form, this overload does update the amounts.
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor);        
    }

    /** This method updates or not cost center report lines. */
  protected double processCostCenterReport(ArrayList costCenterLines, double price,
                double discount, int decimals, boolean updateAmounts, int priceFactor) {
        return processCostCenterReportWithPriceCoefficient(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, false,  null, 1);
    }
  
    /** This method updates or not cost center report lines. */
    protected double processCostCenterReportWithPriceCoefficient(ArrayList costCenterLines, double price,
                double discount, int decimals, boolean updateAmounts, int priceFactor, 
                boolean isSpecialChargePercentage, InvoiceHeader invoiceHeader, int invoiceLineType) {
        // Every wrapper ends here, with useRound5 set to false; only a direct call can turn it on.
        return processCostCenterReport(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, isSpecialChargePercentage, false,
                   invoiceHeader,  invoiceLineType);  // useRound5 is false here
    }
    
    protected double processCostCenterReport(ArrayList costCenterLines, double price,
                                                            double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoieLineType) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor, false, false, invoiceHeader,  invoieLineType);      
    }
    
    /** This method updates cost center report lines if "updateAmounts" equals true. */
    protected double processCostCenterReport(ArrayList costCenterLines, double price,
                                                            double discount, int decimals, boolean updateAmounts, int priceFactor, 
                                                            boolean isSpecialChargePercentage, boolean useRound5, InvoiceHeader invoiceHeader, int invoieLineType) {
        double quantity = 0D;
        double coeff;
        
        // A price factor of 0 or less is treated as 1, which avoids division by zero in the amount
        // formula.
        if (priceFactor <= 0)
            priceFactor = 1;
        
        // A null or empty list yields a quantity of 0 and leaves nothing changed.
        if (costCenterLines == null || costCenterLines.size() == 0)
            return quantity;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            // Quantities are rounded in place even when amounts are not updated, so the lines the
            // caller holds are changed as a side effect.
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            // a price of -999 means the price is not to be processed
            if (updateAmounts && price != -999.0) {
                coeff=1;
                coeff = getCoefficientCalculation(invoiceHeader, invoieLineType);
                // Amount = price * coefficient / priceFactor * quantity * (100 - discount) / 100,
                // rounded to decimals. For example, price 10, coefficient 1, factor 2, quantity 4
                // and discount 25 give 10/2*4*0.75 = 15.
                double amount = ABSUtil.round(price * coeff/priceFactor * costReportInfo.getQuantity() * (100 - discount)/100, decimals);
                // With useRound5 the amount is rounded a second time, to a whole number.
                if (useRound5)
                    amount = ABSUtil.round(amount, 0);
                costReportInfo.setAmount(amount);
            }
            // The returned total is added up before the quantity is set to 0, so for percentage
            // charges the caller still gets the original quantity while the lines end up at 0.
            quantity += costReportInfo.getQuantity();
            if (isSpecialChargePercentage) {
                // treats this case: percentage addition to the price
                costReportInfo.setQuantity(0D);
            }
        }
        return quantity;
    }

    /** This method returns the sum of Amount from cost center report lines list. */
    protected double processCostCenterReportAmount(ArrayList costCenterLines, double price,
                                                            double discount, int decimals, int priceFactor) {
        double amount = 0D;
        // The price, discount, decimals and priceFactor arguments are not used. This only sums the
        // amounts that are already stored, and a null list throws an exception.
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }
    
    /**
     * The map is keyed first by price, boxed as a Double, and then by cost center. A value missing
     * at either level counts as 0.
     */
    protected int getDeliveredAmtIncludingNoChargefromHTHT(double price, CostCenter costCenter, Hashtable deliveredAmtIncludingNoChargePerPrice) {
            Double dPrice = new Double(price);
            int deliveredAmtIncludingNoCharge = 0;
            if ((deliveredAmtIncludingNoChargePerPrice.get(dPrice)) != null) {
                Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(dPrice);
               if ((ht.get(costCenter)) != null) {
                   Integer val = (Integer)ht.get(costCenter);
                   // Auto-unboxing. The inner map must hold Integer values, otherwise the cast
                   // throws an exception.
                   int valuePerCostCenter = val;
                   return valuePerCostCenter;
               } else
                   return 0; // no delivered qty computed for the costCenter
            }
            return 0; // no delivered qty applied for the price
        }
    
    protected int getDeliveredAmtIncludingNoChargefromHTHT(Double dPrice, Hashtable deliveredAmtIncludingNoChargePerPrice) {
            int deliveredAmtIncludingNoCharge = 0;
            if ((deliveredAmtIncludingNoChargePerPrice.get(dPrice)) != null) {
                Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(dPrice);
                // This sums the delivered quantity of every cost center for this price. An unknown
                // price gives 0.
                Iterator e = ht.values().iterator();
                while(e.hasNext()){
                    Integer val = (Integer)e.next();
                    deliveredAmtIncludingNoCharge+=val;
                }
            }
            return deliveredAmtIncludingNoCharge;
        }
    
    protected double processCostCenterInvoiceFillDelQty(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, Hashtable deliveredAmtIncludingNoChargePerPrice, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        Iterator it = costCenterReportLines.iterator();
        
        double amount = 0D;
        double coeff = 1;
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it.next();
            // The delivered quantity is looked up before rounding. It is stored even when the
            // price is -999, but in that case the amount already held by the line is what gets
            // added to the total.
            int delAmtIncludingNoChargePerCC = getDeliveredAmtIncludingNoChargefromHTHT(price, costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargePerPrice);
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            if (price != -999.0) {
                coeff = 1;
                coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
                costReportInfo.setAmount(ABSUtil.round(price * coeff/priceFactor * costReportInfo.getQuantity() * (100 - discount)/100, decimals));
            }
            // Unlike processCostCenterInvoice, this total also includes lines whose price was
            // skipped, counting their existing amount.
            amount += costReportInfo.getAmount();
            costReportInfo.setDeliveredQuantity(delAmtIncludingNoChargePerCC);
        }
        return amount;
    }
    
    /** This method updates cost center invoice lines. */
    protected void processCostCenterInvoice(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals) {
          // The returned amount is ignored in this overload.
          processCostCenterInvoice(costCenterReportLines, price, discount, decimals, 1);
    }
    
    /** This method updates cost center invoice lines. */
    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, int priceFactor) {
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, null, 1);
    }
    
    /** This method updates cost center invoice lines. */
    protected double processCostCenterInvoiceWithPriceCoefficient(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, invoiceHeader, invoiceLineType);
    }
    
    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, int priceFactor, boolean useRound5, InvoiceHeader invoiceHeader, int invoiceLineType) {
        double coeff;                                                    
        if (priceFactor <= 0)
            priceFactor = 1;
        double amount = 0D;
        if (costCenterReportLines == null || costCenterReportLines.size() == 0)
            return amount;
        Iterator it = costCenterReportLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it.next();
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            if (price != -999.0) {
                
                coeff=1;
                coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
                
                double amountLine = ABSUtil.round(price * coeff/priceFactor * costReportInfo.getQuantity() * (100 - discount)/100, decimals);
                if (useRound5)
                    amountLine = ABSUtil.round(amountLine, 0);
                costReportInfo.setAmount(amountLine);
                // When the price is -999, no amount is added and the method returns 0 for a
                // non-empty list.
                amount += costReportInfo.getAmount();
            }
        }
        return amount;
    }
    
    protected int processCCDelAmounts(Hashtable deliveredAmtIncludingNoChargeCC, ArrayList costCenterInvoiceLines) {
        int amount = 0;
        
        Iterator it = costCenterInvoiceLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it.next();
            // Each invoice line gets the delivered quantity of its cost center from the hashtable,
            // and the sum of those quantities is returned.
            costReportInfo.setDeliveredQuantity(getCCAmount(costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargeCC));
            amount += costReportInfo.getDeliveredQuantity();
        }
        return amount;
    }
    
    protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week) {
        // Without a cost center, the invoice line keeps whatever cost center lists it already had.
        if (costCenter == null)
            return;
        ArrayList costCenterReportLines = new ArrayList();
        CostCenterReport costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        // A single report line and a single invoice line copy the full billed quantity and amount
        // of the invoice line, so the cost center totals match the line exactly.
        costReportInfo.setQuantity(invoiceLine.getBilledQty());
        costReportInfo.setAmount(invoiceLine.getAmount());
        costCenterReportLines.add(costReportInfo);
        invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
        
        ArrayList costCenterInvoiceLines = new ArrayList();
        CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
        costCenterInvoiceLine.setCostCenter(costCenter);
        costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
        costCenterInvoiceLine.setAmount(invoiceLine.getAmount());
        costCenterInvoiceLines.add(costCenterInvoiceLine);
        invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    }
    
    
    
    protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter) {
        // Year and week both come from the invoice header's end date. The week-based year is used
        // so that a week spanning the new year is assigned consistently.
        createDefaultCostCenterRecords(invoiceLine, costCenter,  ABSUtil.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate()), ABSUtil.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate()));
    }
    
    protected boolean match(InvoiceLineProduct invoiceLine, PackingNoteLine packingNoteLine) {
        // Only a null invoice line is handled here; a null packing note line throws an exception.
        if (invoiceLine == null)
            return false;
        // This is true if any one of product, size definition or finishing method matches by ID;
        // all three need not match. Each of these must be non-null on both lines.
        if (invoiceLine.getProduct().getID() == packingNoteLine.getProduct().getID() || 
                invoiceLine.getSizeDefinition().getID() == packingNoteLine.getSizeDefinition().getID() ||
                invoiceLine.getFinishingMethod().getID() == packingNoteLine.getFinishingMethod().getID())
            return true;
        return false;
    }
    
    protected double getTotalQuantityCostCenterReport(ArrayList costCenterLines) {
        double quantity =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            quantity += costReportInfo.getQuantity();
        }
        return quantity;
    }
    
    protected double getTotalAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        double amount =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costCenterInvoiceLines = (CostCenterInvoiceLine)it.next();
            amount += costCenterInvoiceLines.getAmount();
        }
        return amount;
    }
    
    protected double getDeliveredAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        double amount =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costCenterInvoiceLines = (CostCenterInvoiceLine)it.next();
            amount += costCenterInvoiceLines.getDeliveredQuantity();
        }
        return amount;
    }
    
    protected double getTotalAmountCostCenterReport(ArrayList costCenterLines) {
        double amount =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }
    
     /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          int inventoryQty, double notRoundAmount, long processBU_ID) throws ServerArchipelException {
        // inventoryQty is widened from int to long, and soilQty defaults to 0.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, 0);
    }

     /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          int inventoryQty, double notRoundAmount, long processBU_ID,
                                                          ProductListPerCustomer plpc) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, 0, "", plpc);
    }

     /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, soilQty, "");
    }

    
    /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty,
                                                          ProductListPerCustomer plpc) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, soilQty, "", plpc);
    }
    
    /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, soilQty, budgetCode, null);
    }

}
