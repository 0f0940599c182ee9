package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDCustomerInvoiceBudget;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

/*
 * Builds rent invoice lines for garment wearers and lockers.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
    protected static final String SEQ_INVOICE = "SEQ_INVOICE_";
    
    protected double lastGeneratedAmount = 0, generatedAmount = 0;
    protected int noOfInvoicesGenerated = 0;
    
    protected Hashtable invLinesCharged;
    protected SpecialCharge spChargeAppliedToSpecialCharge;             
    
    protected long crtTemporarDummyID = 1;
    
    protected ClientDeliveryNote latestClientDeliveryNote;
    protected boolean isRunFromInvoiceJob, customerIsCappedClientInvoice;
    protected Hashtable allInventoryCategory;

    private IPDCustomerProductTogDef pdCustomerProductTogDef;
    private IPDTurnoverGroup pdTurnoverGroup;
    private IPDCustomerInvoiceBudget pdCustomerInvoiceBudget;

    public InvoiceGenerator_1(Session session) throws ServerArchipelException
    {
        super(session);
    }
 
    protected void createRENTInvoiceLinesFromSQWearer(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList sqLines) throws ServerArchipelException
    {
        if (sqLines == null || sqLines.size() == 0)
            return;

        ArrayList wearerFunctions = new ArrayList();
        Iterator it;
        it = sqLines.iterator();
        while (it.hasNext())
        {
            SQWearer sqWearer = (SQWearer) it.next();
            if (sqWearer.getWearerFunction() != null && !wearerFunctions.contains(sqWearer.getWearerFunction()))
                wearerFunctions.add(sqWearer.getWearerFunction());
        }
        
        it = wearerFunctions.iterator();
        while (it.hasNext())
        {
            WearerFunction wf = (WearerFunction) it.next();
                
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
                        
            Iterator itLines = sqLines.iterator();
            while (itLines.hasNext())
            {
                SQWearer sqWearer = (SQWearer) itLines.next();
                // Functions are matched by ID, not by object identity, so separate instances of
                // the same function still group together.
                if (sqWearer.getWearerFunction() != null && sqWearer.getWearerFunction().getID() == wf.getID())
                {
                    showDebugMessage(proxyPL, logProcessing, 4, "WF=" + wf.getCode() + ", BILLQTY=" + sqWearer.getActiveWearersWithFunction() + ", year=" + sqWearer.getStatusQuoHeader().getYear() + ", week=" + sqWearer.getStatusQuoHeader().getWeek());
                    
                    // Weeks with zero active wearers are left out of both cost center lists, so a
                    // function with only zero weeks yields no invoice line.
                    if (sqWearer.getActiveWearersWithFunction() != 0)
                    {    
                        insertOrUpdateCostCenterReport(costCenterReportLines, sqWearer.getDistributionPoint().getCostCenter(), sqWearer.getStatusQuoHeader().getYear(), sqWearer.getStatusQuoHeader().getWeek(), sqWearer.getActiveWearersWithFunction());
                        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, sqWearer.getDistributionPoint().getCostCenter(), sqWearer.getActiveWearersWithFunction());
                    }          
                }
            }     
            
            // Skips the function when none of its status quo lines had active wearers.
            if (costCenterReportLines == null || costCenterReportLines.size() == 0)
                continue;
     
            double price = 0;
            ArrayList stdInventoryLines = pdStandardInventory.getStdInventoryWFTotal(trans, wf.getID());
            boolean nullPrice = false;
            
            //now depending of the setting we determine the price for the workfunction
            StringBuilder sbRemark = new StringBuilder("");
            // Specification 6 prices the function as the sum of its standard inventory products,
            // each customer price times its put-in-use count. For example, two products at 1.50
            // and 2.00 with put-in-use 3 and 2 give 1.50*3 + 2.00*2 = 8.50.
            if (invoiceHeader.getCustomer().getGarmentRentSpecification() == 6 && (stdInventoryLines != null && stdInventoryLines.size() != 0))
            {
                itLines = stdInventoryLines.iterator();
                while (itLines.hasNext())
                {
                    StandardInventory si = (StandardInventory) itLines.next();
                    
                    double productPrice = pdPrices.findCustomerProductPrice(trans, invoiceHeader.getCustomer().getID(), si.getProduct().getID(), invoiceHeader.getEndDate());

                    showDebugMessage(proxyPL, logProcessing, 5, "Product=" + si.getProduct().getCode() + ", productPrice=" + productPrice + ", putInUse=" + si.getPutInUse());
                    // The -999 sentinel marks a product without a customer price. Its code is
                    // collected for the remark instead of adding the sentinel into the sum.
                    if (productPrice != -999)
                        price += productPrice*si.getPutInUse();
                    else
                    {
                        nullPrice = true;
                        if (sbRemark.toString().equals(""))
                            sbRemark.append(si.getProduct().getCode());
                        else
                            sbRemark.append(", " + si.getProduct().getCode());
                    }
                }   
            }
            else if (invoiceHeader.getCustomer().getGarmentRentSpecification() == 7)
            {   
                IPOPrice poPrice = pdDefaultWearerPrice.getActualPrice(trans, wf.getID(), invoiceHeader.getEndDate());
                price = poPrice == null ? -999 : poPrice.getPrice();
            }
            
            // Rounding comes before the null-price override, so a missing product price always
            // ends as exactly -999 and is never a rounded partial sum.
            price = ABSUtil.round(price, 6);
            if (nullPrice)
                price = -999;
                                    
            // Quantity is computed with two more decimals than the currency's invoice amounts,
            // while the amount below uses the currency's own decimals.
            double quantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
            
            double notRoundedAmount = 0;
            // With the -999 sentinel no amount is computed and the line keeps an amount of 0; the
            // remark then lists the unpriced products.
            if (price != -999)
                 notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);

            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, null, null, null, wf.getCode(), wf.getDescription(), 3, 0, price, 0, quantity, 0, 0, notRoundedAmount, session.getCurrentBusinessUnit().getID());
            if (nullPrice)
                invLine.setRemark(sbRemark.toString());                     
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);     
        } 
    }

    /**
     * Orders distribution points by cost center ID ascending; points sharing a cost center compare
     * equal, so their relative order is not defined by this comparator.
     */
    private static class MyDistributionPointComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            DistributionPoint dip1 = (DistributionPoint) o1;
            DistributionPoint dip2 = (DistributionPoint) o2;
            
            if (dip1.getCostCenter().getID() == dip2.getCostCenter().getID())
                return 0;
            return dip1.getCostCenter().getID() < dip2.getCostCenter().getID() ? -1 : 1;
        }
    }
    
    /**
     * Builds locker rent lines, one per distinct price, and with split invoices 2 also one per
     * cost center. Returns without lines when there are no helper dates.
     */
    protected void createLOCKER_RENTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList sqWearerLines, CostCenter defaultCostCenter, ArrayList helperDates) throws ServerArchipelException
    {
        ArrayList costCenterReportLines = new ArrayList(), costCenterInvoiceLines = new ArrayList(), invoicelineActivitiesPerProcBU = new ArrayList();
        if (helperDates == null || helperDates.size() == 0)
            return;

        Hashtable costCenterReportLinesPerPrice = new Hashtable(), costCenterInvoiceLinesPerPrice = new Hashtable(), invoicelineActivitiesPerProcBUPerPrice = new Hashtable();
        Iterator itCostCenterReportLinesPerPrice, it;

        double quantity, amount, price = -999;
        long processBU_ID = -1;

        // With price method 0, frequency 115 or a monthly price, a single price is read once at
        // the invoice end date; otherwise it is read per period further down.
        if (invoicePriceDeterminationMethod == 0 || invoiceHeader.getInvoiceFrequency().getID() == 115 || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
        {
            IPOPrice poPrice = pdCustomerLockerPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 1);
            price = poPrice == null ? -999 : poPrice.getPrice();

            // For frequency 115 the price is passed through the monthly conversion with 4.33 as
            // the weeks-per-month factor.
            if (invoiceHeader.getInvoiceFrequency().getID() == 115)
                price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
        }

        Date endDate = null;
        int maxYear = 0, maxWeek = 0;

        //fixed number of lockers 
        if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeRent() == 1)
        {
            // Never true here, because an empty helperDates list already returned above.
            if (helperDates.size() == 0)      //no periods with locker rent exist on this invoice
                return;

            processBU_ID = invoiceHeader.getCustomer().getDefaultBU().getID();
            // Charge rent 1 bills the fixed number of lockers. Weekly frequencies add one entry
            // per helper date, so 3 dates with 10 lockers give a quantity of 30. Frequency 115 and
            // monthly prices bill only the last helper date, once.
            if (invoiceHeader.getInvoiceFrequency().getID() != 115 && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
            {
                it = helperDates.iterator();
                while (it.hasNext())
                {
                    Date date = (Date) it.next();
                    
                    // Price method 1 looks up the price at each period's date, so periods can land
                    // under different price keys and produce separate lines.
                    if (invoicePriceDeterminationMethod == 1)
                    {
                        IPOPrice poPrice = pdCustomerLockerPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), date, 1);
                        price = poPrice == null ? -999 : poPrice.getPrice();
                    }

                    insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, defaultCostCenter, date, invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(), price);

                    insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, defaultCostCenter, invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(), price);
                    insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesPerProcBUPerPrice, invoiceHeader.getCustomer().getDefaultBU(), defaultCostCenter, date, invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(), price);
                }
            }
            else
            {
                endDate = (Date) helperDates.get(helperDates.size() - 1);
                insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, defaultCostCenter, endDate, invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(), price);
                insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, defaultCostCenter, invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(), price);
                insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesPerProcBUPerPrice, invoiceHeader.getCustomer().getDefaultBU(), defaultCostCenter, endDate, invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(), price);
            }
        }
        // Charge rent 2 bills the lockers actually in use, taken from the status quo lines.
        if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeRent() == 2)
        {
            // For monthly billing only the status quo week that ends before the last helper date
            // is counted. For example, if that week is week 22 of its year, every other week is
            // skipped below.
            if (invoiceHeader.getInvoiceFrequency().getID() == 115 || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
            {
                endDate = (Date) helperDates.get(helperDates.size() - 1);
                maxYear = ABSUtil.getYearNumberOfWeek(ABSUtil.getPrevEndOfWeekBeforeDate(endDate));
                maxWeek = ABSUtil.getWeekNumber(ABSUtil.getPrevEndOfWeekBeforeDate(endDate));
            }

            //real number of lockers
            if (sqWearerLines == null || sqWearerLines.size() == 0)
                return;

            Iterator itLines = sqWearerLines.iterator();
            while (itLines.hasNext())
            {
                SQWearer sqWearer = (SQWearer) itLines.next();
                if ((invoiceHeader.getInvoiceFrequency().getID() == 115 || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) && (sqWearer.getStatusQuoHeader().getYear() != maxYear || sqWearer.getStatusQuoHeader().getWeek() != maxWeek))
                    continue;

                showDebugMessage(proxyPL, logProcessing, 4, "BILLQTY=" + sqWearer.getLockersInUse() + ", year=" + sqWearer.getStatusQuoHeader().getYear() + ", week=" + sqWearer.getStatusQuoHeader().getWeek());
                if (sqWearer.getLockersInUse() != 0)
                {
                    // The process business unit is taken from the first counted status quo line
                    // unless charge rent 1 already set the customer's default unit. Later lines
                    // never change it.
                    if (processBU_ID == -1 || processBU_ID == 0)
                        processBU_ID = sqWearer.getStatusQuoHeader().getProcessBusinessUnit().getID();

                    // The period date is the last day of the status quo week, built using the
                    // default calendar's first day of the week.
                    Date date = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(sqWearer.getStatusQuoHeader().getYear(), sqWearer.getStatusQuoHeader().getWeek(), Calendar.getInstance().getFirstDayOfWeek()));

                    if (invoicePriceDeterminationMethod == 1)
                    {
                        IPOPrice poPrice = pdCustomerLockerPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), date, 1);
                        price = poPrice == null ? -999 : poPrice.getPrice();
                    }

                    insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, sqWearer.getDistributionPoint().getCostCenter(), sqWearer.getStatusQuoHeader().getYear(), sqWearer.getStatusQuoHeader().getWeek(), sqWearer.getLockersInUse(), price);
                    insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, sqWearer.getDistributionPoint().getCostCenter(), sqWearer.getLockersInUse(), price);
                    // The cost center is kept on activities only when invoices are split per cost
                    // center (split invoices 2), so the split below can filter on it.
                    insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesPerProcBUPerPrice, sqWearer.getStatusQuoHeader().getProcessBusinessUnit(), invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : sqWearer.getDistributionPoint().getCostCenter(), date, sqWearer.getLockersInUse(), price);
                }
            }
        }

        ArrayList distributionPoints = null;
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2)
        {
            distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(), -1, -1, -1, -1, -1, -1, -1, -1);
            // Sorting by cost center keeps the split lines in cost center order.
            Collections.sort(distributionPoints, new MyDistributionPointComparator());
        }

        //now we create the lines, remember if invoicePriceDeterminationMethod == 0 or the frequency is weekly in advance only one price will be in the list
        if (costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0)
        {
            itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
            while (itCostCenterReportLinesPerPrice.hasNext())
            {
                Double dPrice = (Double) itCostCenterReportLinesPerPrice.next();
                costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
                costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);
                invoicelineActivitiesPerProcBU = (ArrayList) ((invoicelineActivitiesPerProcBUPerPrice != null && invoicelineActivitiesPerProcBUPerPrice.size() > 0) ? invoicelineActivitiesPerProcBUPerPrice.get(dPrice) : null);
                price = dPrice.doubleValue();

                // Splitting happens only when there is more than one active distribution point. A
                // cost center shared by several points is processed once, which the
                // processedCostCenter list ensures.
                if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints != null && distributionPoints.size() > 1)
                {
                    it = distributionPoints.iterator();
                    ArrayList processedCostCenter = new ArrayList();

                    while (it.hasNext())
                    {
                        CostCenter costCenter = ((DistributionPoint) it.next()).getCostCenter();
                        if (!processedCostCenter.contains(costCenter))
                        {
                            ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
                            ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                            ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoicelineActivitiesPerProcBU, costCenter.getID());

                            if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0)
                            {
                                quantity = processCostCenterReport(costCenterReportLinesSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
                                // The amount is price times quantity, rounded to the invoice
                                // decimals when the line is built; an unpriced -999 key gives an
                                // amount of 0.
                                amount = price == -999 ? 0 : price * quantity;

                                processCostCenterInvoice(costCenterInvoiceLinesSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                                // The split path processes activities with the invoice decimals,
                                // while the unsplit path below uses invoice decimals plus 2.
                                processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBUSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);

                                InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[20], invoiceHeader, res.getString("LOCKER_RENT"), getInvLineDescription(invoiceLineTypes[20], invoiceHeader.getCustomer().getLanguage()), quantity, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU_ID);
                                invLine.setPrice(price);
                                invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);

                                // Per-business-unit activity lines are attached only when the
                                // activities span more than one business unit.
                                boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                                if (hasMoreBU)
                                    createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                            }
                            processedCostCenter.add(costCenter);
                        }
                    }
                }
                else
                {
                    quantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
                    amount = price == -999 ? 0 : price * quantity;

                    processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);

                    InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[20], invoiceHeader, res.getString("LOCKER_RENT"), getInvLineDescription(invoiceLineTypes[20], invoiceHeader.getCustomer().getLanguage()), quantity, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU_ID);
                    invLine.setPrice(price);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

                    boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);
                    if (hasMoreBU)
                        createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);
                }
            }
        }
    }

}
