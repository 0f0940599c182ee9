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
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import java.util.Enumeration;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import java.util.HashMap;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Product;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.applicationaccess.PrintQueue;
import java.io.IOException;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import java.util.Arrays;
import java.util.Optional;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GenericSpecialChargePrice;
import java.util.HashSet;
import obvatia.bl.pwb.Client;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.customer.Country;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.bl.scan.UniqueItemLoss;
import java.util.StringTokenizer;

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


    protected void createLOCKER_SERVICEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            Transaction trans, InvoiceHeader invoiceHeader, ArrayList deliveryNotes) throws ServerArchipelException {
        if (deliveryNotes == null || deliveryNotes.size() == 0) {
            return;
        }
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoicelineActivitiesPerProcBU = new ArrayList();
        BusinessUnit processBU = null;
        ArrayList distributionPoints = null;
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(), -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L);
            // Sorting by cost center ID groups distribution points of the same cost center
            // together and fixes the order in which split invoice lines are created.
            Collections.sort(distributionPoints, new MyDistributionPointComparator());
        }
        // loop all delivery notes
        Iterator itLines = deliveryNotes.iterator();
        while (itLines.hasNext()) {
            PackingNote packNote = (PackingNote) itLines.next();
            // A note with neither packing lines nor containers is skipped before it can set the
            // process business unit or add quantities.
            if (packNote.getAllPackingNoteLines() == null && packNote.getAllPNContainers() == null) {
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Note=" + packNote.getNoteNumber() + ", date=" + packNote.getDeliveryDate() + ", noOfLockers=" + packNote.getNoOfLockers() + ", noOfGarmentsInLocke=" + packNote.getNoOfGarmentsInLocker() + ", processOnBU_ID=" + packNote.getProcessBU().getID());
            // check which type of service to chage, we have number of lockers or garments transported 
            int qty = 0;
            if (processBU == null) {
                processBU = packNote.getProcessBU();
            }
            // get the qty only if the customer is marked for charge locker service
            if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService() == 1) {
                //Number of lockers.
                qty = packNote.getNoOfLockers();
            } else if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService() == 2) {
                //Number of garments.
                qty = packNote.getNoOfGarmentsInLocker();
            }
            // instantiate data to make the report and invoice line
            if (qty != 0) {
                insertOrUpdateCostCenterReport(costCenterReportLines, packNote.getDistributionPoint().getCostCenter(), packNote.getDeliveryDate(), qty);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, packNote.getDistributionPoint().getCostCenter(), qty);
                // The cost center is passed only in split mode 2, so the per-business-unit
                // activities can later be extracted per cost center; otherwise null groups them by
                // business unit alone.
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, packNote.getProcessBU(), invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : packNote.getDistributionPoint().getCostCenter(), packNote.getDeliveryDate(), qty);
            }
        }
        // No note produced a nonzero quantity, so no price lookup and no invoice line are needed.
        if (costCenterReportLines == null || costCenterReportLines.size() == 0) {
            return;
        }
        // create the invoice lines now from the report
        IPOPrice poPrice = pdCustomerLockerPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 2);
        // A missing price is carried as -999 into the per-line and report processing, but the
        // invoice amount below is forced to 0 in that case, so the line total never becomes a
        // negative sum.
        double price = (poPrice == null ? -999 : poPrice.getPrice());
        // The per-cost-center split only happens when the customer has split invoices mode 2 and
        // more than one active distribution point; with zero or one point every collected line
        // goes onto a single invoice line.
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints != null && distributionPoints.size() > 1) {
            Iterator itCC = distributionPoints.iterator();
            ArrayList processedCostCenter = new ArrayList();
            while (itCC.hasNext()) {
                CostCenter costCenter = ((DistributionPoint) itCC.next()).getCostCenter();
                if (!processedCostCenter.contains(costCenter)) {
                    ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
                    ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
                    ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoicelineActivitiesPerProcBU, costCenter.getID());
                    if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
                        // The quantity is rounded with two more decimals than the invoice amount,
                        // so the price times quantity product keeps precision until the final
                        // rounding of the amount.
                        double quantity = processCostCenterReport(costCenterReportLinesSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
                        double amount = (poPrice == null ? 0 : price * quantity);
                        processCostCenterInvoice(costCenterInvoiceLinesSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                        processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBUSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                        // The invoice line is always booked on the business unit of the first
                        // packing note that had lines or containers, even when later notes came
                        // from other business units.
                        InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[21], invoiceHeader, res.getString("LOCKER_SERVICE"), getInvLineDescription(invoiceLineTypes[21], invoiceHeader.getCustomer().getLanguage()), quantity, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
                        invLine.setPrice(price);
                        invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
                        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
                        // check all items from divide per PU, that they can be put on the original invoice
                        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
                        // Per-business-unit activity lines are attached only when more than one
                        // business unit is involved; with a single one the invoice line itself
                        // already carries it.
                        if (hasMoreBU) {
                            createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit, invLine);
                        }
                    }
                }
                // Marking the cost center after the check means several distribution points
                // sharing one cost center produce only one invoice line for it, on its first
                // occurrence in sorted order.
                processedCostCenter.add(costCenter);
            }
        } else {
            double quantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
            double amount = (poPrice == null ? 0 : price * quantity);
            processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
            processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
            InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[21], invoiceHeader, res.getString("LOCKER_SERVICE"), getInvLineDescription(invoiceLineTypes[21], invoiceHeader.getCustomer().getLanguage()), quantity, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
            invLine.setPrice(price);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            // check all items from divide per PU, that they can be put on the original invoice
            boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);
            if (hasMoreBU) {
                createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);
            }
        }
        costCenterReportLines = null;
        costCenterInvoiceLines = null;
    }

    /**
     * Splits customer product lines into three lists by how service costs are charged; only lines
     * whose product has merchandise type 2 and billing method 3 are considered. Returns null for
     * null input.
     */
    private ArrayList getPLPClistsToProcess(ArrayList plpcLines) {
        if (plpcLines == null) {
            return null;
        }
        ArrayList allArrays = new ArrayList();
        ArrayList plpcMaxQtyCustSpecificLines = null; // qty per max. qty
        ArrayList plpcRealQtyCustSpecificLines = null; // real qty
        ArrayList plpcSpecificLines = null;
        // divide the lines in multiple ArrayLists
        Iterator it = plpcLines.iterator();
        while (it.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            // Charge service values other than 1 or 2, and charge-for values other than 0 or 1,
            // put the line in none of the lists.
            if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 3) {
                if (plpc.getChargeServiceCosts() == 1) {
                    if (plpc.getChargeServiceCostsFor() == 0) {
                        if (plpcRealQtyCustSpecificLines == null) {
                            plpcRealQtyCustSpecificLines = new ArrayList();
                        }
                        plpcRealQtyCustSpecificLines.add(plpc);
                    } else if (plpc.getChargeServiceCostsFor() == 1) {
                        if (plpcMaxQtyCustSpecificLines == null) {
                            plpcMaxQtyCustSpecificLines = new ArrayList();
                        }
                        plpcMaxQtyCustSpecificLines.add(plpc);
                    }
                } else if (plpc.getChargeServiceCosts() == 2) {
                    if (plpcSpecificLines == null) {
                        plpcSpecificLines = new ArrayList();
                    }
                    plpcSpecificLines.add(plpc);
                }
            }
        }
        // add all arrays to the main array
        allArrays.add(0, plpcSpecificLines);
        allArrays.add(1, plpcMaxQtyCustSpecificLines);
        allArrays.add(2, plpcRealQtyCustSpecificLines);
        return allArrays;
    }

 // ************************** CREATE SERVICE COST INVOICE LINE *************************************   
 protected void createSERVICE_COSTS_InvoiceLines(ProxyCallbackProgressListener proxyPL, 
                                         ScheduledProcessLogFile logProcessing, Transaction trans,
                                         InvoiceHeader invoiceHeader, 
                                         ArrayList plpcLines, ArrayList sqItemLines) throws ServerArchipelException {

  //if there are no product list lines, nothing to process
  if (plpcLines == null || plpcLines.size() == 0)
   return;

  //if there are no items in circulation, nothing to process
  if (sqItemLines == null || sqItemLines.size() == 0)
   return;

  //get the product specific, max quantity customer specific and real quantity customer specific lists
  ArrayList allArrays = getPLPClistsToProcess(plpcLines);
  // Index 0 holds the product specific lines, 1 the max quantity customer specific lines and 2 the
  // real quantity customer specific lines, as the names used below show.
  ArrayList plpcSpecificLines = (ArrayList) allArrays.get(0);
  ArrayList plpcMaxQtyCustSpecificLines = (ArrayList) allArrays.get(1);
  ArrayList plpcRealQtyCustSpecificLines = (ArrayList) allArrays.get(2);

  //check if we have product specific lines to process
  if (plpcSpecificLines != null && plpcSpecificLines.size() > 0) {

   // Each product specific line gets its own prices and its own set of accumulators, so every line
   // can produce up to three invoice lines.
   Iterator it = plpcSpecificLines.iterator();

   while (it.hasNext()) {

    // The report, invoice and activity lists below are new for each product list line, so totals
    // are never mixed between lines.
    ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
    //create arraylist to contain the cost center report lines
    ArrayList costCenterReportLines_MAX = new ArrayList();

    //create arraylist to contain the cost center invoice lines
    ArrayList costCenterInvoiceLines_MAX = new ArrayList();

    //create arraylist to contain the cost center report lines
    ArrayList costCenterReportLines_LOG = new ArrayList();

    //create arraylist to contain the cost center invoice lines
    ArrayList costCenterInvoiceLines_LOG = new ArrayList();

    //create arraylist to contain the cost center report lines
    ArrayList costCenterReportLines_COG = new ArrayList();

    //create arraylist to contain the cost center invoice lines
    ArrayList costCenterInvoiceLines_COG = new ArrayList();

    ArrayList invoicelineActivitiesPerProcBU_LOG = new ArrayList();
    ArrayList invoicelineActivitiesPerProcBU_COG = new ArrayList();

    ArrayList invoicelineActivitiesPerProcBU_MAX = new ArrayList();

    //get price for product - customer - servicecost and get the price
    PlpcServiceCostsPrice plplcServiceCostsPrice_LOG = pdPLPCServiceCostsPrice.getActualPrice(trans, plpc.getID(),
                                                                           invoiceHeader.getEndDate(), 0);
    // Price type 0 is used for the LOG and MAX quantities and type 1 for COG. When no price is
    // found, -999 is used as a marker. The checks further down compare against it and leave the
    // amount at 0 instead of multiplying by it.
    double price_LOG = plplcServiceCostsPrice_LOG == null ? -999 : plplcServiceCostsPrice_LOG.getPrice();

    //get price for product - customer - servicecost and get the price
    PlpcServiceCostsPrice plplcServiceCostsPrice_COG = pdPLPCServiceCostsPrice.getActualPrice(trans, plpc.getID(),
                                                                           invoiceHeader.getEndDate(), 1);
    double price_COG = plplcServiceCostsPrice_COG == null ? -999 : plplcServiceCostsPrice_COG.getPrice();


    Iterator itLines = sqItemLines.iterator();

    while (itLines.hasNext()) {
     SQItemInCirculation sqic = (SQItemInCirculation)itLines.next();

     // An item matches when product, size and finishing method are the same. A size definition
     // with code "*" on the product list line matches every size.
     if (plpc.getProduct().getID() == sqic.getProduct().getID() &&
         (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*"))&&
         plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID()) {

     // MAX quantity
     boolean isMaxQty = plpc.getChargeServiceCostsFor()==1;  
     // When the line charges service costs for value 1, only the MAX quantity is billed. Any other
     // value bills both the LOG and the COG quantity for the same item.
     if (isMaxQty) {
      double crtMaxBilledQty = sqic.getMaxInv();

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_LOG +
                          ", QTY=" + crtMaxBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      // Report lines are kept per cost center, year and week, so several items for the same cost
      // center and week are added together.
      insertOrUpdateCostCenterReport(costCenterReportLines_MAX, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtMaxBilledQty, true);
      // Invoice lines are kept per cost center only, so every week of one cost center ends up in a
      // single total.
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_MAX, sqic.getDistributionPoint().getCostCenter(),
                                      crtMaxBilledQty, crtMaxBilledQty, false, true);

      // Quantities are also added per processing business unit. These are only turned into
      // activities when more than one unit occurs.
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_MAX, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, 0.0);
     }
     // LOG quantity
     else {
 
      // The LOG quantity is the quantity rented per piece. The COG quantity from the same item is
      // added to separate lists below.
      double crtLOGBilledQty =  sqic.getQtyRentedPerPiece();    

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_LOG +
                          ", LOG QTY=" + crtLOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      insertOrUpdateCostCenterReport(costCenterReportLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtLOGBilledQty, true);
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                      crtLOGBilledQty, crtLOGBilledQty, false, true);

      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, 0.0);
      // COG quantity
      double crtCOGBilledQty =  sqic.getCogCircInv();              

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_COG +
                          ", COG QTY=" + crtCOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      insertOrUpdateCostCenterReport(costCenterReportLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtCOGBilledQty, true);
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                      crtCOGBilledQty, crtCOGBilledQty, false, true);

      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, 0.0);
     }

     //remove line
     itLines.remove();
     }
    }


     // process lines (MAX) 
    if (costCenterReportLines_MAX != null && costCenterInvoiceLines_MAX.size() > 0) {
    // process cost center report lines
    double billQuantity = processCostCenterReport(costCenterReportLines_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                  plpc.getFinishingMethod().getPriceFactor());
    //process cost center invoice lines
    double notRoundedAmount = 0;
    // The amount is only computed when a price was found. Otherwise it stays 0 while the quantity
    // is still billed.
    if (price_LOG != -999)
    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());



     // All service cost lines use invoice line type 28. The subtype tells them apart: 5 is MAX, 3
     // is LOG and 4 is COG for product specific lines; 0 is LOG, 1 is COG and 2 is MAX for
     // customer specific lines.
     InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                           invoiceLineTypes[28], invoiceHeader,
                                                           plpc.getProduct(), plpc.getSizeDefinition(),
                                                           plpc.getFinishingMethod(),
                                                           plpc.getCustomCode(),
                                                           plpc.getCustomDescription(),
                                                           plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                           price_LOG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
     // Subtype 5 marks the MAX quantity line of a product specific entry.
     invLine.setInvoiceLineSubType(5L);
     invLine.setAllCostCenterReportLines(costCenterReportLines_MAX);
     invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MAX);

    //check if the lines are linked to more than one processing BU
    boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_MAX);
    
    //create the invoice line activities per processing BU
    if (hasMoreBU)
     createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_MAX, invLine);

    }

    // process lines (LOG) 
    if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
    // process cost center report lines
    double billQuantity = processCostCenterReport(costCenterReportLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                  plpc.getFinishingMethod().getPriceFactor());
    //process cost center invoice lines
    double notRoundedAmount = 0;
    if (price_LOG != -999)
    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());



     InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                           invoiceLineTypes[28], invoiceHeader,
                                                           plpc.getProduct(), plpc.getSizeDefinition(),
                                                           plpc.getFinishingMethod(),
                                                           plpc.getCustomCode(),
                                                           plpc.getCustomDescription(),
                                                           plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                           price_LOG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
     // Subtype 3 marks the LOG quantity line of a product specific entry.
     invLine.setInvoiceLineSubType(3L);
     invLine.setAllCostCenterReportLines(costCenterReportLines_LOG);
     invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_LOG);

    //check if the lines are linked to more than one processing BU
    boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_LOG);
    
    //create the invoice line activities per processing BU
    if (hasMoreBU)
     createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, invLine);

    }

    // process lines (COG) 
    if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
    // process cost center report lines
    double billQuantity = processCostCenterReport(costCenterReportLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                  plpc.getFinishingMethod().getPriceFactor());
    //process cost center invoice lines
    double notRoundedAmount = 0;
    if (price_COG != -999)
    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());



     InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                           invoiceLineTypes[28], invoiceHeader,
                                                           plpc.getProduct(), plpc.getSizeDefinition(),
                                                           plpc.getFinishingMethod(),
                                                           plpc.getCustomCode(),
                                                           plpc.getCustomDescription(),
                                                           plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                           price_COG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
     // Subtype 4 marks the COG quantity line of a product specific entry.
     invLine.setInvoiceLineSubType(4L);
     invLine.setAllCostCenterReportLines(costCenterReportLines_COG);
     invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_COG);

    //check if the lines are linked to more than one processing BU
    boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_COG);
    
    //create the invoice line activities per processing BU
    if (hasMoreBU)
     createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, invLine);

    }

    // *** remove line *** 
    it.remove();
   }
  }

  //check if we have real quantity customer specific lines to process
  if (plpcRealQtyCustSpecificLines != null && plpcRealQtyCustSpecificLines.size() > 0) {
   // Customer specific prices depend only on the customer and the invoice end date, so they are
   // fetched once for the whole pass rather than once per line.
   Iterator it = plpcRealQtyCustSpecificLines.iterator();

   //get the service costs price for the customer
   CustomerServiceCostsPrice customerServiceCostsPrice_LOG = pdCustomerServiceCostsPrice.getActualPrice(
     trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);
   double price_LOG = customerServiceCostsPrice_LOG == null ? -999 : customerServiceCostsPrice_LOG.getPrice();

   //get the service costs price for the customer
   CustomerServiceCostsPrice customerServiceCostsPrice_COG = pdCustomerServiceCostsPrice.getActualPrice(
     trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 1);
   double price_COG = customerServiceCostsPrice_COG == null ? -999 : customerServiceCostsPrice_COG.getPrice();
   
   //create arraylist to contain the cost center report lines
   ArrayList costCenterReportLines_LOG = new ArrayList();

   //create arraylist to contain the cost center invoice lines
   ArrayList costCenterInvoiceLines_LOG = new ArrayList();

   ArrayList invoicelineActivitiesPerProcBU_LOG = new ArrayList();
   
   //create arraylist to contain the cost center report lines
   ArrayList costCenterReportLines_COG = new ArrayList();

   //create arraylist to contain the cost center invoice lines
   ArrayList costCenterInvoiceLines_COG = new ArrayList();

   ArrayList invoicelineActivitiesPerProcBU_COG = new ArrayList();

   
  // These quantities are set inside the loop and read after it, when the single LOG and COG lines
  // for the customer are built.
  double billQuantity_LOG = 0;
  double billQuantity_COG = 0;  
  while (it.hasNext()) {
    ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();

    Iterator itLines = sqItemLines.iterator();
    while (itLines.hasNext()) {
     SQItemInCirculation sqic = (SQItemInCirculation)itLines.next();

     if (plpc.getProduct().getID() == sqic.getProduct().getID() &&
         (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
         plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID()) {
      // Looks up the processing business units for the product's activity. Quantities per unit are
      // only collected when more than one unit is listed, so with a single unit or no entry the
      // activity lists stay empty.
      ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());
      
     // LOG quantity
     double crtLOGBilledQty =  sqic.getQtyRentedPerPiece();              

     showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_LOG +
                          ", LOG QTY=" + crtLOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
     insertOrUpdateCostCenterReport(costCenterReportLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                    sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                    crtLOGBilledQty, true);
     insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                     crtLOGBilledQty, crtLOGBilledQty, false, true);

     // The same condition as for the LOG quantity protects the COG activity list further down.
     if (allProcessingBU != null && allProcessingBU.size() > 1)
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, 0.0);

     // COG quantity
     double crtCOGBilledQty =  sqic.getCogCircInv();              

     showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_COG +
                          ", COG QTY=" + crtCOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
     insertOrUpdateCostCenterReport(costCenterReportLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                    sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                    crtCOGBilledQty, true);
     insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                     crtCOGBilledQty, crtCOGBilledQty, false, true);
    if (allProcessingBU != null && allProcessingBU.size() > 1)
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, 0.0);



     // *** remove line *** 
     itLines.remove();
    }
   }

   // process lines (LOG) 
  if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
  // process cost center report lines
  billQuantity_LOG = processCostCenterReport(costCenterReportLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                             plpc.getFinishingMethod().getPriceFactor());
  //process cost center invoice lines
   processCostCenterInvoice(costCenterInvoiceLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());
   //process invoice line activities per processing BU
   if (invoicelineActivitiesPerProcBU_LOG.size() > 1) 
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

  }
   // process lines (COG) 
  if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
  // process cost center report lines
  billQuantity_COG = processCostCenterReport(costCenterReportLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                             plpc.getFinishingMethod().getPriceFactor());
  //process cost center invoice lines
   processCostCenterInvoice(costCenterInvoiceLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());
   //process invoice line activities per processing BU
   if (invoicelineActivitiesPerProcBU_COG.size() > 1)
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

  }

  // The real quantity line has been handled and is removed from the caller's list.
  it.remove();
  }
    // *** process lines (LOG) ***
  if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
  double amount = 0;
  // The amount is the quantity times the price, rounded to the currency's invoice decimals. For
  // example, 12.5 × 1.234 = 15.425, which is then rounded to 2 decimals for such a currency. It
  // stays 0 when no price was found.
  if (price_LOG != -999)
   amount = ABSUtil.round(billQuantity_LOG * price_LOG, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

  // Customer specific lines are booked on the customer's default business unit with the fixed code
  // "SERVICE COSTS", not on a product.
  InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28],
                                                 invoiceHeader, "SERVICE COSTS",
                                                 getInvLineDescription(invoiceLineTypes[28], invoiceHeader.getCustomer().getLanguage()),
                                                 billQuantity_LOG, 0, 0, amount, invoiceHeader.getCustomer().getDefaultBU().getID());
  // Subtype 0 marks the customer LOG line. The price is set separately because this line is not
  // created from a product.
  invLine.setInvoiceLineSubType(0L);
  invLine.setPrice(price_LOG);
  invLine.setAllCostCenterReportLines(costCenterReportLines_LOG);
  invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_LOG); 

  //check if the lines are linked to more than one processing BU
  boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_LOG);
 
  //create the invoice line activities per processing BU
  if (hasMoreBU)
   createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, invLine);
  

  }
    // *** process lines (COG) ***
  if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
  double amount = 0;
  if (price_COG != -999)
   amount = ABSUtil.round(billQuantity_COG * price_COG, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

  InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28],
                                                 invoiceHeader, "SERVICE COSTS",
                                                 getInvLineDescription(invoiceLineTypes[28], invoiceHeader.getCustomer().getLanguage()),
                                                 billQuantity_COG, 0, 0, amount, invoiceHeader.getCustomer().getDefaultBU().getID());
  // Subtype 1 marks the customer COG line.
  invLine.setInvoiceLineSubType(1L);
  invLine.setPrice(price_COG);
  invLine.setAllCostCenterReportLines(costCenterReportLines_COG);
  invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_COG); 

  //check if the lines are linked to more than one processing BU
  boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_COG);
 
  //create the invoice line activities per processing BU
  if (hasMoreBU)
   createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, invLine);


  }
  }

  //check if we have max quantity customer specific lines to process
  if (plpcMaxQtyCustSpecificLines != null && plpcMaxQtyCustSpecificLines.size() > 0) {
   // All max quantity customer lines add into one shared set of report, invoice and activity
   // lists, which leads to a single invoice line.
   Iterator it = plpcMaxQtyCustSpecificLines.iterator();

   ArrayList costCenterReportLines = new ArrayList();
   ArrayList costCenterInvoiceLines = new ArrayList();
   ArrayList invoicelineActivitiesPerProcBU = new ArrayList();
   

   //get the service costs price for the customer
   CustomerServiceCostsPrice customerServiceCostsPrice = pdCustomerServiceCostsPrice.getActualPrice(
     trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);
   // Only price type 0 is read for this pass. It covers the MAX quantity.
   double price = customerServiceCostsPrice == null ? -999 : customerServiceCostsPrice.getPrice();
  
   double billQuantity = 0;
   while (it.hasNext()) {
    ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();

    Iterator itLines = sqItemLines.iterator();
    while (itLines.hasNext()) {
     SQItemInCirculation sqic = (SQItemInCirculation)itLines.next();

     if (plpc.getProduct().getID() == sqic.getProduct().getID() &&
         (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&  
          plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID()) {
      ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());

      // The max inventory of the item is the quantity billed in this pass.
      double crtMaxBilledQty = sqic.getMaxInv();

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price +
                          ", QTY=" + crtMaxBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      insertOrUpdateCostCenterReport(costCenterReportLines, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtMaxBilledQty, true);
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, sqic.getDistributionPoint().getCostCenter(),
                                      crtMaxBilledQty, crtMaxBilledQty, false, true);

      if (allProcessingBU != null && allProcessingBU.size() > 1)
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, 0.0);

     // The matched item is removed, so one item is counted for only one product list line.
     itLines.remove();
     }
    }

    // billQuantity is assigned each time the lists are not empty, and the value from the latest
    // assignment is used for the invoice line below.
    if (costCenterReportLines != null && costCenterInvoiceLines.size() > 0) {
    // process cost center report lines
    billQuantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                           plpc.getFinishingMethod().getPriceFactor());

    //process cost center invoice lines
    processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    if (invoicelineActivitiesPerProcBU.size() > 1)
     processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());
    }
    // *** remove line ***
    it.remove();
  }

   // The line below is created whenever this pass has product list lines, even if no item matched.
   // In that case the quantity and amount are 0.
   double amount = 0;
   if (price != -999)
    amount = ABSUtil.round(billQuantity * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

   InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28],
                                                  invoiceHeader, "SERVICE COSTS",
                                                  getInvLineDescription(invoiceLineTypes[28], invoiceHeader.getCustomer().getLanguage()),
                                                  billQuantity, 0, 0, amount, invoiceHeader.getCustomer().getDefaultBU().getID());
   // Subtype 2 marks the customer MAX quantity line.
   invLine.setInvoiceLineSubType(2L);
   invLine.setPrice(price);
   invLine.setAllCostCenterReportLines(costCenterReportLines);
   invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines); 
 
   //check if the lines are linked to more than one processing BU
   boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);

   //create the invoice line activities per processing BU
   if (hasMoreBU)
   createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);
 
  }
 }

	/*
	 * Creates the rent-emblem invoice lines, grouping quantities per emblem template,
	 * per cost center and per process business unit.
	 */
	protected void createEMBLEMRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
												ScheduledProcessLogFile logProcessing,
												Transaction trans,
												InvoiceHeader invoiceHeader,
												ArrayList plpcLines,
												ArrayList sqItemLines) 
											throws ServerArchipelException {
		// With either list null or empty there is nothing to match, so no invoice lines are
		// created.
		if(plpcLines == null || plpcLines.size() == 0)
			return;
		if(sqItemLines == null || sqItemLines.size() == 0)
			return;
			
		// All three tables are keyed by emblem template. An entry is created in all three at the
		// same moment, so the lookups in the second loop find a list for every key of
		// ccrQuantities.
		Hashtable ccrQuantities = new Hashtable();
		Hashtable cciQuantities = new Hashtable();
		Hashtable ilaPerProcessBU = new Hashtable();
		
		ProductListPerCustomer plpc = null;
		SQItemInCirculation sqItemInCirculation = null;
		Iterator it = plpcLines.iterator();
		Iterator itLines;
		long processBU_ID = -1;		
				
		while(it.hasNext()) {
			plpc = (ProductListPerCustomer) it.next();
			itLines = sqItemLines.iterator();
			while(itLines.hasNext()) {
				sqItemInCirculation = (SQItemInCirculation) itLines.next();
				if(sqItemInCirculation.getEmblemTemplate()!=null){
					// An item matches on product, finishing method and size. A price-list size
					// code of "*" matches any size.
					if(	sqItemInCirculation.getEmblemTemplate().isRentEmblem() &&	
						plpc.getProduct().getID() == sqItemInCirculation.getProduct().getID() &&
						(plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
						plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethod().getID()
						){
											
						boolean considerThisRecord = true;
						// For these frequencies, only status-quo records from the last week ending
						// before the invoice end date are counted. Records from earlier weeks are
						// ignored.
						if(invoiceHeader.getInvoiceFrequency().getID() == 115L
						   || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
						{
							Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
							// Year and week are taken from the same date. The year is the
							// week-based year, so the last days of December can fall in week 1 of
							// the next year.
							int maxYear = ABSUtil.getYearNumberOfWeek( lastDateFromWeekBeforeEndDate);
							int maxWeek = ABSUtil.getWeekNumber( lastDateFromWeekBeforeEndDate);
							
							considerThisRecord = (maxYear == sqItemInCirculation.getStatusQuoHeader().getYear() &&
												  maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek() )
												  ?	true
								                  : false;
							if(considerThisRecord) {
								showDebugMessage(proxyPL, logProcessing, 3
												, "Product=" + plpc.getProduct().getCode()
												+ ", SizeDef="+ plpc.getSizeDefinition().getCode()
												+ ", FinMeth=" + plpc.getFinishingMethod().getCode()
												+ ", EmblemTemplate=" + sqItemInCirculation.getEmblemTemplate().getCode()
												+ ", MaxSQYear=" + maxYear
												+ ", MaxSQWeek=" + maxWeek
									);
							}
						}
						if(considerThisRecord) {
							// The process business unit is taken from the first counted record and
							// never changes after that. Every emblem line created below gets this
							// same ID, whatever unit its own records had.
							if(processBU_ID == -1 || processBU_ID == 0) {
								processBU_ID = sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnit().getID();
							}
							long qtyToAdd = sqItemInCirculation.getQtyRentEmblem();
							// When depreciation is priced, items beyond their lifetime are billed
							// on top of the rent-emblem quantity.
							if(plpc.getPercentageAfterDepreciation() > 0)
								qtyToAdd += sqItemInCirculation.getBeyondLifeTimeCirc();
								
							ArrayList costCenterReportLines = (ArrayList) ccrQuantities.get(sqItemInCirculation.getEmblemTemplate());
							if(costCenterReportLines == null) {
								costCenterReportLines = new ArrayList();
								ccrQuantities.put(sqItemInCirculation.getEmblemTemplate(), costCenterReportLines);
							}
							
							insertOrUpdateCostCenterReport(costCenterReportLines,
														 sqItemInCirculation.getDistributionPoint().getCostCenter(),
														 sqItemInCirculation.getStatusQuoHeader().getYear(), 
														 sqItemInCirculation.getStatusQuoHeader().getWeek(), 
														 qtyToAdd);
														 
							ArrayList costCenterInvoiceLines = (ArrayList) cciQuantities.get(sqItemInCirculation.getEmblemTemplate());
							if(costCenterInvoiceLines == null) {
								costCenterInvoiceLines = new ArrayList();
								cciQuantities.put(sqItemInCirculation.getEmblemTemplate(), costCenterInvoiceLines);
							}
							
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
														    sqItemInCirculation.getDistributionPoint().getCostCenter(),
														    qtyToAdd);
														    
									
							ArrayList invoicelineActivitiesPerProcBU = (ArrayList) ilaPerProcessBU.get(sqItemInCirculation.getEmblemTemplate());
							if(invoicelineActivitiesPerProcBU == null) {
								invoicelineActivitiesPerProcBU = new ArrayList();
								ilaPerProcessBU.put(sqItemInCirculation.getEmblemTemplate(), invoicelineActivitiesPerProcBU);
							}
												
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU,
														 sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnit(),
														 null,
														 sqItemInCirculation.getStatusQuoHeader().getYear(), 
														 sqItemInCirculation.getStatusQuoHeader().getWeek(), 
														 qtyToAdd,
														 0.0);
						} 
						
						// Records are kept for the remaining price-list lines only when frequency
						// 115 also satisfies isMonthlyPrice1. Otherwise every matched record is
						// removed below.
						if(invoiceHeader.getInvoiceFrequency().getID() == 115L
							&& isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
							continue;
						}

						// Removing the matched record means a later price-list line cannot count
						// the same item again. The removal happens even when the week filter above
						// rejected the record.
						itLines.remove();					
					}
				}
			}
		}
		
		// One invoice line of type 19 is produced per emblem template. It carries that template's
		// cost-center report and invoice lines.
		Enumeration enumIter = ccrQuantities.keys();
		
		while(enumIter.hasMoreElements()) {
			EmblemTemplate et = (EmblemTemplate) enumIter.nextElement();
			ArrayList costCenterReportLines = (ArrayList) ccrQuantities.get(et);
			ArrayList costCenterInvoiceLines = (ArrayList) cciQuantities.get(et);
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) ilaPerProcessBU.get(et);

			//----------------------------------------------------------------------------------------------------------
			//  Get the current price
			//----------------------------------------------------------------------------------------------------------
			GenericPrice currentPrice = pdPrices.findPrice(trans, 8, et,
													invoiceHeader.getEndDate());
			double price;
			
			//----------------------------------------------------------------------------------------------------------
			// If there's no price defined, use a fixed value (-999)
			//----------------------------------------------------------------------------------------------------------
			price = (currentPrice == null) ? -999 : currentPrice.getPrice(); 
			// Frequency 115 may show a monthly price. The weekly price may be converted at 4.33
			// weeks per month, for example 10.00 per week becomes about 43.30.
			if(invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33); 

			// The quantity is computed with two more decimals than the currency uses for amounts.
			// With 2 amount decimals, that means 4 decimals here.
			double quantity = processCostCenterReport(costCenterReportLines, price, 0.0,
														invoiceHeader.getCurrency().getInvoiceAmountDecimals() +2, 1);
			
			showDebugMessage(proxyPL, logProcessing, 4
								 , "Emblem Template=" + et.getCode()
								 + ", Qty=" + quantity
								 + ", Price" + (invoiceHeader.getInvoiceFrequency().getID() == 115L ? "/month=" : "=") + price);			
			
			double notRoundedAmount = 0;
			
			//----------------------------------------------------------------------------------------------------------
			// When there's a price record, process the cost center allocation
			//----------------------------------------------------------------------------------------------------------
			if(price != -999)							
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, 
															invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
			
			
			// Splitting over process business units is only needed when more than one unit
			// contributed quantities.
			if(invoicelineActivitiesPerProcBU.size() > 1) {
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0.0, 
					invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
			}
						
			InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[19],
													 invoiceHeader, null, null, null,
													 et.getCode(),
													 et.getDescription(),
													 0,
													 0,
													 price,
													 0.0,
													 quantity,
													 0,
													 0L,
													 notRoundedAmount,
													 processBU_ID,
													 0,
													 "");
			invLine.setAllCostCenterReportLines(costCenterReportLines);												 
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			
			if(hasMoreBU(invoicelineActivitiesPerProcBU)) {
				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);  
			}
		}
		
		ilaPerProcessBU.clear();
		ccrQuantities.clear();
		cciQuantities.clear();
			
		ilaPerProcessBU = null;
		ccrQuantities = null;
		cciQuantities = null;
		
	}

	// Builds wash and sales invoice lines from price lists, delivery notes and client delivery notes,
	// together with the related under-use handling.
	protected void					createWASHorSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList deliveryNotes, ArrayList cdnLines, ArrayList processedCDNLines, CostCenter defaultCostCenter, boolean checkFreeOfCharge, ArrayList soilHistory, ArrayList custActivities)
			throws ServerArchipelException {

		// Price list type 1 is wash and 4 is sales, matching the debug messages; discount lists
		// come from the same call with the last argument false.
		ArrayList wPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
				1, invoiceHeader.getEndDate(), true);
		ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
				1, invoiceHeader.getEndDate(), false);
		ArrayList sPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
				4, invoiceHeader.getEndDate(), true);
		ArrayList rPriceLists = null;
		ArrayList rDiscountLists = null;
		showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Price Lists active at " + invoiceHeader.getEndDate() + "=" + (wPriceLists == null ? -1 : wPriceLists.size()));
		showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Discount Lists active at " + invoiceHeader.getEndDate() + "=" + (wDiscountLists == null ? -1 : wDiscountLists.size()));
		showDebugMessage(proxyPL, logProcessing, 3, "Number of Sales Price Lists active at " + invoiceHeader.getEndDate() + "=" + (sPriceLists == null ? -1 : sPriceLists.size()));
		if (hasUnderUse) {
			// Rent price and discount lists (type 2) are loaded only when under-use applies, and
			// stay null otherwise.
			rPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
					2, invoiceHeader.getEndDate(), true);
			rDiscountLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
					2, invoiceHeader.getEndDate(), false);
			showDebugMessage(proxyPL, logProcessing, 3, "Number of Rent Price Lists active at " + invoiceHeader.getEndDate() + "=" + (rPriceLists == null ? -1 : rPriceLists.size()));
		}

		Hashtable allActiveWASHPriceListsPerDate = new Hashtable();
		Hashtable allActiveSALESPriceListsPerDate = new Hashtable();
		ArrayList deliveryEndOfWeeks = getDistinctEndOfWeeksDeliveryDates(deliveryNotes, cdnLines);
		// Delivery end of weeks must also cover the on-site inventory dates
		if (plpcLines != null && plpcLines.size() > 0) {
			Iterator plpcIt = plpcLines.iterator();
			while (plpcIt.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) plpcIt.next();
				// Only soil-based lines with billing method 3 contribute the week ends of their
				// on-site inventory dates.
				if (plpc.isInvWashBasedOnSoil() && plpc.getBillingMethod() == 3) {
					ArrayList onSiteInventoryAdjustments = plpc.getOnSiteInventoryAdjustmentLines();
					if (onSiteInventoryAdjustments != null && onSiteInventoryAdjustments.size() > 0) {
						Iterator onSiteInventoryIt = onSiteInventoryAdjustments.iterator();
						while (onSiteInventoryIt.hasNext()) {
							Date dateReceiving = ((OnSiteInventoryAdjustment) onSiteInventoryIt.next()).getInventoryDate();
							if (!deliveryEndOfWeeks.contains(dateReceiving)) {
								Date endOfWeekDateReceiving = ABSUtil.getDateLastDayOfWeek(dateReceiving);
								deliveryEndOfWeeks.add(endOfWeekDateReceiving);
							}
						}
					}
				}
			}
		}
		Date endOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
		// For forCompanyLLG the week is taken to end one day before the date getDateLastDayOfWeek
		// returns.
		if (forCompanyLLG) {
			endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
		}
		if (!deliveryEndOfWeeks.contains(endOfWeek))
			deliveryEndOfWeeks.add(endOfWeek);
		// If the invoice end date is not itself the computed week end, the week end seven days
		// earlier is added too. For example, an end date falling mid-week yields both the
		// following week end and the one before it.
		if (ABSUtil.compareSQLDates(endOfWeek, invoiceHeader.getEndDate()) != 0) {
			endOfWeek = ABSUtil.getDateClear(ABSUtil.getDatePlusDays(endOfWeek, -7));
		}
		if (!deliveryEndOfWeeks.contains(endOfWeek))
			deliveryEndOfWeeks.add(endOfWeek);
		// Sorting and then reversing puts the week-end dates newest first, so the price-list
		// lookups below run from the latest week backwards.
		Collections.sort(deliveryEndOfWeeks);
		Collections.reverse(deliveryEndOfWeeks);
		// Price lists are looked up per week only when the price determination method is 1, the
		// frequency id is not 115, and the frequency id is nonzero or directInvoiceAllServices is
		// set. Otherwise every week-end date maps to the lists active at the invoice end date.
		if (invoicePriceDeterminationMethod == 1 && invoiceHeader.getInvoiceFrequency().getID() != 115L
				&& (invoiceHeader.getInvoiceFrequency().getID() != 0L || directInvoiceAllServices)) {
			Iterator itHelperDates = deliveryEndOfWeeks.iterator();
			while (itHelperDates.hasNext()) {
				Date lastDayOfWeek = (Date)itHelperDates.next();
				ArrayList activePriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
						1, lastDayOfWeek, true);
				// A week with no active lists gets no entry, so lookups for that date find nothing
				// in the map.
				if (activePriceLists != null)
					allActiveWASHPriceListsPerDate.put(lastDayOfWeek, activePriceLists);
				activePriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
						4, lastDayOfWeek, true);
				if (activePriceLists != null)
					allActiveSALESPriceListsPerDate.put(lastDayOfWeek, activePriceLists);
			}
		} else {
			if (deliveryEndOfWeeks != null && deliveryEndOfWeeks.size() > 0) {
				Iterator itHelperDates = deliveryEndOfWeeks.iterator();
				while (itHelperDates.hasNext()) {
					Date lastDayOfWeek = (Date)itHelperDates.next();
					allActiveWASHPriceListsPerDate.put(lastDayOfWeek, wPriceLists);
					allActiveSALESPriceListsPerDate.put(lastDayOfWeek, sPriceLists);
				}
			}
		}
		Date startUnderUse = null;
		Date endUnderUse = invoiceHeader.getEndDate();
		boolean monthEnd = false;
		// startUnderUse is set only for method 1 at month end and for method 4. It stays null for
		// methods 2 and 3 and when these conditions fail.
		if (hasUnderUse &&
				(invoiceHeader.getInvoiceFrequency().getID() != 0L || directInvoiceAllServices) &&
				invoiceHeader.getInvoiceType() != 4
				) {
			if (underUseMethod == 1) {
				monthEnd = shouldBillUnderUse(invoiceHeader);
				if (monthEnd) {
					startUnderUse = ABSUtil.getDateFirstDayOfMonth(invoiceHeader.getStartDate());
					showDebugMessage(proxyPL, logProcessing, 3, "Start UnderUse(Monthly underuse calculation)=" + ABSUtil.getDefaultDateFormat().format(startUnderUse));
				}
			} else if (underUseMethod == 2) {
				if (invoiceHeader.getInvoiceFrequency().isWeekly()) {
					showDebugMessage(proxyPL, logProcessing, 3, "Start UnderUse(Weekly underuse calculation)=" + (startUnderUse != null ? ABSUtil.getDefaultDateFormat().format(startUnderUse) : " "));
				}
			} else if (underUseMethod == 4) {
				startUnderUse = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getStartDate());
				showDebugMessage(proxyPL, logProcessing, 3, "Start UnderUse(Weekly underuse calculation for linen and garments)=" + ABSUtil.getDefaultDateFormat().format(startUnderUse));
			}
		}

		Hashtable allActiveWASHPricesPerDate = new Hashtable();
		Hashtable allActiveSALESPricesPerDate = new Hashtable();
		if (plpcLines != null && plpcLines.size() != 0) {
			Iterator it = plpcLines.iterator();
			while (it.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
				if (plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, false, hasHeavySoil, ssChargeWashChangesWeek)
						|| plpc.shouldInvoice(5, 0)
						) {
					// The price maps are recreated for every product line because
					// buildPriceListsPerDate fills them for a single plpc. Reusing them would
					// carry prices over from the previous product.
					allActiveWASHPricesPerDate.clear();
					allActiveWASHPricesPerDate = null;
					allActiveWASHPricesPerDate = new Hashtable();
					allActiveSALESPricesPerDate.clear();
					allActiveSALESPricesPerDate = null;
					allActiveSALESPricesPerDate = new Hashtable();
					plpc.setCurrentDiscount(1,
							pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, invoiceHeader.getEndDate()));
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 1, allActiveWASHPriceListsPerDate, allActiveWASHPricesPerDate);
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4, allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDate);
					// Index where this product's first new invoice line will go. It is read before
					// any lines are created for the product, and is paired with cSize - 1 below to
					// bound the lines the under-use methods work on.
					int lastLineIndex = (invoiceHeader.getInvoiceLines() == null ? 0 : invoiceHeader.getInvoiceLines().size());
					showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PLPC " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
							+ plpc.getFinishingMethod().getCode() + ", ChargeWashesOnlyForCOG= " + plpc.getDescriptionChargeWashesOnlyForCOG());
					// A "*" size line that is not soil-based with billing method 3 is split into
					// per-size dummy lines taken from the delivery notes. These are invoiced
					// before the line itself. The per-size price maps are shared by all dummy
					// lines of this product.
					if (plpc.getSizeDefinition().getCode().equals("*") && (!plpc.isInvWashBasedOnSoil() || plpc.getBillingMethod() != 3)) {
						boolean wash = plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, false, hasHeavySoil, ssChargeWashChangesWeek);
						ArrayList dummyPLPCs = getDummyPLPCLinesFromPN(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, (wash ? wPriceLists : sPriceLists), (wash ? wDiscountLists
								: null), (wash ? 1 : 4));
						if (dummyPLPCs != null) {
							Hashtable allActiveWASHPricesPerDatePerSize = new Hashtable();
							Hashtable allActiveSALESPricesPerDatePerSize = new Hashtable();
							Iterator itDummy = dummyPLPCs.iterator();
							while (itDummy.hasNext()) {
								ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
								buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, invoiceHeader, 1, allActiveWASHPriceListsPerDate,
										allActiveWASHPricesPerDatePerSize);
								buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, invoiceHeader, 4,
										allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDatePerSize);
								createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, dummyPLPC, deliveryNotes, cdnLines, processedCDNLines, true, checkFreeOfCharge,
										allActiveWASHPricesPerDatePerSize, allActiveSALESPricesPerDatePerSize, soilHistory);
							}

							allActiveWASHPricesPerDatePerSize.clear();
							allActiveWASHPricesPerDatePerSize = null;
							allActiveSALESPricesPerDatePerSize.clear();
							allActiveSALESPricesPerDatePerSize = null;
						}
					}

					createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, true, checkFreeOfCharge,
							allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, soilHistory);
					// Under-use is priced with the rent lists only for billing method 2 and for
					// invoice types other than 4.
					if (hasUnderUse && plpc.getBillingMethod() == 2 && invoiceHeader.getInvoiceType() != 4) {
						// cSize is taken after createWASHorSALESInvoiceLines has run, so
						// lastLineIndex up to cSize - 1 covers only the invoice lines this product
						// just added. If it added none, the end index is lower than the start.
						int cSize = (invoiceHeader.getInvoiceLines() == null ? 0 : invoiceHeader.getInvoiceLines().size());
						plpc.setCurrentPrice(2,
								pdPrices.findPrice(trans, 2, rPriceLists, plpc, invoiceHeader.getEndDate()));

						plpc.setCurrentDiscount(2,
								pdPrices.findDiscount(trans, 2, rDiscountLists, plpc, invoiceHeader.getEndDate()));
						// Method 1 bills under-use only at month end, methods 3 and 4 (without
						// directInvoiceAllServices) bill it over the whole period, method 4 with
						// directInvoiceAllServices bills it per week, and method 2 bills it per
						// week from the line range.
						if ((underUseMethod == 1 && monthEnd) || underUseMethod == 3 ||
								(underUseMethod == 4 && !directInvoiceAllServices)) {
							createUNDERUSELine(proxyPL, logProcessing, trans, invoiceHeader, plpc, startUnderUse, endUnderUse, lastLineIndex, cSize - 1,
									defaultCostCenter, underUseMethod);
						}
						if (underUseMethod == 4 && directInvoiceAllServices) {
							createUNDERUSELinePerWeekUnderuse4(proxyPL, logProcessing, trans, invoiceHeader, plpc, startUnderUse, endUnderUse, lastLineIndex, cSize - 1,
									defaultCostCenter, underUseMethod);
						}
						if (underUseMethod == 2) {
							createUNDERUSELinePerWeek(proxyPL, logProcessing, trans, invoiceHeader, plpc, lastLineIndex, cSize - 1, defaultCostCenter);
						}
					}
				} else {
					showDebugMessage(proxyPL, logProcessing, 2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
							+ plpc.getFinishingMethod().getCode());
					// Delivery note lines for skipped products are removed here, so the loop over
					// delivery notes below does not pick them up as products missing from the
					// list. This is not done when directInvoiceAllServices is set.
					if (deliveryNotes != null && !directInvoiceAllServices) {
						removeMatchingLines(plpc, deliveryNotes, false);
					}
				}
			}
		}

		ArrayList plpclistdummy = new ArrayList();
		if (deliveryNotes != null) {
			Iterator it = deliveryNotes.iterator();
			while (it.hasNext()) {
				PackingNote packingNote = (PackingNote) it.next();
				// Delivery notes with a free-of-charge reason are passed over entirely.
				if (packingNote.getAllPackingNoteLines() != null && packingNote.getFreeOfChargeReason() == null) {
					Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
					while (itLines.hasNext()) {
						PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
						ProductListPerCustomer plpc = new ProductListPerCustomer();
						plpc.setCustomerID(invoiceHeader.getCustomer().getID());
						// Billing method 4 is set only for the existence lookup and is reset to 0
						// before invoicing.
						plpc.setBillingMethod(4);
						plpc.setProduct(pnLine.getProduct());
						plpc.setSizeDefinition(pnLine.getSizeDefinition());
						plpc.setFinishingMethod(pnLine.getFinishingMethod());
						int isPLPC = 0;
						if (directInvoiceAllServices) {
							isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc, true, true);
						} else {
							isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc);
						}
						loadProductFromList(trans, plpc.getProduct());
						loadSizeDefinitionFromList(trans, plpc.getSizeDefinition());
						loadFinishingMethodFromList(trans, plpc.getFinishingMethod());
						if (plpc.getProduct().getTypeOfMerchandise() == 3) {
							// When the required invoice line type is not defined (5 for
							// merchandise type 3, 2 otherwise), the line is dropped both from the
							// note's id list and from its lines, so it is never billed.
							if (!isInvoiceLineTypeDefined(5)) {
								packingNote.getPackingNoteLinesIds().remove(pnLine.getID());
								itLines.remove();
								continue;
							}
							plpc.setCurrentPrice(4,
									pdPrices.findPrice(trans, 4, sPriceLists, plpc, invoiceHeader.getEndDate()));
						} else {
							if (!isInvoiceLineTypeDefined(2)) {
								packingNote.getPackingNoteLinesIds().remove(pnLine.getID());
								itLines.remove();
								continue;
							}
							// Products already in the list (isPLPC 1 or 2) are dropped when the
							// list does not invoice them as wash or when it invoices them as type
							// 5. Only the line is removed here; the note's id list keeps its id.
							if ((isPLPC == 2 || isPLPC == 1)
									&& (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) || plpc.shouldInvoice(5, 0))) {
								itLines.remove();
								continue;
							}
							if (isPLPC == 0 && forCompanyLLG) {
								plpc.setChargeWashesOnlyForCOG(0);
							}
							plpc.setCurrentPrice(1,
									pdPrices.findPrice(trans, 1, wPriceLists, plpc, invoiceHeader.getEndDate()));
							plpc.setCurrentDiscount(1,
									pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, invoiceHeader.getEndDate()));
						}
						plpc.setBillingMethod(0);

						updateStrDescription(plpc.getProduct(), invoiceHeader.getCustomer().getLanguage());
						updateStrDescription(plpc.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
						updateStrDescription(plpc.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
						// found stays false when there is no customer-specific product group row
						// (NoDataFoundException) or the row has no custom code. In that case the
						// standard group and its description are loaded instead.
						boolean found = false;
						try {
							ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
							pgpc.setCustomer(invoiceHeader.getCustomer());
							pgpc.setProductGroup(plpc.getProduct().getProductGroup());
							pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
							plpc.setProcessBU_ID(packingNote.getProcessBU().getID());
							if (pgpc.getCustomCode() != null) {
								plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
								plpc.getProduct().getProductGroup()
										.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
								found = true;
							}
						} catch (NoDataFoundException ndfe) {
							// do nothing
						}

						if (!found) {
							getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
							updateStrDescription(plpc.getProduct().getProductGroup(), invoiceHeader.getCustomer().getLanguage());
						}
						if (plpc != null) {
							plpclistdummy.add(plpc);
							// These lines are given negative ids -1, -2, -3 and so on in the order
							// they are built, which keeps them apart from stored positive ids.
							plpc.setID(-1 * plpclistdummy.size());
						}
					}
				}
			}
			if (plpclistdummy != null && plpclistdummy.size() > 0) {
				Iterator itp = plpclistdummy.iterator();
				while (itp.hasNext()) {
					ProductListPerCustomer plpc = (ProductListPerCustomer) itp.next();
					showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
							+ plpc.getFinishingMethod().getCode());
					allActiveWASHPricesPerDate.clear();
					allActiveWASHPricesPerDate = null;
					allActiveWASHPricesPerDate = new Hashtable();
					allActiveSALESPricesPerDate.clear();
					allActiveSALESPricesPerDate = null;
					allActiveSALESPricesPerDate = new Hashtable();
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 1, allActiveWASHPriceListsPerDate, allActiveWASHPricesPerDate);
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4, allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDate);
					createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, false, checkFreeOfCharge,
							allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, soilHistory);
				}
			}
		}

		// The loop runs until getDummyPLPCfromCDN returns null. The first call passes the sales
		// lists; every later call passes the wash lists and discounts.
		ProductListPerCustomer plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), sPriceLists, null, 3, custActivities);
		while (plpc != null) {
			// A customer id of -1 marks a product whose activity is separate or has a different
			// frequency, so it is logged and not invoiced.
			if (plpc.getCustomerID() == -1) {
				showDebugMessage(proxyPL, logProcessing, 2, "PRODUCT " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
						+ plpc.getFinishingMethod().getCode() + " " + "will not be invoiced: Activity is separate or with different frequency");
			} else {
				showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PRODUCTS NOT IN PLPC from client delivery notes  " + plpc.getProduct().getCode() + ", "
						+ plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
				// Only the sales price map is rebuilt here; the wash map passed on is whatever the
				// previous loop left behind.
				allActiveSALESPricesPerDate.clear();
				allActiveSALESPricesPerDate = null;
				allActiveSALESPricesPerDate = new Hashtable();
				buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4, allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDate);
				createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, false, checkFreeOfCharge,
						allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, soilHistory);
			}
			plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 3, custActivities);
		}

		// The maps are cleared and released once all products have been invoiced.
		allActiveWASHPriceListsPerDate.clear();
		allActiveWASHPriceListsPerDate = null;
		allActiveSALESPriceListsPerDate.clear();
		allActiveSALESPriceListsPerDate = null;
		allActiveWASHPricesPerDate.clear();
		allActiveWASHPricesPerDate = null;
		allActiveSALESPricesPerDate.clear();
		allActiveSALESPricesPerDate = null;
		deliveryEndOfWeeks = null;
	}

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


        
        
        /**
         * Pentru client: factureaza produsele activate din PLC
         */
	protected void createRESIDENTIAL_WASH_Client_InvoiceLine(ProxyCallbackProgressListener proxyPL, 
																ScheduledProcessLogFile logProcessing,
																Transaction trans,
																InvoiceHeader invoiceHeader,
																ProductListPerCustomer plpc,
																ArrayList cdnLines,
																ArrayList processedCDNLines,
																long clientCategoryID,
																boolean dummyPLPC) throws ServerArchipelException
	{
		if (cdnLines==null || cdnLines.size()==0)
			return;

		//un client poate fi in mai multe PLC si poate avea linii de CDN produse aflate in mai multe PLC
		//tratez fiecare client de tip RESIDENTIAL_WASH pe sine
		double quantity = 0;
                HashMap cprocessedHash = new HashMap();
                ArrayList allProcessedCDN = new ArrayList();
                
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
                ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();                
                Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
                Hashtable costCenterReportLinesPerBudget = new Hashtable();
                InventoryCategory ic = null;
                boolean useBudget = false;
                //se verifica daca in perioada facturarii
                
                
                 //se verifica daca inventarul contine controlul pe buget
                if (hasTextileControlling && plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef()!=null)
                {
                   CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
                   
                   // The budget is applied only when its period contains the invoice end date:
                   // start on or before it and end on or after it.
                   if(ABSUtil.compareSQLDates(budget.getStartDate(),invoiceHeader.getEndDate())<=0 && ABSUtil.compareSQLDates(budget.getEndDate(),invoiceHeader.getEndDate())>=0 )
                     {
                             useBudget = true;
			       
			}                                      
                    }                 
		
		long processBU_ID = -1;
		InvoiceLine invLine = null;
			
		double price = -999;
		double discount = 0;
		
		Iterator it = cdnLines.iterator();
		while(it.hasNext()) //initial iteram toate liniile pentru clientul curent
		{
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
                        
                        // The budget code keys every per-budget table below; the empty string
                        // stands for "no budget", so one invoice line is built for each distinct
                        // code.
                        String budgetCode = "";
			// A line is taken when it matches this PLPC's product, size and finishing method, and
			// the PLPC is active on the delivery date; for a dummy PLPC the active check is
			// skipped.
			if (lineBelongToPLPC(plpc,cdnl.getProduct(),cdnl.getSizeDefinition(),cdnl.getFinishingMethod()) && 
                                (plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()) || dummyPLPC)) //daca linia CDN este produs din ProductList
			{
				// The first nonzero process BU ID seen is kept for the whole invoice line, even if
				// later lines come from other business units.
				if (processBU_ID==-1 || processBU_ID==0)
                     processBU_ID = cdnl.getClientDeliveryNote().getProcessBU().getID();

				if (hasWeekStatistics)
				{
					//pentru clientii care nu returneaza 0 la speciale cantitatea se factureaza pe luna respectiva, dar in centru de cost se trece saptamana din CDN
                                       DistributionPoint dp = pdClient.getDipAndCC(trans,cdnl.getClientDeliveryNote().getClient().getID());
                                       if(hasTextileControlling == true && useBudget == true)
                                        {                            
                                          if(cdnl.isNoDepartmentBudget() == true)
                                          {
                                              budgetCode = "";
                                          }
                                          else
                                          {
                                            budgetCode = plpc.getCustomerBudegetDef().getCode();  
                                          }
                                         // Distribution points listed in the PLPC's no-budget list
                                         // lose the budget code, so their quantities are grouped
                                         // under the empty key with the unbudgeted lines.
                                         if(budgetCode.equals("") == false)
                                         {
                                           ArrayList<PLPCDistribPointNoBudget> list =  plpc.getAllPLPCDistribPointNoBudget();
                                           if(list != null)
                                           {
                                            for(PLPCDistribPointNoBudget plpcDistribPointNoBudget:list)
                                            {
                                                if(dp.equals(plpcDistribPointNoBudget.getDistributionPoint()))
                                                {
                                                 budgetCode = "";
                                                 break;
                                                }
                                            }
                                           }
                                         }

                                        }

					// Year of the week, not the calendar year, so that a week spanning New Year
					// gets a consistent year/week pair.
					int year = ABSUtil.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
					int week = ABSUtil.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());
										
					CostCenter cc = dp.getCostCenter();
					
					showDebugMessage(proxyPL, 
									 logProcessing, 
									 3,
									 "ClientDeliveryNoteLineID="+cdnl.getID()+
								     ", countedAndScannedOut="+(cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut())+
								     ", countedAndScannedIn="+(cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn())+
								     ", CostCenterID="+cc.getID());
									
					
					// clientInvoicedBasedOn 0 bills counted plus scanned out quantities, keyed by
					// the week of the delivery date; any other value bills counted plus scanned in
					// quantities, keyed by the batch year and week.
					if(clientInvoicedBasedOn==0) //facturare pe baza iesirilor
					{
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,cc,year,week,cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut(),budgetCode);
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,cc,cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut(),false,budgetCode);
					}
					else //facturare pe baza intrarilor
					{
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,cc,cdnl.getClientDeliveryNote().getBatch().getYear(),cdnl.getClientDeliveryNote().getBatch().getWeek(),cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn(),budgetCode);
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,cc,cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn(),false,budgetCode);
					}
                    
                    insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, cdnl.getClientDeliveryNote().getProcessBU(), cdnl.getClientDeliveryNote().getDeliveryDate(), (clientInvoicedBasedOn==0?cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut():cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn()));                                         
				}
				else
				{
					quantity += (clientInvoicedBasedOn==0?(cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut()):(cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn()));
				}
			
				// Keeps the latest delivery note across all calls, since the field lives on the
				// generator instance and is not reset here.
				if (latestClientDeliveryNote==null || ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(),cdnl.getClientDeliveryNote().getDeliveryDate())<0)
					latestClientDeliveryNote = cdnl.getClientDeliveryNote();

				//se scoate linia de CDN pentru a nu fi procesata de alte PLC-uri					
				it.remove();
				
				//se retine linia de CDN pentru a fi asociata ulterior cu factura generata
				allProcessedCDN.add(cdnl);
                                // Processed lines are grouped by budget code so each budget's
                                // invoice line is linked only to the delivery-note lines that fed
                                // it.
                                ArrayList cprocessed = (ArrayList)cprocessedHash.get(budgetCode);
                                
                                if(cprocessed != null)
                                {
                                  cprocessed.add(cdnl);
                                }  
                                else
                                {
                                     cprocessed = new ArrayList();
                                     cprocessed.add(cdnl);
                                     cprocessedHash.put(budgetCode,cprocessed);
                                 }
			}
		}		
		// With week statistics the quantity summed in the loop is not used; the quantity is
		// recomputed from the cost center report lines of each budget.
		if (hasWeekStatistics && costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size()!=0)
		{
		       Iterator itCostCenterReportLinesPerBudget= costCenterReportLinesPerBudget.keySet().iterator();         
               while(itCostCenterReportLinesPerBudget.hasNext()) { //iteram toate bugetele unui PLC
                 String budget = (String) itCostCenterReportLinesPerBudget.next();
                 costCenterReportLines =  (ArrayList) costCenterReportLinesPerBudget.get(budget);
                 costCenterInvoiceLines =  (ArrayList) costCenterInvoiceLinesPerBudget.get(budget);
                 //dupa calculul cantitatilor pe weekstatistics, se determina cantitatile si valorile pe linie de factura
                 price = plpc.getCurrentPriceValue(1);
                 discount = plpc.getCurrentDiscountValue(1);

                 if (hasWeekStatistics)
                 {
                     // The activity list holds every budget's lines together, so it is processed
                     // again on each pass of the budget loop.
                     processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
                 }
                 // Report lines are rounded with two more decimals than the invoice currency uses,
                 // while the invoice amount uses the currency's own decimals.
                 quantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());//o valoare si o cantitate pentru fiecare CC din factura curenta

                 double notRoundedAmount = 0;
                 if (price!=-999.0)
                         notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());

                 invLine = createProductInvoiceLine(proxyPL, 
                                                                  logProcessing, 
                                                                  invoiceLineTypes[26], 
                                                                  invoiceHeader,
                                                                  plpc.getProduct(),
                                                                  plpc.getSizeDefinition(),
                                                                  plpc.getFinishingMethod(),
                                                                  plpc.getCustomCode(),
                                                                  plpc.getCustomDescription(),
                                                                  plpc.getBillingMethod(),
                                                                  plpc.getSoilCountMethod(),
                                                                  price,
                                                                  discount,
                                                                  quantity,
                                                                  0,
                                                                  0,
                                                                  notRoundedAmount,
                                                                  processBU_ID,
                                                                  0,
                                                                  budget,
                                                                  plpc); //se construieste linia de factura in baza datelor actuale (si cu allCostCenterOutLines si allCostCenterInLines)
                 // Each created line gets the next temporary ID, so IDs stay unique across all
                 // lines this generator builds.
                 invLine.setTemporarDummyID(crtTemporarDummyID++);
                 invLine.setAllCostCenterReportLines(costCenterReportLines);
                 invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                 if (hasWeekStatistics)
                 {                                                           
                     // Per-BU activities are attached only when the lines came from more than one
                     // processing business unit.
                     boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                     if (hasMoreBU)
                         createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);

                 }
	        // For document type 3 on a capped client invoice, the inventory category is looked up
	        // by the key "clientCategory*0*productID"; ic is never reset, so a category found
	        // earlier stays in use.
	        if(invoiceHeader.getDocumentType() ==3 && customerIsCappedClientInvoice == true)
                {
                    if(this.allInventoryCategory != null && allInventoryCategory.size() > 0)
                    {
                       if(clientCategoryID > 0)
                       { 
                        ic = (InventoryCategory)allInventoryCategory.get(clientCategoryID+ "*" + 0+ "*"+plpc.getProduct().getID());
                       }
                     
                    }         

                  }
                  if(ic != null)
                  {
                   invLine.setInventoryCategoryID(ic.getID());
                   invLine.setInventoryCategoryCode(ic.getCategoryCode());     
                  }
                   ArrayList cprocessed = (ArrayList)cprocessedHash.get(budget);                
	           if (cprocessed != null && cprocessed.size() > 0 )
		  {
		     it = cprocessed.iterator();
                     while(it.hasNext())
                     {
                        ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
                        cdnl.setInvoiceLine(invLine); //la salvarea liniei, se identifica liniile de CDN care au devenit parte a liniei de factura incluzandu-le
                        //si se actualizeaza pretul
                        cdnl.setPrice(price==-999.0?null:Double.valueOf(price));
                        processedCDNLines.add(cdnl);
                     }
		  }
          }
		}
		else
                {
                  // Without week statistics an invoice line is built only for a positive summed
                  // quantity; zero or negative totals create nothing and leave the delivery-note
                  // lines unlinked.
                  if(quantity > 0)
                  {
                    price = plpc.getCurrentPriceValue(1);
                    discount = plpc.getCurrentDiscountValue(1);
                    double notRoundedAmount=0;
            	
                    if (costCenterReportLines!=null && costCenterReportLines.size()>0) //daca avem la baza ReportLines inseamna ca nu e week statistics, dar facturarea se face pe baza liniilor de CC live
                    {
                            quantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());
                            if (price!=-999.0)
                                    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
                    }
                    else
                    { //in absence of cost center report lines
                            // Amount = price / priceFactor * quantity * (100 - discount) / 100,
                            // rounded to the currency decimals; with price 10, factor 1, quantity
                            // 5 and discount 20, that is 40.
                            notRoundedAmount = ABSUtil.round((price/plpc.getFinishingMethod().getPriceFactor())*quantity*((100.0-discount)/100.0),invoiceHeader.getCurrency().getInvoiceAmountDecimals());                                
                    }                                          
                    invLine = createProductInvoiceLine(proxyPL, 
                                                                    logProcessing, 
                                                                    invoiceLineTypes[26], 
                                                                    invoiceHeader,
                                                                    plpc.getProduct(),
                                                                    plpc.getSizeDefinition(),
                                                                    plpc.getFinishingMethod(),
                                                                    plpc.getCustomCode(),
                                                                    plpc.getCustomDescription(),
                                                                    plpc.getBillingMethod(),
                                                                    plpc.getSoilCountMethod(),
                                                                    price,
                                                                    discount,
                                                                    quantity,
                                                                    0,
                                                                    0,
                                                                    notRoundedAmount,
                                                                    processBU_ID,
                                                                    0,
                                                                    "",
                                                                    plpc); //se construieste linia de factura in baza datelor actuale (si cu allCostCenterOutLines si allCostCenterInLines)
                    invLine.setTemporarDummyID(crtTemporarDummyID++);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    if(invoiceHeader.getDocumentType() ==3 && customerIsCappedClientInvoice == true)
                    {
                      if(this.allInventoryCategory != null && allInventoryCategory.size() > 0)
                      {
                       if(clientCategoryID > 0)
                       { 
                        ic = (InventoryCategory)allInventoryCategory.get(clientCategoryID+ "*" + 0+ "*"+plpc.getProduct().getID());
                       }
                      }  

                    }                    
                 if(ic != null)
                  {
                   invLine.setInventoryCategoryID(ic.getID());
                   invLine.setInventoryCategoryCode(ic.getCategoryCode());     
                  }
                    //se adauga in linia de factura toate liniile de CDN corespunzatoare
                   it = allProcessedCDN.iterator();
                  while(it.hasNext())
                  {
                        ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
                        cdnl.setInvoiceLine(invLine); //la salvarea liniei, se identifica liniile de CDN care au devenit parte a liniei de factura incluzandu-le
                        //si se actualizeaza pretul
                        cdnl.setPrice(price==-999.0?null:Double.valueOf(price));
                        processedCDNLines.add(cdnl);
                  }
                }               
	      }		
		
		costCenterReportLines = null;
		costCenterInvoiceLines = null;
	}

        
        
	/**
	 * Pentru client: factureaza produsele activate din PLC
	 */
	protected void createSALES_Client_InvoiceLines(ProxyCallbackProgressListener proxyPL, 
													   ScheduledProcessLogFile logProcessing,
													   Transaction trans,
													   InvoiceHeader invoiceHeader,
													   ArrayList plpcLines,
													   ArrayList cdnLines,
													   ArrayList processedCDNLines,
													   ArrayList wPriceLists,
													   ArrayList wDiscountLists,
													   ArrayList custActivities,
                                                                                                           long clientCategoryID) throws ServerArchipelException
	{
		if (plpcLines==null || plpcLines.size()==0)
			return;
		if (cdnLines==null || cdnLines.size()==0)
			return;
		
                InventoryCategory ic = null;
                 if(invoiceHeader.getDocumentType() == 3 && customerIsCappedClientInvoice == true)
                 {
                    if(this.allInventoryCategory != null && allInventoryCategory.size() > 0)
                    {
                      if(clientCategoryID > 0)
                      { 
                       // Sales lines use the category key "clientCategory*3*-1", which does not
                       // depend on the product, so one lookup serves every PLPC.
                       ic = (InventoryCategory)allInventoryCategory.get(clientCategoryID+ "*" + 3+ "*-1");
                      }
                    }  

                 }                 
		//pentru fiecare element din PLC se face determinarea cantitatii in facturare si a pretului
		Iterator it = plpcLines.iterator();
		while(it.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
		
			// PLPCs that shouldInvoice rejects for type 5 are skipped completely, including the
			// wildcard-size expansion.
			if (!plpc.shouldInvoice(5, 0))				
			{
				continue;
			}
			
	
			
			showDebugMessage(proxyPL,
								 logProcessing,  
								 2,
								 "PROCESS PLPC "+plpc.getProduct().getCode()+", "+plpc.getSizeDefinition().getCode()+", "+plpc.getFinishingMethod().getCode());
					
			// A size code of "*" first bills one dummy PLPC per product size found in the delivery
			// notes; after that the PLPC itself is still priced and billed for any lines left.
			if(plpc.getSizeDefinition().getCode().equals("*")) //daca trebuie facturat si cu pret cu mai mare - pret de baza pentru articolele din clasa produsului
			{
			    //se determina dummy plpc-urile, una pentru fiecare marime de produs din CDN. Nu se iau in calcul si celelate atribute numai cele din produs
				ArrayList dummyPLPCs = getDummyPLPCLinesFromCDNLines(proxyPL,
						 logProcessing,  
						 trans,
						 invoiceHeader,
						 plpc,
						 cdnLines,
						 wPriceLists,
						 wDiscountLists);
				if (dummyPLPCs!=null)
				{
					Iterator itDummy = dummyPLPCs.iterator(); //pentru fiecare dummy plpc
					while(itDummy.hasNext())
					{
						ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
						
						
						createSALES_Client_InvoiceLine(proxyPL,
								 					   logProcessing,
								 					   trans,
								 					   invoiceHeader, 
								 					   dummyPLPC,
								 					   cdnLines,
								 					   processedCDNLines,ic,false);
					}
				}
				
			}

			//valorile de pret si discount sunt initial cele regasite in plpc
			//se cauta valoare din liniile de price lists
			plpc.setCurrentPrice(4,pdPrices.findSalesPrice(trans, 
											   													 invoiceHeader.getCustomer().getID(), 
											   													 plpc, 
											   													 invoiceHeader.getStartDate(),
											   													 invoiceHeader.getEndDate()));
			
			
			
			//se cauta valoare din liniile de discount lists
						
			plpc.setCurrentDiscount(4, 
									pdPrices.findDiscount(trans, 
										 						       4, 
										 							   wDiscountLists, 											 							   
										 							   plpc,
										 							   invoiceHeader.getEndDate(),
										 							   plpc.getProduct()!=null && plpc.getProduct().getTypeOfMerchandise()!=1));
             
              createSALES_Client_InvoiceLine(proxyPL,
								 					   logProcessing,
								 					   trans,
								 					   invoiceHeader, 
								 					   plpc,
								 					   cdnLines,
								 					   processedCDNLines,ic,false);

		}		

		//trebuie trecute acum si liniile de CDN care nu se gasesc in CLC	
		ProductListPerCustomer plpc = getDummyPLPCfromCDN(trans,cdnLines,invoiceHeader.getCustomer(),invoiceHeader.getEndDate(),wPriceLists,wDiscountLists,5,custActivities);
		while(plpc!=null)
		{
		    // A customer ID of -1 marks products whose activity has a different frequency; they
		    // are only logged and not invoiced.
		    if(plpc.getCustomerID()==-1)
		    {
		    	showDebugMessage(proxyPL,
						 logProcessing,  
						 2,
						 "PRODUCT "+plpc.getProduct().getCode()+", "+plpc.getSizeDefinition().getCode()+", "+plpc.getFinishingMethod().getCode()+" "+"will not be invoiced: Activity with different frequency");
		    }
		    else
            {
		    	showDebugMessage(proxyPL,
								 logProcessing,  
								 2,
								 "PROCESS PRODUCTS NOT IN PLPC "+plpc.getProduct().getCode()+", "+plpc.getSizeDefinition().getCode()+", "+plpc.getFinishingMethod().getCode());
		    
		    
		    	createSALES_Client_InvoiceLine(proxyPL,
		    								   logProcessing,
		    								   trans,
		    								   invoiceHeader, 
		    								   plpc,
		    								   cdnLines,
		    								   processedCDNLines,ic,true);
             	
            }
           
			
			plpc = getDummyPLPCfromCDN(trans,cdnLines,invoiceHeader.getCustomer(),invoiceHeader.getEndDate(),wPriceLists,wDiscountLists,5,custActivities);	
		}
	}

        
        
        
         /**
          * Returns true when the activities span more than one processing business unit. An
          * activity with no unit is first given the session's current unit, which changes the list
          * passed in.
          */
         protected boolean hasMoreBU(ArrayList invoiceLineActivitiesPerProcBU)
    {
        if (invoiceLineActivitiesPerProcBU == null)
            return false;

        
        Iterator it = invoiceLineActivitiesPerProcBU.iterator();
        InvoiceLineActivity ilA = null;
        BusinessUnit procBU =  null;
        boolean hasMore = false;

        while (it.hasNext())
        {
            ilA = (InvoiceLineActivity)it.next();

            if (ilA.getProcessingBusinessUnit() == null)
                ilA.setProcessingBusinessUnit(session.getCurrentBusinessUnit());

            if (procBU == null)
            {
                procBU = ilA.getProcessingBusinessUnit();
            }
            else if (procBU.getID() != ilA.getProcessingBusinessUnit().getID())
            {
                hasMore = true;
            }
        }
        
        return hasMore;       
    }

     /**
      * Returns the unit of the first activity only; the list must not be empty, or next() throws.
      */
     protected BusinessUnit getUniqueProcessBU(ArrayList invoiceLineActivitiesPerProcBU)
    {
        Iterator it = invoiceLineActivitiesPerProcBU.iterator();
        InvoiceLineActivity ilA = (InvoiceLineActivity)it.next();
        return ilA.getProcessingBusinessUnit();
    }

	
	
	/*
	 * Creates the product invoice lines for the client delivery note lines that belong to the given PLPC,
	 * one invoice line per budget code. The matched lines are removed from cdnLines and added to processedCDNLines.
	 */
	protected void createSALES_Client_InvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList cdnLines,
			ArrayList processedCDNLines, InventoryCategory ic, boolean dummyPLPC) throws ServerArchipelException
	{
		if(cdnLines == null || cdnLines.size() == 0) return;
		boolean checkInternalBusinessUnit = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;
		double quantity = 0;
		HashMap cprocessedHash = new HashMap();
		
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		
		Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
		Hashtable costCenterReportLinesPerBudget = new Hashtable();
		
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		boolean useBudget = false;
		String budgetCode = "";
		// Budgets apply only with textile controlling, budget usage 2, a budget whose period
		// contains the invoice end date, that is marked for invoicing, and a product of
		// merchandise type 3.
		if(hasTextileControlling &&  plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null)
		{
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
			if(ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 &&
					ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0 && budget.isUsedForInvoicing() && 
					plpc.getProduct().getTypeOfMerchandise() == 3)
			{
				useBudget = true;
			}
		}
		
		for(Iterator it = cdnLines.iterator(); it.hasNext(); )
		{
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
			// The "|| dummyPLPC" sits outside the "&&", so with dummyPLPC every remaining line is
			// taken, whether or not it matches the PLPC or the PLPC is active on its delivery
			// date.
			if(lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(), cdnl.getFinishingMethod()) &&
					plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()) || dummyPLPC)
			{
				//Obtin dipCC
				DistributionPoint dp = pdClient.getDipAndCC(trans, cdnl.getClientDeliveryNote().getClient().getID());
				
				//creeam lines pentru cost center report & invoice
				
				if(hasWeekStatistics)
				{
					// Reset for every line, since budgetCode is also the grouping key used below
					// and must not carry over from the previous line.
					budgetCode = "";
					if(hasTextileControlling && useBudget)
					{
						//verificam daca produsul are disabled department budget
						if(cdnl.isNoDepartmentBudget())
						{
							budgetCode = "";
						}
						else
						{
							budgetCode = plpc.getCustomerBudegetDef().getCode();
						}
						
						// A distribution point listed among the PLPC's no-budget points clears the
						// budget code, so its quantity is billed on the line without budget.
						if(!budgetCode.equals(""))
						{
							ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
							if(list != null)
							{
								for(PLPCDistribPointNoBudget plpcDistribPointNoBudget : list)
								{
									if(dp.equals(plpcDistribPointNoBudget.getDistributionPoint()))
									{
										budgetCode = "";
										break;
									}
								}
							}
						}
					}
					
					
					int year = ABSUtil.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
					int week = ABSUtil.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());
					
					CostCenter cc = dp.getCostCenter();
					
					showDebugMessage(proxyPL, logProcessing, 3, "ClientDeliveryNoteLineID=" + cdnl.getID() +
							", countedAndScannedOut=" + (cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()) + 
							", countedAndScannedIn=" + (cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn()) +
							", CostCenterID=" + cc.getID());
					
					// clientInvoicedBasedOn 0 bills the counted and scanned out quantity by
					// delivery date week; any other value bills the counted and scanned in
					// quantity by the batch's year and week.
					if(clientInvoicedBasedOn == 0)
					{
						//We update or create cost center report and invoice if they are necessary
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,
								cc, year, week, cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), budgetCode);
						
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,
								cc, cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), false, budgetCode);	
					}
					else
					{
						//We update or create cost center report and invoice if they are necessary
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,
								cc, cdnl.getClientDeliveryNote().getBatch().getYear(), cdnl.getClientDeliveryNote().getBatch().getWeek(), 
								cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), budgetCode);
						
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,
								cc, cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), false, budgetCode);
					}
					
					
				}
				else
				{
					//sum the quantity
					quantity += clientInvoicedBasedOn == 0 ?
							cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut() : cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn();
				}
				
				// Activities per processing business unit are collected when internal business
				// units are enabled or week statistics are kept.
				if(checkInternalBusinessUnit || hasWeekStatistics)
				{
					
					if(clientInvoicedBasedOn == 0)
					{
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
								cdnl.getClientDeliveryNote().getProcessBU(),
								cdnl.getClientDeliveryNote().getDeliveryDate(), 
								cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()
				  		);
					}
					else
					{
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
								cdnl.getClientDeliveryNote().getProcessBU(),
								null, 
								cdnl.getClientDeliveryNote().getBatch().getYear(), 
								cdnl.getClientDeliveryNote().getBatch().getWeek(), 
								cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), 
								false
				  		);
					}
					
				}
				
				//Pastram data factuarii
				if(latestClientDeliveryNote == null ||  ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), 
						cdnl.getClientDeliveryNote().getDeliveryDate()) < 0)
					latestClientDeliveryNote = cdnl.getClientDeliveryNote();
				
				//Stergem din lista
				it.remove();
				
				// Processed lines are grouped under the budget code in effect for this line, so
				// each line is later linked to the invoice line of its own budget.
				ArrayList cprocessed = (ArrayList)cprocessedHash.get(budgetCode);
				if(cprocessed != null) cprocessed.add(cdnl);
				else
				{
					cprocessed = new ArrayList();
					cprocessed.add(cdnl);
					cprocessedHash.put(budgetCode, cprocessed);
				}
				
			}
			
		}
		
		
		//generam InvoiceLine Product
		if((hasWeekStatistics && costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size() != 0) || quantity > 0) 
		{	
			InvoiceLine invLine = null;
			
			// One invoice line is created per budget code key; the empty code "" stands for lines
			// billed without a budget. Without week statistics this table is empty, so no line is
			// created here even when quantity is positive.
			for(Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator(); itCostCenterReportLinesPerBudget.hasNext(); )
			{
				String budget = (String)itCostCenterReportLinesPerBudget.next();
				
				costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budget);
				costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
				
				
				//obtin pretul
				double price = plpc.getCurrentPriceValue(4);
				//obtin discountu
				double discount = plpc.getCurrentDiscountValue(4);
				
				
				double notRoundedAmount = 0;
				
				if(costCenterReportLines != null && costCenterReportLines.size() > 0)
				{
					// Report lines are processed with two more decimals than the currency allows,
					// so the summed quantity is not cut short before the invoice amount is rounded
					// to currency decimals.
					quantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
					// A price of -999.0 is treated as "no price": the amount stays 0 here,
					// activities get amount 0 below and delivery note lines get a null price.
					if(price != -999.0)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
					
					if(hasWeekStatistics) processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
				}
				else
					notRoundedAmount = ABSUtil.round(
							price / plpc.getFinishingMethod().getPriceFactor() * quantity * (100 - discount) / 100, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals()
					);
				
				//inseram linia
				invLine = createProductInvoiceLine(proxyPL, logProcessing, 
						invoiceLineTypes[5], invoiceHeader, 
						plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(), plpc.getCustomDescription(), 
						plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 
						discount, quantity, 0, 0, notRoundedAmount,
						plpc.getProcessBU_ID(), 0, budget, plpc);
				
				//linile cost center la line
				
				invLine.setTemporarDummyID(crtTemporarDummyID++);
				
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				
				
				
				if(hasWeekStatistics)
				{
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					
					if(hasMoreBU)
					{
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
					}
	  		  }
				
				if(ic != null)
				{
					invLine.setInventoryCategoryCode(ic.getCategoryCode());
					invLine.setInventoryCategoryID(ic.getID());
				}
				
				ArrayList cprocessed = (ArrayList)cprocessedHash.get(budget);
				if(cprocessed != null)
				{
					for(Iterator it = cprocessed.iterator(); it.hasNext(); )
					{
						ClientDeliveryNoteLine cdnl1 = (ClientDeliveryNoteLine) it.next();
						cdnl1.setInvoiceLine(invLine);
						cdnl1.setPrice(price == -999.0 ? null : Double.valueOf(price));
						processedCDNLines.add(cdnl1);
					}
				}
				
				
				
				
				
				boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if(invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 1)
					{
						InvoiceLineActivity ilA = null;
						double sumAmount = 0;
						for(Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext(); )
						{
							ilA = (InvoiceLineActivity)it.next();				
							// An activity is kept only when there are several business units, the
							// header has no invoice business unit, or the activity's unit differs
							// from it; otherwise it is dropped from the list.
							if(hasMoreBU || invoiceHeader.getInvoiceBusinessUnit() == null || ilA.getProcessingBusinessUnit().getID() != invoiceHeader.getInvoiceBusinessUnit().getID())
							{
								if(price != -999.0)
								{
									ilA.setAmount(
										ABSUtil.round(
											price * ilA.getBilledQty() * (100 - discount) / 100, 
											invoiceHeader.getCurrency().getInvoiceAmountDecimals()
									   )
									);
									
									sumAmount += ilA.getAmount();
								}
								else
									ilA.setAmount(0);
								ilA.setInvoiceLine(invLine);
							} 
							else
								it.remove();
						}
						
						// The last activity absorbs the rounding difference so the activity
						// amounts add up to the invoice line amount; e.g. line 10.00 split as 3.33
						// + 3.33 + 3.33 gives 3.34 on the last one.
						if(ilA != null)
							ilA.setAmount(
								ABSUtil.round(
									ilA.getAmount() + (invLine.getAmount() - sumAmount),
									invoiceHeader.getCurrency().getInvoiceAmountDecimals()
								)
							);
						
						invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
					}
					
			}
	
		}
		
		costCenterReportLines = null;
		costCenterInvoiceLines = null;
	}

	
	
	/**
	 * Decides whether under-use is billed for this invoice; a null header means no invoice date,
	 * so billing always happens.
	 */
	protected boolean shouldBillUnderUse(InvoiceHeader invoiceHeader)
	{
		//daca nu avem data factura atunci generam fachura automat
		if(invoiceHeader == null) return true;
		
		Date endDate = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getEndDate());
		
		int month1 = ABSUtil.getMonthNumber(endDate);
		int month2 = ABSUtil.getMonthNumber(ABSUtil.getDatePlusDays(endDate, 7));
		int month3 = ABSUtil.getMonthNumber(ABSUtil.getDatePlusDays(endDate, 14));

		//only around a month change
		if(month1 != month2 || month2 != month3)
		{
			Date lastDayOfMonth = ABSUtil.getDateLastDayOfMonth(endDate);

			int week1 = ABSUtil.getWeekNumber(lastDayOfMonth);
			int week2 = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());



			// If the month ends in the invoice's week, bill when the last day is weekday 3 or
			// later; if it ends in the next week, bill when the last day falls before weekday 3.
			if(week1 == week2)
			{

				if(ABSUtil.getABSDayOfWeek(lastDayOfMonth) >= 3)
				{
					return true;
				}

			}
			else if(week1 == week2 + 1)
			{
				if(ABSUtil.getABSDayOfWeek(lastDayOfMonth) < 3)
				{
					return true;
				}
			}
		}
		return false;
	}

	protected void createWASHorWASHNODELIVERYInvoiceLines(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			Transaction trans,
			InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc,
			ArrayList deliveryNotes,
			ArrayList cdnLines,
			ArrayList processedCDNLines,
			boolean checkDeliveryDate,
			boolean checkFreeOfCharge,
			Hashtable allActiveWASHPricesPerDate,
			Hashtable allActiveSALESPricesPerDate,
			boolean invoiceLineCreated,
			ArrayList distinctCostCenters,
			boolean createWashNoDelivery,
			boolean createWashCOGLine,
			boolean createWashLOGLine,
			boolean wash,
			boolean invoiceLineBasedOnSoil,
			GenericWashPrice gwp,
			GenericWashPrice gwpCOG,
			Hashtable costCenterReportLinesPerPricePerSize,
			Hashtable costCenterInvoiceLinesPerPricePerSize,
			Hashtable costCenterReportLinesCOGPerPrice,
			Hashtable costCenterInvoiceLinesCOGPerPrice,
			Hashtable costCenterReportLinesHeavySoilPerPrice,
			Hashtable costCenterInvoiceLinesHeavySoilPerPrice,
			ArrayList onSiteInventoryForUpdate,
			Hashtable invoicelineActivitiesPerProcBU_COGPerPrice,
			Hashtable invoicelineActivitiesPerProcBU_HeavySoilPerPrice,
			Hashtable invoicelineActivitiesPerProcBU_PerPricePerSize,
			Hashtable costCenterReportLinesSoldPerPrice,
			Hashtable costCenterInvoiceLinesSoldPerPrice,
			Hashtable invoicelineActivitiesPerProcBU_SoldPerPrice,
			Hashtable costCenterReportLinesFreeCleanChangePerPrice,
			Hashtable costCenterInvoiceLinesFreeCleanChangePerPrice,
			Hashtable invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice)
			throws ServerArchipelException 
	{
		// Per-week activity records per processing business unit are kept only when this plant
		// setting is 1 or week statistics are on. Every later
		// insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget call is guarded by this same pair
		// of flags.
		boolean checkInternalBusinessUnit = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;
		
		// Sales from packing note lines apply only to wash invoicing with billing method 4 and
		// sales allowed. When this is true, QtySold is taken out of the wash quantity and billed
		// on its own sales line instead.
		boolean allowSales = wash && plpc.getBillingMethod() == 4 && plpc.getAllowSales() == 1;
		
		Iterator itLines = null;
		// With zeroLines or document types 4 and 5, heavy soil and free clean change lines are
		// created even when their quantity nets to zero. COG and sold lines are still created only
		// for a non-zero quantity.
		boolean zeroLinesOrRevenue = this.zeroLines || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;
		
		// The discount type passed is 1 for wash and 4 for sales. The same discount value is used
		// for every price group below.
		double discount = plpc.getCurrentDiscountValue(wash ? 1 : 4); 
				
		int deliveredQty = 0;
		boolean delNoteAllowNegative=false;
		try{
			// If this setting cannot be read, the error is handled and negatives stay disallowed.
			// Negative delivered quantities are then dropped, except for packing notes of origin
			// 3.
			delNoteAllowNegative = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"DELNOTEALLOWNEGATIVE");
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
			
		// check if budget must be used for invoicing
		boolean useBudget = false;
		// The budget is used only if it is of usage 2, is flagged for invoicing, and its start and
		// end dates enclose the invoice end date. Otherwise every budgetCode stays "".
		if(hasTextileControlling){
			if(plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null){
				CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
				if( (ABSUtil.compareSQLDates(budget.getStartDate(),invoiceHeader.getEndDate()) <= 0) && (ABSUtil.compareSQLDates(budget.getEndDate(),invoiceHeader.getEndDate()) >= 0) && budget.isUsedForInvoicing()){
					useBudget = true;
				}
			}
		}
		
		// Holds the sum of on-site inventory adjustment quantities. It is passed on to the line
		// creation as the soiled quantity.
		int qtySoiled = 0;
		DistributionPoint distributionPointBasis = null;
		// Records every distribution point used as a key into the per-size/per-point tables, in
		// insertion order. The per-invoice free-of-charge branch scans this list to find the first
		// key that exists.
		ArrayList arrayKeyValueForSDL = new ArrayList();
		
		// -1 means not set yet. It takes the processing business unit of the first packing note
		// that has one, and that value is then stamped on every product invoice line created here.
		long processBU_ID = -1;
		// Packing notes are skipped entirely when a line was already created or when wash is
		// invoiced on soil. Client delivery note lines are handled further down regardless.
		if((!invoiceLineCreated) && (deliveryNotes != null) && (plpc.isInvWashBasedOnSoil() == false)){
			Iterator it = deliveryNotes.iterator();
			// On-site adjustments count only for soil-counted products outside the no-delivery
			// run. Each adjustment is queued for update once per call.
			if(plpc.getSoilCountMethod() > 0  && !createWashNoDelivery && recOnSiteInventory){
				ArrayList onSiteInventory = plpc.getOnSiteInventoryAdjustmentLines();
				if(onSiteInventory != null && onSiteInventory.size() > 0){
					Iterator onSiteInventoryIt = onSiteInventory.iterator();
					while(onSiteInventoryIt.hasNext()){
						OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment)onSiteInventoryIt.next();
						qtySoiled += onSite.getQuantity();
						onSiteInventoryForUpdate.add(onSite);
					}
				}
			}

			while(it.hasNext()){
				PackingNote pn = (PackingNote)it.next();
					
				// Clearing the lines makes every later pass treat this note as empty, not just
				// this loop.
				if(pn.getFreeOfChargeReason() != null)
				{ 
					// no invoice line should be created for free of charge packing notes
					pn.setAllPackingNoteLines(null);
					continue ; 
				}
					
				if(checkDeliveryDate && !plpc.isActive(pn.getDeliveryDate()))
					continue;
				if(pn.getAllPackingNoteLines()==null)
					continue;
				// For LLG, a note delivered before the invoice start belongs to the previous
				// period when a next period exists. Its lines are cleared so no pass invoices them
				// again.
				if( (invoiceHeader.getNextPeriodStartDate()!=null) && forCompanyLLG && ((ABSUtil.compareSQLDates(invoiceHeader.getStartDate(),pn.getDeliveryDate()))>0) ) {
					pn.setAllPackingNoteLines(null);
					continue;
				}
				
				if( !(distinctCostCenters.contains(pn.getDistributionPoint().getCostCenter())) ){
					distinctCostCenters.add(pn.getDistributionPoint().getCostCenter());
				}
				
				// 0 is treated like unset, so a note whose business unit has ID 0 does not block a
				// later real one.
				if( (processBU_ID==-1) || (processBU_ID == 0)){
					processBU_ID = pn.getProcessBU().getID();
				}
					
				itLines = pn.getAllPackingNoteLines().iterator();
				while(itLines.hasNext()){
					PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
					// A line matches on product or substitute product, and on size, substitute
					// size or the "*" size. It must also match the finishing method exactly.
					if( 
							(	
							(plpc.getProduct().getID() == pnLine.getProduct().getID())
							||
							(plpc.getProduct().getID() == pnLine.getSubstituteProductID())
							)
						&&
							(	(plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID())
							|| plpc.getSizeDefinition().getCode().equals("*")
							||
							(plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID())
							)
						&&
							(plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
						)//end if
					{
							//
							// OK, the packing note line matches the product list per customer
							//
							if((plpc.getProduct().getID() == pnLine.getSubstituteProductID())
								|| (plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID())){ 
								
								showDebugMessage(proxyPL, logProcessing, 3, "Product_id " + plpc.getProduct().getID() + " is substituted by product_id " + pnLine.getSubstituteProductID() + " having packingnoteline_id " + pnLine.getID());
							}
							
							int deliveredAmt = 0;
							int noDeliveredAmtCOG = 0;
							if(!createWashNoDelivery){
								// Chargeable quantity is delivered minus every no-charge part,
								// sold quantity (only when allowSales) and free clean change.
								// Example: delivered 20, first issue 2, prev rejected 1, sold 3
								// gives 14.
								deliveredAmt = pnLine.getDeliveredAmount() - pnLine.getNoChargeFirstIssue() - pnLine.getNoChargeActiveSeason() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected() - pnLine.getNoChargePrevShortage()-(allowSales == true ? pnLine.getQtySold() : 0)-(pnLine.getQtyFreeCleanChange());
								if (createWashCOGLine || plpc.getChargeWashesOnlyForCOG() == 2) {
									// COG quantity is billed on its own line.
									// NoChargeFirstIssueCog is added back because it was already
									// subtracted above and is part of the COG quantity. Example:
									// 14 - 5 COG + 1 = 10.
									deliveredAmt = deliveredAmt - pnLine.getDeliveredCogQty() + pnLine.getNoChargeFirstIssueCog();
								}
								// For billing method 1 with a COG line, the whole delivery goes
								// through COG and no wash quantity is left.
								if (createWashCOGLine && plpc.getBillingMethod() == 1) {
									deliveredAmt = 0;
								}	
								
							}else{
								// In the no-delivery run, the quantities come from the no-delivery
								// amounts. Any COG no-delivery amount switches on COG handling for
								// this and all later lines of the call.
								deliveredAmt = pnLine.getNoDeliveryAmount();
								noDeliveredAmtCOG = pnLine.getNoDeliveryAmountCOG();
								if(noDeliveredAmtCOG > 0)
									createWashCOGLine = true;
							}

							double price = 0;
							double priceSold = 0;
							// Prices are looked up by the last day of the delivery week. The maps
							// passed in are keyed by that date, and -999 marks a missing price.
							java.sql.Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
							
							// For LLG the lookup date is one day earlier than the last day of the
							// week, which must match how its price maps are keyed.
							if (forCompanyLLG)
								endOfWeek = ABSUtil.getDatePlusDays(endOfWeek,-1);
							if(!wash){
								Double dPrice = (Double)allActiveSALESPricesPerDate.get(endOfWeek);
								price = dPrice != null ?  dPrice.doubleValue() : -999;
							}else{
								if(plpc.isCOGEnabled(ssCogEnabled)){
									// With price determination method 1 the wash price is fetched
									// per week. COG modes 1 and 3 use a separate COG price, while
									// mode 0 reuses the wash price for COG.
									if(invoicePriceDeterminationMethod == 1)
										gwp = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:1,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, false, plpc.getID());
									if(plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3){
										gwpCOG = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:2,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, false, plpc.getID());
									}
									if(plpc.getChargeWashesOnlyForCOG() == 0){
										gwpCOG = gwp;
									}
									price = gwp == null ? -999 : gwp.getPrice();
								}else{
									Double dPrice =  (Double)allActiveWASHPricesPerDate.get(endOfWeek);
									price = dPrice != null ?  dPrice.doubleValue() : -999;
								}
								if(allowSales){
									Double dPrice = (Double)allActiveSALESPricesPerDate.get(endOfWeek);
									priceSold = dPrice != null ?  dPrice.doubleValue() : -999;
								}
							}

							showDebugMessage(proxyPL, logProcessing, 3, 
									"NOTE="
									+ pn.getNoteNumber()
									+ ", DelivDate="+pn.getDeliveryDate()
									+ ", DistrPointID=" + pn.getDistributionPoint().getID()
									+ ", CostCenterID=" + pn.getDistributionPoint().getCostCenter().getID()
									+ ", SizeDefID=" + pnLine.getSizeDefinition().getID()
									+ ", processBUID=" + pn.getProcessBU().getID()
									+ (createWashNoDelivery ? ", Qty no charge=":", QTY=")+ (deliveredAmt)
									+ ", QTY COG="+(pnLine.getDeliveredCogQty())
									+ ", QTY HeavySoil="+(pnLine.getHeavySoilQty())
									+ ", pnLineID="+ (pnLine.getID())
									);		
							String budgetCode = "";
							
							if(hasTextileControlling && useBudget){
								if(pnLine.isNoDepartmentBudget()){
									budgetCode = "";
								}else{
									budgetCode = plpc.getCustomerBudegetDef().getCode();
								}
								if(!budgetCode.equals("")){
									// distribution points without budget
									ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
									if(list != null){
										// Distribution points listed as having no budget also drop
										// the budget code. The first match is enough.
										for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
											if(pn.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())){
												budgetCode = "";
												break;
											}
										}
									}
								}
							}
							
						SizeDefinition sizeDefBasis = plpc.getSizeDefinition();
						distributionPointBasis = pn.getDistributionPoint();
							
						// With split invoices 2 and a "*" list entry, lines are grouped by their
						// actual size instead of "*".
						if(invoiceHeader.getCustomer().getSplitInvoices() ==2 && plpc.getSizeDefinition().getCode().equals("*")){
							sizeDefBasis = pnLine.getSizeDefinition();
						}
						if(invoiceHeader.getCustomer().getSplitInvoices() ==2){
							distributionPointBasis = pn.getDistributionPoint();
						}
							
						ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
							
						Hashtable costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
						if(costCenterReportLinesPerPrice == null)
							costCenterReportLinesPerPrice = new Hashtable();

						Hashtable costCenterInvoiceLinesPerPrice = (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
						if(costCenterInvoiceLinesPerPrice == null)
							costCenterInvoiceLinesPerPrice = new Hashtable();

						Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
						if(invoicelineActivitiesPerProcBU_PerPrice == null)
							invoicelineActivitiesPerProcBU_PerPrice = new Hashtable();
						
						// Lines are collected for positive quantities, or negatives when allowed
						// or the note has origin 3. A zero quantity also counts when rejected or
						// shortage items were given free, so those still show on the invoice.
						if(createWashLOGLine && (  (deliveredAmt > 0) || ((deliveredAmt < 0) && delNoteAllowNegative) || ((deliveredAmt < 0) && pn.getOrigin()== 3)  || ((deliveredAmt == 0) && ((pnLine.getNoChargePrevRejected() > 0) || (pnLine.getNoChargePrevShortage() > 0)))   )){	
			
								insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), deliveredAmt, price,budgetCode);
								// The fifth argument adds the free rejected and shortage
								// quantities back to the chargeable quantity.
								insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice,pn.getDistributionPoint().getCostCenter(), deliveredAmt, price, deliveredAmt + pnLine.getNoChargePrevRejected()+ pnLine.getNoChargePrevShortage(), true, false,0, budgetCode);

								costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
								arrayKeyValueForSDL.add(distributionPointBasis);
								
								costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);
							   
							    if(checkInternalBusinessUnit || hasWeekStatistics)
							    {
									if(invoiceHeader.getCustomer().getSplitInvoices() ==2){
										insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,pn.getProcessBU(),pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), deliveredAmt, price,budgetCode);
									}else{
										insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,pn.getProcessBU(),pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), deliveredAmt, price,budgetCode);
									}
									invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
							    }
								
						}
						
						if (createWashCOGLine || noDeliveredAmtCOG > 0) {
							// The COG price is looked up here only when none was found earlier for
							// this week. The last argument true differs from the earlier lookup.
							if(invoicePriceDeterminationMethod == 1 && gwpCOG == null){
								if(plpc.getChargeWashesOnlyForCOG() == 0){
									gwpCOG = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:1,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, true, plpc.getID());
								}
								if(plpc.getChargeWashesOnlyForCOG()==1 ){
									gwpCOG = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:2,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, true, plpc.getID());
								}
							}
							
							double priceCOG = gwpCOG == null ? -999 : gwpCOG.getPrice();

							showDebugMessage(proxyPL, logProcessing, 3,
									"NOTE="+ pn.getNoteNumber()
									+ ", DelivDate="+ pn.getDeliveryDate()
									+ ", SizeDefID=" + pnLine.getSizeDefinition().getID()
									+ ", QTY COG="+(pnLine.getDeliveredCogQty())
									+ ", NoChargeFirstIssueCog="+pnLine.getNoChargeFirstIssueCog()
									);
											
							if (!createWashNoDelivery) {
								int deliveredAmtCog = 0;
								// Without negative permission or origin 3, a COG quantity that
								// goes below zero is clamped to 0, so nothing is recorded.
								// Example: 2 COG - 1 first issue - 3 rejected gives -2, which
								// becomes 0.
								if(delNoteAllowNegative || pn.getOrigin() == 3){
									deliveredAmtCog = pnLine.getDeliveredCogQty() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected()- pnLine.getNoChargePrevShortage();
								}else{
									deliveredAmtCog = Math.max(0, pnLine.getDeliveredCogQty() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected()- pnLine.getNoChargePrevShortage());
								
								}
								
								if( (deliveredAmtCog > 0) || ((deliveredAmtCog < 0) && delNoteAllowNegative)  || ((deliveredAmtCog < 0) && pn.getOrigin()== 3)  ){
									insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesCOGPerPrice,	pn.getDistributionPoint().getCostCenter(),pn.getDeliveryDate(), deliveredAmtCog, priceCOG,budgetCode);
									insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesCOGPerPrice, pn.getDistributionPoint().getCostCenter(),deliveredAmtCog, priceCOG,  deliveredAmtCog, true, false,0, budgetCode);

									costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
									
									costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);
									
									if(checkInternalBusinessUnit || hasWeekStatistics)
									{
										insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_COGPerPrice,	pn.getProcessBU(),null, pn.getDeliveryDate(), deliveredAmtCog, priceCOG,budgetCode);
										// The COG activities go into the COG table. The per-size
										// activity table is re-put only so that its key exists.
										invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
									}
								}
								
							}
							
							if(noDeliveredAmtCOG > 0){
								insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesCOGPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), noDeliveredAmtCOG, priceCOG,budgetCode);
								// No-delivery COG quantities are recorded with 0 as the chargeable
								// quantity.
								insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesCOGPerPrice,pn.getDistributionPoint().getCostCenter(), noDeliveredAmtCOG, priceCOG, 0, true, false,0,budgetCode);
								
								costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
								
								costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);

								if(checkInternalBusinessUnit || hasWeekStatistics){
									insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_COGPerPrice,	pn.getProcessBU(),null, pn.getDeliveryDate(), noDeliveredAmtCOG, priceCOG, budgetCode);
									invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
								}
							}
						}
							
						if(hasHeavySoil && pnLine.getHeavySoilQty() > 0){
							// check prices for Heavy Soil
							gwp = pdPrices.findWashPrice(trans,5,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, plpc.getID());
							double priceHeavySoil = gwp == null ? -999 : gwp.getPrice();
								
							insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesHeavySoilPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), pnLine.getHeavySoilQty(), priceHeavySoil,budgetCode);
							insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesHeavySoilPerPrice,pn.getDistributionPoint().getCostCenter(), pnLine.getHeavySoilQty(), priceHeavySoil,pnLine.getHeavySoilQty(), true, false,0,budgetCode);
							if(checkInternalBusinessUnit || hasWeekStatistics)
							{
								insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_HeavySoilPerPrice, pn.getProcessBU(), null, pn.getDeliveryDate(), pnLine.getHeavySoilQty(), priceHeavySoil,budgetCode);
							}
						}
							
						//free Clean change
						if(hasFreeCleanChange && pnLine.getQtyFreeCleanChange() > 0){
							// Free clean change is always recorded at price 0.
							insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesFreeCleanChangePerPrice, pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), pnLine.getQtyFreeCleanChange(), 0,budgetCode);
							insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesFreeCleanChangePerPrice,pn.getDistributionPoint().getCostCenter(), pnLine.getQtyFreeCleanChange(), 0,pnLine.getQtyFreeCleanChange(), true, false,0,budgetCode);
							if(checkInternalBusinessUnit || hasWeekStatistics)
							{
								insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice, pn.getProcessBU(),null, pn.getDeliveryDate(), pnLine.getQtyFreeCleanChange(), 0,budgetCode);
							}
						}
						//sales. Only for cleaning
						if(allowSales && pnLine.getQtySold() > 0){
							insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesSoldPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), pnLine.getQtySold(), priceSold,budgetCode);
							insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesSoldPerPrice,pn.getDistributionPoint().getCostCenter(), pnLine.getQtySold(), priceSold,pnLine.getQtySold(), true, false,0,budgetCode);
							
							
							if(checkInternalBusinessUnit || hasWeekStatistics)
							{
								insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_SoldPerPrice, pn.getProcessBU(),null, pn.getDeliveryDate(), pnLine.getQtySold(), priceSold,budgetCode);
							}
						}
							
						// In these out-scan/EUT cases, a line with a no-delivery amount is left on
						// the note. The no-delivery run can then invoice it too.
						if(!createWashNoDelivery && (hasModuleOutScanNoDelivery || this.isCustomerEUT) && (plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4) && plpc.getProduct().getTypeOfMerchandise() != 3
								&& (( ( pnLine.getNoDeliveryAmount() != 0 ) && ( createWashLOGLine || this.isCustomerEUT )) || ( (pnLine.getNoDeliveryAmountCOG() != 0) && createWashCOGLine && this.isCustomerEUT)))
							continue;
						
						// Removes the matched line from the packing note so that other product
						// list entries and later passes do not invoice it again.
						itLines.remove();
					}// end if plpc.getProduct
				}// end while pn Lines
			}// end while packing notes
		}
		
		// Sales price date for client notes is the invoice end date if that date ends a week;
		// otherwise it is the end of the previous week. Example: if the end date is mid-week, the
		// week end that follows it is moved back 7 days.
		Date endOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
		if (ABSUtil.compareSQLDates(endOfWeek, invoiceHeader.getEndDate()) != 0) {
			endOfWeek = ABSUtil.getDatePlusDays(endOfWeek,-7); 
		}
		
		Double cdnSalesPrice =  (Double)allActiveSALESPricesPerDate.get(endOfWeek);
		double sprice = cdnSalesPrice == null ? -999:cdnSalesPrice.doubleValue();
		ArrayList cProcessedCDNLines = new ArrayList();

		/* only sales */
		if(cdnLines != null && (!wash)){
			Iterator it = cdnLines.iterator();
			while(it.hasNext()){
				ClientDeliveryNoteLine cdnLine = (ClientDeliveryNoteLine)it.next();
				
				String budgetCode = "";
				if(hasTextileControlling && useBudget){
					if(cdnLine.isNoDepartmentBudget()){
						budgetCode = "";
					}else{
						budgetCode = plpc.getCustomerBudegetDef().getCode();
					}
				}
				// The activity date is the delivery date or the batch date, depending on
				// clientInvoicedBasedOn.
				if(checkDeliveryDate && !plpc.isActive(clientInvoicedBasedOn == 0 ? cdnLine.getClientDeliveryNote().getDeliveryDate() : cdnLine.getClientDeliveryNote().getBatch().getBatchDate()))
					continue;
				
				if(!lineBelongToPLPC(plpc, cdnLine.getProduct(), cdnLine.getSizeDefinition(), cdnLine.getFinishingMethod())){
					continue;
				}
				
				DistributionPoint dip = pdClient.getDipAndCC(trans, cdnLine.getClientDeliveryNote().getClient().getID());
				
				if( !(distinctCostCenters.contains(dip.getCostCenter())) ){
					distinctCostCenters.add(dip.getCostCenter());
				}
				
				int deliveredAmt = cdnLine.getQtyCountedOut()+cdnLine.getQtyScannedOut();
				
				showDebugMessage(proxyPL, logProcessing, 3, 
						"CLIENT NOTE="+ cdnLine.getClientDeliveryNote().getNoteNumber()
						+", DelivDate="+ (clientInvoicedBasedOn == 0 ? cdnLine.getClientDeliveryNote().getDeliveryDate() : cdnLine.getClientDeliveryNote().getBatch().getBatchDate())
						+", CostCenterID=" + dip.getCostCenter().getID()
						+", SizeDefID=" + cdnLine.getSizeDefinition().getID()
						+", QTY="+ (deliveredAmt)
					);			
				
				SizeDefinition sizeDefBasis = plpc.getSizeDefinition();
				distributionPointBasis = null;
				
				if(invoiceHeader.getCustomer().getSplitInvoices() == 2 && (plpc.getSizeDefinition().getCode().equals("*"))){
					sizeDefBasis = cdnLine.getSizeDefinition();
				}			
				distributionPointBasis = dip;
				
				ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
					
				Hashtable costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
				if(costCenterReportLinesPerPrice == null)
					costCenterReportLinesPerPrice = new Hashtable();

				Hashtable costCenterInvoiceLinesPerPrice= (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
				if(costCenterInvoiceLinesPerPrice == null)
					costCenterInvoiceLinesPerPrice = new Hashtable();

				Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)((invoicelineActivitiesPerProcBU_PerPricePerSize!= null) ? invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL) : null);
				if(invoicelineActivitiesPerProcBU_PerPrice == null)
					invoicelineActivitiesPerProcBU_PerPrice = new Hashtable();
					
				insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice,dip.getCostCenter(), cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice,budgetCode);
				// This call takes a different argument list from the wash calls: the amount is
				// quantity times sales price, with no per-unit free quantity.
				insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice,dip.getCostCenter(), deliveredAmt, deliveredAmt*sprice, sprice, deliveredAmt*sprice, false,budgetCode);
					
				if(checkInternalBusinessUnit || hasWeekStatistics)
				{
					if(invoiceHeader.getCustomer().getSplitInvoices() ==2){
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,cdnLine.getClientDeliveryNote().getProcessBU(),dip.getCostCenter(), cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice,budgetCode);
					}else{
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,cdnLine.getClientDeliveryNote().getProcessBU(),null, cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice,budgetCode);
					}
					invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
				}
					
				costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
				arrayKeyValueForSDL.add(distributionPointBasis);
				
				costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);
				
				// The line is removed and gets the cost center of its client's distribution point
				// before being handed on as processed.
				it.remove();
				cdnLine.setCostCenter(dip.getCostCenter());
				cProcessedCDNLines.add(cdnLine);
			}
		}
		
		// check if free of charge may be deducted
		if(costCenterReportLinesPerPricePerSize != null && costCenterReportLinesPerPricePerSize.size() > 0){
			// Free-of-charge quantities are deducted only for invoice type 1 outside the
			// no-delivery run.
			if(checkFreeOfCharge && invoiceHeader.getInvoiceType() == 1 && !createWashNoDelivery){
				// Without split invoices and per-date free of charge, one list-level free quantity
				// is taken from the first recorded distribution point key with the list's size.
				if( (invoiceHeader.getCustomer().getSplitInvoices() != 2 && !freeOfChargeInCplPerDate) ){
					Hashtable costCenterReportLinesPerPrice = new Hashtable();
					costCenterReportLinesPerPrice = null;
					ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(plpc.getSizeDefinition(), null);
					Iterator itSDL = arrayKeyValueForSDL.iterator();
					// The loop stops at the first key found. The key is then also used for the
					// invoice and activity tables.
					while(itSDL.hasNext() && costCenterReportLinesPerPrice == null){
						objectKeyValueForSDL = new ObjectKeyValueForSDL(plpc.getSizeDefinition(),(DistributionPoint)itSDL.next());
						costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
					}
					
					Hashtable costCenterInvoiceLinesPerPrice = (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
					Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)((invoicelineActivitiesPerProcBU_PerPricePerSize!= null) ? invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL) : null);
					
					if(costCenterReportLinesPerPrice != null){
						if(plpc.getQtyFreeOfCharge() > 0){
							// Frequency 0 deducts the free quantity per week; any other value
							// deducts it once per invoice.
							if(plpc.getFreeQtyFrequency() == 0){ // PerRange
								removeQuantityPerWeek(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, invoicelineActivitiesPerProcBU_PerPrice, plpc.getQtyFreeOfCharge());
							}else{ // PerInvoice
								removeQuantityPerInvoice(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, invoicelineActivitiesPerProcBU_PerPrice, plpc.getQtyFreeOfCharge());
							}													
						}
					}
				}else{
					// Otherwise, the free quantities come from the standard delivery lines for
					// every key and every cost center seen.
					if(distinctCostCenters.size() >=1){
						Iterator itSIZEandDIP = costCenterReportLinesPerPricePerSize.keySet().iterator();
						while(itSIZEandDIP.hasNext()){
							ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL)itSIZEandDIP.next();

							Hashtable costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
							Hashtable costCenterInvoiceLinesPerPrice = (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
							Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)((invoicelineActivitiesPerProcBU_PerPricePerSize!= null) ? invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL) : null);
									
							Iterator itCC = distinctCostCenters.iterator();
							while(itCC.hasNext()){
								CostCenter costCenter = (CostCenter)itCC.next();
								
								SizeDefinition sizeDef = objectKeyValueForSDL.getSizeDefinition();
								DistributionPoint distributionPoint = objectKeyValueForSDL.getDistributionPoint();
								
								ArrayList stDelivLines = null;
								if(freeOfChargeInCplPerDate){
									if(distributionPoint.getCostCenter() != null && distributionPoint.getCostCenter().getID() == costCenter.getID()){
										stDelivLines = pdStandardDeliveryLine.getSDLinesWithFreeOfChargeInCplPerDate(trans, plpc.getProduct().getID(), sizeDef.getID(), plpc.getFinishingMethod().getID(), costCenter.getID(), distributionPoint.getID(), invoiceHeader.getStartDate(),invoiceHeader.getEndDate(),(int) invoiceHeader.getInvoiceFrequency().getID());
									}
								}else{
									stDelivLines = pdStandardDeliveryLine.getSDLinesWithFreeOfCharge(trans, plpc.getProduct().getID(), sizeDef.getID(), plpc.getFinishingMethod().getID(), costCenter.getID(), distributionPoint.getID(),invoiceHeader.getEndDate(),(int) invoiceHeader.getInvoiceFrequency().getID());
								}
								
								// With per-date free of charge, only the cost center of the key's
								// distribution point is processed. Without it, every cost center
								// is.
								if(freeOfChargeInCplPerDate && (!freeOfChargeInCplPerDate || distributionPoint.getCostCenter() == null || distributionPoint.getCostCenter().getID() != costCenter.getID()) ) {
									continue ;
								} 
								
								showDebugMessage(proxyPL, logProcessing, 4,"Determine QtyFreeOfCharge from SDL for SizeID=" + sizeDef.getID() + ", distrPointID=" + distributionPoint.getID() + ", costCenterID=" + costCenter.getID() + ":");
								
								if(stDelivLines != null && stDelivLines.size() >= 1) {
									
									Iterator itSDL = stDelivLines.iterator();
									while(itSDL.hasNext()){
										StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
										showDebugMessage(proxyPL, logProcessing, 4, "    SDL_ID=" + sdl.getID() + ", Active: "+ sdl.getDateActive() + "..." + sdl.getDateInactive() + ", delSch=" + sdl.getDeliveryScheme().getCode() + (sdl.getFreeQtyFrequency() == 0 ? "free of charge is determined: PerRange" : "free of charge is determined: PerInvoice") + ", range of frequency=" + sdl.getProductListPerDistrPoint().getFreeQtyFrequencyDescriptionFromCustomerActivities() + (freeOfChargeInCplPerDate? " " : ", freeOfChargeQty= " + String.valueOf(sdl.getQtyFreeOfCharge())));
										
										if(sdl.getFreeQtyFrequency() == 0){ // PerRange
											// The customer activity frequency selects the
											// deduction: 10 is weekly, 40 is 4-weekly by the
											// invoice end year/week, and anything else is monthly
											// within the invoice dates.
											if(sdl.getProductListPerDistrPoint().getFreeQtyFrequencyFromCustomerActivities() == 10){
												removeQuantityPerWeekAndCostCenter(proxyPL, logProcessing,costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl);
												if(invoicelineActivitiesPerProcBU_PerPrice != null)
													removeQuantityPerWeekAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl);
											}else if(sdl.getProductListPerDistrPoint().getFreeQtyFrequencyFromCustomerActivities() == 40){
												removeQuantityPer4WeeklyAndCostCenter(proxyPL, logProcessing,costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl, invoiceHeader.getEndYear(), invoiceHeader.getEndWeek());
												if(invoicelineActivitiesPerProcBU_PerPrice != null)
													removeQuantityPer4WeeklyAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getEndYear(), invoiceHeader.getEndWeek());
											}else{
												removeQuantityPerMonthlyAndCostCenter(proxyPL, logProcessing, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
												if(invoicelineActivitiesPerProcBU_PerPrice != null)
													removeQuantityPerMonthlyAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
											}
											
										}else if(sdl.getFreeQtyFrequency() == 1){//PerInvoice
											removeQuantityPerInvoiceAndCostCenter(proxyPL, logProcessing,costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl, invoiceHeader.getEndDate());
											if(invoicelineActivitiesPerProcBU_PerPrice != null)
												removeQuantityPerInvoiceAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getEndDate());
										}
									}
								} else
									showDebugMessage(proxyPL, logProcessing, 4, " 0, because it is no SDL defined for this period, or SDL has no free of charge defined. ");
							}
						}
					}
				}
			}
			// merge the lines of all sizes and distribution points per price
			Hashtable costCenterReportLinesPerPriceCummulated = mergeCostCenterReportLines(costCenterReportLinesPerPricePerSize);
			Hashtable costCenterInvoiceLinesPerPriceCummulated = mergeCostCenterInvoiceLines(costCenterInvoiceLinesPerPricePerSize);
			Hashtable invoicelineActivitiesPerProcBU_PerPriceCummulated = mergeInvoiceLineActivitiesLines(invoicelineActivitiesPerProcBU_PerPricePerSize);
			
			Iterator itx = costCenterReportLinesPerPriceCummulated.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPriceCummulated.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPriceCummulated.get(key);
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList)((invoicelineActivitiesPerProcBU_PerPriceCummulated!= null) ? invoicelineActivitiesPerProcBU_PerPriceCummulated.get(key) : null);
				
				if(costCenterReportLines == null || costCenterInvoiceLines == null)
					continue;
					
				double price = key.getPrice();
				// net price on the invoice
				double discount1 = discount;
				if(isNETPRICEONINVOICE && wash && price!=-999 ){
					price = getNETPrice(price, discount,  invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}
				
				// Receives the client note sales price and the processed client lines, alongside
				// the wash quantities.
				createWASHorSALESInvoiceLines(proxyPL, logProcessing, costCenterInvoiceLines, costCenterReportLines, invoiceHeader, price, discount1, plpc,invoiceLineBasedOnSoil, createWashNoDelivery, wash, qtySoiled, deliveredQty, sprice, cdnSalesPrice, processedCDNLines, cProcessedCDNLines, invoicelineActivitiesPerProcBU,key.getBudget());
			}
			
			costCenterReportLinesPerPriceCummulated.clear();
			costCenterReportLinesPerPriceCummulated = null;
			costCenterInvoiceLinesPerPriceCummulated.clear();
			costCenterInvoiceLinesPerPriceCummulated = null;
				
			if(createWashCOGLine &&  costCenterReportLinesCOGPerPrice != null && costCenterReportLinesCOGPerPrice.size() > 0){
				Iterator ity = costCenterReportLinesCOGPerPrice.keySet().iterator();
				while(ity.hasNext()){
					KeyStructure key = (KeyStructure)ity.next();
					ArrayList costCenterReportLinesCOG = (ArrayList)costCenterReportLinesCOGPerPrice.get(key);
					ArrayList costCenterInvoiceLinesCOG = (ArrayList)costCenterInvoiceLinesCOGPerPrice.get(key);
					ArrayList invoicelineActivitiesPerProcBU_COG = invoicelineActivitiesPerProcBU_COGPerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_COGPerPrice.get(key) : null;
					
					double price = key.getPrice();
					// net price on the invoice
					double discount1 = discount;
					if( isNETPRICEONINVOICE && wash && (price!=-999) ){
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount1 = 0;
					}

					// Report lines are rounded with two more decimals than the invoice amounts.
					double quantityCOG = processCostCenterReport(costCenterReportLinesCOG, price, discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
					processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					
					if(quantityCOG!=0){
						double notRoundedAmount = 0;
						// For a missing price (-999) the unrounded amount stays 0.
						if (price != -999)
							notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesCOG, price, discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
						InvoiceLine invLineCOG = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[2], invoiceHeader,plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
  											plpc.getCustomCode(),
  											plpc.getCustomDescription(),
  											plpc.getBillingMethod(),
  											plpc.getSoilCountMethod(),
  											price, discount1, quantityCOG,(int) quantityCOG,0L,
  											notRoundedAmount,
  											processBU_ID,
  											0,
  											key.getBudget(),
  											plpc);
						// Subtype 15 is a normal COG line; no-delivery COG uses 41, or 46 for EUT
						// customers.
						if (createWashNoDelivery) {
							// EUT customers get their own subtype
							if (isCustomerEUT) invLineCOG.setInvoiceLineSubType(46L);
							else invLineCOG.setInvoiceLineSubType(41L);
						}
						else
							invLineCOG.setInvoiceLineSubType(15L);
						invLineCOG.setAllCostCenterReportLines(costCenterReportLinesCOG);
						invLineCOG.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCOG);
						
						// The line takes the business unit of its first activity. Separate
						// activities are created only when more than one business unit
						// contributed.
						if(invoicelineActivitiesPerProcBU_COG != null && !(invoicelineActivitiesPerProcBU_COG.isEmpty())){
							invLineCOG.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_COG.get(0)).getProcessingBusinessUnit());
						}						
						
						boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_COG);
						if(hasMoreBU){						
	  					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, invLineCOG);
						}	
					}
				}
			}
			// The shared tables are emptied after use, so the caller's maps are empty on return.
			costCenterReportLinesPerPricePerSize.clear();
			costCenterReportLinesPerPricePerSize = null;
			costCenterInvoiceLinesPerPricePerSize.clear();
				
			if(costCenterReportLinesCOGPerPrice != null)
				costCenterReportLinesCOGPerPrice.clear();
			costCenterReportLinesCOGPerPrice = null;
			if(costCenterInvoiceLinesCOGPerPrice != null)
				costCenterInvoiceLinesCOGPerPrice.clear();
			costCenterInvoiceLinesCOGPerPrice = null;
		}
			
		// Heavy soil lines use subtype 43 and no discount.
		if (hasHeavySoil) { 
			showDebugMessage(proxyPL, logProcessing, 3,"create HeavySoil Line");
			Iterator ity = costCenterReportLinesHeavySoilPerPrice.keySet().iterator();
			while(ity.hasNext()){
				KeyStructure key = (KeyStructure)ity.next();
					
				ArrayList costCenterReportLinesHeavySoil = (ArrayList)costCenterReportLinesHeavySoilPerPrice.get(key);
				ArrayList costCenterInvoiceLinesHeavySoil = (ArrayList)costCenterInvoiceLinesHeavySoilPerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU_HeavySoil = invoicelineActivitiesPerProcBU_HeavySoilPerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_HeavySoilPerPrice.get(key) : null;
					
				double price = key.getPrice();
				double quantity = processCostCenterReport(costCenterReportLinesHeavySoil, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_HeavySoil,price,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					
				if(quantity!=0 || zeroLinesOrRevenue){
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesHeavySoil, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					InvoiceLine invLineCOG = createProductInvoiceLine(proxyPL, 
																		logProcessing, 
																		invoiceLineTypes[2],
																		invoiceHeader, 
																		plpc.getProduct(),
																		plpc.getSizeDefinition(), 
																		plpc.getFinishingMethod(), 
																		plpc.getCustomCode(), 
																		plpc.getCustomDescription(), 
																		plpc.getBillingMethod(), 
																		plpc.getSoilCountMethod(), 
																		price, 
																		0, 
																		quantity, 
																		(int) quantity,
																		0L,
																		notRoundedAmount,
																		processBU_ID,
																		0,
																		key.getBudget(),
																		plpc);
					
					invLineCOG.setInvoiceLineSubType(43L);
					invLineCOG.setAllCostCenterReportLines(costCenterReportLinesHeavySoil);
 		 			invLineCOG.setAllCostCenterInvoiceLines(costCenterInvoiceLinesHeavySoil);
 		 			if(invoicelineActivitiesPerProcBU_HeavySoil != null && !(invoicelineActivitiesPerProcBU_HeavySoil.isEmpty())){
 		 				invLineCOG.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_HeavySoil.get(0)).getProcessingBusinessUnit());
 		 			}
 		 			
 		 			boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_HeavySoil);
 		 			if(hasMoreBU){
 		 				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_HeavySoil, invLineCOG);
 		 			}
				}
			}
		}
		
		// Free clean change lines use subtype 44 at price 0.
		if (hasFreeCleanChange) {
			showDebugMessage(proxyPL, logProcessing, 3,"create FreeCleanChange Line");
			Iterator ity = costCenterReportLinesFreeCleanChangePerPrice.keySet().iterator();
			while(ity.hasNext()){
				KeyStructure key = (KeyStructure)ity.next();
					
				ArrayList costCenterReportLinesFreeCleanChange = (ArrayList)costCenterReportLinesFreeCleanChangePerPrice.get(key);
				ArrayList costCenterInvoiceLinesFreeCleanChange = (ArrayList)costCenterInvoiceLinesFreeCleanChangePerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU_FreeCleanChange = invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice.get(key) : null;
					
				double price = key.getPrice();
				double quantity = processCostCenterReport(costCenterReportLinesFreeCleanChange, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_FreeCleanChange,price,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					
				if(quantity!=0 || zeroLinesOrRevenue){
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesFreeCleanChange, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					InvoiceLine invLine = createProductInvoiceLine(proxyPL,logProcessing,invoiceLineTypes[2],invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, quantity, (int) quantity,0L,notRoundedAmount,processBU_ID,0,key.getBudget(),plpc);
					
					invLine.setInvoiceLineSubType(44L);
					invLine.setAllCostCenterReportLines(costCenterReportLinesFreeCleanChange);
 		 			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesFreeCleanChange);
 		 			if(invoicelineActivitiesPerProcBU_FreeCleanChange != null && !(invoicelineActivitiesPerProcBU_FreeCleanChange.isEmpty())){
 		 				invLine.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_FreeCleanChange.get(0)).getProcessingBusinessUnit());
 		 			}
 		 			
 		 			boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_FreeCleanChange);
 		 			if(hasMoreBU){
 		 				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_FreeCleanChange, invLine);
 		 			}
				}
			}
		}
		
		// Sold quantities from packing notes become sales-type lines with subtype 1.
		if (allowSales && costCenterReportLinesSoldPerPrice.size() > 0) {
			showDebugMessage(proxyPL, logProcessing, 3,"create Sales Line based on PNL.QtySold");
			Iterator ity = costCenterReportLinesSoldPerPrice.keySet().iterator();
			while(ity.hasNext()){
				KeyStructure key = (KeyStructure)ity.next();
				
				ArrayList costCenterReportLinesSold = (ArrayList)costCenterReportLinesSoldPerPrice.get(key);
				ArrayList costCenterInvoiceLinesSold = (ArrayList)costCenterInvoiceLinesSoldPerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU_Sold = invoicelineActivitiesPerProcBU_SoldPerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_SoldPerPrice.get(key) : null;

				double price = key.getPrice();
				double quantity = processCostCenterReport(costCenterReportLinesSold, price, 0,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_Sold,price,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
				
				if(quantity!=0){
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesSold, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					InvoiceLine invLineSold = createProductInvoiceLine( proxyPL, 
																		logProcessing, 
																		invoiceLineTypes[5],
																		invoiceHeader,
																		plpc.getProduct(), 
																		plpc.getSizeDefinition(), 
																		plpc.getFinishingMethod(),
																		plpc.getCustomCode(), 
																		plpc.getCustomDescription(), 
																		plpc.getBillingMethod(), 
																		plpc.getSoilCountMethod(), 
																		price, 
																		0, 
																		quantity, (int) quantity,
																		0L,
																		notRoundedAmount,
																		processBU_ID,
																		0,
																		key.getBudget(),
																		plpc);
					
					invLineSold.setInvoiceLineSubType(1L);
					invLineSold.setAllCostCenterReportLines(costCenterReportLinesSold);
					invLineSold.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSold);
					
					// This guard checks the whole per-price table, not this key's list.
					if(invoicelineActivitiesPerProcBU_SoldPerPrice != null && invoicelineActivitiesPerProcBU_SoldPerPrice.size() > 0){
						invLineSold.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_Sold.get(0)).getProcessingBusinessUnit());

						boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_Sold);
	 		 			if(hasMoreBU){
	 		 				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_Sold, invLineSold);
	 		 			}
					}
				}
			}
		}
		
		if(costCenterReportLinesHeavySoilPerPrice != null)
			costCenterReportLinesHeavySoilPerPrice.clear();
		costCenterReportLinesHeavySoilPerPrice = null;
		if(costCenterInvoiceLinesHeavySoilPerPrice != null)
			costCenterInvoiceLinesHeavySoilPerPrice.clear();
		costCenterInvoiceLinesHeavySoilPerPrice = null;
		if(invoicelineActivitiesPerProcBU_HeavySoilPerPrice != null)
			invoicelineActivitiesPerProcBU_HeavySoilPerPrice.clear();
		invoicelineActivitiesPerProcBU_HeavySoilPerPrice = null;
		
		// Unlike the heavy soil maps, the sold maps are cleared without a null check, so callers
		// must pass them non-null.
		costCenterReportLinesSoldPerPrice.clear();
		costCenterInvoiceLinesSoldPerPrice.clear();
		invoicelineActivitiesPerProcBU_SoldPerPrice.clear();
	}

	protected void createWASHorSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList deliveryNotes, ArrayList cdnLines, ArrayList processedCDNLines, boolean checkDeliveryDate, boolean checkFreeOfCharge,
			Hashtable allActiveWASHPricesPerDate, Hashtable allActiveSALESPricesPerDate, ArrayList onSiteInventoryForUpdate) throws ServerArchipelException
	{
		boolean invoiceLineBasedOnSoil=false, invoiceLineCreated=false;
		int deliveredQty=0, qtySoiled=0;
		// Merchandise type 3 and COG charge option 4 both exclude washing; in those cases the
		// product goes through the sales path.
		boolean wash = plpc.getProduct().getTypeOfMerchandise()!=3 && plpc.getChargeWashesOnlyForCOG()!=4;
		// The trailing type-of-merchandise check is already implied by wash.
		boolean createWashNoDelivery = wash && ((hasModuleOutScanNoDelivery && plpc.getBillingMethod() == 3) || (isCustomerEUT && (plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4))) &&
				plpc.getProduct().getTypeOfMerchandise() != 3;
		boolean allowSales = wash && plpc.getBillingMethod() == 4 && plpc.getAllowSales() == 1;
		ArrayList distinctCostCenters = new ArrayList();

		if (invoiceHeader.getCustomer().getSplitInvoices()==2 ||
				freeOfChargeInCplPerDate)
		{}
		else
			showDebugMessage(proxyPL, logProcessing, 3, "QTY FREE OF CHARGE ="+plpc.getQtyFreeOfCharge());

		// Each return below leaves the method before any lines are built when the needed invoice
		// line type (2 for wash, 5 for sales) is not defined.
		if (wash || hasHeavySoil || hasFreeCleanChange)
		{
			if (!isInvoiceLineTypeDefined(2))
				return;
		}

		if (!wash || allowSales)
		{
			if (!isInvoiceLineTypeDefined(5))
				return;
		}

		int chargeOnlyCog = plpc.getChargeWashesOnlyForCOG();
		// Without delivery, a COG line is made only for COG charge options 1 or 3, and a LOG line
		// for any option except 3; otherwise the product's COG/LOG settings decide, and non-wash
		// products always get the LOG path.
		boolean createWashCOGLine = createWashNoDelivery ? chargeOnlyCog == 3
				|| chargeOnlyCog == 1 :
				(wash && plpc.isCOGEnabled(ssCogEnabled));
		boolean createWashLOGLine = createWashNoDelivery ? chargeOnlyCog != 3 : ((wash && plpc.isLOGEnabled()) || !wash);

		// With heavy soil, no LOG line unless the product is to be invoiced
		if (hasHeavySoil && !plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek)
				&& plpc.getBillingMethod()> 0 && plpc.getBillingMethod()!= 4)
			createWashLOGLine = false;
		
		GenericWashPrice gwp=null;
		GenericWashPrice gwpCOG = null;

		if (wash)
			showDebugMessage(proxyPL, logProcessing, 3, "createWashCOGLine="+createWashCOGLine+", createWashLOGLine="+createWashLOGLine);

		Hashtable costCenterReportLinesPerPricePerSize = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPricePerSize = new Hashtable();
		Hashtable costCenterReportLinesPerPriceCOG = null;
		Hashtable costCenterInvoiceLinesPerPriceCOG = null;
		Hashtable costCenterReportLinesPerPriceHeavySoil = null;
		Hashtable costCenterInvoiceLinesPerPriceHeavySoil = null;
		//Sales
		Hashtable costCenterReportLinesPerPriceSold = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPriceSold = new Hashtable();
		//Free clean change
		Hashtable costCenterReportLinesPerPriceFreeCleanChange = null;
		Hashtable costCenterInvoiceLinesPerPriceFreeCleanChange = null;

		// Invoice line activities per processing BU
		Hashtable invoicelineActivitiesPerProcBU_COG = null;
		Hashtable invoicelineActivitiesPerProcBU_HeavySoil = null;
		Hashtable invoicelineActivitiesPerProcBU_Sold = new Hashtable();
		Hashtable invoicelineActivitiesPerProcBU_PerSDL = new Hashtable();
		Hashtable invoicelineActivitiesPerProcBU_FreeCleanChange = new Hashtable();

		if (hasHeavySoil)
		{
			costCenterReportLinesPerPriceHeavySoil = new Hashtable();
			costCenterInvoiceLinesPerPriceHeavySoil = new Hashtable();
			invoicelineActivitiesPerProcBU_HeavySoil = new Hashtable();
		}
		if (hasFreeCleanChange)
		{
			costCenterReportLinesPerPriceFreeCleanChange = new Hashtable();
			costCenterInvoiceLinesPerPriceFreeCleanChange = new Hashtable();
			invoicelineActivitiesPerProcBU_FreeCleanChange = new Hashtable();
		}
		// COG tables are always created, unlike the heavy-soil and free-clean-change tables, which
		// stay null unless their feature is active.
		costCenterReportLinesPerPriceCOG = new Hashtable();
		costCenterInvoiceLinesPerPriceCOG = new Hashtable();
		invoicelineActivitiesPerProcBU_COG = new Hashtable();

		// Price usage 1 selects price type 4 for both lookups; otherwise COG uses type 2 and the
		// regular wash price type 1. Lookups happen only with price determination method 0, so gwp
		// and gwpCOG stay null otherwise.
		if (invoicePriceDeterminationMethod == 0)
			gwpCOG = pdPrices.findWashPrice(trans, plpc.getPriceUsage()==1 ? 4 : 2 , invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getEndDate(), true, plpc.getID());

		if (plpc.isCOGEnabled(ssCogEnabled) && invoicePriceDeterminationMethod == 0)
			gwp = pdPrices.findWashPrice(trans, plpc.getPriceUsage()==1 ? 4 : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getEndDate(), false, plpc.getID());

		//Handle wash based on soil invoicing
		if (wash && plpc.isInvWashBasedOnSoil() && plpc.getBillingMethod()==3 && !createWashNoDelivery && recOnSiteInventory)
		{
			double price = 0;

			ArrayList onSiteInventory = plpc.getOnSiteInventoryAdjustmentLines();
			if (onSiteInventory != null && onSiteInventory.size()>0)
			{
				CostCenter ccPrevious=null, cc;
				Date dateReceiving=null;
				SizeDefinition sizeDefBasis=null;
				DistributionPoint distributionPointBasis=null;
				Iterator onSiteInventoryIt = onSiteInventory.iterator();
				while (onSiteInventoryIt.hasNext())
				{
					OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment) onSiteInventoryIt.next();
					cc = onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter();
					// A new group starts on the first record, when the cost center changes on the
					// same inventory date, or when the distribution point changes; otherwise the
					// quantity is added to the current group. The first clause keeps
					// distributionPointBasis from being dereferenced while still null.
					if (ccPrevious==null || (ccPrevious.getID() != cc.getID() && ABSUtil.compareSQLDates(onSite.getInventoryDate(), dateReceiving) == 0) || !distributionPointBasis.equals(onSite.getProductListPerDistribPoint().getDistributionPoint()))
					{
						if (ccPrevious != null)
						{//Create invoice lines for soil based wash
							// Flushes the group that just ended before the fields are overwritten
							// for the new one; the last group is flushed after the loop.
							createWashBasedOnSoil(proxyPL, logProcessing, ccPrevious, plpc, distributionPointBasis, qtySoiled, deliveredQty, sizeDefBasis, costCenterReportLinesPerPricePerSize, costCenterInvoiceLinesPerPricePerSize, dateReceiving, price, distinctCostCenters);
						}

						qtySoiled = onSite.getQuantity();
						distributionPointBasis = onSite.getProductListPerDistribPoint().getDistributionPoint();
						sizeDefBasis = plpc.getSizeDefinition();
						// The price is looked up again only when the inventory date changes, so
						// consecutive groups on one date reuse the previous price.
						if (ABSUtil.compareSQLDates(onSite.getInventoryDate(), dateReceiving) != 0)
						{//Get the price for the given dateReceiving
							// Prices are keyed by the last day of the week, so any inventory date
							// within a week resolves to the same price entry.
							Date endOfWeek = ABSUtil.getDateLastDayOfWeek(onSite.getInventoryDate());
							Double dPrice = (Double) allActiveWASHPricesPerDate.get(endOfWeek);
							// -999 marks "no price found"; the per-line method skips amount
							// calculation for this value and leaves the amount at 0.
							price = dPrice != null ? dPrice.doubleValue() : -999;
						}
						dateReceiving = onSite.getInventoryDate();
						// The returned delivered quantity is kept for the next flush; deliveredQty
						// is passed in as well, so this value can depend on the previous result.
						deliveredQty = calculateAmount(proxyPL, logProcessing, trans, deliveryNotes, deliveredQty, distinctCostCenters, plpc);
						ccPrevious = cc;

						if (!distinctCostCenters.contains(ccPrevious))
							distinctCostCenters.add(ccPrevious);
					}
					else
						qtySoiled += onSite.getQuantity();

					//Keep the processed on-site inventory items for later update
					onSiteInventoryForUpdate.add(onSite);
				}

				if (ccPrevious != null)
				{//Create invoice lines for soil based wash
					// Only the final flush decides invoiceLineBasedOnSoil; results of earlier
					// flushes inside the loop are discarded.
					invoiceLineBasedOnSoil = createWashBasedOnSoil(proxyPL, logProcessing, ccPrevious, plpc, distributionPointBasis, qtySoiled, deliveredQty, sizeDefBasis, costCenterReportLinesPerPricePerSize, costCenterInvoiceLinesPerPricePerSize, dateReceiving, price, distinctCostCenters);
					invoiceLineCreated = true;
				}


			}
			else
			{
				// The return value is ignored here, so deliveredQty stays 0 when there are no
				// on-site inventory adjustments.
				calculateAmount(proxyPL, logProcessing, trans, deliveryNotes, deliveredQty, distinctCostCenters, plpc);
			}
		}

		// Always runs, even after soil-based lines were collected; invoiceLineCreated and
		// invoiceLineBasedOnSoil tell it what already exists. The boolean false selects normal
		// processing rather than wash without delivery.
		createWASHorWASHNODELIVERYInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, checkDeliveryDate, checkFreeOfCharge,
				allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, invoiceLineCreated, distinctCostCenters, false, createWashCOGLine,
				createWashLOGLine, wash, invoiceLineBasedOnSoil, gwp, gwpCOG, costCenterReportLinesPerPricePerSize,
				costCenterInvoiceLinesPerPricePerSize, costCenterReportLinesPerPriceCOG, costCenterInvoiceLinesPerPriceCOG, costCenterReportLinesPerPriceHeavySoil,
				costCenterInvoiceLinesPerPriceHeavySoil, onSiteInventoryForUpdate, invoicelineActivitiesPerProcBU_COG,
				invoicelineActivitiesPerProcBU_HeavySoil, invoicelineActivitiesPerProcBU_PerSDL,
				costCenterReportLinesPerPriceSold, costCenterInvoiceLinesPerPriceSold, invoicelineActivitiesPerProcBU_Sold,
				costCenterReportLinesPerPriceFreeCleanChange, costCenterInvoiceLinesPerPriceFreeCleanChange, invoicelineActivitiesPerProcBU_FreeCleanChange);

		if (createWashNoDelivery)
		{
			// Second pass with true, sharing the same tables, so no-delivery lines accumulate
			// alongside the lines from the first pass.
			createWASHorWASHNODELIVERYInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, checkDeliveryDate, checkFreeOfCharge,
					allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, invoiceLineCreated, distinctCostCenters, true, createWashCOGLine,
					createWashLOGLine, wash, invoiceLineBasedOnSoil, gwp, gwpCOG, costCenterReportLinesPerPricePerSize,
					costCenterInvoiceLinesPerPricePerSize, costCenterReportLinesPerPriceCOG, costCenterInvoiceLinesPerPriceCOG, costCenterReportLinesPerPriceHeavySoil,
					costCenterInvoiceLinesPerPriceHeavySoil, onSiteInventoryForUpdate, invoicelineActivitiesPerProcBU_COG,
					invoicelineActivitiesPerProcBU_HeavySoil, invoicelineActivitiesPerProcBU_PerSDL,
					costCenterReportLinesPerPriceSold, costCenterInvoiceLinesPerPriceSold, invoicelineActivitiesPerProcBU_Sold,
					costCenterReportLinesPerPriceFreeCleanChange, costCenterInvoiceLinesPerPriceFreeCleanChange, invoicelineActivitiesPerProcBU_FreeCleanChange);

		}
	}

	protected void createWASHorSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ArrayList costCenterInvoiceLines, ArrayList costCenterReportLines, InvoiceHeader invoiceHeader, double price, double discount1, ProductListPerCustomer plpc, boolean invoiceLineBasedOnSoil, boolean createWashNoDelivery, boolean wash,
			int qtySoiled, int deliveredQty, double sprice, Double cdnSalesPrice, ArrayList processedCDNLines, ArrayList cProcessedCDNLines, ArrayList invoicelineActivitiesPerProcBU, String budget) throws ServerArchipelException
	{
		// Two extra decimals are used for the report quantity than for the invoice amount.
		double quantity = processCostCenterReport(costCenterReportLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());
		double deliveredFromCostCenterinvoiceline = getDeliveredAmountCostCenterInvoiceLine(costCenterInvoiceLines);

		InvoiceLine invLine;
		double notRoundedAmount = 0;
		// Document types 4 and 5 force a line even when the quantity is zero, as the zeroLines
		// setting does.
		boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;

		if (quantity!=0 || zeroLinesOrRevenue)
		{//Create invoice line
			if (price != -999.00)
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());

			invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[wash ? 2 : 5], invoiceHeader,
						plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
						plpc.getSoilCountMethod(), price, discount1, quantity, createWashNoDelivery ? 0 : ((invoiceLineBasedOnSoil ? deliveredQty : (int)deliveredFromCostCenterinvoiceline)),  0, notRoundedAmount, plpc.getProcessBU_ID(), qtySoiled, budget,
						plpc);

			if (createWashNoDelivery)
				invLine.setInvoiceLineSubType(41L);

			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			// Each generated line gets a unique, increasing temporary ID from this instance's
			// counter.
			invLine.setTemporarDummyID(crtTemporarDummyID++);
			// Subtype 39 (soil based) is set after 41, so it wins if both flags are true.
			if (invoiceLineBasedOnSoil)
				invLine.setInvoiceLineSubType(39L);

			//Update the temporar CDN lines
			if (price == sprice && cProcessedCDNLines.size()>0)
			{
				Iterator it1 = cProcessedCDNLines.iterator();
				while (it1.hasNext())
				{
					ClientDeliveryNoteLine cdnLine = (ClientDeliveryNoteLine) it1.next();
					cdnLine.setInvoiceLine(invLine);
					cdnLine.setPrice(cdnSalesPrice);
				}
				processedCDNLines.addAll(cProcessedCDNLines);
			}
			
			boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);
			// The line takes the processing BU of the first activity; per-BU activity records are
			// created only when more than one BU is present.
			if (invoicelineActivitiesPerProcBU != null && invoicelineActivitiesPerProcBU.size()>=1)
			{
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
				if (hasMoreBU)
					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);
				
				invLine.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU.get(0)).getProcessingBusinessUnit());
			}
		}
	}

	private boolean createWashBasedOnSoil(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, CostCenter ccPrevious,
			ProductListPerCustomer plpc, DistributionPoint distributionPointBasis, int qtySoiled, int deliveredQty, SizeDefinition sizeDefBasis,
			Hashtable costCenterReportLinesPerPricePerSize, Hashtable costCenterInvoiceLinesPerPricePerSize, Date dateReceiving, double price, ArrayList distinctCostCenters)
	{
		try
		{
			showDebugMessage(proxyPL, logProcessing, 3, "Invoicing wash based on soil for" +
						" , Product="+plpc.getProduct().getCode()+
						", SizeDef="+plpc.getSizeDefinition().getCode()+
						", FinishingMethod="+plpc.getFinishingMethod().getCode()+
						", DistrPointID="+distributionPointBasis.getID()+
						", CostCenterID="+ccPrevious.getID()+
						", QTY="+qtySoiled+
						", DeliveredAmount="+deliveredQty+
						", dateReceiving="+dateReceiving);


			// Lines are kept per size definition and distribution point
			Hashtable costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice;
			// Report and invoice tables are keyed by size definition plus distribution point, so
			// groups with equal keys merge into one entry.
			ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
			costCenterReportLinesPerPrice = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
			if (costCenterReportLinesPerPrice==null)
				costCenterReportLinesPerPrice = new Hashtable();

			costCenterInvoiceLinesPerPrice = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
			if (costCenterInvoiceLinesPerPrice==null)
				costCenterInvoiceLinesPerPrice = new Hashtable();



			insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice, ccPrevious, dateReceiving, qtySoiled, price, "");
			insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, ccPrevious, qtySoiled,
					price, deliveredQty>0 ? (double)deliveredQty : qtySoiled, true, false, 0, "");
			costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL, costCenterReportLinesPerPrice);
			costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL, costCenterInvoiceLinesPerPrice);
			if (!distinctCostCenters.contains(ccPrevious))
				distinctCostCenters.add(ccPrevious);
		}
		catch(Exception e)
		{
			// Errors are only logged; false tells the caller no soil-based line was made, and the
			// tables may be partly updated.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
		return plpc.isInvWashBasedOnSoil();
	}

	protected void createUNDERUSELine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, Date startUnderUse, Date endUnderUse, int fromIndex, int toIndex, CostCenter defaultCostCenter, int underUseMethod) throws ServerArchipelException {
		InvoiceLineProduct invLine = null;
		
		showDebugMessage(proxyPL, logProcessing, 3, "Create UNDERUSE Line");
		
		double price = plpc.getCurrentPriceValue(2);
		double discount = plpc.getCurrentDiscountValue(2);
		
		ArrayList distributionPoints = null;
		
		// A minimum turnaround of 0 means no underuse applies, so no line is made.
		if (plpc.getMinimumTurnAround() == 0){
			showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
			return;	
		}
		//invoicing per costcenter
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2 || underUseMethod == 4 ){
			distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection( trans,  invoiceHeader.getCustomer().getID(),  -1L,  -1L,  -1L,  -1L,  -1L,  -1L,  -1L,  -1L);
		}
		
		// When per-cost-center lookup is not done or finds nothing, a single placeholder point
		// carrying the default cost center is used, so the loop runs once.
		if (distributionPoints == null || distributionPoints.size() < 1){
			distributionPoints = new ArrayList();
			DistributionPoint ds = new DistributionPoint();
			ds.setCostCenter(defaultCostCenter);
			distributionPoints.add(ds);
		}
		
		// Under method 4, if the underuse end is not the last day of the invoice end's week, it is
		// moved to the day before the invoice end.
		if (underUseMethod == 4 
				&& ABSUtil.compareSQLDates(endUnderUse, ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate())) != 0){
			endUnderUse = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(), 1);
		}
		// The year and week come from the underuse end under method 4, and from the invoice end
		// otherwise.
		int year = ABSUtil.getYearNumberOfWeek(underUseMethod == 4 ? endUnderUse: invoiceHeader.getEndDate());
		//if underuse method is 4 week number is end underuse week number
		int week = ABSUtil.getWeekNumber(underUseMethod == 4 ? endUnderUse: invoiceHeader.getEndDate());
		
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		for( Iterator distPointIt =distributionPoints.iterator();  distPointIt.hasNext(); ){
			Hashtable rentQtyPerYearWeek = null;
			DistributionPoint dp = (DistributionPoint)distPointIt.next();
			CostCenter firstCostCenter = dp.getCostCenter();
			if (underUseMethod == 4){
				int qty = 0;
				if (plpc.getInventoryBillingType() ==  1){
					qty = pdSQItemInCirculation.getRealQtyInCirculationPerPLPC(trans, plpc, invoiceHeader.getStartDate(), endUnderUse,  dp.getID());
					// A return value of -999 means no circulating items were found for this point.
					// That point is skipped, and the others are still processed.
					if (qty == -999){
						showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no SQ item in circulation found in period: " + invoiceHeader.getStartDate() + ","
										 + endUnderUse + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
						continue;
					}
				}else {
					ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans, plpc.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false, invoiceInactiveCPLProducts);
					if (standardDeliveryLines == null || standardDeliveryLines.size() == 0){
						showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; No CPL lines active");
						// Without active standard delivery lines, the whole method stops for every
						// distribution point, not just this one.
						return;
					}
					rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek( trans,  invoiceHeader.getCustomer().getID(),  plpc.getProduct().getID(),  plpc.getSizeDefinition().getID(),  plpc.getFinishingMethod().getID(), invoiceHeader.getStartDate(), endUnderUse, dp.getID(), true, false, false, standardDeliveryLines);
					if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size() <= 0){
						showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + ","
								+ endUnderUse + (underUseMethod ==4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
						continue;
					}
					Iterator itRQAPerYearWeek = rentQtyPerYearWeek.keySet().iterator();
					while (itRQAPerYearWeek.hasNext()) {
						Long yearWeek = (Long) itRQAPerYearWeek.next();
						// The rental quantity for method 4 is the sum over all year-weeks in the
						// period.
						qty += ((Long) rentQtyPerYearWeek.get(yearWeek)).longValue();
					}
				}
				plpc.setInventoryInCirc(qty);
			}else 
				plpc.setInventoryInCirc(pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(),invoiceHeader.getCustomer().getSplitInvoices() != 2 ? -1L :dp.getID()));

			long quantity = plpc.getMinQuantityToInvoice(underUseMethod, ABSUtil.getNoWeeksInBetween(invoiceHeader.getStartDate(), invoiceHeader.getEndDate()) );
			showDebugMessage(proxyPL, logProcessing, 4, "Min Turn Around=" + plpc.getMinimumTurnAround() + " applied on " + plpc.getInventoryInCirc() + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
			showDebugMessage(proxyPL, logProcessing, 4, "Min quantity=" + quantity);
			long billQty = 0;
			for (int i=fromIndex; i <= toIndex; ++i) {
				InvoiceLine invoiceLine = (InvoiceLine)invoiceHeader.getInvoiceLines().get(i);
				// Without per-cost-center splitting and outside method 4, the whole billed
				// quantity counts. The cost center is taken from the first report line, which must
				// exist.
				if (invoiceHeader.getCustomer().getSplitInvoices() != 2 && underUseMethod != 4){
					billQty += invoiceLine.getBilledQty();
					firstCostCenter = ((CostCenterReport)invoiceLine.getAllCostCenterReportLines().get(0)).getCostCenter();
				}
				else {
					ArrayList costCenterReports = invoiceLine.getAllCostCenterReportLines();
					if (costCenterReports != null && costCenterReports.size() > 0){
						for (Iterator it = costCenterReports.iterator(); it.hasNext(); ){
							CostCenterReport costLine = (CostCenterReport)it.next();
							// Only report lines of this distribution point's cost center are
							// added. Under method 4, a line counts only if the last date of its
							// week is on or before the underuse end.
							if (costLine.getCostCenter().getID() == firstCostCenter.getID()){
								if (underUseMethod == 4) {
									Date dateCostCenterReport = ABSUtil.getLastWeekDate(costLine.getYear(), costLine.getWeek());
									if (ABSUtil.compareSQLDates(endUnderUse, dateCostCenterReport) >= 0)
										billQty += costLine.getQuantity();
								}
								else
									billQty += costLine.getQuantity();
								
							}
						}	
					}
				}
			}
			// The fallback comes after billing, so the default cost center is used for wash lookup
			// and entries when a point has none.
			if (firstCostCenter == null)
				firstCostCenter = defaultCostCenter;
			showDebugMessage(proxyPL, logProcessing, 4, "Bill quantity for WASH on this invoice=" + billQty);
			if (underUseMethod == 4) {
				// Under method 4, wash already billed on other invoices within the underuse period
				// also counts against the minimum.
				billQty += pdInvoiceHeader.getWashBilledQuantity(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),  (plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID()), startUnderUse , endUnderUse, firstCostCenter.getID(), (underUseMethod == 4));
				showDebugMessage(proxyPL, logProcessing, 4, "Total bill quantity for WASH in underuse period=" + billQty);
			}
			// Under method 4, billQty is clamped at 0 so that a negative wash total never raises
			// the underuse quantity above the minimum.
			if (underUseMethod == 4 && billQty < 0)
				billQty = 0;
			
			// The quantity still to charge is the minimum less what was billed. For example, a
			// minimum of 100 with 70 billed leaves 30.
			quantity -= billQty;
			boolean createZeroAmountLine = false;
			// Under method 4 a line is created even when nothing is owed, with quantity 0. A price
			// of -999 is reset to 0 so the zero line carries no negative price.
			if (underUseMethod == 4 && quantity <= 0){
					createZeroAmountLine = true;
					quantity = 0;
					if (price == -999.0)
						price = 0;
			}
			
			if (quantity > 0 || createZeroAmountLine) {
				// With method 4 and a customer whose split setting is not 2, the first
				// distribution point that gets a line creates invLine. Each later point only adds
				// or updates its cost center entries on that same line.
				if ( underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 && invLine != null){
					costCenterReportLines = invLine.getAllCostCenterReportLines();
					costCenterInvoiceLines = invLine.getAllCostCenterInvoiceLines();
					
					int priceFactor = 1;
					if (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getPriceFactor() > 0)
						priceFactor = plpc.getFinishingMethod().getPriceFactor();
					
					double notRoundAmount=0;
					if (price != -999.0)
						notRoundAmount = (double)quantity * (price / priceFactor) * (100 - discount) / 100.0;
					insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, quantity, ABSUtil.round( notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), invLine.getDeliveredQty(), false);
				}else {
					invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 0, (underUseMethod == 3) ? plpc.getInventoryInCirc() : 0, plpc.getProcessBU_ID(), plpc);
					costCenterReportLines = new ArrayList();
					costCenterInvoiceLines = new ArrayList();
					
					insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, quantity, invLine.getAmount());
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, invLine.getAmount(), invLine.getDeliveredQty(), false);
				}
				invLine.setInvoiceLineSubType(6L);
				// The minimum quantity stored is the full contractual minimum before subtraction.
				// For example, a minimum of 50 with 30 billed leaves 20 on the line and stores 50.
				invLine.setMinQuantity(quantity+billQty);
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				
				
				if (underUseMethod == 4){
					// The extra info window covers at most the five weeks before the underuse end
					// and never starts before the invoice start.
					Date startDateForILA = ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ABSUtil.getDatePlusWeeks(endUnderUse, -5))  < 0 ?  ABSUtil.getDatePlusWeeks(endUnderUse, -5) : invoiceHeader.getStartDate();
					ArrayList costReportExtraInfoLines = invLine.getAllCostReportExtraInfoLines();
					if (costReportExtraInfoLines == null)
						costReportExtraInfoLines = new ArrayList();
					if (plpc.getInventoryBillingType() ==  1) {
						ArrayList sqItemForLast5Weeks = pdSQItemInCirculation.getAllRealQtyInCirculationPerPLPC(trans, plpc, startDateForILA, endUnderUse,  dp.getID());
						if (sqItemForLast5Weeks != null) {
							sqItemForLast5Weeks = (ArrayList)sqItemForLast5Weeks.get(1);
							int yearweek=0;
							CostReportExtraInfo crei = null;
							for( Iterator it = sqItemForLast5Weeks.iterator(); it.hasNext();){
								SQItemInCirculation sqItem = (SQItemInCirculation)it.next();
								// Rows arrive grouped by year-week. A new entry starts at each
								// change of week, and only the last entry is added to the list
								// after the loop.
								if (yearweek==0 || yearweek!=sqItem.getYearWeek() ){
									yearweek=sqItem.getYearWeek();
									//first quantity create a new costreportextrainfo
									crei = new CostReportExtraInfo(firstCostCenter.getID());
									crei.setInvoiceLine(invLine);
									// A year-week is encoded as year * 100 + week. For example,
									// 202312 splits into year 2023 and week 12.
									crei.setYear(sqItem.getYearWeek() / 100);
									crei.setWeek(sqItem.getYearWeek() %100);
									crei.setStandardQuantity(sqItem.getBeyondLifeTimeCirc()+sqItem.getQtyRentedPerPiece());
								}else {
									//other quantity add to current costreportextrainfo
									crei.setStandardQuantity(crei.getStandardQuantity() + sqItem.getQtyRentedPerPiece()+sqItem.getBeyondLifeTimeCirc());
								}
							}
							if (crei != null)
								costReportExtraInfoLines.add(crei);
							invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
						}
					}else {
						int i = 1;
						ArrayList rentQtyPerYearWeekKeySet =new ArrayList(rentQtyPerYearWeek.keySet());
						Collections.sort(rentQtyPerYearWeekKeySet);
						Collections.reverse(rentQtyPerYearWeekKeySet);
						Iterator itRQAPerYearWeek = rentQtyPerYearWeekKeySet.iterator();
						// Keys are walked newest first, and at most five new entries are added.
						// Counter i grows only when an entry is created, not when one is merged.
						while (itRQAPerYearWeek.hasNext() && i<6) {
							Long yearWeek = (Long) itRQAPerYearWeek.next();
							// Both bounds compare the key against the lower limit. A key passes
							// when it is at or after the start year-week and at or after the end
							// year-week, so only keys from the end week onward are kept.
							if (Long.parseLong(ABSUtil.getYYWK(startDateForILA)) <=yearWeek && yearWeek >=Long.parseLong(ABSUtil.getYYWK(endUnderUse)) ) {
								boolean alreadyExists = false;
								for( int idx = 0; idx<costReportExtraInfoLines.size();idx++ ) {
									CostReportExtraInfo creiOld = (CostReportExtraInfo)costReportExtraInfoLines.get(idx);
									if (creiOld.getID()==firstCostCenter.getID() &&   creiOld.getYear()==(int)(yearWeek / 100) && creiOld.getWeek() == (int)(yearWeek % 100)) {
										creiOld.setStandardQuantity(creiOld.getStandardQuantity()+((Long) rentQtyPerYearWeek.get(yearWeek)).longValue());
										alreadyExists=true;
									}
								}
								if (!alreadyExists) {
									CostReportExtraInfo crei = new CostReportExtraInfo(firstCostCenter.getID());
									crei.setInvoiceLine(invLine);
									crei.setYear((int)(yearWeek / 100));
									crei.setWeek((int)(yearWeek % 100));
									crei.setStandardQuantity(((Long) rentQtyPerYearWeek.get(yearWeek)).longValue());
									i++;
									costReportExtraInfoLines.add(crei);
								}
							}
						}
						invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
					}
				}
			}// end create underuseline
			
		}//end distributionPoints
		// This runs only after the loop, for the shared method 4 line. It recomputes the amount
		// and billed quantity of that line from the cost center entries of all distribution points
		// together.
		if (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 && invLine != null){
			processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());		
			invLine.setAmount(getTotalAmountCostCenterInvoiceLine(costCenterInvoiceLines));
			invLine.setBilledQty(getTotalQuantityCostCenterReport(costCenterReportLines));
			
		}
	}

	/**
	 * Builds one underuse invoice line for the plpc. Per distribution point it bills, per
	 * year-week, the minimum quantity (rental quantity times minimum turn around percent) minus
	 * what was delivered or wash billed. All cost centers share the single line created on the
	 * first billed week.
	 */
	protected void createUNDERUSELinePerWeekUnderuse4(ProxyCallbackProgressListener proxyPL, 
											ScheduledProcessLogFile logProcessing,											
						                            Transaction trans, InvoiceHeader invoiceHeader, 
						                            ProductListPerCustomer plpc,
						                            java.sql.Date startUnderUse, java.sql.Date endUnderUse,
						                            int fromIndex, int toIndex,	
						                            CostCenter defaultCostCenter, int underUseMethod) throws ServerArchipelException
    {
        showDebugMessage(proxyPL, logProcessing, 3, "Create UNDERUSE Line");
        InvoiceLineProduct invLine;
        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);
        // A zero minimum turn around would give a zero minimum for every week, so nothing is
        // billed and no line is made.
        if (plpc.getMinimumTurnAround() == 0)
        {
        	showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
        	return;
        }
        ArrayList distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(),-1, -1, -1, -1,-1, -1, -1, -1);
        // Without active distribution points, one unsaved point carrying the default cost center
        // is used, so the whole quantity lands on that cost center.
        if (distributionPoints == null || distributionPoints.size()<1) // get default cost center
        {
        	distributionPoints = new ArrayList();
        	DistributionPoint ds = new DistributionPoint();
        	ds.setCostCenter(defaultCostCenter);
        	distributionPoints.add(ds);
        }
        // If the end does not fall on the last day of the invoice end date's week, it is reset to
        // the day before the invoice end date.
        if (ABSUtil.compareSQLDates(endUnderUse, ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()))!=0) // something wrong with input for the end date!!!
        															endUnderUse = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(),1);
    	invLine = null;
	    ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();	    	
		Hashtable rentQtyPerYearWeek = null;	
		Hashtable rentQtyPerYearWeekForILA = new Hashtable();
        Iterator distPointIt = distributionPoints.iterator();
        while (distPointIt.hasNext())
        {
        	Hashtable delQtysPerYearWeek = new Hashtable();
	        DistributionPoint dp = (DistributionPoint)distPointIt.next();        
	        CostCenter firstCostCenter = dp.getCostCenter();
	        if (plpc.getInventoryBillingType() == 1) // scanning type of invoicing
	        {
	        	// calculate the in circ quantity for the current costCenter
	        	ArrayList sqItems = pdSQItemInCirculation.getAllRealQtyInCirculationPerPLPC(trans,plpc,invoiceHeader.getStartDate(),endUnderUse,firstCostCenter.getID());
	        	// Index 1 of the returned list holds the items. A cost center without items is
	        	// skipped, not the whole line.
	        	if (sqItems == null || (ArrayList)sqItems.get(1) == null)
	        	{
	        		showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no SQ item in circulation found in period: " + invoiceHeader.getStartDate() + "," + endUnderUse + " for CostCenterID " + firstCostCenter.getID());
	        		continue;
	        	}
	        	sqItems = (ArrayList)sqItems.get(1);
	        	rentQtyPerYearWeek = new Hashtable(); // calculate the rental quantities grouped per yearweek
			    Iterator it = sqItems.iterator();
		        while (it.hasNext()) 
		        {
	        		SQItemInCirculation sqItem = (SQItemInCirculation)it.next();         
	        		long yearWeek = sqItem.getYearWeek();
	        		if (rentQtyPerYearWeek.containsKey(yearWeek))
	        		{
	        			rentQtyPerYearWeek.put(yearWeek, (Long)rentQtyPerYearWeek.get(yearWeek) + sqItem.getBeyondLifeTimeCirc() + sqItem.getQtyRentedPerPiece());
	        		}
	        		else
							rentQtyPerYearWeek.put(yearWeek, sqItem.getBeyondLifeTimeCirc() + sqItem.getQtyRentedPerPiece());
		        }	        		
	        }									
	        else // delivery list  type of invoicing
	        {
	            ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans,plpc.getID(), 
	    	 			invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false, invoiceInactiveCPLProducts); 
	            if (standardDeliveryLines == null || standardDeliveryLines.size() == 0)
	            {
	            	showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; No CPL lines active");
	            	// This returns rather than continues, so no later distribution point is
	            	// processed and the final totals below are not set.
	            	return ;
	            }
	    		rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(trans, 
			                       invoiceHeader.getCustomer().getID(),
								   plpc.getProduct().getID(),
								   plpc.getSizeDefinition().getID(),
								   plpc.getFinishingMethod().getID(),				
						 		   invoiceHeader.getStartDate(),
						 		   endUnderUse,							   			 
								   dp.getID(), true,false,false,standardDeliveryLines);
	    		if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size()<=0)
	    		{
	            	showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + "," + endUnderUse + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices()!=2 ? (" for CostCenterID " + firstCostCenter.getID()) : ""));	    			
	    			continue;
	    		}
	        }	        
	        // Copied before the minimum turn around overwrites the values, so the extra info lines
	        // get the raw rental quantity. A later cost center with the same year-week overwrites
	        // the earlier one's value here.
	        rentQtyPerYearWeekForILA.putAll(rentQtyPerYearWeek);
	        Iterator it = rentQtyPerYearWeek.keySet().iterator();
	        while (it.hasNext()) // apply minimum turn around		       
	        {
	        	Long yearWeek = (Long)it.next();
	        	// Example: rental 37 and turn around 80 give 37 * 80 / 100 = 29.6, rounded up to
	        	// 30.
	        	double minQty = 1.0 * (Long)rentQtyPerYearWeek.get(yearWeek) * plpc.getMinimumTurnAround();
	        	minQty = minQty/100;
	        	long minQtyPerWeek = ABSUtil.roundUp(minQty); 
	        	showDebugMessage(proxyPL, logProcessing, 4, "Min Turn Around=" + plpc.getMinimumTurnAround() + " applied on rentQty=" + 
	        			 rentQtyPerYearWeek.get(yearWeek) + " per yearWeek=" + yearWeek + " for CostCenterID=" + firstCostCenter.getID() + "; Min quantity=" + minQty);
	        	// Only values of existing keys are replaced, so iterating the key set meanwhile is
	        	// allowed.
	        	rentQtyPerYearWeek.put(yearWeek, minQtyPerWeek);
	        }
    		for (int i = fromIndex; i<=toIndex; i++) // get delivered quantities for given cost center per week
    		{
    			InvoiceLine invoiceLine = (InvoiceLine)invoiceHeader.getInvoiceLines().get(i);
    			ArrayList costCenterReports = invoiceLine.getAllCostCenterReportLines();
    			if (costCenterReports == null || costCenterReports.size()<=0) continue;
    			
    			Iterator it2 = costCenterReports.iterator();
    			while (it2.hasNext())
    			{
    				CostCenterReport costLine = (CostCenterReport)it2.next();
    				// Only report lines of the current cost center count as delivered.
    				if (costLine.getCostCenter().getID()!= firstCostCenter.getID()) continue;
    				// check if current costCenterLine date > last day of week for rentQty-> if yes then skip it!!!
    				java.sql.Date dateCostCenterReport = ABSUtil.getLastWeekDate(costLine.getYear(),costLine.getWeek());
    				// Weeks ending after endUnderUse are left out, since the rental quantities
    				// stop there.
    				if (ABSUtil.compareSQLDates(endUnderUse, dateCostCenterReport)>=0)
    				{
    					// Key is year * 100 + week, e.g. week 7 of year Y gives Y07. It is split
    					// back with / 100 and % 100.
    					Long thisYearWeek = (long)((costLine.getYear()*100)+costLine.getWeek());
    					if (delQtysPerYearWeek.containsKey(thisYearWeek))
    					{
    						delQtysPerYearWeek.put(thisYearWeek, (Long)delQtysPerYearWeek.get(thisYearWeek) + ABSUtil.roundUp(costLine.getQuantity()));
    					}
    					else
    							delQtysPerYearWeek.put(thisYearWeek, ABSUtil.roundUp(costLine.getQuantity()));
    				}
    			}
    		}
			// get quantities of the washbilling 
			delQtysPerYearWeek = pdInvoiceHeader.getWashBilledQuantityPerYearWeek(trans, invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID(),startUnderUse, endUnderUse,firstCostCenter.getID(),delQtysPerYearWeek);
			// subtract delivered quantities from rental quantities
			it = rentQtyPerYearWeek.keySet().iterator();
			while (it.hasNext())
	        {
	        	Long yearWeek = (Long)it.next();
	        	// Weeks with no delivered quantity, or a non-positive one, keep the full minimum
	        	// quantity.
	        	if (delQtysPerYearWeek.containsKey(yearWeek) && (Long)delQtysPerYearWeek.get(yearWeek) >0)
	        			rentQtyPerYearWeek.put(yearWeek, ((Long)rentQtyPerYearWeek.get(yearWeek) - (Long)delQtysPerYearWeek.get(yearWeek)));
	        	double quantity = (Long)rentQtyPerYearWeek.get(yearWeek);
	        	// Delivery above the minimum is not credited; the week bills 0. The -999 price
	        	// marker becomes 0 only here, and it stays 0 for every later week and cost center.
	        	if (quantity<0)
	        	{
	        		quantity = 0;
	        		if (price == -999) price = 0;
	        	}
	        	if (invLine!=null) // invoice line product already created
                {
	        		costCenterReportLines = invLine.getAllCostCenterReportLines();
                    costCenterInvoiceLines = invLine.getAllCostCenterInvoiceLines();
                    int priceFactor = 1;
                    // A finishing method price factor of 0 or less counts as 1.
                    if (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getPriceFactor() > 0) priceFactor = plpc.getFinishingMethod().getPriceFactor(); 
                    double notRoundAmount = 0;
	                // Example: quantity 10, price 5, factor 2, discount 20 give 10 * 2.5 * 80 /
	                // 100 = 20. With price still -999 the amount stays 0.
	                if (price != -999) notRoundAmount = quantity * (price/priceFactor) * (100-discount)/100;
                    insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, (int)(yearWeek/100), (int)(yearWeek % 100), quantity,ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()),invLine.getDeliveredQty(), false);
	        	}
	        	else
	        	{
	                // The line is created on the first billed week only. Its own amount is then
	                // used for that week's cost center entries, instead of the formula above.
	                invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
	                       invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
	                       				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, 
	                       				quantity, 0, 0, plpc.getProcessBU_ID(),plpc);
	                
	                costCenterReportLines = new ArrayList();
                    costCenterInvoiceLines = new ArrayList();
	                insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, (int)(yearWeek/100), (int)(yearWeek % 100), quantity,invLine.getAmount());
	                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity,invLine.getAmount(),invLine.getDeliveredQty(), false);
	                
	                
	                // Subtype 6 marks this line as an underuse line.
	                invLine.setInvoiceLineSubType(6L);
	                invLine.setAllCostCenterReportLines(costCenterReportLines);
	                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
	        	}	 
	        	showDebugMessage(proxyPL, logProcessing, 4,	"Underuse qty=" + (Long)rentQtyPerYearWeek.get(yearWeek) + " per yearWeek=" + yearWeek + " for CostCenterID=" + firstCostCenter.getID());        	
	        }
	        if (invLine!=null) 	
	        {
	        	// store extra cost center info line
	        	ArrayList costReportExtraInfoLines = invLine.getAllCostReportExtraInfoLines();
	        	boolean existsAlreadyCostCenterExtraInfo = false;
	        	if (costReportExtraInfoLines == null) costReportExtraInfoLines = new ArrayList();
	        	else
	        		existsAlreadyCostCenterExtraInfo = true;
	        	// The extra info window starts at most 5 weeks before endUnderUse, or at the
	        	// invoice start if that is later.
	        	Date startDateForILA = (ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ABSUtil.getDatePlusWeeks(endUnderUse, -5)) < 0 ? ABSUtil.getDatePlusWeeks(endUnderUse, -5) : invoiceHeader.getStartDate());
	        	int i = 1;
	        	ArrayList rentQtyPerYearWeekKeySet = new ArrayList(rentQtyPerYearWeekForILA.keySet()); 
	        	Collections.sort(rentQtyPerYearWeekKeySet); 
	        	Collections.reverse(rentQtyPerYearWeekKeySet); 
	        	Iterator itRentQtyYearWeek = rentQtyPerYearWeekKeySet.iterator();
	        	// Weeks are taken newest first. The counter rises only when a new entry is added,
	        	// so at most 5 new entries are made per call.
	        	while (itRentQtyYearWeek.hasNext() && i<6)
	        	{
	        		Long yearWeek = (Long)itRentQtyYearWeek.next();	        		
	        		// Weeks outside the window are skipped, compared as YYWK numbers.
	        		if (Long.parseLong(ABSUtil.getYYWK(startDateForILA)) > yearWeek || yearWeek > Long.parseLong(ABSUtil.getYYWK(endUnderUse))) //YYWK
	        			continue;
	        		// Once the line already has extra info, matching entries are only added to and
	        		// no new weeks are created. Weeks with no match are dropped.
	        		if (existsAlreadyCostCenterExtraInfo)
	        		{	        			
	        			for (int idx=0; idx<costReportExtraInfoLines.size(); idx++)
	        			{   
	        				CostReportExtraInfo creiOld = (CostReportExtraInfo)costReportExtraInfoLines.get(idx);
	        				// Matching is on the entry ID against the cost center ID, plus year
	        				// and week.
	        				if (creiOld.getID() == firstCostCenter.getID() && creiOld.getYear()==(int)(yearWeek/100) && creiOld.getWeek()==(int)(yearWeek % 100))
	        				{
	        					creiOld.setStandardQuantity(creiOld.getStandardQuantity()+(Long)rentQtyPerYearWeekForILA.get(yearWeek));
	        				}	        				
	        			}
	        			continue;
	        		}        			
 	        		CostReportExtraInfo crei = new CostReportExtraInfo(firstCostCenter.getID());
	        		crei.setInvoiceLine(invLine);
	        		crei.setYear((int)(yearWeek/100));
	        		crei.setWeek((int)(yearWeek % 100));
	        		crei.setStandardQuantity((Long)rentQtyPerYearWeekForILA.get(yearWeek));
	        		i++; // next week
	        		costReportExtraInfoLines.add(crei);
	        	}
	        	invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
	        }
        }
		if (invLine!=null)
	    {
		    // The totals come from the cost center lists last read from or stored on the line, so
		    // the line's amount and quantity equal the sum over all its cost centers.
		    invLine.setAmount(getTotalAmountCostCenterInvoiceLine(costCenterInvoiceLines)); // invoiceLine total quantity must match with costCenter total Qty
		    invLine.setBilledQty(getTotalQuantityCostCenterReport(costCenterReportLines));
	    }
    }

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
    }

//createUNDERUSELinePerWeek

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
    }

//createSALESInvoiceLines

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

	/**
	 * Adds one transport-cost line per packing note returned for the given sales lines and period,
	 * unless the order is worth more than its delivery term allows.
	 */
	protected void createSALESOrderPostageTransportCostInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList salesAndCreditNotesLines, Date startDate, Date endDate)
	throws ServerArchipelException {

		this.showDebugMessage(proxyPL, logProcessing, 2, "Create SALES ORDER TRANSPORT COST LINE ");

		// Null or empty input adds no lines and makes no database call.
		if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() == 0) {
			this.showDebugMessage(proxyPL, logProcessing, 2, "No postage/transport costs found to be charged ");
			return;
		}

		double mTransportCost = 0D;
		double mChargeTransportCost = 0D;
		double mWeight = 0D;
		double mUnitPrice = 0D;

		double mNetSalesOrderAmount = 0D;
		DeliveryTerm mDeliveryTerm = null;
		double mMaxNetOrderValue = 0D;

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList workOrdersID = new ArrayList();
		ArrayList workOrders = new ArrayList();
		ArrayList packingNotes = new ArrayList();
		PackingNote pn;
		WorkOrder wo;

		WorkOrderLine wol;
		Iterator it = salesAndCreditNotesLines.iterator();
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			// Collect each work order once, both as an ID for the packing note query and as an
			// object that getWO can resolve packing notes against.
			if (!workOrdersID.contains(wol.getWorkOrder().getID())) workOrdersID.add(new Long(wol.getWorkOrder().getID()));
			if (!workOrders.contains(wol.getWorkOrder())) workOrders.add(wol.getWorkOrder());
		}

		packingNotes = this.pdPackingNote.getPackingNotesForTransportCost(trans, workOrdersID, startDate, endDate);
		it = packingNotes.iterator();
		while (it.hasNext()) {
			pn = (PackingNote) it.next();
			wo = pn.getSalesNote();
			// Swap the packing note's sales note for the instance collected above, so the order's
			// own fields are read from the invoiced lines.
			wo = getWO(workOrders, wo.getID());

			mWeight = this.garmentService.getSalesOrderLinesWeight(trans, wo.getID());
			// A stored transport cost of -999 marks the order as having no cost of its own, so it
			// is fetched from the sales order instead.
			if (wo.getTransportCosts() != -999D) 
				mTransportCost = wo.getTransportCosts();
			else
				mTransportCost = this.garmentService.getSalesOrderTransportCosts(trans, wo.getID(), -1);

			mUnitPrice = this.garmentService.getSalesOrderDeliveryTermUnitPrice(trans, wo.getID(), mWeight, new Date(System.currentTimeMillis()));

			double salesOrderLinesTotalAmount = this.garmentService.getSalesOrderLinesTotalAmount(trans, wo.getID());
			double salesOrderLinesTotalDiscount = this.garmentService.getSalesOrderLinesTotalDiscount(trans, wo.getID());
			double salesOrderLinesEmblemTotalAmount = this.garmentService.getSalesOrderLinesEmblemTotalAmount(trans, wo.getID());
			double salesOrderLinesEmblemTotalDiscount = this.garmentService.getSalesOrderLinesEmblemTotalDiscount(trans, wo.getID(), -1);
			// Net order value, for example: lines 200 minus discount 20, plus emblems 50 minus
			// emblem discount 10, gives 220. A 10% order discount takes off 22, leaving 198.
			// Adding transport 15 gives 213.
			double subTotal1 = salesOrderLinesTotalAmount - salesOrderLinesTotalDiscount + salesOrderLinesEmblemTotalAmount
			- salesOrderLinesEmblemTotalDiscount;
			double mGeneralOrderDiscount = subTotal1 * wo.getDiscountPercentage() / 100D;
			double subTotal2 = subTotal1 - mGeneralOrderDiscount;

			mNetSalesOrderAmount = subTotal2 + mTransportCost;

			// A delivery term with ID 0 counts as absent, so it is neither loaded nor used for the
			// limit.
			if (wo.getDeliveryTerms() != null && wo.getDeliveryTerms().getID() != 0) {
				mDeliveryTerm = wo.getDeliveryTerms();
				this.pdDeliveryTerm.load(trans, mDeliveryTerm);
				mMaxNetOrderValue = mDeliveryTerm.getMaxNetOrderValue();
			}

			// Transport is free only when the net value is strictly above the limit. With a limit
			// of 250 and a net value of 213, the 15 is charged. At exactly 250 it is still
			// charged.
			if (mNetSalesOrderAmount > mMaxNetOrderValue) {
				mChargeTransportCost = 0D;
			} else {
				mChargeTransportCost = mTransportCost;
			}

			this.showDebugMessage(proxyPL, logProcessing, 2, "Process PackingNote= " + pn.getNoteNumber() + ", SalesNote= " + wo.getWorkOrderNumber());
			this.showDebugMessage(proxyPL, logProcessing, 4, "DeliveryTerm= " + (mDeliveryTerm != null ? mDeliveryTerm.getCode() : "") + ", MaxNetOrderValue= "
					+ mMaxNetOrderValue + ", OrderWeight= " + mWeight + ", PrintDate= " + wo.getRequestDate() + ", UnitPrice= " + mUnitPrice
					+ ", NetSalesOrderAmount= " + mNetSalesOrderAmount + ", CalculatedTransportCosts= " + mChargeTransportCost);

			if (mNetSalesOrderAmount > mMaxNetOrderValue) {
				this.showDebugMessage(proxyPL, logProcessing, 2, "No postage/transport costs may be charged because the total order value exceeds the maximum amount as defined for the delivery term");
			}

			// A zero or negative transport cost adds no invoice line and no cost center entries.
			if (mChargeTransportCost > 0) {
				InvoiceLine invLine = this.createVariousInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[16], invoiceHeader, mDeliveryTerm != null ? mDeliveryTerm.getCode()
						: "", mDeliveryTerm != null && mDeliveryTerm.getDescription(this.session.getCurrentLanguage()) != null ? mDeliveryTerm.getDescription(this.session.getCurrentLanguage()).getDescription() : "", mWeight, 0D, 0D, obvatia.util.ABSUtil.round(mChargeTransportCost,
								invoiceHeader.getCurrency().getInvoiceAmountDecimals()), mUnitPrice, invoiceHeader.getInvoiceBusinessUnit().getID(), "");

				this.insertOrUpdateCostCenterReport(costCenterReportLines, wo.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()), ABSUtil.getWeekNumber(pn.getDeliveryDate()),
						mWeight, mChargeTransportCost);
				this.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, wo.getDistributionPoint().getCostCenter(), mWeight, mChargeTransportCost);

				// Subtype 2 must be set before the tax lookup below, because the lookup key "16*2"
				// is line type 16 with subtype 2.
				invLine.setInvoiceLineSubType(2L);
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				invLine.setRemark("Sales Order# " + wo.getWorkOrderNumber() + ", first delivery via Delivery Note# " + pn.getNoteNumber());

				TaxGroup taxGroup = null;
				TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID());
				Hashtable taxGroupPerInvoiceLineSubtype = this.pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID());

				// look up a tax group for this invoice line type and subtype
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					String key = "16*2";
					taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
				}
				// When no tax group is set for the type and subtype, fall back to the group for
				// line type 16.
				if (taxGroup == null)
					taxGroup = taxGroups[16];
				invLine.setTaxGroup(taxGroup);

			}

		} //while (it.hasNext()) {

	}

	/**
	 * Adds negative discount lines for sales orders that have a general discount percentage, using
	 * the packing note lines delivered in the period.
	 */
	protected void createSALESOrderDiscountInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList salesAndCreditNotesLines, Date startDate, Date endDate, ArrayList deliveryNotesIDs)
	throws ServerArchipelException {

		this.showDebugMessage(proxyPL, logProcessing, 2, "Create GENERAL SALES ORDER DISCOUNT LINE ");
		if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() == 0) {
			this.showDebugMessage(proxyPL, logProcessing, 2, "No general sales order discount found to be granted ");
			return;
		}

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();

		boolean buChanged = false;
		boolean productChanged = false;
		boolean percentageChanged = false;
		boolean costCenterChanged = false;
		boolean deliveryDayChanged = false;

		long prevBU_id = -1;
		long prevProd_id = -1;
		long prevCostCenter_id = -1;
		double prevPercentage = 0;
		double discount = 0D;
		int prevWeek = 0;
		int prevYear = 0;
		String descr = null;

		ArrayList workOrders = new ArrayList();
		ArrayList packingNoteLines = new ArrayList();

		PackingNoteLine pnl;
		WorkOrderLine wol;
		long woID;

		// collect the sales orders that have a general discount percentage
		// add sales notes to array that is used in query for packing note lines
		Iterator it = salesAndCreditNotesLines.iterator();
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			woID = wol.getWorkOrder().getID();
			// Orders without a positive discount percentage are left out, so they never reach the
			// packing note line query.
			if (!workOrders.contains(woID) && wol.getWorkOrder().getDiscountPercentage() > 0)
				workOrders.add(new Long(woID));
		}

		// retrieve packing note lines for sales orders that contain a discount
		if (workOrders != null && workOrders.size() > 0)
			packingNoteLines = this.pdPackingNoteLine.getPackingNoteLinesForSalesOrderDiscount(trans, workOrders, startDate, endDate, deliveryNotesIDs);

		// No qualifying orders, or no delivered lines for them, means no discount lines.
		if (packingNoteLines == null || packingNoteLines.size() == 0) {
			this.showDebugMessage(proxyPL, logProcessing, 2, "No general sales order discount found to be generated");
			return;
		}

		// calculate and display generated discount amounts per discount/promotion percentage and product
		it = packingNoteLines.iterator();
		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();
			// The product must be loaded before its code and descriptions are read below.
			this.loadProductFromList(trans, pnl.getProduct());

			buChanged = pnl.getPackingNote().getProcessBU().getID() == prevBU_id;
			productChanged = pnl.getProduct().getID() == prevProd_id;
			percentageChanged = pnl.getTaxPercentage() == prevPercentage;
			costCenterChanged = pnl.getPackingNote().getDistributionPoint().getCostCenter().getID() == prevCostCenter_id;
			// Week and year are compared together, so the same week number in another year counts
			// as a different delivery period.
			deliveryDayChanged = (ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate()) != prevWeek ? true : (prevYear != ABSUtil.getYearNumber(pnl.getPackingNote().getDeliveryDate()) ? true : false));

			// Discount is the line amount times its percentage, for example 120 at 5% gives 6. It
			// is rounded to the currency decimals here, and booked as -6 at invoice amount
			// decimals.
			discount = obvatia.util.ABSUtil.round(pnl.getAmount() * (pnl.getTaxPercentage() / 100), invoiceHeader.getCurrency().getDecimals());

			if (buChanged || productChanged || percentageChanged || costCenterChanged || deliveryDayChanged) {
				// Each new line starts with fresh cost center lists, so entries are not shared
				// with earlier lines.
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();

				this.showDebugMessage(proxyPL, logProcessing, 2, "Process Discount Percentage=" + pnl.getTaxPercentage() + ", Product=" + pnl.getProduct().getCode() + ", Amount=" + pnl.getAmount()
						+ ", Discount=" + discount);

				// create an invoice line only when the discount amount is greater than 0
				if (discount > 0D) {
					// Use the customer's language first and the plant language second. If neither
					// has a description, descr stays null.
					descr = null;
					DescriptionObject dObj = pnl.getProduct().getDescription(invoiceHeader.getCustomer().getLanguage());
					if (dObj == null)
						dObj = pnl.getProduct().getDescription(this.plantLanguage);

					if (dObj != null) {
						descr = dObj.getDescription();
					}

					InvoiceLine invLine = this.createVariousInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[5], invoiceHeader, pnl.getProduct().getCode(), descr, 0D,
							pnl.getAmount(), pnl.getTaxPercentage(), obvatia.util.ABSUtil.round(-discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), pnl.getPackingNote()
									.getProcessBU().getID());
					// A turnover group defined for subtype 5 takes precedence over the default
					// group for line type 5.
					TurnoverGroup tg = this.pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(trans, 5L, 5);
					if (tg != null)
						invLine.setTurnoverGroup(tg);
					else
						invLine.setTurnoverGroup(turnoverGroups[5]);

					invLine.setAmountPerCustomerTurnoverGroupAndBU(
							this.pdCustomerProductTogDef.getCustomerProductTogForInvoiceLine(trans, invoiceHeader.getCustomer().getID(), pnl.getProduct().getID(), invLine.getInvoiceLineType()
									.getID(), invLine.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals(), invLine.getInvoiceLineSubType(), invLine
									.getAllInvoiceLineActivities(), invLine));
					// When no customer-specific split is returned, book the whole amount on a
					// single key of the form "turnoverGroupID||buID". The processing business unit
					// is used if present, otherwise the session's business unit.
					if (invLine.getAmountPerCustomerTurnoverGroupAndBU() == null && invLine.getTurnoverGroup() != null) {
						long buID = -1;
						if (invLine.getProcessingBusinessUnit() != null)
							buID = invLine.getProcessingBusinessUnit().getID();
						else
							buID = this.session.getCurrentBusinessUnit().getID();
						
						HashMap map = new HashMap(1);
						map.put(invLine.getTurnoverGroup().getID() + "||" + buID, new Double(invLine.getAmount()));
						invLine.setAmountPerCustomerTurnoverGroupAndBU(map);
					}

					if (costCenterChanged || deliveryDayChanged)
						this.insertOrUpdateCostCenterReport(costCenterReportLines, pnl.getPackingNote().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(pnl.getPackingNote().getDeliveryDate()),
								ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate()), 0D, obvatia.util.ABSUtil.round(-discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

					if (costCenterChanged || deliveryDayChanged)
						this.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, pnl.getPackingNote().getDistributionPoint().getCostCenter(), 0D, obvatia.util.ABSUtil.round(-discount, invoiceHeader
								.getCurrency().getInvoiceAmountDecimals()));

					// Subtype 5 is set before the tax lookup so that the "5*5" key and the
					// customer-specific tax type match this line.
					invLine.setInvoiceLineSubType(5L);

					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

					TaxGroup taxGroup = null;
					// see if a specific tax group applies
					int taxxType = getTaxTypeForCustomerSpecificTax(invLine.getInvoiceLineType().getID(), invLine.getInvoiceLineSubType());
					// A product- and customer-specific tax group wins. Only without one does the
					// generic type/subtype lookup apply.
					taxGroup = getApplicableTaxGroup(2, trans, pnl.getProduct().getID(), this.taxableCountry.getID(), invoiceHeader.getCustomer().getID(), taxxType, null);
					if (taxGroup == null) {
						TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID());
						Hashtable taxGroupPerInvoiceLineSubtype = this.pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID());

						// look up a tax group for this invoice line type and subtype
						if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
							String key = "5*5";
							taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
						}
						if (taxGroup == null)
							taxGroup = taxGroups[5];
					}
					invLine.setTaxGroup(taxGroup);

				} //if (discount > 0D) {
			} //if (buChanged || productChanged || percentageChanged || costCenterChanged || deliveryDayChanged) {

			// Remember this line's grouping values, so the next line can be compared against them.
			prevBU_id = pnl.getPackingNote().getProcessBU().getID();
			prevProd_id = pnl.getProduct().getID();
			prevPercentage = pnl.getTaxPercentage();
			prevCostCenter_id = pnl.getPackingNote().getDistributionPoint().getCostCenter().getID();
			prevWeek = ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate());
			prevYear = ABSUtil.getYearNumber(pnl.getPackingNote().getDeliveryDate());

		} //while (it.hasNext()) {
	 }

	/**
	 * create invoice lines from invoiceable sales orders.
	 *
	 */
	@SuppressWarnings("unchecked")
	protected void createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList salesAndCreditNotesLines, ArrayList salesAndCreditNotesInvoiced) throws ServerArchipelException {
		// Same as the full overload, with the flag set to false and no further arguments.
		this.createSALESInvoiceLinesFromWO(proxyPL, logProcessing, trans, invoiceHeader, salesAndCreditNotesLines,
				salesAndCreditNotesInvoiced, false, null, null);		
	}

	/**
	 * Turns each sales note or credit note work order line into one product invoice line. Emblems
	 * on those lines are gathered across all lines and billed in one pass after the loop. With
	 * forSalesOrder set, the line's garment sales history IDs are recorded as invoiced. Otherwise
	 * its work order is recorded.
	 */
	protected void createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList salesAndCreditNotesLines, ArrayList salesAndCreditNotesInvoiced, boolean forSalesOrder, ArrayList gshForSalesOrderLinesInvoiced, ArrayList gshForSalesOrderLineEmblemsInvoiced) throws ServerArchipelException {
		// Null or empty input only logs and returns, so the caller's "invoiced" lists stay
		// untouched.
		if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() == 0){
			showDebugMessage(proxyPL,logProcessing, 2, "No sales line from Sales/Credit Notes found to be created ");
			return;
		}

		// The activity lines per processing business unit are collected only when this plant
		// setting is exactly 1 or week statistics are on.
		boolean checkInternalBusinessUnit =  AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;

		showDebugMessage(proxyPL,logProcessing, 2, "PROCESS SALES AND CREDIT NOTES ");

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList(); //contains InvoiceLineActivity

		Hashtable costCenterReportLinesPerProductSizePrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerProductSizePrice = new Hashtable();

		Hashtable invoiceLineActivitiesPerProductSizePrice = new Hashtable();	 	//contains ArrayList of InvoiceLineActivity

		double billQty = 0;
		double amount = 0;
		long invoiceLineSubType = 0;
		Date salesDate = null;
		int prevWorkOrderNumber = -1;

		
		for (Iterator it = salesAndCreditNotesLines.iterator(); it.hasNext();){
			// Fresh lists on every pass, because each invoice line takes ownership of its own cost
			// center lists below.
			costCenterReportLines = new ArrayList();
			costCenterInvoiceLines = new ArrayList();
			WorkOrderLine wol = (WorkOrderLine)it.next();

			salesDate = wol.getWorkOrder().getCompletionDate();

			loadProductFromList(trans, wol.getProduct());
			loadSizeDefinitionFromList(trans, wol.getSizeDefinition());
			loadFinishingMethodFromList(trans, wol.getFinishingMethod());

			// origin 6 = sales note, origin 7 = credit note
			String supplMsg = "";
			// Every line is expected to have origin 6 or 7. Any other origin keeps the subtype and
			// quantity from the previous line.
			if (wol.getWorkOrder().getOrigin() == 6){
				invoiceLineSubType = 17;
				supplMsg = " SALES NOTE=";
				billQty = wol.getQuantityFilled();
			}
			else if (wol.getWorkOrder().getOrigin() == 7){
				invoiceLineSubType = 18;
				supplMsg = " CREDIT NOTE=";
				// Credit note quantity is negative, so the amount reduces the invoice, unless
				// hasTrade is set, where it stays positive.
				if (hasTrade){
					billQty = wol.getQuantityReturned();
				}
				else{
					billQty = -wol.getQuantityReturned();
				}
			}

			// The header is logged once per work order, which assumes lines of the same work order
			// arrive next to each other.
			if (prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()){
				showDebugMessage(proxyPL,logProcessing, 3, "PROCESS " + supplMsg+ wol.getWorkOrder().getWorkOrderNumber() + ", Sales Date="+salesDate);
			}

			ProductListPerCustomer plpc = null;				
			try{
				updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
				fillPGDescription(trans, invoiceHeader.getCustomer(), wol.getProduct().getProductGroup());
				// Any failure in the description or customer product lookup is swallowed. plpc
				// then stays null, so the price factor falls back to 1 and no custom code or
				// description is used.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
			}
			catch(Exception e){
			}			
			// The price factor is forced to 1 after the lookup, so the work order's finishing
			// method never scales the note price.
			wol.getFinishingMethod().setPriceFactor(1);

			//Sales and credit notes are billed at the net sales price (discount applied); -999 marks a missing price
			prevWorkOrderNumber = (int)wol.getWorkOrder().getWorkOrderNumber();
	
			double netSalesPrice = -999;
			if (wol.getWorkOrder().getOrigin() == 6 || wol.getWorkOrder().getOrigin() == 7){
				// Example: sales price 12.50 with discount 20 gives 12.50 * 0.80 = 10.00, rounded
				// to the currency's price decimals.
				netSalesPrice = ABSUtil.round(wol.getSalesPrice() * ((100.0 - wol.getDiscount())/100.0), invoiceHeader.getCurrency().getDecimals());                                 
			}

			showDebugMessage(proxyPL,logProcessing, 4, "Product="+wol.getProduct().getCode()+", SizeDef="+wol.getSizeDefinition().getCode()+", FinMeth="+wol.getFinishingMethod().getCode() +", BilledQty="+billQty +", SalesPrice="+(wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice));

			if (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7){
				amount = billQty * wol.getSalesPrice();
			}
			else{
				amount = billQty * netSalesPrice;
			}
			// The amount is rounded to invoice amount decimals before it feeds the cost center
			// lists, so both lists and the line carry the same rounded value.
			amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());            

			insertOrUpdateCostCenterReport(costCenterReportLines, wol.getWorkOrder().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), billQty, amount);
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, wol.getWorkOrder().getDistributionPoint().getCostCenter(), billQty, amount);

			if (checkInternalBusinessUnit || hasWeekStatistics){
				insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, wol.getWorkOrder().getBusinessUnit(),null, ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), billQty, amount);
			}

			// billQty is replaced by the total that processCostCenterReport returns. It runs with
			// two extra decimals beyond the invoice amount precision.
			billQty = processCostCenterReport(costCenterReportLines, (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice), 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc != null? plpc.getFinishingMethod().getPriceFactor():1);

			double notRoundedAmount = 0;								
			// When the price is the -999 marker, notRoundedAmount stays 0 rather than being
			// computed from the marker.
			if ((wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice) != -999){
				//Calculate not rounded amount
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice), 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc != null? plpc.getFinishingMethod().getPriceFactor():1);
			}

			// The integer quantity is a truncating cast, for example 2.7 becomes 2 and -2.7
			// becomes -2.
			InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5],
					invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(), 
					(plpc != null? plpc.getCustomCode(): null), (plpc != null? plpc.getCustomDescription(): null), 
					0, 0, (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice), 0, 
					billQty, (int) billQty, 0, notRoundedAmount, wol.getWorkOrder().getBusinessUnit().getID(), 0, "", plpc);									
			// The line amount is set to the rounded billQty * price computed above, whatever
			// createProductInvoiceLine derived.
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

			// Activities are attached only when more than one business unit is involved.
			boolean is_hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
			if (is_hasMoreBU){
				createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
			}
			invLine.setInvoiceLineSubType(invoiceLineSubType);
			
			if (!forSalesOrder){
				//Mark it as invoiced
				if (!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder())){
					salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
				}				
			}
			else{
				//Mark all the Garment Sales History as invoiced
				ArrayList<Long> arGarmentSalesHistory = wol.getGarmentSalesHistoryIDs();
				for (Iterator<Long> iterator = arGarmentSalesHistory.iterator(); iterator.hasNext();) {
					long gshID = iterator.next().longValue();
					// The sales history lists are de-duplicated by ID value, so a history ID
					// shared by several lines is recorded once.
					if (!gshForSalesOrderLinesInvoiced.contains(gshID)){
						gshForSalesOrderLinesInvoiced.add(gshID);
					}					
				}
			}

			costCenterReportLines = null;
			costCenterInvoiceLines = null;
			invoiceLineActivitiesPerProcBU = null;

			// Emblems are billed only when settingEmblemsOnSalesNote is 1. They use the parent
			// line's discount, not one of their own.
			if (settingEmblemsOnSalesNote == 1 && wol.getAllEmblems() != null && wol.getAllEmblems().size() > 0){
				Iterator itEmblems = wol.getAllEmblems().iterator();
				double netSalesPriceEmblem = -999;
				while (itEmblems.hasNext()){
					WorkOrderLineEmblem wole = (WorkOrderLineEmblem)itEmblems.next();
					netSalesPriceEmblem = ABSUtil.round(wole.getSalesPrice() * ((100.0 - wol.getDiscount())/100.0), invoiceHeader.getCurrency().getDecimals());                                 				
					// Emblems without a product or size are not billed, but their sales history is
					// still marked invoiced below.
					if (wole.getProduct() != null && wole.getSizeDefinition() != null){
						insertOrUpdateCostCenterReportHT(costCenterReportLinesPerProductSizePrice, wol.getWorkOrder().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), wole.getQtyIssued(), wole.getQtyIssued() * netSalesPriceEmblem, netSalesPriceEmblem, wole.getProduct().getID(), wole.getSizeDefinition().getID());
						insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerProductSizePrice, wol.getWorkOrder().getDistributionPoint().getCostCenter(), wole.getQtyIssued(), netSalesPriceEmblem, wole.getQtyIssued(), wole.getProduct().getID(), wole.getSizeDefinition().getID());

						if (checkInternalBusinessUnit || hasWeekStatistics){
							insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(invoiceLineActivitiesPerProductSizePrice, wol.getWorkOrder().getBusinessUnit(), (invoiceHeader.getCustomer().getSplitInvoices() == 2? wol.getWorkOrder().getDistributionPoint().getCostCenter():null), ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), wole.getQtyIssued(), wole.getQtyIssued() * netSalesPriceEmblem, netSalesPriceEmblem, wole.getProduct().getID(), wole.getSizeDefinition().getID());
						}
					}
					if (forSalesOrder){
						//Mark all the Garment Sales History as invoiced
						ArrayList<Long> arGarmentSalesHistory = wole.getGarmentSalesHistoryIDs();
						for (Iterator<Long> iterator = arGarmentSalesHistory.iterator(); iterator.hasNext();) {
							long gshID = iterator.next().longValue();
							if (!gshForSalesOrderLineEmblemsInvoiced.contains(gshID)){
								gshForSalesOrderLineEmblemsInvoiced.add(gshID);
							}					
						}
					}                                     
				}                       
			}
		}

		// The emblem lines take the subtype of the last processed work order line. Both tables are
		// cleared afterwards, so a repeated call cannot bill them twice.
		if (settingEmblemsOnSalesNote == 1 && costCenterReportLinesPerProductSizePrice.size() > 0 && costCenterInvoiceLinesPerProductSizePrice.size() > 0){
			//WORKORDERLINEEMBLEMS
			createSALESInvoiceLineForWOLE(proxyPL, logProcessing, trans, invoiceHeader, costCenterReportLinesPerProductSizePrice, costCenterInvoiceLinesPerProductSizePrice, invoiceLineSubType, invoiceLineActivitiesPerProductSizePrice);

			costCenterReportLinesPerProductSizePrice.clear();
			costCenterInvoiceLinesPerProductSizePrice.clear();		
		}
	}

	
	/**
	 * Builds product invoice lines for each price key. When the customer splits invoices per cost
	 * center (split mode 2) and has more than one active distribution point, one line is built per
	 * cost center. Otherwise one line is built per price.
	 */
	protected void createSALESInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, Product product, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, String remark, long invoiceLineSubType, boolean oneGSHFoundWithoutAPrice, long processBU_ID, ArrayList invoiceLineActivitiesPerProcBU) throws ServerArchipelException{
		ArrayList processedCostCenter = new ArrayList();
		Iterator it;
		updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
		fillPGDescription(trans, invoiceHeader.getCustomer(), product.getProductGroup());
		ArrayList distributionPoints = null;
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2){
			distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(), -1, -1, -1, -1, -1, -1, -1, -1);
		}
		
		for (it=costCenterReportLinesPerPrice.keySet().iterator(); it.hasNext();){
			Double dPrice = (Double)it.next();
			ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
			ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);
			// Splitting needs at least two distribution points. With one or none, the whole price
			// group becomes a single line.
			if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints!=null && distributionPoints.size() > 1){
				// Sorting puts equal cost centers next to each other, so prevCostCenter_ID can
				// skip repeats of the cost center just handled.
				Collections.sort(distributionPoints, new MyDistributionPointComparator());	
				Iterator itCC = distributionPoints.iterator();
				long prevCostCenter_ID = -1;
				while (itCC.hasNext()){
					CostCenter costCenter = ((DistributionPoint)itCC.next()).getCostCenter();
					// processedCostCenter is shared across all price keys, so each cost center is
					// handled at most once in the whole call.
					if (!processedCostCenter.contains(costCenter)){
						ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
						ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
						if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0){
							double billQuantity = processCostCenterReport(costCenterReportLinesSplit, 0, 0, 0, false, 0);
							// A cost center whose quantities net to zero produces no invoice line.
							if (billQuantity != 0 && prevCostCenter_ID != costCenter.getID()){
								double amount = getTotalAmountCostCenterReport(costCenterReportLinesSplit);
								double price = 0;
								// A single history entry without a price marks the whole line with
								// the -999 price.
								if (oneGSHFoundWithoutAPrice){
									price = -999;
								}
								InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5],
										invoiceHeader, product, null, null, null, null,
										0, 0, price, 0, 
										billQuantity, (int) billQuantity, 0, amount, processBU_ID);
								if (!remark.equals("")){
									// The first character of remark is dropped before it is
									// appended to the localized prefix.
									invLine.setRemark(res.getString(" invLine_Remark1") + remark.substring(1));
								}
								invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
								invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
								invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
								invLine.setInvoiceLineSubType(invoiceLineSubType);
								
								boolean is_hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
								if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 1){
									InvoiceLineActivity ilA = null;
									double sumAmount = 0;
									for(Iterator itA = invoiceLineActivitiesPerProcBU.iterator(); itA.hasNext();){
										ilA = (InvoiceLineActivity)itA.next();
										// With only one business unit involved, the activity of
										// the invoice's own business unit is removed, and no
										// amount is assigned to it.
										if (!is_hasMoreBU && invoiceHeader.getInvoiceBusinessUnit() != null && ilA.getProcessingBusinessUnit().getID() == invoiceHeader.getInvoiceBusinessUnit().getID()){
											itA.remove();
											continue;
										}
										ilA.setAmount(ABSUtil.round(ilA.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
										sumAmount += ilA.getAmount();
										ilA.setInvoiceLine(invLine);
									}
									// The rounding remainder goes to the last kept activity, so
									// the activities sum to the line amount. Example: line 10.00
									// with three activities of 3.33 gives the last one 3.34. If
									// the last activity in the list was removed, ilA still points
									// to it.
									if (ilA != null){
										ilA.setAmount(ABSUtil.round(ilA.getAmount() + (invLine.getAmount() - sumAmount), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									}
									invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
								}
							}
						}
						processedCostCenter.add(costCenter);
					}
					prevCostCenter_ID = costCenter.getID();
				}
			}
			else{ //no split per cost center
				// Without a split, the quantity is the plain total of the report lines for this
				// price.
				double billQuantity = getTotalQuantityCostCenterReport(costCenterReportLines);
				if (billQuantity != 0){
					double amount = getTotalAmountCostCenterReport(costCenterReportLines);
					double price = 0;
					if (oneGSHFoundWithoutAPrice){
						price = -999;
					}										
					ProductListPerCustomer plpc = null;				
					try{
						// This lookup only supplies the custom code and description. A failure
						// simply leaves them null.
						plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(trans, invoiceHeader.getCustomer().getID(), product.getID(), -1);
					}
					catch(Exception e){
						plpc = null;
					}
					
					InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5],
											invoiceHeader, product, null, null, 
											(plpc != null? plpc.getCustomCode(): null), (plpc != null? plpc.getCustomDescription(): null),
											0, 0, price, 0, 
											billQuantity, (int) billQuantity, 0, amount, processBU_ID);
					if (!remark.equals("")){
						invLine.setRemark(res.getString(" invLine_Remark1") + remark.substring(1));
					}
					invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					invLine.setInvoiceLineSubType(invoiceLineSubType);
					
					boolean is_hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 1){
						InvoiceLineActivity ilA = null;
						double sumAmount = 0;
						for(Iterator itA = invoiceLineActivitiesPerProcBU.iterator(); itA.hasNext();){
							ilA = (InvoiceLineActivity)itA.next();
							// Same rule as in the split branch: with a single business unit, the
							// invoice's own unit gets no activity.
							if (!is_hasMoreBU && invoiceHeader.getInvoiceBusinessUnit() != null && ilA.getProcessingBusinessUnit().getID() == invoiceHeader.getInvoiceBusinessUnit().getID()){
								itA.remove();
								continue;
							}
							ilA.setAmount(ABSUtil.round(ilA.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
							sumAmount += ilA.getAmount();
							ilA.setInvoiceLine(invLine);						
						}
						// The last activity absorbs the rounding difference between the line
						// amount and the rounded activity amounts.
						if (ilA != null){
							ilA.setAmount(ABSUtil.round(ilA.getAmount() + (invLine.getAmount() - sumAmount), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						}
						invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);						
					}
				}								
			}			
			costCenterReportLines = null;
			costCenterInvoiceLines = null;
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

	/**
	 * Builds the prep charge and emblem invoice lines for one invoice header. Returns at once when
	 * both lists are null or empty, so no invoice line is created. Issue and emblem lines are
	 * changed in place: status, prep charge, emblem charge and amount are written back to them.
	 */
	protected void createEMBLEMInvoiceLines(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList issueLines, ArrayList emblemHistories,
			Customer customer) throws ServerArchipelException {
		if ((issueLines == null || issueLines.size() == 0) && (emblemHistories == null || emblemHistories.size() == 0)) {
			return;
		}
		
		/* PREP CHARGE*/
		if (issueLines != null && issueLines.size() != 0) {
			IssueHistory ih;
			double billQty = 0.0;
			double amount = 0.0;
			double price;
			BusinessUnit processBU;
			ArrayList distinctCostCenters = new ArrayList();
			IPOPrice poPrice;

			Date endFreeDate = ABSUtil.getDatePlusDays(invoiceHeader.getCustomer()
				.getDateActive(), invoiceHeader.getCustomer()
				.getDaysNoPrepCharge());
			
			showDebugMessage(proxyPL, logProcessing,2, "End Free Date=" + endFreeDate);

			/* prepare several extra ArrayList's that is used for creating InvoiceLineActivitiesPerProcessBU */
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
			InvoiceLine invLine;
			boolean priceNull=false;
			
			processBU = null;
			//Iterate all Issue History Lines
			for (Iterator it = issueLines.iterator(); it.hasNext();) {
				ih = (IssueHistory) it.next();
				if (processBU == null) {
					processBU = ih.getProcessBusinessUnit();
				}

				/* look up the actual prep charge price for the reason code */
				
				poPrice = pdCustomerPrepCharge.getActualPrice(
					trans, invoiceHeader.getCustomer()
						.getID(),
					invoiceHeader.getEndDate(),
					(ih.getReasonCode() == null ? -1 : ih.getReasonCode()
						.getID()));
				// -999 marks "no price found" and is kept through the loop so that priceNull can
				// be set below. The amount stays 0 in that case because it is computed from
				// poPrice, not from price.
				price = (poPrice == null ? -999D
					: poPrice.getPrice());
					
				/* lines in status 1 or 2 keep their status; without a price they are charged 0 */
				if (ih.getIssueStatus() != 1 && ih.getIssueStatus() != 2) {
					// getReasonCode() is read here without a null check, although the price lookup
					// above allows a null reason code (-1).
					if(!ih.getReasonCode().isAllowPrepCharges() && ih.getIssueStatus() == 0){
						ih.setIssueStatus(3);
					}else if (ABSUtil.compareSQLDates(exportProteus==false?ih.getAssignDate():ih.getInCircDate(), endFreeDate)<0) {
						ih.setIssueStatus(4);
					}else if (poPrice == null) {
						ih.setIssueStatus(5);					
					}else if (ih.getIssueStatus() == 5){
						ih.setIssueStatus(0);
					}
				} else if (poPrice == null) {
					price = 0;
				}
				// Status 3 without a price is charged 0 instead of -999, so the sentinel is not
				// stored on the line and does not set priceNull.
				if (ih.getIssueStatus() == 3 && poPrice == null) {
					price = 0;
				}
				
				//update value for price and amount of issue lines
				ih.setPrepCharge(price);
				// Example: price 1.25 and quantity 3 give 3.75, rounded to the currency's invoice
				// amount decimals. Without a price the amount is 0.
				ih.setAmount(poPrice==null?0:ABSUtil.round(price * ih.getQuantity(), invoiceHeader.getCurrency()
					.getInvoiceAmountDecimals()));
					
				showDebugMessage(proxyPL, logProcessing, 6, "IssueHistoryID=" + ih.getID() + ", QTY=" + ih.getQuantity()
					+ ", price=" + price + ", ReasonCodeID="
					+ (ih.getReasonCode() == null ? -999L
						: ih.getReasonCode()
							.getID())
					+ ", STATUS=" + ih.getIssueStatus() + ", ASSIGNDATE=" + (exportProteus==false?ih.getAssignDate():ih.getInCircDate()) + " ON BusinessUnit_ID= "
					+ processBU.getID());
				
				//count the report lines and create and update report lines
				if (ih.getIssueStatus() == 0) {
					insertOrUpdateCostCenterReport(costCenterReportLines, ih.getDistributionPoint()
						.getCostCenter(), ABSUtil.getYearNumberOfWeek(exportProteus==false?ih.getAssignDate():ih.getInCircDate()),
						ABSUtil.getWeekNumber(exportProteus==false?ih.getAssignDate():ih.getInCircDate()), ih.getQuantity(), ih.getAmount());
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, ih.getDistributionPoint()
						.getCostCenter(), ih.getQuantity(), ih.getAmount());
					
					insertOrUpdateInvoiceLineActivitiesPerProcBU( invoiceLineActivitiesPerProcBU, 
							ih.getProcessBusinessUnit(), 
							invoiceHeader.getCustomer().getSplitInvoices()==2?ih.getDistributionPoint().getCostCenter():null,
							ABSUtil.getYearNumberOfWeek(ih.getAssignDate()),ABSUtil.getWeekNumber(ih.getAssignDate()),ih.getQuantity(),ih.getAmount());
					
					amount = amount + ih.getAmount();
					billQty = billQty + ih.getQuantity();
					if(!existsCostCenter(distinctCostCenters, ih.getDistributionPoint().getCostCenter().getID())){
						distinctCostCenters.add(ih.getDistributionPoint().getCostCenter());
					}
				}
				// One unpriced line marks the whole prep charge line with price -999. Otherwise
				// the line price is 0, because the line carries only a total amount.
				if (price==-999){
					priceNull=true;
				}
			}
			
			// Split mode 2 creates one prep charge line per distinct billed cost center. Every
			// other mode creates a single line for all of them.
			if(invoiceHeader.getCustomer().getSplitInvoices()!=2){
				//only when quantity is not 0 create prep charge invoice line
				if (billQty != 0.0) {
					// processBU is taken from the first issue line, whatever its status, so every
					// line is booked on that business unit.
					invLine = createVariousInvoiceLine(proxyPL, logProcessing,
				
					invoiceLineTypes[12], invoiceHeader, "PREP CHARGE",
					getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()),
					
					billQty, 0, 0,
					ABSUtil.round(amount, invoiceHeader.getCurrency()
						.getInvoiceAmountDecimals()), processBU.getID());
						
					invLine.setInvoiceLineSubType(9L);
					invLine.setPrice(priceNull?-999:0);
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					
					// Activities per business unit are attached only when more than one business
					// unit took part.
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if(hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,invLine);
				}
			}else{
				//going to create invoice lines and report lines based on the costcenters
				Iterator itCC = distinctCostCenters.iterator();
				while(itCC.hasNext()){
					CostCenter costCenter = (CostCenter)itCC.next();
					ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
					ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
					
					ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
					
					if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
						// The quantity for each cost center is recomputed from its own report
						// lines.
						billQty = this.processCostCenterReport(costCenterReportLinesSplit, 0.0, 0.0, 0, false, 0);
						if (billQty != 0.0) {
							invLine = createVariousInvoiceLine(proxyPL, logProcessing,
							
							invoiceLineTypes[12], invoiceHeader, "PREP CHARGE",
								getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()),
								billQty, 0, 0,
								ABSUtil.round(amount, invoiceHeader.getCurrency()
									.getInvoiceAmountDecimals()), processBU.getID());
									
								invLine.setInvoiceLineSubType(9L);
								invLine.setPrice(priceNull?-999:0);
								invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
								invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
							
							boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
							if(hasMoreBU)
								createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit,invLine);
						}
					}				
				}
			}
			
			costCenterReportLines = null;
			costCenterInvoiceLines = null;
			invoiceLineActivitiesPerProcBU = null;
		}


		/* EMBLEMS*/
		if (emblemHistories != null && emblemHistories.size() != 0) {
			EmblemHistory eh;
			EmblemTemplateLine etl;
			InvoiceLine invLine;
			double price = 0;
			int billQty = 0;
			double amount = 0;
			GenericPrice price_tmp;
			// Emblem specification 1 or 3 gives one invoice line per emblem type. Any other value
			// gives one combined emblem line.
			boolean detailed = customer.getEmblemSpecification() == 3 
								|| customer.getEmblemSpecification() == 1 ;

			//emblem histories per emblem type, grouped by emblem charge
			Hashtable[] prices = new Hashtable[4];
			for (int i = 0; i < 4; i++) {
				prices[i] = new Hashtable();
			}
			ArrayList costCenterReportLines_OTHER = new ArrayList();
			ArrayList costCenterInvoiceLines_OTHER = new ArrayList();
			ArrayList costCenterReportLines_COMPANY = new ArrayList();
			ArrayList costCenterInvoiceLines_COMPANY = new ArrayList();
			ArrayList costCenterReportLines_NAME = new ArrayList();
			ArrayList costCenterInvoiceLines_NAME = new ArrayList();
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU_OTHER = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU_COMPANY = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU_NAME = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();

			for (Iterator it = emblemHistories.iterator(); it.hasNext();) {
				eh = (EmblemHistory) it.next();

				// A line without product or size is priced through its emblem template line. Lines
				// with neither a product nor a template are skipped with a warning and are never
				// billed.
				if (eh.getEmblemProduct() == null || eh.getSizeDefinition() == null) {
					if (eh.getEmblemTemplateLine() == null) {
						showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": "
							+ "Emblem History line is neither product nor emblem template !");
						continue;
					}
					// The template line gets a new template that holds only the customer, so the
					// price lookup resolves per customer. This replaces any template already set
					// on the line.
					eh.getEmblemTemplateLine()
						.setEmblemTemplate(new EmblemTemplate());
					eh.getEmblemTemplateLine()
						.getEmblemTemplate()
						.setCustomer(customer);
					price_tmp = pdPrices.findPrice(
						trans, 7,
					eh.getEmblemTemplateLine(), invoiceHeader.getInvoiceDate());
					
					
				} else {
					// A temporary template line is built from product, size and customer, and the
					// line's own template ID is kept when it has one. The history line itself is
					// not changed.
					etl = new EmblemTemplateLine();
					if (eh.getEmblemTemplateLine() != null) {
						etl.setID(eh.getEmblemTemplateLine()
							.getID());
					}
					etl.setEmblemTemplate(new EmblemTemplate());
					etl.getEmblemTemplate()
						.setCustomer(customer);
					etl.setProduct(new Product(eh.getEmblemProduct()
						.getID()));
					etl.setSizeDefinition(eh.getSizeDefinition());

					price_tmp = pdPrices.findPrice(
						trans, 7,
					etl, invoiceHeader.getInvoiceDate());
					
					showDebugMessage(proxyPL, logProcessing, 4,"general price for "+eh.getEmblemProduct().getID()+" size "+eh.getSizeDefinition().getID()+" is "+price_tmp);

				}
				// -999 again marks "no price found". The amount is then forced to 0.
				eh.setEmblemCharge((price_tmp == null ? -999 : price_tmp.getPrice()));
				//classify the prices
				ArrayList al = (ArrayList)prices[eh.getEmblemType()].get(new Double(eh.getEmblemCharge()));
				// Each type and charge key gets a list even when no status 0 line is added to it.
				// An empty list still sets hasElem, but with an amount of 0 no invoice line is
				// created.
				if(al==null){
					al = new ArrayList();
					prices[eh.getEmblemType()].put(new Double(eh.getEmblemCharge()), al);
				}
				// One unpriced emblem anywhere makes every emblem invoice line carry price -999.
				// Otherwise the price stays 0.
				if(eh.getEmblemCharge()==-999){
					price=-999;
				}
				
				if(eh.getStatus()==0){
					al.add(eh);
				}
				
			 
				
				if(eh.getEmblemCharge()==-999){
					eh.setAmount(0);	
				}else{
					eh.setAmount(ABSUtil.round(eh.getEmblemCharge() * eh.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				}
				
				if(eh.getStatus()==0){
					if(detailed){
								
									
						
						// In detailed mode, a status 0 emblem of type 0 adds to billQty and amount
						// but to none of the cost center lists.
						if(eh.getEmblemType()==3){
							insertOrUpdateCostCenterReport(costCenterReportLines_OTHER, eh.getDistributionPoint().getCostCenter(),
								ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
								eh.getQuantity(), eh.getAmount());
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_OTHER, eh.getDistributionPoint().getCostCenter(),
									eh.getQuantity(), eh.getAmount());
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_OTHER, eh.getBusinessUnit(),
									null,
									ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
									eh.getQuantity(), eh.getAmount());
									
							
						}else
						if(eh.getEmblemType()==1){
							
							insertOrUpdateCostCenterReport(costCenterReportLines_COMPANY, eh.getDistributionPoint().getCostCenter(),
								ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
								eh.getQuantity(), eh.getAmount());
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COMPANY, eh.getDistributionPoint().getCostCenter(),
									eh.getQuantity(), eh.getAmount());
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_COMPANY, eh.getBusinessUnit(), 
									null,
									ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
									eh.getQuantity(), eh.getAmount());
						}
						else if(eh.getEmblemType()==2){
							insertOrUpdateCostCenterReport(costCenterReportLines_NAME, eh.getDistributionPoint().getCostCenter(),
								ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
								eh.getQuantity(), eh.getAmount());
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_NAME, eh.getDistributionPoint().getCostCenter(),
									eh.getQuantity(), eh.getAmount());	
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_NAME, eh.getBusinessUnit(), null,	
									ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
									eh.getQuantity(), eh.getAmount());								
						}
						
						
					}else{
						
						insertOrUpdateCostCenterReport(costCenterReportLines, eh.getDistributionPoint().getCostCenter(),
							ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
							eh.getQuantity(), eh.getAmount());
						insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, eh.getDistributionPoint().getCostCenter(),
								eh.getQuantity(), eh.getAmount());
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, eh.getBusinessUnit(), null,	
						ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
						eh.getQuantity(), eh.getAmount());									
						
					}
					// Quantities are truncated to int, for example 2.0 + 1.0 gives 3.
					billQty = (int) (billQty + eh.getQuantity());
					amount = amount + eh.getAmount();
				}
				
			}
			
			if( detailed){
				boolean hasElem=false;
				String description;
				// billQty and amount are reset for each type, so each line totals only its own
				// type.
				for(int i=0;i<4;i++){
						
						Enumeration enumIter = prices[i].keys();
						hasElem = false;
						billQty = 0;
						amount = 0;
						while (enumIter.hasMoreElements()){
							hasElem = true;
							Double dPrice = (Double) enumIter.nextElement();
							ArrayList lines = (ArrayList) prices[i].get(dPrice);
						
							Iterator itLines = lines.iterator();
							while(itLines.hasNext()){
								eh = (EmblemHistory)itLines.next();
								billQty = (int) (billQty + eh.getQuantity());
								amount = amount + eh.getAmount();
							}
						}
						
						if(hasElem){
							description=null;
							if(i==3){
								description = res.getString("txtOtherEmblems");
							}else if(i==1){
								description = res.getString("txtCompanyEmblems");
							}else if(i==2){
								description = res.getString("txtNameEmblems");
							}

							// Types whose rounded total is 0 get no invoice line. Emblem lines are
							// booked on the current session's business unit, not on the emblem's
							// own business unit.
							if (ABSUtil.round(amount, 
                                    invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0.0){
								invLine = createVariousInvoiceLine(proxyPL,
								logProcessing, invoiceLineTypes[12], invoiceHeader,"EMBLEM",									
								description, billQty, 0, 0,
								ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
								session.getCurrentBusinessUnit().getID());
								
								invLine.setInvoiceLineSubType(10L);
								invLine.setPrice(price);
								
								if(i==3){
									invLine.setAllCostCenterReportLines(costCenterReportLines_OTHER);
									invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_OTHER);
									
									boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU_OTHER);
									if(hasMoreBU)
										createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_OTHER,invLine);
									
								}else if(i==1){
									invLine.setAllCostCenterReportLines(costCenterReportLines_COMPANY);
									invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_COMPANY);
									boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU_COMPANY);
									if(hasMoreBU)
										createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_COMPANY,invLine);
									
								}else if(i==2){
									invLine.setAllCostCenterReportLines(costCenterReportLines_NAME);
									invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_NAME);
									boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU_NAME);
									if(hasMoreBU)
										createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_NAME,invLine);
									
								}
								
							}
						}
				}
			}else{
				// The combined line uses the totals gathered in the loop above, but only when the
				// rounded amount is not 0.
				if(ABSUtil.round(amount, 
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0.0){
					invLine = createVariousInvoiceLine(proxyPL, logProcessing,
							
				invoiceLineTypes[12], invoiceHeader, "EMBLEM",

				getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()),
				billQty, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
				session.getCurrentBusinessUnit().getID());
					invLine.setInvoiceLineSubType(10L);
					invLine.setPrice(price);
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if(hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,invLine);
				}
			}
			
			costCenterReportLines_OTHER = null;
			costCenterInvoiceLines_OTHER = null;
			costCenterReportLines_COMPANY = null;
			costCenterInvoiceLines_COMPANY = null;
			costCenterReportLines_NAME = null;
			costCenterInvoiceLines_NAME = null;
			costCenterReportLines = null;
			costCenterInvoiceLines = null;
			
		}
	}

    /*
     * Groups label print queue entries by code and name label layouts, prices them,
     * and creates invoice lines, either in one set or split per cost center.
     */
    protected void createLABELInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList printLabelLines, CostCenter defaultCostCenter) throws ServerArchipelException, IOException
    {
       // Nothing to invoice for a null or empty list.
       if(printLabelLines==null || printLabelLines.size()==0)return;
       IPOPrice poPriceCode=null;
       if(invoiceHeader.getCustomer().getCodeLabelLayout()!=null)
       {
          // The customer-specific price is tried first, with 1 selecting the code label type; the
          // general layout price is the fallback, and both are looked up for the invoice end date.
          poPriceCode=pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 1);
          if(poPriceCode==null)
          {
             showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for code label layout "+invoiceHeader.getCustomer().getCodeLabelLayout().getCode());
             poPriceCode=pdLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getCodeLabelLayout().getID(), invoiceHeader.getEndDate());
             if(poPriceCode==null)
             {
                showDebugMessage(proxyPL, logProcessing, 2, "LabelLayoutPrice not defined for code label layout "+invoiceHeader.getCustomer().getCodeLabelLayout().getCode());
             }
          }
          if(poPriceCode!=null)showDebugMessage(proxyPL, logProcessing, 2, "Price for Code label layout "+invoiceHeader.getCustomer().getCodeLabelLayout().getCode()+"="+poPriceCode.getPrice());
       }

       IPOPrice poPriceName=null;
       if(invoiceHeader.getCustomer().getNameLabelLayout()!=null)
       {
          // As for the code label, but 2 selects the name label type.
          poPriceName=pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 2);
          if(poPriceName==null)
          {
             showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for name label layout "+invoiceHeader.getCustomer().getNameLabelLayout().getCode());
             poPriceName=pdLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getNameLabelLayout().getID(), invoiceHeader.getEndDate());
             if(poPriceName==null)
             {
                showDebugMessage(proxyPL, logProcessing, 2, "LabelLayoutPrice not defined for name label layout "+invoiceHeader.getCustomer().getNameLabelLayout().getCode());
             }
          }
          if(poPriceName!=null)showDebugMessage(proxyPL, logProcessing, 2, "Price for Name label layout "+invoiceHeader.getCustomer().getNameLabelLayout().getCode()+"="+poPriceName.getPrice());
       }

       double billQtyCode=0;
       double amountCode=0;
       // -999 marks a missing code label price; it reaches the queue entries and the invoice line
       // unchanged, so every check for a missing price must compare against exactly this value.
       double priceCode=(poPriceCode==null?-999:poPriceCode.getPrice());
       ArrayList costCenterReportLinesCode=new ArrayList();
       ArrayList costCenterInvoiceLinesCode=new ArrayList();
       ArrayList invoiceLineActivitiesPerProcBUCode=new ArrayList();

       double billQtyName=0;
       double amountName=0;
       // -999 marks a missing name label price, with the same rules as the code label price.
       double priceName=(poPriceName==null?-999:poPriceName.getPrice());
       ArrayList costCenterReportLinesName=new ArrayList();
       ArrayList costCenterInvoiceLinesName=new ArrayList();
       ArrayList invoiceLineActivitiesPerProcBUName=new ArrayList();

       ArrayList distinctCostCenters=new ArrayList(); //list of CostCenters
       BusinessUnit processBU=null;
       //iterate all printing activities
       Iterator it=printLabelLines.iterator();
       while(it.hasNext())
       {
          PrintQueue printQueue=(PrintQueue)it.next();
          // The business unit of the first entry is used for every invoice line built here, even
          // when later entries carry another business unit.
          if(processBU==null)processBU=printQueue.getBusinessUnit();

          // Label type 1 is the code label and any other type is treated as a name label, here and
          // in the branch further down.
          printQueue.setPrice(printQueue.getLabelLayout().getLabelType()==1?priceCode:priceName);
          //If the customer has no label layout of this label type,
          //the price is based on the labellayout which has actually been used.
          if((printQueue.getLabelLayout().getLabelType()==1 && invoiceHeader.getCustomer().getCodeLabelLayout()==null) || (printQueue.getLabelLayout().getLabelType()==2 && invoiceHeader.getCustomer().getNameLabelLayout()==null))
          {
             printQueue.setStatus(1);//mark the line as handled without creating an invoice line
             IPOPrice poPriceLL=pdLabelLayoutPrice.getActualPrice(trans, printQueue.getLabelLayout().getID(), invoiceHeader.getEndDate());
             // With no price for the layout actually used, the entry is priced at 0 rather than
             // left at -999, so its amount is 0.
             if(poPriceLL!=null)printQueue.setPrice(poPriceLL.getPrice());
             else               printQueue.setPrice(0);
          }
          // A price of -999 means no price was found for the customer's layout, so the amount
          // becomes 0 instead of a negative sum; e.g. price 0.25 and quantity 40 give 10.0, but
          // -999 and 40 give 0.
          printQueue.setAmount((printQueue.getPrice()==-999?0:printQueue.getPrice()*printQueue.getQuantity()));
          showDebugMessage(proxyPL, logProcessing, 3, (printQueue.getLabelLayout().getLabelType()==1?"CODE":"NAME")+"LabelLayout "+printQueue.getLabelLayout().getCode()+", QTY="+printQueue.getQuantity()+", STATUS="+printQueue.getStatus()+", CREATIONDATE="+printQueue.getCreationDate());
          // Only entries still at status 0 are billed; those marked 1 above, or that already had
          // another status, are logged but not counted.
          if(printQueue.getStatus()==0)
          {
             CostCenter cc=null;
             // Entries with a wearer employment are charged to that distribution point's cost
             // center, all others to the given default.
             if(printQueue.getWearerEmployment()!=null)
                cc=printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
             else
                cc=defaultCostCenter;

             // Each cost center is kept once, in order of first appearance, so the split below
             // makes at most one code line and one name line per cost center.
             if(!existsCostCenter(distinctCostCenters, cc.getID()))
                distinctCostCenters.add(cc);

             if(printQueue.getLabelLayout().getLabelType()==1)
             {//CODELABEL
                // The ISO-style year of the week is taken together with the week number, so a week
                // that spans a new year is grouped under one year.
                insertOrUpdateCostCenterReport(costCenterReportLinesCode, cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCode, cc, printQueue.getQuantity(), printQueue.getAmount());
                // Per business unit activities keep the cost center only when invoices are split
                // by cost center (value 2); otherwise null groups them across all cost centers.
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUCode, printQueue.getBusinessUnit(), invoiceHeader.getCustomer().getSplitInvoices()!=2?null:cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());

                amountCode+=printQueue.getAmount();
                billQtyCode+=printQueue.getQuantity();
             }
             else
             {//NAMELABEL
                insertOrUpdateCostCenterReport(costCenterReportLinesName, cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesName, cc, printQueue.getQuantity(), printQueue.getAmount());
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUName, printQueue.getBusinessUnit(), invoiceHeader.getCustomer().getSplitInvoices()!=2?null:cc, ABSUtil.getYearNumberOfWeek(new Date(printQueue.getCreationDate().getTime())), ABSUtil.getWeekNumber(new Date(printQueue.getCreationDate().getTime())), printQueue.getQuantity(), printQueue.getAmount());

                amountName+=printQueue.getAmount();
                billQtyName+=printQueue.getQuantity();
             }
          }
       }
       // Any split setting other than 2 gives at most one code line and one name line for the
       // whole invoice.
       if(invoiceHeader.getCustomer().getSplitInvoices()!=2)
       {
          // A type whose billed quantity totals 0 gets no invoice line, even if it has entries.
          if(billQtyCode!=0)
          {
             InvoiceLine invLineCode=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_CodeLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyCode, 0, 0, ABSUtil.round(amountCode, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
             invLineCode.setInvoiceLineSubType(11L);
             invLineCode.setPrice(priceCode);
             invLineCode.setAllCostCenterReportLines(costCenterReportLinesCode);
             invLineCode.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCode);
             //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
             boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUCode);
             // The per business unit breakdown is only attached when the activities span more than
             // one business unit.
             if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUCode, invLineCode);
          }
          if(billQtyName!=0)
          {
             InvoiceLine invLineName=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_NameLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyName, 0, 0, ABSUtil.round(amountName, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
             invLineName.setInvoiceLineSubType(11L);
             invLineName.setPrice(priceName);
             invLineName.setAllCostCenterReportLines(costCenterReportLinesName);
             invLineName.setAllCostCenterInvoiceLines(costCenterInvoiceLinesName);
             //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
             boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUName);
             if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUName, invLineName);
          }
       }
       else
       {//split by cost center
          Iterator itCC=distinctCostCenters.iterator();
          while(itCC.hasNext())
          {
             CostCenter costCenter=(CostCenter)itCC.next();
             ArrayList costCenterReportLinesSplitCode=extractCostCenterReport(costCenterReportLinesCode, costCenter.getID());
             ArrayList costCenterInvoiceLinesSplitCode=extractCostCenterInvoice(costCenterInvoiceLinesCode, costCenter.getID());
             ArrayList invoiceLineActivitiesPerProcBUSplitCode=extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBUCode, costCenter.getID());
             // A cost center with no code label lines gets no code label invoice line; name labels
             // are checked separately below.
             if(costCenterReportLinesSplitCode!=null && costCenterReportLinesSplitCode.size()>0)
             {
                // In the split, the billed quantity is recomputed from this cost center's report
                // lines, while the amount passed below is the total over all cost centers of this
                // label type.
                billQtyCode=processCostCenterReport(costCenterReportLinesSplitCode, 0, 0, 0, false, 0);
                InvoiceLine invLineCode=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_CodeLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyCode, 0, 0, ABSUtil.round(amountCode, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
                invLineCode.setInvoiceLineSubType(11L);
                invLineCode.setPrice(priceCode);
                invLineCode.setAllCostCenterReportLines(costCenterReportLinesSplitCode);
                invLineCode.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplitCode);
                //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
                boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUSplitCode);
                if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplitCode, invLineCode);
             }

             ArrayList costCenterReportLinesSplitName=extractCostCenterReport(costCenterReportLinesName, costCenter.getID());
             ArrayList costCenterInvoiceLinesSplitName=extractCostCenterInvoice(costCenterInvoiceLinesName, costCenter.getID());
             ArrayList invoiceLineActivitiesPerProcBUSplitName=extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBUName, costCenter.getID());
             if(costCenterReportLinesSplitName!=null && costCenterReportLinesSplitName.size()>0)
             {
                billQtyName=processCostCenterReport(costCenterReportLinesSplitName, 0, 0, 0, false, 0);
                InvoiceLine invLineName=createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("invoiceLineCode_NameLabel"), getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()), billQtyName, 0, 0, ABSUtil.round(amountName, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), processBU.getID());
                invLineName.setInvoiceLineSubType(11L);
                invLineName.setPrice(priceName);
                invLineName.setAllCostCenterReportLines(costCenterReportLinesSplitName);
                invLineName.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplitName);
                //insert invoiceLineActivitiesPerProcBU lines belonging to this invoice line (if any)
                boolean hasMoreBU=hasMoreBU(invoiceLineActivitiesPerProcBUSplitName);
                if(hasMoreBU)createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplitName, invLineName);
             }
          }
       }
    }

    /**
     * Compares cost centers by ID, not by object identity; a null or empty list gives false.
     */
    protected boolean existsCostCenter(ArrayList ar, long costCenterID)
    {
       if(ar!=null && ar.size()>0)
       {
          Iterator it=ar.iterator();
          boolean existsCC=false;
          while (it.hasNext())
          {
             CostCenter costCenter=(CostCenter)it.next();
             if(costCenter.getID()==costCenterID)
             {
                existsCC=true; break;
             }
          }
          return(existsCC);
       }
       else return(false);
    }

    protected void createRESIDENTIAL_LABELInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
                                                       ArrayList printLabelLines, ArrayList processedLabelResidential, long clientCategoryID) throws ServerArchipelException, IOException
    {
      if(printLabelLines == null || printLabelLines.size() == 0)
        return;

      ArrayList distinctCostCenters = new ArrayList();
      ArrayList labelLayouts = new ArrayList();

      Iterator it = printLabelLines.iterator();
      while(it.hasNext())
      {
        PrintQueueResidentialItem pqri = (PrintQueueResidentialItem) it.next();

        if(!labelLayouts.contains(pqri.getLabelLayout()))
          labelLayouts.add(pqri.getLabelLayout());
      }


      // Customer-level label price for type 3. When present, it overrides the per-layout price for
      // every layout below.
      IPOPrice poPrice = pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 3);
      if(poPrice == null)
        showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for PWB");

      it = labelLayouts.iterator();
      while(it.hasNext())
      {
        LabelLayout ll = (LabelLayout) it.next();

        IPOPrice cpoPrice = poPrice;
        if(cpoPrice == null)
        {//look for price for label layout
          cpoPrice = pdLabelLayoutPrice.getActualPrice(trans, ll.getID(), invoiceHeader.getEndDate());
          if(cpoPrice == null)
            showDebugMessage(proxyPL, logProcessing, 2, "LabelLayoutPrice not defined for label layout " + ll.getCode());
        }
        // -999 marks "no price found". Items later get a null price rather than -999, and the line
        // price stays -999.
        double price = (cpoPrice == null) ? -999 : cpoPrice.getPrice();

        // Patching price for type 5. The lookup does not depend on the layout, so each layout pass
        // gets the same result.
        IPOPrice poPricePaching = pdCustomerLabelLayoutPrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 5);
        if(poPricePaching == null)
          showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for patching PWB");
        double pricePaching = (poPricePaching == null) ? -999 : poPricePaching.getPrice();


        ArrayList costCenterReportLinesCharge = new ArrayList();
        ArrayList costCenterInvoiceLinesCharge = new ArrayList();
        ArrayList costCenterReportLinesNoCharge = new ArrayList();
        ArrayList costCenterInvoiceLinesNoCharge = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUCharge = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUNoCharge = new ArrayList();

        ArrayList costCenterReportLinesPatching = new ArrayList();
        ArrayList costCenterInvoiceLinesPatching = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBUPatching = new ArrayList();

        ArrayList processedPQRCharge = new ArrayList();
        ArrayList processedPQRNoCharge = new ArrayList();

        InventoryCategory ic = null;

        Iterator itLines = printLabelLines.iterator();
        long processBU_ID_Charge = -1, processBU_ID_NoCharge = -1, processBU_ID_Patching = -1;
        while(itLines.hasNext())
        {
          PrintQueueResidentialItem printQueue = (PrintQueueResidentialItem) itLines.next();
          if(printQueue.getLabelLayout().getID() != ll.getID())
            continue;

          // Non-chargeable items keep 0.0. Chargeable items get the found price, or null when
          // there is none.
          printQueue.setPrice(0.0);
          if(printQueue.isChargeable())
            printQueue.setPrice(price == -999 ? null : Double.valueOf(price));

          CostCenter cc = null;

          DistributionPoint dp = pdClient.getDipAndCC(trans, printQueue.getClient().getID());
          cc = dp.getCostCenter();

          printQueue.setCostCenter(cc);
          if(!existsCostCenter(distinctCostCenters, cc.getID()))
            distinctCostCenters.add(cc);

          // An inventory category is only attached for document type 3 on capped client invoices.
          // It is looked up once per layout, on the first item that qualifies. The key has the
          // form "<clientCategoryID>*2*-1", so a clientCategoryID of 7 gives "7*2*-1".
          if(invoiceHeader.getDocumentType() == 3 && customerIsCappedClientInvoice && allInventoryCategory != null && allInventoryCategory.size() > 0)
          {
            if(ic == null && clientCategoryID > 0)
              ic =  (InventoryCategory) allInventoryCategory.get(clientCategoryID + "*" + 2 + "*-1");
          }

          Date date = new Date(printQueue.getCreationDate().getTime());
          if(printQueue.isChargeable())
          {
            insertOrUpdateCostCenterReport(costCenterReportLinesCharge, printQueue.getCostCenter(), date, printQueue.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCharge, printQueue.getCostCenter(), printQueue.getQuantity());
            // The line's process BU is the BU of the first item of its group. Later items with
            // another BU show up only in the per-BU activities.
            if(processBU_ID_Charge == -1)
              processBU_ID_Charge = printQueue.getBusinessUnit().getID();
            // The cost center is passed only when the customer splits invoices by cost center (2).
            // Otherwise activities are grouped by BU alone.
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUCharge, printQueue.getBusinessUnit(),
                                                         invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc,
                                                         date, printQueue.getQuantity());
          }
          else
          {
            insertOrUpdateCostCenterReport(costCenterReportLinesNoCharge, printQueue.getCostCenter(), date, printQueue.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesNoCharge, printQueue.getCostCenter(), printQueue.getQuantity());
            if(processBU_ID_NoCharge == -1)
              processBU_ID_NoCharge = printQueue.getBusinessUnit().getID();
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUNoCharge, printQueue.getBusinessUnit(),
                                                         invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc,
                                                         date, printQueue.getQuantity());
          }

          // paching
          if(printQueue.getPatching() == 1)
          {
            insertOrUpdateCostCenterReport(costCenterReportLinesPatching, printQueue.getCostCenter(), date, printQueue.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesPatching, printQueue.getCostCenter(), printQueue.getQuantity());
            if(processBU_ID_Patching == -1)
              processBU_ID_Patching = printQueue.getBusinessUnit().getID();
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUPatching, printQueue.getBusinessUnit(),
                                                         invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc,
                                                         date, printQueue.getQuantity());


            printQueue.setPatchPrice(pricePaching == -999 ? null : Double.valueOf(pricePaching));
          }
          // Item amount is price plus patch price, with null counted as 0, rounded to the invoice
          // currency decimals. For example, 1.25 + 0.40 gives 1.65.
          printQueue.setAmount(ABSUtil.round((printQueue.getPrice() == null ? 0 : printQueue.getPrice().doubleValue()) +
                                             (printQueue.getPatchPrice() == null ? 0 : printQueue.getPatchPrice().doubleValue()),  invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

          // Patching items are not kept in their own list. They are only linked to the charge or
          // no-charge line, never to the patching line.
          if(printQueue.isChargeable())
            processedPQRCharge.add(printQueue);
          else
            processedPQRNoCharge.add(printQueue);
        }

        ArrayList<InvoiceLine> invLinesCharge = null;
        if(costCenterReportLinesCharge.size() != 0)
          invLinesCharge = processInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, distinctCostCenters, ll, price, costCenterReportLinesCharge, costCenterInvoiceLinesCharge, invoiceLineActivitiesPerProcBUCharge, ic, processBU_ID_Charge, 31);

        // Runs even when no charge line was built. Items are then returned without an invoice
        // line.
        processedLabelResidential.addAll(processPrintQueueResidential(processedPQRCharge, invLinesCharge));

        // patching
        ArrayList<InvoiceLine> invLinesPatching = null;
        if(costCenterReportLinesPatching.size() != 0)
          invLinesPatching = processInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, distinctCostCenters, ll, pricePaching, costCenterReportLinesPatching, costCenterInvoiceLinesPatching, invoiceLineActivitiesPerProcBUPatching, ic, processBU_ID_Patching, 33);

        ArrayList<InvoiceLine> invLinesNoCharge = null;
        if(costCenterReportLinesNoCharge.size() != 0)
          invLinesNoCharge = processInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, distinctCostCenters, ll, 0.0, costCenterReportLinesNoCharge, costCenterInvoiceLinesNoCharge, invoiceLineActivitiesPerProcBUNoCharge, ic, processBU_ID_NoCharge, 32);

        processedLabelResidential.addAll(processPrintQueueResidential(processedPQRNoCharge, invLinesNoCharge));
      }
    }

    /**
     * Links each processed item to its invoice line. With a null or empty list, items are returned
     * unchanged.
     */
    private ArrayList<PrintQueueResidentialItem> processPrintQueueResidential(ArrayList processed, ArrayList<InvoiceLine> invLineCharge)
    {
      ArrayList<PrintQueueResidentialItem> processedLabelResidential = new ArrayList();
      Iterator itLines = processed.iterator();
      while(itLines.hasNext())
      {
        PrintQueueResidentialItem pqr = (PrintQueueResidentialItem) itLines.next();

        if(invLineCharge != null && !invLineCharge.isEmpty())
        {
          // A single line takes every item. With several lines, which happens per cost center
          // under split invoices, an item is matched by the cost center of the line's first
          // cost-center invoice line. If nothing matches, the item gets null.
          if(invLineCharge.size() == 1)
            pqr.setInvoiceLine(invLineCharge.get(0));
          else
          {
            Optional<InvoiceLine> optional = invLineCharge.stream().filter(s -> (s.getAllCostCenterInvoiceLines() != null && !s.getAllCostCenterInvoiceLines().isEmpty())
                    && ((CostCenterInvoiceLine) s.getAllCostCenterInvoiceLines().get(0)).getCostCenter() != null
                    && pqr.getCostCenter() != null
                    && ((CostCenterInvoiceLine) s.getAllCostCenterInvoiceLines().get(0)).getCostCenter().getID() == pqr.getCostCenter().getID()).findFirst();
            InvoiceLine il = optional.isPresent() ? optional.get() : null;
            pqr.setInvoiceLine(il);
          }
        }

        processedLabelResidential.add(pqr);
      }

      return processedLabelResidential;
    }

    /**
     * Returns null when the single non-split line has zero quantity. In split mode it returns a
     * possibly empty list, with one line per cost center that has any report and invoice data.
     */
    private ArrayList<InvoiceLine> processInvoiceLinesPerCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList distinctCostCenters, LabelLayout ll, double price, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, InventoryCategory ic, long processBU_ID, int subType)
    {
      // Without split mode, all cost centers are merged into one line.
      if(invoiceHeader.getCustomer().getSplitInvoices() != 2)
      {
        InvoiceLine inv = processSplitInvoiceLinesPerCostCenter(proxyPL, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, ic, price, invoiceHeader, processBU_ID, ll, subType, logProcessing);
        return inv != null ? new ArrayList(Arrays.asList(inv)) : null;
      }

      Iterator itCC = distinctCostCenters.iterator();
      ArrayList<InvoiceLine> invlines = new ArrayList<>();
      while(itCC.hasNext())
      {
        CostCenter costCenter = (CostCenter) itCC.next();

        ArrayList costCenterReportLinesSplitCode = extractCostCenterReport(costCenterReportLines, costCenter.getID());
        ArrayList costCenterInvoiceLinesSplitCode = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
        ArrayList invoiceLineActivitiesPerProcBUSplitCode = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());

        // Cost centers with no entries in this group are skipped.
        if(costCenterReportLinesSplitCode == null || costCenterReportLinesSplitCode.size() <= 0 || costCenterInvoiceLinesSplitCode == null || costCenterInvoiceLinesSplitCode.size() <= 0)
          continue;

        InvoiceLine inv = processSplitInvoiceLinesPerCostCenter(proxyPL, costCenterReportLinesSplitCode, costCenterInvoiceLinesSplitCode, invoiceLineActivitiesPerProcBUSplitCode, ic, price, invoiceHeader, processBU_ID, ll, subType, logProcessing);
        if(inv != null)
          invlines.add(inv);
      }
    return invlines;
    }

    private InvoiceLine processSplitInvoiceLinesPerCostCenter(ProxyCallbackProgressListener proxyPL, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, InventoryCategory ic,
                                                              double price, InvoiceHeader invoiceHeader, long processBU_ID, LabelLayout ll, long subType, ScheduledProcessLogFile logProcessing)
    {
      // Totals are computed with two extra decimals. The bill quantity is truncated to an int, so
      // a total of 2.9 bills as 2.
      int billQty = (int) processCostCenterReport(costCenterReportLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
      double amount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
      // Returning here consumes no temporary ID.
      if(billQty == 0)//no need to create invoice line when quantity is 0
        return null;

      InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[27],
                                                invoiceHeader, ll.getCode(), getInvLineDescription(invoiceLineTypes[27], invoiceHeader.getCustomer().getLanguage()),
                                                billQty, 0.0D, 0.0D, amount, processBU_ID);
      invLine.setInvoiceLineSubType(subType);
      invLine.setPrice(price);
      invLine.setAllCostCenterReportLines(costCenterReportLines);
      invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

      boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
      // Per-BU activities are attached only when more than one BU contributed. A single BU is
      // already given by processBU_ID.
      if(hasMoreBU)//there is more than one BU involved
        createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
      // Each created line gets the next tracking ID. The counter is shared by all line kinds in
      // this generator.
      invLine.setTemporarDummyID(crtTemporarDummyID++);

      if(ic != null){
        invLine.setInventoryCategoryCode(ic.getCategoryCode());
        invLine.setInventoryCategoryID(ic.getID());
      }

      return invLine;
    }

    /**
     * Groups special charges into invoice lines. After sorting, consecutive charges with the same
     * code and the same active amount at the invoice end date form one line.
     */
    protected void createRESIDENTIAL_SPECIAL_Customer_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList clientDelNoteSpCharges)
        throws ServerArchipelException, IOException
    {
        if(clientDelNoteSpCharges == null || clientDelNoteSpCharges.size() == 0)
            return;

        // Grouping relies on this order. Equal code and price must be adjacent, or one charge
        // would be split over several lines.
        Collections.sort(clientDelNoteSpCharges, new InvoiceGeneratorBasic.MyCDNSCComparator(invoiceHeader.getEndDate()));
        ArrayList processedCDNSPCharges = new ArrayList();
        Iterator it = clientDelNoteSpCharges.iterator();
        SpecialCharge prevSpCharge = null;
        // Placeholder until the first charge is read. No flush can happen before then, because the
        // lists are still empty.
        double price = -999.999;
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        while(it.hasNext()){

            ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge) it.next();
            boolean createInvLine = (costCenterReportLines.size() != 0);
            // Flush the collected group before adding the current charge when its code or its
            // active amount differs from the previous one. The amounts are compared as exact
            // doubles.
            if(createInvLine)
                createInvLine = (prevSpCharge != null && (!clientdeliverynotespeccharge.getSpecialCharge().getCode().equals(prevSpCharge.getCode()) ||  clientdeliverynotespeccharge.getSpecialCharge().getActiveAmount(invoiceHeader.getEndDate()) != price));
            if(createInvLine){
                int billQty = (int) processCostCenterReport(costCenterReportLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
                // Unlike the report totals, invoice totals here use the plain currency decimals.
                processCostCenterInvoice(costCenterInvoiceLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);

                String descrSC = null;
                DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
                // Falls back to the plant language when the customer's language has no
                // description. The description may still stay null.
                if(dObjSC == null)
                    dObjSC = prevSpCharge.getDescription(plantLanguage);
                if(dObjSC != null)
                    descrSC = dObjSC.getDescription();

                if(billQty != 0){//there is no need to create invoice line when quantity is 0
                    // The line amount is billQty times price, rounded to the currency decimals.
                    // For example, 3 × 1.255 = 3.765, which rounds to 3.77 at two decimals. Lines
                    // built inside the loop use the invoice's business unit.
                    InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16],
                                                        invoiceHeader, prevSpCharge.getCode(), descrSC, billQty, 0.0D, 0.0D, 
                                                        ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price,
                                                        invoiceHeader.getInvoiceBusinessUnit().getID(), "");
                    invLine.setInvoiceLineSubType(37L);
                    invLine.setPrice(price);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    invLine.setTemporarDummyID(crtTemporarDummyID++);

                    // Every charge in the flushed group is linked to this line and takes the group
                    // price.
                    Iterator itP = processedCDNSPCharges.iterator();
                    while(itP.hasNext()){
                        ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                        processedCDNSC.setInvoiceLine(invLine);
                        processedCDNSC.setPrice(price);
                    }
                }

                //now recreate the arrays for specific order / speccharge
                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();

                processedCDNSPCharges = new ArrayList();
            }

            // The cost center comes from the delivery note's client through its distribution
            // point.
            CostCenter costCenter = pdClient.getDipAndCC(trans, clientdeliverynotespeccharge.getClientDeliveryNote().getClient().getID()).getCostCenter();
            clientdeliverynotespeccharge.setCostCenter(costCenter);

            // Reports group by delivery date when clientInvoicedBasedOn is 0. Otherwise they group
            // by batch year and week.
            if(clientInvoicedBasedOn == 0)
                insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(), clientdeliverynotespeccharge.getClientDeliveryNote().getDeliveryDate(), clientdeliverynotespeccharge.getQuantity());
            else
                insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(), clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getYear(), clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getWeek(), clientdeliverynotespeccharge.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, clientdeliverynotespeccharge.getCostCenter(), clientdeliverynotespeccharge.getQuantity());

            processedCDNSPCharges.add(clientdeliverynotespeccharge);

            prevSpCharge = clientdeliverynotespeccharge.getSpecialCharge();
            // Remembered for the next iteration's group-change test and for the flush.
            price = clientdeliverynotespeccharge.getSpecialCharge().getActiveAmount(invoiceHeader.getEndDate());

        }

        //here is the point where you have to create the inv. line for the last .. special charge
        int billQty = (int) processCostCenterReport(costCenterReportLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
        processCostCenterInvoice(costCenterInvoiceLines, price, 0.0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);

        String descrSC = null;
        DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
        if(dObjSC == null)
            dObjSC = prevSpCharge.getDescription(plantLanguage);
        if(dObjSC != null)
            descrSC = dObjSC.getDescription();

        if(billQty != 0){//there is no need to create invoice line when quantity is 0
            // This final line takes the session's current business unit instead of the invoice's
            // business unit.
            InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16],
                                                invoiceHeader, prevSpCharge.getCode(), descrSC, billQty, 0.0D, 0.0D, ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price, session.getCurrentBusinessUnit().getID(), "");
            invLine.setInvoiceLineSubType(37L);
            invLine.setPrice(price);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            invLine.setTemporarDummyID(crtTemporarDummyID++);

            Iterator itP = processedCDNSPCharges.iterator();
            while(itP.hasNext()){
                ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                processedCDNSC.setInvoiceLine(invLine);
                processedCDNSC.setPrice(price);
            }
        }

        processedCDNSPCharges = null;
    }

//used to assocate CusDnotesSpecialCharges with InvoiceLine even if the invoiceLines are still null

    
    protected void createRESIDENTIAL_SPECIAL_Client_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
                                                                   InvoiceHeader invoiceHeader, ArrayList clientDelNoteSpCharges)
    throws ServerArchipelException, IOException {
        if ((clientDelNoteSpCharges == null) || (clientDelNoteSpCharges.size() == 0))
            return;

        // Sorting by the comparator built from the invoice end date is what lets the loop below
        // treat neighbouring charges as one group; without it the same code could be billed on
        // several lines.
        Collections.sort(clientDelNoteSpCharges, new InvoiceGeneratorBasic.MyCDNSCComparator(invoiceHeader.getEndDate()));

        SpecialCharge prevSpCharge = null;
        double price = -999.999;
        int billQty = 0;
        ArrayList processedCDNSPCharges = new ArrayList();
        InvoiceLine invLine;
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();

        for (Iterator it = clientDelNoteSpCharges.iterator(); it.hasNext();) {
            ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge) it.next();
            double activeAmt = clientdeliverynotespeccharge.getSpecialCharge().getActiveAmount(invoiceHeader.getEndDate());
            // A group is closed when the charge code changes or the active amount differs from the
            // previous one. The sentinel compared here is -999.99 while price starts at -999.999,
            // so that part of the test never matches the start value; on the first pass
            // prevSpCharge is still null and nothing is closed.
            if ((prevSpCharge != null) && (!clientdeliverynotespeccharge.getSpecialCharge().getCode().equals(prevSpCharge.getCode())
               || ((activeAmt != price) && (price != -999.99)))) {
                String descrSC = null;
                DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
                if (dObjSC == null)
                    dObjSC = prevSpCharge.getDescription(plantLanguage);
                if (dObjSC != null)
                    descrSC = dObjSC.getDescription();

                if (hasWeekStatistics) {
                    // With week statistics the billed quantity comes from the cost center report
                    // lines, and the per-item quantity summed below is never used. The report is
                    // rounded to two more decimals than the invoice amount, e.g. 4 when the
                    // currency uses 2.
                    billQty = (int) processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                              1);
                    processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                              1);
                }

                // Charges whose group adds up to zero get no invoice line, keep a null invoice
                // line and keep their previous price.
                if (billQty != 0) {
                    // The amount is billQty times price, rounded to the invoice currency decimals.
                    // For example, 3 at 1.255 is 3.765, which becomes 3.77 with 2 decimals.
                    invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, prevSpCharge.getCode(),
                                                       descrSC, billQty, 0, 0,
                                                       ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                                                       price,
                                                       invoiceHeader.getInvoiceBusinessUnit().getID(), "");
                    invLine.setInvoiceLineSubType(37L);
                    invLine.setPrice(price);

                    // The counter belongs to this generator, so each line gets a new ID across
                    // every call. It links the delivery note charges to the line before the line
                    // has a real ID.
                    invLine.setTemporarDummyID(crtTemporarDummyID++);
                    if (hasWeekStatistics) {
                        invLine.setAllCostCenterReportLines(costCenterReportLines);
                        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    }

                    for (Iterator itP = processedCDNSPCharges.iterator(); itP.hasNext();) {
                        ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                        processedCDNSC.setInvoiceLine(invLine);
                        processedCDNSC.setPrice(price);
                    }
                }//if (billQty != 0)
                // The group state is reset here, before the current charge is added below. The
                // current charge therefore starts the next group.
                billQty = 0;
                processedCDNSPCharges = new ArrayList();
                if (hasWeekStatistics) {
                    costCenterReportLines = new ArrayList();
                    costCenterInvoiceLines = new ArrayList();
                }

            }

            if (!hasWeekStatistics)
                billQty += clientdeliverynotespeccharge.getQuantity();
            else {
                // The cost center is looked up per charge from the customer and the delivery
                // note's client. This stores it on the charge before it is used as the aggregation
                // key.
                clientdeliverynotespeccharge.setCostCenter(pdClient.getDefaultCostCenter(trans, invoiceHeader.getCustomer().getID(),
                    clientdeliverynotespeccharge.getClientDeliveryNote().getClient().getID()));
                // When clientInvoicedBasedOn is 0, report lines are keyed by delivery date; any
                // other value keys them by batch year and week.
                if (clientInvoicedBasedOn == 0) {
                    insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(),
                        clientdeliverynotespeccharge.getClientDeliveryNote().getDeliveryDate(), clientdeliverynotespeccharge.getQuantity());
                } else
                    insertOrUpdateCostCenterReport(costCenterReportLines, clientdeliverynotespeccharge.getCostCenter(),
                        clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getYear(),
                        clientdeliverynotespeccharge.getClientDeliveryNote().getBatch().getWeek(), clientdeliverynotespeccharge.getQuantity());

                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, clientdeliverynotespeccharge.getCostCenter(),
                                                clientdeliverynotespeccharge.getQuantity());
            }

            processedCDNSPCharges.add(clientdeliverynotespeccharge);
            prevSpCharge = clientdeliverynotespeccharge.getSpecialCharge();
            // The price of the group is the active amount of its last charge at the invoice end
            // date.
            price = activeAmt;
        }

        // This flushes the last group, which the loop never closes. The list is not empty here, so
        // prevSpCharge is not null below.
        if (hasWeekStatistics) {
            billQty = (int) processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                      1);
            processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                      1);
        }

        String descrSC = null;
        DescriptionObject dObjSC = prevSpCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
        if (dObjSC == null)
            dObjSC = prevSpCharge.getDescription(plantLanguage);
        if (dObjSC != null)
            descrSC = dObjSC.getDescription();

        if (billQty != 0) {
            invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, prevSpCharge.getCode(),
                                               descrSC, billQty, 0, 0,
                ABSUtil.round(billQty * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price,
                session.getCurrentBusinessUnit().getID(), "");

            invLine.setInvoiceLineSubType(37L);
            invLine.setPrice(price);

            invLine.setTemporarDummyID(crtTemporarDummyID++);
            if (hasWeekStatistics) {
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }

            for (Iterator itP = processedCDNSPCharges.iterator(); itP.hasNext();) {
                ClientDeliveryNoteSpecCharge processedCDNSC = (ClientDeliveryNoteSpecCharge) itP.next();
                processedCDNSC.setInvoiceLine(invLine);
                processedCDNSC.setPrice(price);
            }
        }
        // Two-argument overload passing a null default cost center, for callers that have none.
        processedCDNSPCharges = null;
    }

    protected void createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
                                                                   InvoiceHeader invoiceHeader, ArrayList spChargesPerInvCategory)
    throws ServerArchipelException, IOException {
        createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, spChargesPerInvCategory, null);
    }

    
    
    protected void createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(ProxyCallbackProgressListener proxyPL, 
                                                                         ScheduledProcessLogFile logProcessing, 
                                                                         Transaction trans,
                                                                         InvoiceHeader invoiceHeader, 
                                                                         ArrayList spChargesPerInvCategory, 
                                                                         CostCenter defaultCostCenter)
    throws ServerArchipelException, IOException {
        if ((spChargesPerInvCategory == null) || (spChargesPerInvCategory.size() == 0))
            return;
        
        SpecialCharge specialCharge;
        InvoiceLine invoiceLine;
        String descrSC = null;
        DescriptionObject dObjSC;
        double factor;
        long billedQty;
        ArrayList costCenterReportLines = null;
        ArrayList costCenterInvoiceLines = null;
       
        
        
        // Each special charge gets exactly one line with quantity 1 at its active amount on the
        // invoice end date. There is no grouping and no zero check here, so a zero amount still
        // produces a line.
        for (Iterator it = spChargesPerInvCategory.iterator(); it.hasNext();) {
            specialCharge = (SpecialCharge)it.next();
            costCenterReportLines = new ArrayList();
            costCenterInvoiceLines = new ArrayList();
            
            descrSC = null;
            dObjSC = specialCharge.getDescription(invoiceHeader.getCustomer().getLanguage());

            if (dObjSC == null)
                dObjSC = specialCharge.getDescription(plantLanguage);
            if (dObjSC != null)
                descrSC = dObjSC.getDescription(); 

            billedQty = 1;
            factor = specialCharge.getActiveAmount(invoiceHeader.getEndDate());
            invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(), descrSC,
                billedQty, 0, 0, billedQty * factor, invoiceHeader.getInvoiceBusinessUnit().getID());
            

            // The line stays subject to the invoice minimum only if it already was and the special
            // charge allows inclusion in the minimum.
            invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && specialCharge.isIncludeInInvoiceMinimum());
            invoiceLine.setPrice(factor);
            invoiceLine.setInvoiceLineSubType(37L);
            
            createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);                
        }
    }

    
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

    
    //InvoiceLine for weighing category (with invoice methods based on weighing)
    protected void createWEIGHTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList wCategPerCust, ArrayList weighingTickets,
            ArrayList deliveryNotes, ArrayList cdnHeaders, boolean soil, ArrayList transferDeliveryNotes) throws ServerArchipelException{
        //CHARGESOILWGHTONDELDATE: soil weight is charged on delivery date instead of weighing date
        boolean useDeliveryDate = soil && AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHARGESOILWGHTONDELDATE");
        //INTERNALBUSINESSUNIT setting enabled for the plant
        boolean checkInternalBusinessUnit = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;
        // No weighing category per customer means nothing to invoice by weight.
        if (wCategPerCust == null || wCategPerCust.size() == 0){
            return;
        }
        WeighingCategory wCategory = null;
        double price = 0;
        double discount = 0;
        double soilPerc = 0; //stays 0 for soil = true
        int invoiceMethod = 0;        
        Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
        Hashtable costCenterReportLinesPerBudget = new Hashtable();
        ArrayList processedCDNHeaders = new ArrayList();
        long processBU_ID = -1; //the current processing BusinessUnit ID, for which we generate internal invoice lines
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList(); //list of invoiceLineActivitiesPerProcBU
        boolean useBudget = false;
        
        //we presume the ArrayList wCategPerCust is already ordered by WeighingCategory (code); all wCategPerCust for the same WeighingCategory should be together
        Iterator it = wCategPerCust.iterator();
        while (it.hasNext()){
            WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer)it.next(); 
            showDebugMessage(proxyPL, logProcessing, 2, "TRY " + wcpc.getWeighingCategory().getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
            //only invoice methods matching the soil / non-soil run are processed
            if (soil && wcpc.getInvoiceMethod() != 2 && wcpc.getInvoiceMethod() != 4 || !soil && wcpc.getInvoiceMethod() != 3){
                continue;
            }
            //to generate weighingInvoiceLine we have to check if the weighing category is active on the weighing ticket / delivery note date
            useBudget = false;
            String budgetCode = "";
            // A budget is applied only with budget usage 2, a budget definition valid on the
            // invoice end date, and the budget marked for invoicing; otherwise the empty code
            // groups amounts without a budget.
            if (wcpc.getBudgetUsage() == 2){
                if (wcpc.getCustomerBudgetDef() != null){
                    CustomerBudgetDefinition budget = wcpc.getCustomerBudgetDef();
                    if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
                            && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
                            && budget.isUsedForInvoicing()){
                        useBudget = true;
                        budgetCode = wcpc.getCustomerBudgetDef().getCode();
                    }
                }
            }
            if (wCategory == null){
                wCategory = wcpc.getWeighingCategory();
                showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + wCategory.getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
                price = wcpc.getCurrentPriceValue(5);
                discount = wcpc.getCurrentDiscountValue(5); 
                // soilPerc is only read in non-soil runs, but both calls to
                // createWEIGHTInvoiceLine pass 0, so no soil surcharge is applied from here.
                if (!soil) soilPerc = wcpc.getSoilPercentage();
                invoiceMethod = wcpc.getInvoiceMethod();
            }
            else {
                // The list must be grouped by weighing category: a change of category closes the
                // collected line and resets all per-category accumulators. An unsorted list would
                // give several lines for one category.
                if (wCategory.getID() != wcpc.getWeighingCategory().getID()){
                    //the ArrayList wCategPerCust is already ordered by WeighingCategory (code);
                    //we may generate the weighingInvoiceLine created until now for the previous weighingCategory
                    createWEIGHTInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[soil?3:4], invoiceHeader, wCategory, price, discount, 0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, null, invoiceLineActivitiesPerProcBU, processBU_ID);
                    //reset weighing category / price etc and attributes specific for that 
                    wCategory = wcpc.getWeighingCategory();
                    price = wcpc.getCurrentPriceValue(5);
                    discount = wcpc.getCurrentDiscountValue(5); 
                    invoiceMethod = wcpc.getInvoiceMethod();
                    if (!soil) soilPerc = wcpc.getSoilPercentage();
                    costCenterInvoiceLinesPerBudget = new Hashtable();
                    costCenterReportLinesPerBudget = new Hashtable();
                    invoiceLineActivitiesPerProcBU = new ArrayList();
                    processedCDNHeaders.clear();
                    showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + wCategory.getCode() + ", invoice method=" + wcpc.getInvoiceMethod());
                }
            }
            
            //process local weighing ticket lines
            if (weighingTickets != null){
                Iterator itWT = weighingTickets.iterator();
                WeighingTicket wt;
                while (itWT.hasNext()){
                    wt = (WeighingTicket)itWT.next();
                    // Method 4 takes only tickets of origin 2.
                    if (invoiceMethod == 4 && wt.getOrigin()!=2) continue;
                    if (!wcpc.isActive(wt.getWeighingDate())) continue;
                    if (wt.getWeighingTicketLines() == null){
                        continue;
                    }
                    Iterator itWTLines = wt.getWeighingTicketLines().iterator();
                    WeighingTicketLine wtLine;
                    while (itWTLines.hasNext()){
                        wtLine = (WeighingTicketLine)itWTLines.next();
                        // The line is matched to the category taken from the first customer entry
                        // of the group, not to the current entry, so every entry of the group
                        // collects for the same category.
                        if (wtLine.getWeighingCategory().getID() == wCategory.getID()){
                            processBU_ID = wt.getProcessBU().getID();
                            showDebugMessage(proxyPL, logProcessing, 3, "WT=" + wt.getTicketNumber() + ", QTY=" + (wtLine.getGrossWeight()-wtLine.getTareWeight()) + ", procBU=" + wt.getProcessBU().getID());
                            //found wtline for the current wcpc
                            CostCenter cc = null;
                            // The cost center comes from the distribution point if set, otherwise
                            // from the department.
                            if (wtLine.getDistributionPoint() == null){
                                cc = wtLine.getDepartment().getCostCenter();
                            }
                            else {
                                cc = wtLine.getDistributionPoint().getCostCenter();
                            }
                            //use the delivery date or weighing date as reference date
                            Date deliveryDate = useDeliveryDate?wt.getDeliveryDate():wt.getWeighingDate();
                            int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                            int week = ABSUtil.getWeekNumber(deliveryDate);
                            //insert/update costCenterInvoicePerBudget or costCenterReportPerBudget arraylists
                            if (useBudget){
                                // A ticket line flagged with no department budget is charged
                                // without a budget even when the category uses one.
                                if (wtLine.isNoDepartmentBudget()){
                                    budgetCode = "";
                                }
                                else {
                                    budgetCode = wcpc.getCustomerBudgetDef().getCode();
                                }
                            }
                            else {
                                budgetCode = "";
                            }
                            insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week, wtLine.getGrossWeight()-wtLine.getTareWeight(), budgetCode);
                            insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, wtLine.getGrossWeight()-wtLine.getTareWeight(), true, budgetCode);
                            
                            //generate invoice line activities per processing BU
                            if (checkInternalBusinessUnit || hasWeekStatistics){
                                this.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, wt.getProcessBU(), useDeliveryDate?wt.getDeliveryDate():wt.getWeighingDate(), wtLine.getGrossWeight() - wtLine.getTareWeight());
                            }
                            //once the wtLine is collated, remove the weighing ticket line
                            itWTLines.remove();
                        }
                    }
                }   
            }
            
            //process local deliveryNotes/PackingNotes
            if (deliveryNotes != null && !deliveryNotes.isEmpty() && (!soil || soil && invoiceMethod == 4)){
                Iterator itPN = deliveryNotes.iterator();
                PackingNote pn;
                boolean acceptPN;
                while (itPN.hasNext()){
                    pn = (PackingNote)itPN.next();
                    // Free-of-charge notes, notes outside the entry's active dates and notes
                    // without containers are rejected.
                    acceptPN = pn.getFreeOfChargeReason() == null && wcpc.isActive(pn.getDeliveryDate()) && pn.getAllPNContainers() != null && (pn.getAllPNContainers().size() != 0);
                    // Non-soil runs take every origin except 8; soil runs take only origin 8.
                    if (!soil){
                        acceptPN = acceptPN && pn.getOrigin() != 8;
                    }
                    else {
                        acceptPN = acceptPN && pn.getOrigin() == 8;
                    }
                    if (!acceptPN){
                        showDebugMessage(proxyPL, logProcessing, 4, "Not accepted PN=" + pn.getNoteNumber() + (pn.getFreeOfChargeReason() != null?" has FreeOfChargeReason=":"") + ", WCPC is " + (!wcpc.isActive(pn.getDeliveryDate())?"not":"") + " active on " + pn.getDeliveryDate() + ", origin=" + pn.getOrigin() + ", no of PNContainers=" + (pn.getAllPNContainers()!=null?pn.getAllPNContainers().size():0));
                        continue;
                    }
                    // Accepted origin 8 notes are collected for the caller when a list is
                    // supplied; a note matched by several entries is added again each time.
                    if (transferDeliveryNotes != null && pn.getOrigin() == 8){
                        transferDeliveryNotes.add(pn.getID());
                    }
                    if (useBudget){
                        budgetCode = wcpc.getCustomerBudgetDef().getCode();
                    }
                    else {
                        budgetCode = "";
                    }
                    PackingNoteContainer pnc;
                    Iterator itPNC = pn.getAllPNContainers().iterator();
                    while (itPNC.hasNext()){
                        pnc = (PackingNoteContainer)itPNC.next();
                        // Packing notes are not removed after use, so an entry of the same
                        // category active on the same date counts them again.
                        if (pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() == wCategory.getID()){
                            //we have to match between pnc's weighing category and wcpc's weighing category
                            //found pnc for the current wcpc
                            processBU_ID = pn.getProcessBU().getID();
                            showDebugMessage(proxyPL, logProcessing, 3, "PN=" + pn.getNoteNumber() + ", QTY=" + (pnc.getGrossWeight()-pnc.getTareWeight()) + ", procBU=" + pn.getProcessBU().getID());
                            insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, pn.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()), ABSUtil.getWeekNumber(pn.getDeliveryDate()), pnc.getGrossWeight()-pnc.getTareWeight(), budgetCode);
                            insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, pn.getDistributionPoint().getCostCenter(), pnc.getGrossWeight()-pnc.getTareWeight(), true, budgetCode);
                            if (checkInternalBusinessUnit || hasWeekStatistics){
                                this.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, pn.getProcessBU(), pn.getDeliveryDate(), pnc.getGrossWeight() - pnc.getTareWeight());
                            }
                        }
                    }
                }
            }
            // Client delivery notes are only charged in soil runs.
            if (cdnHeaders != null && !cdnHeaders.isEmpty() && soil){
                Iterator itCDN = cdnHeaders.iterator();
                ClientDeliveryNote pn;
                boolean acceptPN;
                while (itCDN.hasNext()){
                    pn = (ClientDeliveryNote)itCDN.next();
                    acceptPN = wcpc.isActive(pn.getDeliveryDate());
                    if (!acceptPN){
                        showDebugMessage(proxyPL, logProcessing, 4, "Not accepted CDN=" + pn.getNoteNumber());
                        continue;
                    }
                    if (pn.getWeighingCategory() != null && pn.getWeighingCategory().getID() == wCategory.getID()){
                        //we have to match between pn's weighing category and wcpc's weighing category
                        //found cdn for the current wcpc
                        processBU_ID = pn.getProcessBU().getID();
                        showDebugMessage(proxyPL, logProcessing, 3, "CDN=" + pn.getNoteNumber() + ", QTY=" + (pn.getGrossWeight()-pn.getTareWeight()) + ", procBU=" + pn.getProcessBU().getID());
                        //cost center related to Department of the client
                        CostCenter cc = pdClient.getDipAndCC(trans, pn.getClient().getID()).getCostCenter();
                        if (useBudget){
                            budgetCode = wcpc.getCustomerBudgetDef().getCode();
                        }
                        else {
                            budgetCode = "";
                        }
                        insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()), ABSUtil.getWeekNumber(pn.getDeliveryDate()), pn.getGrossWeight()-pn.getTareWeight(), budgetCode);
                        insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, pn.getGrossWeight()-pn.getTareWeight(), true, budgetCode);
                        if (checkInternalBusinessUnit || hasWeekStatistics){
                            this.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, pn.getProcessBU(), pn.getDeliveryDate(), pn.getGrossWeight() - pn.getTareWeight());
                        }
                        // The note is stored so it can be linked to the invoice line made for this
                        // category.
                        processedCDNHeaders.add(pn);
                    }
                }
            }
        }
        //create last line with weighing category 
        if (wCategory != null){
            createWEIGHTInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[soil?3:4], invoiceHeader, wCategory, price, discount, 0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, null, invoiceLineActivitiesPerProcBU, processBU_ID);
            
            //Now we have created the invoiceLines and references between cdn's and their invoice lines
            //Retrieve the invoice line from the processed cdn headers and set the reference on the cdn headers
            if (processedCDNHeaders != null && processedCDNHeaders.size()>0){
                it = processedCDNHeaders.iterator();
                while(it.hasNext()){
                    ClientDeliveryNote procCdn = (ClientDeliveryNote)it.next();
                    // The processed notes are the objects taken from cdnHeaders, so indexOf finds
                    // them there and the copy assigns each note's values to itself.
                    ClientDeliveryNote cdn = (ClientDeliveryNote)cdnHeaders.get(cdnHeaders.indexOf(procCdn));
                    cdn.setInvoiceLine(procCdn.getInvoiceLine());
                    cdn.setWeightPrice(procCdn.getWeightPrice());
                }
            }
        }
    }

    
    //create weighing invoiceLine, one per budget
    protected void createWEIGHTInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WeighingCategory wCategory, double price, double discount, double soilPerc, Hashtable costCenterReportLinesPerBudget, Hashtable costCenterInvoiceLinesPerBudget, 
            ArrayList processedCDNHeaders, InventoryCategory ic, ArrayList invoiceLineActivitiesPerProcBU, long processBU_ID) throws ServerArchipelException{
        // -999 marks a missing price: no net price is derived and, below, amounts are never set
        // for it. With NETPRICEONINVOICE the discount is folded into the price and cleared so it
        // is not applied twice.
        if (isNETPRICEONINVOICE && price != -999){
            price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
            discount = 0;
        }
        if (wCategory == null){
            return;
        }
        int decimals = 0;
        // Categories with weighting use 1 take decimals from their registration unit; all others
        // use the general weight decimals.
        if (wCategory.getWeightingUse() == 1 && wCategory.getRegistrationUnit() != null){
            decimals = wCategory.getRegistrationUnit().getDecimals();
        }
        else {
            decimals = weightDecimals;
        }
        // Nothing was collected for this category (no matching tickets, packing notes or client
        // delivery notes), so no line is created.
        if (costCenterReportLinesPerBudget == null || costCenterReportLinesPerBudget.size() == 0){
            return;
        }
        ArrayList costCenterReportLines, costCenterInvoiceLines;
        InvoiceLine invLine;
        double quantity; 
        CostCenterReport costReportInfo;
        CostCenterInvoiceLine costReportInfo2;
        Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
        while (itCostCenterReportLinesPerBudget.hasNext()){
            String budget = (String)itCostCenterReportLinesPerBudget.next();
            costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budget);
            // Both tables are filled with the same budget codes, so each report list has an
            // invoice list under the same key; a missing one would fail when iterated below.
            costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
            if (costCenterReportLines == null || costCenterReportLines.size() == 0){
                continue;
            }
                //quantity is rounded before calculating the amount
                //compute quantity and amount first and create the weighing invoice line afterwards
                showDebugMessage(proxyPL, logProcessing, 4, "soilPerc=" + soilPerc);
                quantity = 0;
                Iterator it = costCenterReportLines.iterator();
                while (it.hasNext()){
                    costReportInfo = (CostCenterReport)it.next();
                    //we have to round the quantities
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
                    quantity += costReportInfo.getQuantity();
                    // The summed quantity is taken before the soil surcharge, so the invoice line
                    // total is raised once from the rounded sum, not from the sum of raised parts;
                    // e.g. 10.4 and 10.4 with soilPerc 5 and 0 decimals give 10 + 10 = 20, then 21
                    // on the line.
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity() * (100 + soilPerc)/100,decimals));
                    if (price != -999){
                        costReportInfo.setAmount( ABSUtil.round(price * costReportInfo.getQuantity()* (100 - discount)/100, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    }
                }
                it = costCenterInvoiceLines.iterator();
                while (it.hasNext()){
                    costReportInfo2 = (CostCenterInvoiceLine)it.next();
                    costReportInfo2.setQuantity(ABSUtil.round(costReportInfo2.getQuantity() * (100 + soilPerc)/100,decimals));
                    //we have to compute the amounts on cost center invoice lines
                    if (price != -999){
                        costReportInfo2.setAmount( ABSUtil.round(price * costReportInfo2.getQuantity()* (100 - discount)/100, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    }
                }
                invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, wCategory, price, discount, ABSUtil.round(quantity * (100 + soilPerc)/100,decimals), processBU_ID, budget);
                //set cost center report lines
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                //set cost center invoice lines
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                // Each generated line takes the current counter value and moves it on, so no two
                // lines made by this generator share a temporary ID; the counter is never reset
                // here.
                invLine.setTemporarDummyID(crtTemporarDummyID++);
                if (ic != null){
                    invLine.setInventoryCategoryCode(ic.getCategoryCode());
                    invLine.setInventoryCategoryID(ic.getID());
                }
                processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
                //attach the activities per processing BU only when more than one BU is involved
                boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                // Activities are attached per processing BU only when more than one BU is
                // involved; with a single BU the line alone says where it was processed.
                if (hasMoreBU){
                    createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
                }
                
                //link the processed client delivery notes to the new invoice line
                Iterator itCDN = processedCDNHeaders.iterator();
                while(itCDN.hasNext()){
                    ClientDeliveryNote cdn = (ClientDeliveryNote)itCDN.next();
                    cdn.setInvoiceLine(invLine);
                    cdn.setWeightPrice(price);
                }
        }
    }

	
	protected void createRESIDENTIAL_WEIGHTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList wCategPerCust, ArrayList cdnHeaders, ArrayList processedCDNHeaders, long clientCategoryID) throws ServerArchipelException {
		// Nothing is produced without weighing categories or delivery notes, so no empty weight
		// line is ever created.
		if (wCategPerCust==null || wCategPerCust.size()<=0) return;
		if (cdnHeaders==null || cdnHeaders.size()<=0) return;
		
		double minInvAmtWeight = invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getMinimumInvoiceWeight();
		showDebugMessage(proxyPL, logProcessing, 3, "Min Inv Amt Weight of the inv categ= " + minInvAmtWeight);
		
		WeighingCategory wCategory = null;
		double price = 0.0;
		double discount = 0.0;
		double billeqQty = 0.0;
		double deliveredQty = 0.0;
		
		ArrayList prevCDN = new ArrayList();
		ArrayList crtCDN = new ArrayList();
		InventoryCategory ic = null; 
		// An inventory category is looked up only for document type 3 invoices of capped customers
		// with a known client category. Otherwise ic stays null and the lines carry no inventory
		// category.
		if ( invoiceHeader.getDocumentType()==3 && customerIsCappedClientInvoice
				&& allInventoryCategory!=null && allInventoryCategory.size()>0 && clientCategoryID>0	)	{
			// key format: clientCategoryID*inventoryType*-1
			ic = (InventoryCategory)allInventoryCategory.get(""+clientCategoryID+"*"+4+"*-1");
		}

		Iterator it = wCategPerCust.iterator();
		long processBU_ID = -1; 
		Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
		Hashtable costCenterReportLinesPerBudget = new Hashtable();
		boolean useBudget = false;
		String budgetCode = "";
	
		while (it.hasNext()) {
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
			
			showDebugMessage(proxyPL, logProcessing, 2, "TRY " + wcpc.getWeighingCategory().getCode() + ", invoice method="+ wcpc.getInvoiceMethod());
			// Only weighing categories with invoice method 2 are billed here. Others are skipped
			// before the budget check, so they never trigger a flush of the pending line.
			if (wcpc.getInvoiceMethod() != 2) continue;
			useBudget = false;
			budgetCode = "";
			// A budget code is attached only when budget usage is 2 and the budget is flagged for
			// invoicing. The invoice end date must also fall inside the budget period, with both
			// ends inclusive.
			if (wcpc.getBudgetUsage()==2){
			    if(wcpc.getCustomerBudgetDef() != null){
			        CustomerBudgetDefinition budget = wcpc.getCustomerBudgetDef();
			        if(ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <=0 
			                && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >=0
			                && budget.isUsedForInvoicing() ){
							useBudget = true;
							budgetCode = wcpc.getCustomerBudgetDef().getCode();
						}
					}
				}
			
			// A line for the previous category is written when the next billed category differs.
			// wCategory is set only after a delivery note matched, so categories without matching
			// notes never produce a line.
			if ( wCategory!=null
					&& wCategory.getID() != wcpc.getWeighingCategory().getID() ) {

				// When no process business unit is known yet (-1 or 0), the first processed
				// delivery note supplies it.
				if ( ( processBU_ID == -1 || processBU_ID == 0 ) && processedCDNHeaders.size() > 0 ) {
					processBU_ID = ((ClientDeliveryNote)processedCDNHeaders.get(0)).getProcessBU().getID();
				}
				
				if ( hasWeekStatistics ) {
					createWEIGHTInvoiceLine( proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, 0.0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, ic, null, processBU_ID );
				}
				else {
					InvoiceLine invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, ABSUtil.round(billeqQty, weightDecimals), processBU_ID, budgetCode);
					((InvoiceLineProduct)invLine).setDeliveredQty(ABSUtil.round(deliveredQty, weightDecimals));
					
					invLine.setTemporarDummyID(crtTemporarDummyID++);
					
					if ( ic!=null ) {
						invLine.setInventoryCategoryCode(ic.getCategoryCode());
						invLine.setInventoryCategoryID(ic.getID());
					}
					// The loop walks a snapshot of processedCDNHeaders, so the notes it appends to
					// that same list do not disturb the iteration.
					ArrayList copyProcessedCDNHeaders = new ArrayList(processedCDNHeaders);
					Iterator itCDN = copyProcessedCDNHeaders.iterator(); 
					while(itCDN.hasNext()) {
						ClientDeliveryNote cdn = (ClientDeliveryNote)itCDN.next();
						cdn.setInvoiceLine(invLine);
						cdn.setWeightPrice(price);
						
						processedCDNHeaders.add(cdn);
					}				
				}
				// The totals are cleared so the next category starts from zero. price and discount
				// are overwritten just below.
				billeqQty = 0.0;			
				deliveredQty = 0.0;
				
			}

			price = wcpc.getCurrentPriceValue(5);
			discount = wcpc.getCurrentDiscountValue(5);

			showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + wcpc.getWeighingCategory().getCode() + ", invoice method="+ wcpc.getInvoiceMethod());
			Iterator itCDN = cdnHeaders.iterator();

			while (itCDN.hasNext()) {
				ClientDeliveryNote pn = (ClientDeliveryNote) itCDN.next();
				boolean acceptPN = (wcpc.isActive(pn.getDeliveryDate()));
				if ( ! acceptPN) {
					showDebugMessage(proxyPL, logProcessing, 4, "Not accepted CDN=" + pn.getNoteNumber() + ", delivery date ="+pn.getDeliveryDate());
					continue;
				}
				// billeqQty is reset for every accepted note, so it never carries a value from an
				// earlier note into the next comparison.
				billeqQty = 0.0;
				if (pn.getWeighingCategory() != null && pn.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID()) {
					
					// Each note is billed at least the minimum invoice weight, while deliveredQty
					// keeps the real net weight. Example: gross 12.0, tare 8.8 and minimum 5.0
					// bill 5.0 but add 3.2 to the delivered total.
					billeqQty = Math.max((pn.getGrossWeight()- pn.getTareWeight()), minInvAmtWeight);
					deliveredQty +=  pn.getGrossWeight() - pn.getTareWeight();
					
					showDebugMessage(proxyPL, logProcessing, 3, "CDN="+pn.getNoteNumber()+", QTY="+billeqQty);
					int year = ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate());
					int week = ABSUtil.getWeekNumber(pn.getDeliveryDate());
					if (hasWeekStatistics ) {
						CostCenter cc = pdClient.getDipAndCC(trans, pn.getClient().getID()).getCostCenter();
						// With clientInvoicedBasedOn 0 the report is grouped by the week of the
						// delivery date. Otherwise it uses the year and week of the note's batch.
						if (clientInvoicedBasedOn == 0) {					
							insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week, billeqQty, budgetCode);
						} else {
							insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, pn.getBatch().getYear(), pn.getBatch().getWeek(), billeqQty, budgetCode);
						}
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, billeqQty, true, budgetCode); 	
					}
					
					processedCDNHeaders.add(pn);
					// This keeps the delivery note with the latest delivery date seen across all
					// calls, because the field is not reset here.
					if (latestClientDeliveryNote==null
							|| ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), pn.getDeliveryDate()) < 0) {
						latestClientDeliveryNote = pn;
					}
					wCategory = wcpc.getWeighingCategory();
				}
			}
		}
		// This writes the line for the last billed category, which the change check inside the
		// loop never reaches.
		if (wCategory != null) {
			if ( ( processBU_ID == -1 || processBU_ID == 0 ) && processedCDNHeaders.size() > 0 ) {
				processBU_ID = ((ClientDeliveryNote)processedCDNHeaders.get(0)).getProcessBU().getID();
			}
			if (hasWeekStatistics) {
				createWEIGHTInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, 0.0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, ic, null, processBU_ID);
			}
			else {
				// Unlike the in-loop path, this uses the weighing category's own process business
				// unit rather than processBU_ID.
				InvoiceLine invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, ABSUtil.round(billeqQty, weightDecimals), wCategory.getProcessBU_ID(), budgetCode);
				
				((InvoiceLineProduct)invLine).setDeliveredQty(ABSUtil.round(deliveredQty, weightDecimals));
			
				invLine.setTemporarDummyID(crtTemporarDummyID++);
				
				if ( ic!=null ) {
					invLine.setInventoryCategoryCode(ic.getCategoryCode());
					invLine.setInventoryCategoryID(ic.getID());
				}
				Iterator itCDN = processedCDNHeaders.iterator();
				while(itCDN.hasNext()) {
					ClientDeliveryNote cdn = (ClientDeliveryNote)itCDN.next();
					cdn.setInvoiceLine(invLine);
					cdn.setWeightPrice(price);
				}
			}			
		
		}
		return;
	}

	/**
	 * This builds one lease invoice line for a product, size and price group, using the customer's
	 * product list entry for codes and descriptions.
	 */
	protected void createLEASEInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, int billQty, double price) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		try {
			updateStrDescription(product, invoiceHeader.getCustomer().getLanguage() );
			fillPGDescription(trans, invoiceHeader.getCustomer(), product.getProductGroup() );
			updateStrDescription(sizeDefinition, invoiceHeader.getCustomer().getLanguage() );
			
			plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), product.getID(), sizeDefinition.getID(), -1, 5);
		} catch (Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}
			
		if (plpc == null) {
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+ invoiceHeader.getCustomer().getNumber() + ": " + "LEASE Product list per customer not found for : " + "Product " + product.getCode() + ", Size " + sizeDefinition.getCode());
			// The default entry bills from the session's current business unit, because no
			// customer-specific process business unit is known.
			plpc = new ProductListPerCustomer();
			plpc.setProcessBU_ID(session.getCurrentBusinessUnit().getID());
		}
		else {
			plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));
		}
		// Blank custom codes and descriptions fall back to the product's own code and description.
		if (plpc.getCustomCode() == null || plpc.getCustomCode().trim().equals("")) {
			plpc.setCustomCode(product.getCode());
		}
		if (plpc.getCustomDescription() == null || plpc.getCustomDescription().trim().equals("")) {
			plpc.setCustomDescription(product.getStrDescription());
		}
			
		InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[22], invoiceHeader, product, sizeDefinition, null, plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0, price, 0.0, billQty, billQty, 0, plpc.getProcessBU_ID()); 		
		
		invLine.setAllCostCenterReportLines(costCenterReportLines);			
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        
        this.processInvoiceLineActivitiesPerProc( invoiceLineActivitiesPerProcBU, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1  );						
        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
        // Per business unit activity records are attached only when more than one business unit is
        // involved.
        if ( hasMoreBU ) {
            createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
        }		
	}

	/**
	 * Consecutive lease records with the same product, size and price are summed into one invoice
	 * line. The grouping relies on input order: equal records that are not adjacent produce
	 * separate lines.
	 */
	protected void createLEASEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,  Transaction trans, InvoiceHeader invoiceHeader, ArrayList sqLeaseLines) throws ServerArchipelException {
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		
		int billQty = 0;
		SQLease sqLease;
		
		Product previousProduct = null;
		SizeDefinition previousSizeDefinition = null;
		// -999.0 marks that no record has been seen yet. A real lease price of -999.0 would be
		// taken for that marker.
		double previousPrice = -999.0;
		boolean newProductOrSizeOrPrice = false;
			
		DistributionPoint dip;

		Iterator it = sqLeaseLines.iterator();
		while (it.hasNext()) {
			sqLease = (SQLease) it.next();
			
			loadProductFromList(trans, sqLease.getProduct());
			loadSizeDefinitionFromList(trans, sqLease.getSizeDefinition());

			newProductOrSizeOrPrice = false;
			
			if (previousProduct==null || !previousProduct.equals(sqLease.getProduct())) {
				newProductOrSizeOrPrice = true;
			}

			if (previousSizeDefinition==null || !previousSizeDefinition.equals(sqLease.getSizeDefinition())) {
				newProductOrSizeOrPrice = true;
			}

			if (previousPrice==-999.0 || previousPrice!=sqLease.getPrice()) {
				newProductOrSizeOrPrice = true;
			}
				
			// When the key changes, the finished group is written first, and then its cost center
			// lines and quantity are started fresh.
			if (newProductOrSizeOrPrice) {
				if (previousProduct != null && previousSizeDefinition != null && previousPrice!=-999.0) {
					createLEASEInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, previousProduct, previousSizeDefinition, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, billQty, previousPrice);
				}
					
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();
				billQty = 0;
	
			}
			
			dip = sqLease.getDistributionPoint();
			// If the lease record has no distribution point, the wearer employment's distribution
			// point is used instead.
			if (dip==null && sqLease.getWearerEmployment()!=null) {
				dip = sqLease.getWearerEmployment().getDistributionPoint();
			}
			showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " +
				"Product=" + sqLease.getProduct().getCode() + ", SizeDef=" + sqLease.getSizeDefinition().getCode() + ", LeasePrice=" + sqLease.getPrice() + ", " +
				"QTY=" + sqLease.getQuantity()  );
			showDebugMessage(proxyPL, logProcessing, 3, " DistributionPointID=" + (dip != null ? "" + dip.getID() : "null"));
			
			// Records with zero quantity or no distribution point are removed from the caller's
			// list, so they are neither billed nor kept as processed.
			if (sqLease.getQuantity()!=0 && dip!=null) {
				// delivery cost centers
				createCCLines(dip.getCostCenter(), costCenterReportLines, costCenterInvoiceLines, sqLease.getStatusQuoHeader().getYear(), sqLease.getStatusQuoHeader().getWeek(), sqLease.getQuantity(), sqLease.getQuantity(), true);
				insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, sqLease.getStatusQuoHeader().getProcessBusinessUnit(), null, sqLease.getStatusQuoHeader().getYear(), sqLease.getStatusQuoHeader().getWeek(), sqLease.getQuantity(), 0.0);
				billQty += sqLease.getQuantity();
				
			} else {
				// remove misplaced records
				it.remove();
			}
			// The key is updated even for removed records, so a removed record can still close one
			// group and open the next.
			previousProduct = sqLease.getProduct();
			previousSizeDefinition = sqLease.getSizeDefinition();
			previousPrice = sqLease.getPrice();
		}
		
		// This writes the last group, which no later key change would flush.
		if (previousProduct != null && previousSizeDefinition != null && previousPrice!=-999.0) {
			createLEASEInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, previousProduct, previousSizeDefinition, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, billQty, previousPrice);
		}
	}

	protected void createSTOCK_CHARGELine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList sqStockChargeLines, CostCenter defaultCostCenter) throws ServerArchipelException {
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		
		double price = 0;
		double billQty = 0;

		IPOPrice poPrice = pdCustomerStockChargePrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
		// Without a stock charge price the line is still created, with price 0 and therefore
		// amount 0.
		if (poPrice == null) {
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+ invoiceHeader.getCustomer().getNumber() + ": " + "Customer stock charge price not found. ");
		} else {
			price = poPrice.getPrice();
			showDebugMessage(proxyPL, logProcessing, 2, "Customer stock charge price=" + price);
		}
		
		SQStockCharge sqStockCharge;
        BusinessUnit processBU = null;
        
		Iterator it = sqStockChargeLines.iterator();
		while (it.hasNext()) {

			sqStockCharge = (SQStockCharge) it.next();
			
			showDebugMessage(proxyPL, logProcessing, 3, "SQYear=" + sqStockCharge.getStatusQuoHeader().getYear()+ ", SQWeek=" + sqStockCharge.getStatusQuoHeader().getWeek() + ", ProcessBU_ID=" + sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit().getID() + ", QTY="+  sqStockCharge.getQuantity());
			
			if (processBU == null) {
				processBU = sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit();
			}
			// Each status quo week is booked on the default cost center, both in the per business
			// unit activities and in the cost center lines.
			insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit(), defaultCostCenter, sqStockCharge.getStatusQuoHeader().getYear(), sqStockCharge.getStatusQuoHeader().getWeek(), sqStockCharge.getQuantity(), false);
			
			createCCLines(defaultCostCenter, costCenterReportLines, costCenterInvoiceLines, sqStockCharge.getStatusQuoHeader().getYear(), sqStockCharge.getStatusQuoHeader().getWeek(), sqStockCharge.getQuantity());
			
			billQty += sqStockCharge.getQuantity();
		}
		
		// The amount is price times the summed quantity. Example: price 0.25 and quantities 40 and
		// 60 give 100 × 0.25 = 25.0. The line is booked on the session's current business unit.
		InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[23], invoiceHeader, "", getInvLineDescription(invoiceLineTypes[23], invoiceHeader.getCustomer().getLanguage()), billQty, 0.0, 0.0, price * billQty, session.getCurrentBusinessUnit().getID());
		
		invLine.setAllCostCenterReportLines(costCenterReportLines);			
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        this.processInvoiceLineActivitiesPerProc( invoiceLineActivitiesPerProcBU, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1  );						
        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
		if ( hasMoreBU ) {
		    createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
		}	
	}

	/**
	 * This creates one various invoice line per miscellaneous charge, without grouping.
	 */
	protected void createMISCInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,  Transaction trans, InvoiceHeader invoiceHeader, ArrayList miscLines, CostCenter defaultCostCenter) throws ServerArchipelException {
		Iterator itMiscLines = miscLines.iterator();

		boolean extend = deliveryDaysUS ? true : (invoiceHeader.getCustomer().getPaymentMethod()==1);
		while (itMiscLines.hasNext()) {
			MiscellaneousCharge mc = (MiscellaneousCharge)itMiscLines.next();
			
			// The charge's own business unit is used when set, otherwise the invoice business
			// unit. The amount comes from the charge itself and is not recomputed from price,
			// quantity and discount.
			InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[15], invoiceHeader, "", mc.getDescription(), mc.getQuantity(), 0.0, 0.0, mc.getAmount(), mc.getBusinessUnit() != null ? mc.getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID() );
			invLine.setPrice(mc.getPrice());
			invLine.setDiscountPercentage(mc.getDiscount());
			invLine.setTurnoverGroup(mc.getTurnoverGroup());
			invLine.setTaxGroup(mc.getTaxGroup());
			// A charge without its own cost center goes to the default one. The year and week come
			// from the charge's creation date.
			createDefaultCostCenterRecords(invLine, mc.getCostCenter() == null ? defaultCostCenter : mc.getCostCenter(), ABSUtil.getYearNumberOfWeek(mc.getCreationDate()), ABSUtil.getWeekNumber(mc.getCreationDate()) );	
		}
	}

	/**
	 * Builds one credit line (type index 9, sub type 16) that reverses loss charges for a wearer
	 * inventory, summing all its open credits; product, size and finishing method descriptions are
	 * loaded in the customer's language first.
	 */
	protected void createLOSS_CREDITInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, WearerInventory wInventory, ArrayList processedCredits) throws ServerArchipelException {
		ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID());
		ArrayList creditLines = pdWearerInventory.loadAllOpenCredits(trans, wInventory.getID());
		loadProductFromList(trans, wInventory.getProduct());
		updateStrDescription(wInventory.getProduct(), invoiceHeader.getCustomer().getLanguage());
		loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
		updateStrDescription(wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
		loadFinishingMethodFromList(trans, wInventory.getFinishingMethod());
		updateStrDescription(wInventory.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
		fillPGDescription(trans, invoiceHeader.getCustomer(), wInventory.getProduct().getProductGroup());

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		int billQuantity = 0;
		double amount = 0.0;
		for (Iterator it = creditLines.iterator(); it.hasNext(); ) {
			WearerInventoryCredit wic = (WearerInventoryCredit)it.next();
			billQuantity += wic.getQuantity();
			amount += wic.getAmount();

			// Each credit is booked against the cost center of the wearer's distribution point
			// with a negated amount, so the report and invoice lines show the credits as
			// reductions.
			insertOrUpdateCostCenterReport(costCenterReportLines, wInventory.getWearerEmployment().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(wic.getReturnDate()), ABSUtil.getWeekNumber(wic.getReturnDate()), wic.getQuantity(), -wic.getAmount());
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, wInventory.getWearerEmployment().getDistributionPoint().getCostCenter(), wic.getQuantity(), -wic.getAmount());
			wic.setCostCenter(wInventory.getWearerEmployment().getDistributionPoint().getCostCenter());
		}
		// -999.0 means no price known
		double price = -999.0;
		if (wInventory.getLossChargeInvoiceLine() != null) {
			price = wInventory.getLossChargeInvoiceLine().getPrice();
			// When the loss-charge line exists its price wins: the summed credit amounts are
			// replaced by price * quantity / price factor, e.g. price 12, quantity 3, factor 2
			// gives 18, whatever the credits added up to.
			if (price*billQuantity/wInventory.getFinishingMethod().getPriceFactor() != amount) {
				showDebugMessage(proxyPL, logProcessing, 3, "WearerInventoryCredits with wrong amounts !!! "+amount+ " Will be used price * billQuantity = ");
				amount = price*billQuantity/wInventory.getFinishingMethod().getPriceFactor();
				showDebugMessage(proxyPL, logProcessing, 3, amount+"");
			}
		} else {
			// Without a loss-charge line the price is the rounded average credit amount per piece,
			// e.g. amount -30 over quantity 3 gives 10; with zero quantity the price stays at
			// -999.0.
			if (billQuantity != 0.0) {
				price = ABSUtil.round(Math.abs(amount/billQuantity), invoiceHeader.getCustomer().getCurrency().getDecimals());
			}
		}

		// The price factor is forced to 1 on the shared finishing method object, so any later use
		// of this wInventory's finishing method in the same run sees factor 1, not the one divided
		// by above.
		wInventory.getFinishingMethod().setPriceFactor(1);
		double notRoundedAmount = 0.0;
		// With an unknown price no per-cost-center amount is computed and the line carries a
		// not-rounded amount of 0.
		if (price != -999.0) {
			notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc != null ? plpc.getFinishingMethod().getPriceFactor() : 1);
		}
		InvoiceLineProduct invLine = 
		createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[9], invoiceHeader, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod(), plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, plpc != null ? plpc.getBillingMethod() : 0, plpc != null ? plpc.getSoilCountMethod() : 0, -999.0, 0.0, billQuantity, -billQuantity, 0L, notRoundedAmount, plpc != null ? plpc.getProcessBU_ID() : invoiceHeader.getInvoiceBusinessUnit().getID(), 0, "", plpc);

		if (wInventory.getWearerEmployment() != null) {
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInventory.getWearerEmployment());
		}

		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invLine.setPrice(price);
		// The line amount is the negated credit total, and the quantity was passed as
		// -billQuantity, so the line reverses the earlier loss charge.
		invLine.setAmount(-amount);
		if (plpc != null) {
			invLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		}
		if (wInventory.getWearerEmployment() != null) {
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInventory.getWearerEmployment());
		}
		invLine.setWearerEmployment(wInventory.getWearerEmployment());
		invLine.setInvoiceLineSubType(16L);
		// The consumed credits are handed back to the caller, which must not feed them into
		// another credit line.
		processedCredits.addAll(creditLines);
	}

	/**
	 * Type of merchandise 1 is charged once per product list entry for the pieces still out (in
	 * circulation minus returned); other merchandise is charged per wearer inventory, and only
	 * when the customer has loss charges switched on.
	 */
	protected void createLOSSInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList wearerInventories, boolean activePLPC, ArrayList priceLists, ArrayList processedWinv, CostCenter defaultCostCenter, ArrayList processedWinvR, ArrayList processedDecreaseWinv) throws ServerArchipelException {
		if (plpc.getProduct().getTypeOfMerchandise() == 1) {
			double price = plpc.getCurrentPriceValue(3);
			long invoiceLineSubType = 0;
			if (plpc.getInventoryInCirc()-plpc.getQuantityReturned() > 0) {
				showDebugMessage(proxyPL, logProcessing, 3, "createLOSSInvoiceLines");
				createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, plpc.getDateInactive(), defaultCostCenter, plpc.getInventoryInCirc()-plpc.getQuantityReturned(), price, invoiceLineSubType);
			}
		} else if (invoiceHeader.getCustomer().isChargeLossCharge()) {
			// Nothing to charge without wearer inventories; this also avoids a price lookup.
			if (wearerInventories == null || wearerInventories.size() == 0) {
				return;
			}
			GenericPrice gp = pdPrices.findPrice(trans, 3, priceLists, plpc, invoiceHeader.getEndDate());
			double price = gp == null ? -999.0 : gp.getPrice();
			long invoiceLineSubType = 1L;
			for (Iterator it = wearerInventories.iterator(); it.hasNext(); ) {
				WearerInventory wInv = (WearerInventory)it.next();
				// Inventories that already carry a loss-charge line or were handled in an earlier
				// call are skipped, so a piece is never charged twice.
				if (wInv.getDummyLossChargeInvoiceLine() != null || processedWinv.contains(wInv)) {
					continue;
				}
				wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(trans, wInv.getID()));
				// skip still active inventory that has nothing left to charge
				if (activePLPC && ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getWearerEmployment().getWearer().getDateInactive()) <= 0 && 
								   ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDateInActive()) <= 0 && 
									 ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagStartDate()) <= 0 && 
									 ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagDecreaseStartDate()) <= 0 &&
									 ((wInv.getCircInventory()-wInv.getLossChargedQty()-wInv.getCircInvCOG() <= 0) || (wInv.getDecreaseInventory() == 0 ))) {
					continue;
				}
				// Matching inventories are removed from the list at the end of this block, so
				// later product list entries do not see them again.
				if (lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod())) {
					// A wildcard size needs a fresh price lookup per inventory; with gp null the
					// price becomes -999.0, meaning unknown.
					if (plpc.getSizeDefinition().getCode().equals("*")) {
						gp = pdPrices.findPrice(trans, 3, priceLists, plpc, invoiceHeader.getEndDate());
						price = gp == null ? -999.0 : gp.getPrice();
					}
					Date dateInactive = null;
					if (activePLPC) {
						if (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getEndDate())<=0){
							// wearer inactive
							dateInactive = wInv.getWearerEmployment().getWearer().getDateInactive();
							invoiceLineSubType = 35L;
						} else if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getEndDate())<=0){
							// wearer inventory inactive
							dateInactive = wInv.getDateInActive();
							invoiceLineSubType = 34L;
						} else {
							// Decrease is set first and a replacement flag, when present and not
							// the max date, overrides it, so replacement wins when both apply.
							if (wInv.getDecreaseInventory()>0){ // check decrease first. Than replacement.
								dateInactive = wInv.getDummyFlagDecreaseStartDate();
								invoiceLineSubType = 39L;
							} 
							if (wInv.getDummyFlagStartDate() != null && ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate())!=0){						
								dateInactive = wInv.getDummyFlagStartDate();
								invoiceLineSubType = 36L;
							}
						}
					} else {
						// An inactive product list entry charges every matching inventory from its
						// own inactive date, sub type 33.
						dateInactive = plpc.getDateInactive();
						invoiceLineSubType = 33L;
					}
					
					InvoiceLineProduct ilp = null;
					if (wInv.getWearerEmployment() != null) {
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInv.getWearerEmployment());
					}
					loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
					updateStrDescription(wInv.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
					// Only pieces still out (circulation minus already charged minus cost of
					// goods) or a positive decrease produce a line; otherwise the inventory is
					// just removed.
					if (wInv.getCircInventory() - wInv.getLossChargedQty()-wInv.getCircInvCOG() > 0 || wInv.getDecreaseInventory() > 0) {
						showDebugMessage(proxyPL, logProcessing, 3, "createLOSSInvoiceLines");

						// Each split map holds a percentage of the price keyed to the quantity
						// charged at it, e.g. 50.0 -> 2 at price 20 gives two pieces at 10; one
						// line is made per entry.
						if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0){
							if (processedWinv.contains(wInv)) {
								continue;
							}
							Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossInactiveWearer().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, invoiceLineSubType);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							} 

						} else if (wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0){
							if (processedWinv.contains(wInv)) {
								continue;
							}
							Iterator itHash = wInv.getHashLossReplacement().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossReplacement().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, 36L);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							}
						} else if (wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0){
							if (processedWinv.contains(wInv)) {
								continue;
							}
							Iterator itHash = wInv.getHashLossDecreaseInv().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossDecreaseInv().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, 39L);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							}
						} else if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0){
							Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossInactivePLPC().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, invoiceLineSubType);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							}
						} else {
							// Without a split map a positive decrease quantity is charged in place
							// of the outstanding circulation.
							ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), wInv.getDecreaseInventory() > 0 ? wInv.getDecreaseInventory() : wInv.getCircInventory() - wInv.getLossChargedQty()-wInv.getCircInvCOG(), price, invoiceLineSubType);
						}

						// ilp is the last line created; only that line is linked to the inventory
						// and drives the processed lists below.
						ilp.setSizeDefinition(wInv.getSizeDefinition());
						ilp.setWearerEmployment(wInv.getWearerEmployment());
						// Only lines past the warning period (extend) mark the inventory as
						// charged; sub types 33 to 35 go to processedWinv, 36 to processedWinvR,
						// 39 to processedDecreaseWinv.
						if (ilp.isExtend()){
							wInv.setLossChargeInvoiceLine(ilp);
							if (invoiceLineSubType == 33L
									|| invoiceLineSubType == 34L
									|| invoiceLineSubType == 35L){
								processedWinv.add(wInv);
							}
							if (invoiceLineSubType == 36L){
								processedWinvR.add(wInv);
							}
							if (invoiceLineSubType == 39L){
								processedDecreaseWinv.add(wInv);
							}
						}
						showDebugMessage(proxyPL, logProcessing, 6, "\tWearer="+wInv.getWearerEmployment().getWearer()+", Emp="+wInv.getWearerEmployment().getSequenceNumber());
					}
					it.remove();
				}
			}
		}
	}

	/**
	 * Creates one loss line for a single cost center; weeks since the inactive date are whole
	 * weeks, e.g. 20 days gives 2.
	 */
	protected InvoiceLineProduct createLossInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, Date dateInactive, CostCenter costCenter, int quantity, double price, long invoiceLineSubType) throws ServerArchipelException {

		int noOfWeeks = ABSUtil.getNoDaysInBetween(dateInactive, invoiceHeader.getEndDate())/7;
		showDebugMessage(proxyPL, logProcessing, 6, "LOSS: Product="+plpc.getProduct().getCode()+", Size="+plpc.getSizeDefinition().getCode()+", FinMeth="+plpc.getFinishingMethod().getCode()+", Quantity="+quantity+", Price="+price);
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, invoiceHeader.getEndDate(), quantity);
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity);
		// The report amounts use two more decimals than the invoice currency so the stored bill
		// quantity keeps extra precision.
		double billquantity = processCostCenterReport(costCenterReportLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());
		double notRoundedAmount = 0.0;
		if (price != -999.0) {
			notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
		}
		InvoiceLineProduct invLine = 
		createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[9], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0.0, billquantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "");
		// Below weeksWarnLossCharge the line is only a warning with the weeks left in its remark;
		// at or past it the line is marked extend.
		invLine.setExtend(noOfWeeks >= weeksWarnLossCharge ? true : false);
		if (noOfWeeks >= weeksWarnLossCharge)
			invLine.setRemark(res.getString("msgUnreturnedMerch"));
		else
			invLine.setRemark(res.getString("msgLossChargesBilledIn")+" "+(weeksWarnLossCharge-noOfWeeks)+" "+res.getString("msgWeeks"));
		// Weeks to go never drops below 0 once the warning period has passed.
		invLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge-noOfWeeks, 0));
		invLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		invLine.setInvoiceLineSubType(invoiceLineSubType);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		return invLine;
	}

	/**
	 * Same as the full overload without a customer activity filter.
	 */
	protected void createINSURANCEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList sqItemLines) throws ServerArchipelException {
		createINSURANCEInvoiceLines(proxyPL, logProcessing, trans, customer, invoiceHeader, sqItemLines, null);			
	}

	
	protected void createINSURANCEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList sqItemLines, ArrayList customerActivities) throws ServerArchipelException {
		boolean createInsurace = true;
		// In delivery-day mode insurance is billed only when the invoice date is the first billed
		// linen day of the week.
		if (deliveryDaysUS) {
			customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 2));
			customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 1));

			createInsurace = isFirstOfWeekBilledLinenOnDate(trans, invoiceHeader.getInvoiceDate(), customer);
			showDebugMessage(proxyPL, logProcessing, 6, "Customer GARMENT DELIVERY DAYS="+customer.getGarmentDeliveryDays());
			showDebugMessage(proxyPL, logProcessing, 6, "Customer LINNEN DELIVERY DAYS="+customer.getLinenDeliveryDays());
			showDebugMessage(proxyPL, logProcessing, 6, "Customer isFirstOfWeekBilledLinen On InvoiceDate="+createInsurace);
			if (createInsurace == false) {
				showDebugMessage(proxyPL, logProcessing, 2, "Customer "+customer.getNumber()+" has no linnen billing date on invoice Date "+", insurance line(s) not created!");
			}
		}
		else {
			// Otherwise insurance is billed at most once per calendar week: any other generated
			// invoice in the week of the invoice date, optionally limited to the given activities,
			// suppresses it.
			long existingIHNr = -1L;
			if (customerActivities != null)
				existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(trans, customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()), ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()), customerActivities);
			else
				existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(trans, customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()), ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
			boolean existsAnotherInvoice = existingIHNr > -1L;
			if (existsAnotherInvoice) {
				showDebugMessage(proxyPL, logProcessing, 2, "Another invoice ( "+existingIHNr+") found the invoice week for customer "+customer.getNumber()+", insurance line(s) not created!");
			}
			createInsurace = !existsAnotherInvoice;
		}

		if (!createInsurace) {
			return;
		}

		// Insurance price types other than 0 and 1 create no lines.
		if (customer.getInsurancePriceType() == 0) {
			createINSURANCEInvoiceLines_PricePerCustomer(proxyPL, logProcessing, trans, invoiceHeader, sqItemLines);
		} else if (customer.getInsurancePriceType() == 1) {
			createINSURANCEInvoiceLines_PricePerProduct(proxyPL, logProcessing, trans, invoiceHeader, sqItemLines);
		}
	}

/**
 * Create the Insurance lines. They are based on the general insurance price defined on customer level.
 * @param proxyPL
 * @param logProcessing
 * @param invoiceHeader
 * @param sqItemLines
 * @exception ServerArchipelException
 */    
protected void createINSURANCEInvoiceLines_PricePerCustomer(  ProxyCallbackProgressListener proxyPL, 
                                                              ScheduledProcessLogFile logProcessing,
                                                              Transaction trans,
                                                              InvoiceHeader invoiceHeader,         
                                                              ArrayList sqItemLines)
                                                            throws ServerArchipelException
{                                                                          
    // With no items in circulation there is nothing to insure, so no line is created.
    if (sqItemLines == null || sqItemLines.size() == 0){
        return;
    }
    showDebugMessage(proxyPL, logProcessing, 2, "Create insurance lines defined on customer level");
    
    IPOPrice poPrice = 
        pdCustomerInsurancePrice.getActualPrice( trans,
                                                 invoiceHeader.getCustomer().getID(),
                                                 invoiceHeader.getEndDate() );
    
    // -999 marks "no price found". Later steps test for it and keep the amount at 0 rather than
    // multiplying by it.
    double price = (poPrice == null)?-999:poPrice.getPrice();
            
    double crtBilledQty,
           billQty = 0;
           
    showDebugMessage( proxyPL, logProcessing, 2, "InvoiceInsuranceMethod=" + invoiceInsuranceMethod + ", Price=" + price);
    
    ArrayList costCenterReportLines = new ArrayList();                    
    ArrayList costCenterInvoiceLines = new ArrayList();

    Iterator it = sqItemLines.iterator();
    while (it.hasNext()){
        SQItemInCirculation sqic = (SQItemInCirculation)it.next();

        // The billed quantity is the circulating stock minus the COG stock. Method 1 uses the
        // total circulating inventory, and any other value uses the maximum inventory. For
        // example, a total of 120 with 20 on COG bills 100. The result can be zero or negative if
        // the COG count is higher.
        crtBilledQty = ((invoiceInsuranceMethod == 1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();
        
        showDebugMessage( proxyPL, logProcessing, 
                      5, 
                          "ProductID" + sqic.getProduct().getID() + 
                          ", sizeDefID=" + sqic.getSizeDefinition().getID() + 
                          ", finMethID=" + sqic.getFinishingMethod().getID() + 
                          ", QTY=" + crtBilledQty +
                          ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" + sqic.getStatusQuoHeader().getWeek() );
        insertOrUpdateCostCenterReport( costCenterReportLines, 
                                        sqic.getDistributionPoint().getCostCenter(),
                                        sqic.getStatusQuoHeader().getYear(),
                                        sqic.getStatusQuoHeader().getWeek(),
                                        crtBilledQty);

        insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                         sqic.getDistributionPoint().getCostCenter(), 
                                         crtBilledQty);
                                       
        billQty += crtBilledQty;
    }

    // A line is written only when the summed quantity is non-zero. Positive and negative items
    // that cancel out therefore produce no insurance line.
    if (billQty != 0){
        String description = getInvLineDescription( invoiceLineTypes[11], 
                                                    invoiceHeader.getCustomer().getLanguage() );
                                                    
        ArrayList infoForInsuranceLine = getInfoForInsurance( trans,
                                                              invoiceHeader.getCustomer().getLanguage(),
                                                              invoiceHeader.getCustomer().getGarmentInsurance(),
                                                              0 /*Insurance is not driven by finishingmethod*/);                                                                            
        int invLineSubType = ((Integer)infoForInsuranceLine.get(0)).intValue();
        description += (String)infoForInsuranceLine.get(1);
        // A subtype of 0 means no insurance info was found for the customer. The description is
        // then overwritten so the line stands out on the invoice.
        if (invLineSubType == 0){
            description = "Insurance unknown !!!";
        }
        
        double notRoundAmount = 0;
        // notRoundAmount is only used in the debug output. The amount that is stored comes from
        // processCostCenterInvoice below.
        if (price != -999){
            notRoundAmount = billQty * price;
        }
        
        showDebugMessage( proxyPL, logProcessing, 5, "notRoundAmount=" + notRoundAmount);
        // billQty is replaced by the total that processCostCenterReport returns over the cost
        // center lines. The report side works with two more decimals than the invoice amount. For
        // example, a currency with 2 invoice decimals gives 4 here.
        billQty = processCostCenterReport( costCenterReportLines, price, 0, 
                                           invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                           1);
        double notRoundedAmount = 0;
        if (price != -999){
            // The amount is rounded to the currency's invoice decimals. The last argument 1 is the
            // price factor, so the customer-level insurance is not scaled by a finishing method.
            notRoundedAmount = processCostCenterInvoice( costCenterInvoiceLines, price, 0,
                                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                                                         1);
        }
                                                                                                               
        // A customer-level line has no product, size, finishing method or custom code. It is
        // booked on the customer's default BU.
        InvoiceLine invLine = createProductInvoiceLine( proxyPL, logProcessing,
                                               invoiceLineTypes[11],
                                               invoiceHeader, 
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                               description,
                                                   0,
                                                   0,
                                                 price, 
                                               0, 
                                               billQty,
                                               0, 
                                               0L,
                                               notRoundedAmount, 
                                               invoiceHeader.getCustomer().getDefaultBU().getID(),
                                               0,
                                               "");//ActivityPlanID
        // Price is set again after creation so that the line keeps the raw price, including -999
        // when none was found.
        invLine.setInvoiceLineSubType(invLineSubType);
        invLine.setPrice(price);
        
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);                 
       }
}

/**
 * Create the Insurance lines. They are based on the insurance price defined on product level.
 * @param proxyPL
 * @param logProcessing
 * @param invoiceHeader
 * @param sqItemLines
 * @exception ServerArchipelException
 */    
protected void createINSURANCEInvoiceLines_PricePerProduct(  ProxyCallbackProgressListener proxyPL, 
                                                             ScheduledProcessLogFile logProcessing,
                                                             Transaction trans, 
                                                             InvoiceHeader invoiceHeader,         
                                                             ArrayList sqItemLines)
                                                           throws ServerArchipelException
{                                                                          
    showDebugMessage( proxyPL, logProcessing, 2, "Create insurance lines defined on product level");
    // Nothing to bill without items. This check comes after the debug message, so the attempt is
    // still logged.
    if (sqItemLines == null || sqItemLines.size() == 0){
        return;
    }
    
    ProductListPerCustomer plpc;
    CustomerProdSizeFM custProdSizeFM;
    GenericPrice generalInsurancePrice;
    double billQuantity,
           notRoundedAmount,
           price;
    SQItemInCirculation sqic; 
    double crtBilledQty;

    // Get the PLPCs for insurance
    ArrayList dummyPLPCs = getDummyPLPCsForInsurance( trans, 
                                                      invoiceHeader.getCustomer(),
                                                      sqItemLines,
                                                      invoiceHeader.getEndDate());
                    
    Iterator it = dummyPLPCs.iterator();
    
    // First pass: PLPCs with a specific size definition
    while (it.hasNext() ){
        plpc = (ProductListPerCustomer)it.next();
        if (plpc.getSizeDefinition().getCode().equals( "*" )){
            continue;
        }

        // This can be null when no processing BU is registered for the activity. It is checked
        // before use.
        ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get( plpc.getProduct().getProductGroup().getActivity());
        
        ArrayList costCenterReportLines = new ArrayList();                    
        ArrayList costCenterInvoiceLines = new ArrayList();       
        ArrayList invoicelineActivitiesPerProcBU  = new ArrayList();
            
        // The temporary lookup key is built from this PLPC's product, size and finishing method.
        // Price type 9 is the insurance price.
        custProdSizeFM = new CustomerProdSizeFM( invoiceHeader.getCustomer(),
                                                 plpc.getProduct(),
                                                 plpc.getSizeDefinition(),
                                                 plpc.getFinishingMethod(),
                                                 0 /*Temp product*/ );

        generalInsurancePrice = 
            pdPrices.findPrice( trans, 
                                9, 
                                custProdSizeFM, 
                                invoiceHeader.getEndDate() );

        // -999 marks a missing product-level insurance price. The amount then stays 0 below, but
        // the line is still created with its quantity.
        price = (generalInsurancePrice == null)?-999:generalInsurancePrice.getPrice();
        
        Iterator itLines = sqItemLines.iterator();
        
        while (itLines.hasNext() ){
            sqic = (SQItemInCirculation)itLines.next();
            if ((plpc.getProduct().getID() == sqic.getProduct().getID()) &&
                (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID()) &&
                (plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID())){

                // Same quantity rule as the per-customer method: (total circulating inventory when
                // the method is 1, otherwise the maximum inventory) minus the COG inventory.
                crtBilledQty = ((invoiceInsuranceMethod == 1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();
        
                showDebugMessage( proxyPL, logProcessing, 
                                  5, 
                                  "ProductID" + plpc.getProduct().getID() + 
                                  ", sizeDefID=" + plpc.getSizeDefinition().getID() + 
                                  ", finMethID=" + plpc.getFinishingMethod().getID() + 
                                  ", Price=" + price +
                                  ", QTY=" + crtBilledQty +
                                  ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                                  ", WEEK=" + sqic.getStatusQuoHeader().getWeek() );
                insertOrUpdateCostCenterReport( costCenterReportLines, 
                                                sqic.getDistributionPoint().getCostCenter(),
                                                sqic.getStatusQuoHeader().getYear(),
                                                sqic.getStatusQuoHeader().getWeek(),
                                                crtBilledQty);
                                        
                insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                                 sqic.getDistributionPoint().getCostCenter(), 
                                                 crtBilledQty);                                           
           
                
                // Activities are tracked per processing BU only when the product's activity is
                // handled by more than one BU. A null or single-entry list skips this step.
                if (allProcessingBU != null && allProcessingBU.size() > 1) {
                  insertOrUpdateInvoiceLineActivitiesPerProcBU( invoicelineActivitiesPerProcBU, 
                                                                sqic.getStatusQuoHeader().getProcessBusinessUnit(),
                                                                sqic.getDistributionPoint().getCostCenter(),
                                                                sqic.getStatusQuoHeader().getYear(),
                                                                sqic.getStatusQuoHeader().getWeek(),
                                                                crtBilledQty,
                                                                0);
                }                                                 
                                               
                // Removing the matched item here lets the second pass, which ignores size, see
                // only the items that no size-specific PLPC has already billed. Without this,
                // those items would be insured twice.
                itLines.remove();
           }
        }
    
        // The report lines carry two extra decimals, and the finishing method's price factor
        // scales the price. The discount is always 0 for insurance.
        billQuantity = processCostCenterReport( costCenterReportLines, price, 0,               //Discount % == 0
                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                                plpc.getFinishingMethod().getPriceFactor() );
 
        notRoundedAmount = 0;
        if (price != -999){
            notRoundedAmount = processCostCenterInvoice( costCenterInvoiceLines, price, 0,               //Discount % == 0
                                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                                                plpc.getFinishingMethod().getPriceFactor() );
        }
        // The per-processing-BU split only gets priced when more than one BU entry was collected
        // for this line.
        if (invoicelineActivitiesPerProcBU.size() > 1) {
          processInvoiceLineActivitiesPerProc( invoicelineActivitiesPerProcBU, price, 0, 
                                               invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                               plpc.getFinishingMethod().getPriceFactor() );
        }

        InvoiceLineProduct invLine = createProductInvoiceLine( proxyPL, logProcessing,
                                                            invoiceLineTypes[11],
                                                            invoiceHeader,
                                                            plpc.getProduct(),
                                                            plpc.getSizeDefinition(),
                                                            plpc.getFinishingMethod(),
                                                            plpc.getCustomCode(),
                                                            plpc.getCustomDescription(),
                                                            plpc.getBillingMethod(),
                                                            plpc.getSoilCountMethod(),
                                                          price, 
                                                          0, 
                                                          billQuantity,
                                                          0, 
                                                          0L,
                                                          notRoundedAmount, 
                                                          plpc.getProcessBU_ID(),
                                                          0,
                                                          "",//ActivityPlanID
                                                          plpc);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    
        // The BU activity rows are attached only when the collected entries span more than one BU.
        boolean hasMoreBU = hasMoreBU( invoicelineActivitiesPerProcBU );   
        if (hasMoreBU) {             
          createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);         
        }              
       // The PLPC just billed is dropped from dummyPLPCs. The second pass then walks only what
       // remains.
       it.remove();                        
    }

    // Second pass: PLPCs defined for all sizes ("*")
    it = dummyPLPCs.iterator();
    
    while (it.hasNext() ){
        plpc = (ProductListPerCustomer)it.next();
        if (plpc.getSizeDefinition().getCode().equals( "*" ) == false){
            continue;
        }

        ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get( plpc.getProduct().getProductGroup().getActivity());
        
        ArrayList costCenterReportLines = new ArrayList();                    
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoicelineActivitiesPerProcBU  = new ArrayList();
        
        custProdSizeFM = new CustomerProdSizeFM( invoiceHeader.getCustomer(),
                                                 plpc.getProduct(),
                                                 plpc.getSizeDefinition(),
                                                 plpc.getFinishingMethod(),
                                                 0 /*Temp product*/ );

        generalInsurancePrice = 
            (GeneralInsurancePrice)pdPrices.findPrice( trans, 
                                                       9, 
                                                       custProdSizeFM, 
                                                       invoiceHeader.getEndDate() );

        // -999 marks a missing price, as in the first pass.
        price = (generalInsurancePrice == null)?-999:generalInsurancePrice.getPrice();
        
        Iterator itLines = sqItemLines.iterator();
        
        while (itLines.hasNext() ){
            sqic = (SQItemInCirculation)itLines.next();
            
            // A "*" PLPC matches on product and finishing method only, so any size that is still
            // unclaimed falls under it.
            if ((plpc.getProduct().getID() == sqic.getProduct().getID()) &&
                (plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID())){

                // Same quantity rule as the first pass: (total circulating inventory when the
                // method is 1, otherwise the maximum inventory) minus the COG inventory.
                crtBilledQty = ((invoiceInsuranceMethod == 1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();
   
                showDebugMessage( proxyPL, logProcessing, 
                                  5, 
                                      "ProductID" + plpc.getProduct().getID() + 
                                      ", sizeDef=" + "*" + 
                                      ", finMethID=" + plpc.getFinishingMethod().getID() + 
                                      ", Price=" + price +
                                      ", QTY=" + crtBilledQty +
                                      ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                                      ", WEEK=" + sqic.getStatusQuoHeader().getWeek() );
                                      
                insertOrUpdateCostCenterReport( costCenterReportLines, 
                                                sqic.getDistributionPoint().getCostCenter(),
                                                sqic.getStatusQuoHeader().getYear(),
                                                sqic.getStatusQuoHeader().getWeek(),
                                                crtBilledQty);                                  
                                                
                insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                                 sqic.getDistributionPoint().getCostCenter(), 
                                                 crtBilledQty);
                             
                // Activities are tracked per processing BU only when the activity has more than
                // one BU.
                if (allProcessingBU != null && allProcessingBU.size() > 1) {                  
                  insertOrUpdateInvoiceLineActivitiesPerProcBU( invoicelineActivitiesPerProcBU, 
                                                                sqic.getStatusQuoHeader().getProcessBusinessUnit(),
                                                                sqic.getDistributionPoint().getCostCenter(),
                                                                sqic.getStatusQuoHeader().getYear(),
                                                                sqic.getStatusQuoHeader().getWeek(),
                                                                crtBilledQty,
                                                                0);
                }               
                itLines.remove();      
           }
        }
        
        billQuantity = processCostCenterReport( costCenterReportLines, price, 0,               //Discount % == 0
                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                                plpc.getFinishingMethod().getPriceFactor() );
 
        notRoundedAmount = 0;
        if (price != -999){
            notRoundedAmount = processCostCenterInvoice( costCenterInvoiceLines, price, 0,               //Discount % == 0
                                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                                                plpc.getFinishingMethod().getPriceFactor() );
        }
                              
        if (invoicelineActivitiesPerProcBU.size() > 1) {
            processInvoiceLineActivitiesPerProc( invoicelineActivitiesPerProcBU, price, 0, 
                                                 invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                                 plpc.getFinishingMethod().getPriceFactor() );
        }
        InvoiceLineProduct invLine = createProductInvoiceLine( proxyPL, logProcessing,
                                                            invoiceLineTypes[11],
                                                            invoiceHeader,
                                                            plpc.getProduct(),
                                                            plpc.getSizeDefinition(),
                                                            plpc.getFinishingMethod(),
                                                            plpc.getCustomCode(),
                                                            plpc.getCustomDescription(),
                                                            plpc.getBillingMethod(),
                                                            plpc.getSoilCountMethod(),
                                                          price, 
                                                          0, 
                                                          billQuantity,
                                                          0,
                                                          0L,
                                                          notRoundedAmount, 
                                                          plpc.getProcessBU_ID(),
                                                          0,
                                                          "",//ActivityPlanID
                                                          plpc);
        
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);              
        
        boolean hasMoreBU = hasMoreBU( invoicelineActivitiesPerProcBU );
        if (hasMoreBU) {       
         createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);                 
        }              
    }        

}

/**
 * Create the Finance Charge lines.
 * @param proxyPL
 * @param logProcessing
 * @param invoiceHeader
 * @param financeCharges
 * @param defaultCostCenter
 * @exception ServerArchipelException
 */    
protected void createFINANCEInvoiceLines( ProxyCallbackProgressListener proxyPL,
                                          ScheduledProcessLogFile logProcessing,
                                          InvoiceHeader invoiceHeader, 
                                          ArrayList financeCharges,
                                          CostCenter defaultCostCenter )
                                        throws ServerArchipelException

{            
    // A finance charge is only added to an invoice that already has lines.
    if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0){
        return;
    }
    CustomerBillingInfo cbi = invoiceHeader.getDebtor().getCustomerBillingInfo();
    // Finance charges apply only when they are switched on (1) and a positive number of days is
    // configured.
    if (cbi.getFinanceChargePutOn() != 1 || cbi.getFinanceChargeDays() <= 0){
        return;
    }

    Iterator it = financeCharges.iterator();
    while (it.hasNext()){
        FinanceCharge fc = (FinanceCharge)it.next();
        // amount to be invoiced = fc.amountDue*percentage/100  remark percentage is like 10.00
        double amount = fc.getAmountDue() * fc.getPercentage() / 100.0 ;

        ArrayList costCenterReportLines = new ArrayList();                    
        ArrayList costCenterInvoiceLines = new ArrayList();

        // The whole amount due is booked on the default cost center, dated at the invoice end
        // date. This charge has no item-based split.
        insertOrUpdateCostCenterReport( costCenterReportLines, 
                                        defaultCostCenter,
                                        invoiceHeader.getEndDate(),
                                        fc.getAmountDue());                                             
        insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                         defaultCostCenter, 
                                         fc.getAmountDue());
        // The percentage is passed as a fraction, so 10.00 becomes 0.10 and acts as the "price"
        // applied to the amount due.
        processCostCenterReport( costCenterReportLines, 
                                 fc.getPercentage() / 100.0,  
                                 0, 
                                 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);
        processCostCenterInvoice( costCenterInvoiceLines, fc.getPercentage() / 100.0, 0,
                                                          invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                                              
        // The price is 0 because the line is driven by the amount due, the percentage and the
        // precomputed amount. It is booked on the invoice business unit.
        InvoiceLineVarious invoiceLine = 
            createVariousInvoiceLine( proxyPL, logProcessing,
                                      invoiceLineTypes[13],
                                      invoiceHeader,
                                      "",                   //orderCode
                                      getInvLineDescription(invoiceLineTypes[13], invoiceHeader.getCustomer().getLanguage()),
                                      0,//price 
                                      fc.getAmountDue(), 
                                      fc.getPercentage(), //percentage
                                      amount, //totalAmountFinanceCharge  
                                      invoiceHeader.getInvoiceBusinessUnit().getID() );         //businessUnitID
        
        //Add reportlines
        invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
        // Both cost center lists have to be attached before the charge is marked as processed. The
        // processed date is what keeps the same charge from being billed again.
        invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                   
        //mark this finance charge as processed.
        fc.setDateProcessed( invoiceHeader.getInvoiceDate() );                                                                                                                    
    }
}

	/**
	 * Returns the customer's special charges, filtered by the direct flag. Returns null when the
	 * customer has none, or when there are no lines and databasecodeURM is false.
	 */
	protected ArrayList attachSpecialChargesToInvoiceLines(Transaction trans,
			InvoiceHeader invoiceHeader, boolean direct)
			throws ServerArchipelException
	{
		// The empty-lines early return only applies when databasecodeURM is false. Otherwise
		// processing goes on even if the header has no lines.
		if (!databasecodeURM
				&& (invoiceHeader.getInvoiceLines() == null || invoiceHeader
						.getInvoiceLines().size() == 0))
			return null;
		// attach a copy of applicable special charges for the customer to each
		// of the lines of the invoiceHeader
		ArrayList custSpecialCharges = pdCustomerSpecialCharge.loadAll(trans,
				invoiceHeader.getCustomer().getID(), false, false, true);
		if (custSpecialCharges == null || custSpecialCharges.size() == 0)
			return null;

		// create an array list of special charges for each of the invoice line
		// types for easier access (types subordinate to invoice line type)
		ArrayList[] invLineTypeCustSpecCharges = new ArrayList[33];

		// run through each of the defined invoiceLine types and create special
		// charges array for them
		for (int i = 0; i < invoiceLineTypes.length; i++)
		{
			if (invoiceLineTypes[i] == null
					|| !invoiceLineTypes[i].isDefineSpecialCharge())
				invLineTypeCustSpecCharges[i] = null;
			else
				invLineTypeCustSpecCharges[i] = getApplicableCharges(
						custSpecialCharges,
						invoiceLineTypes[i].getSpecialCharges());
		}

		// spChargeAppliedToSpecialCharge holds the first customer special
		// charge applied to invoice line type 16
		spChargeAppliedToSpecialCharge = null;
		// Index 16 is read directly, so the array must be at least 17 long. Its first applicable
		// charge is the only one kept.
		if (invLineTypeCustSpecCharges[16] != null
				&& invLineTypeCustSpecCharges[16]
						.size() >= 1)
		{
			spChargeAppliedToSpecialCharge = (SpecialCharge) invLineTypeCustSpecCharges[16]
					.get(0);
			// now the spChargeAppliedToSpecialCharge might not be a valid
			// special charge for this customer
			// so we need to check it against the list to see if it is valid
			if (custSpecialCharges.contains(spChargeAppliedToSpecialCharge))
			{
				// it is found so change spChargeAppliedToSpecialCharge to
				// something we can use (by getting it out of the list)
				int index = custSpecialCharges
						.indexOf(spChargeAppliedToSpecialCharge);
				// Swaps in the instance held in the customer list, found through equals. This is
				// the instance used as the invLinesCharged key and returned to the caller.
				spChargeAppliedToSpecialCharge = (CustomerSpecialCharge) custSpecialCharges
						.get(index);
			}
			else
				// not a special charge of this customer
				spChargeAppliedToSpecialCharge = null;
		}

		// invoice lines charged, keyed by special charge
		invLinesCharged = new Hashtable(custSpecialCharges.size());

		// Removing through the iterator changes custSpecialCharges itself. The returned list and
		// the per-line candidates below see only the charges that survive this loop.
		Iterator it = custSpecialCharges.iterator();
		while (it.hasNext())
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			// keep only the charges that belong to the kind of processing
			// being done (delivery fee or not)
			if (direct)// process the delivery fee charges
			{
				// In direct mode, frequency 4 always gets an entry, and frequency 5 only when it
				// is a fixed amount. Entries are created up front, so these charges appear in
				// invLinesCharged even if no line receives them.
				if (specialCharge.getFrequency() == 4||
						(specialCharge.isFixedAmount()&&specialCharge.getFrequency() == 5))
					invLinesCharged.put(specialCharge, new ArrayList());

				// In direct mode only frequencies 4 to 8 are kept. Every other frequency is
				// removed from the customer list.
				if (specialCharge.getFrequency() != 4
						&& specialCharge.getFrequency() != 5
						&& specialCharge.getFrequency() != 6
						&& specialCharge.getFrequency() != 7
						&& specialCharge.getFrequency() != 8)
					// not a delivery fee charge, so remove it
					it.remove();

			} else
			{
				// Outside direct mode, frequency 4 gets an entry only when it is not a fixed
				// amount, and frequency 5 only when it is. The frequency 4 charge is then removed,
				// so its entry stays empty unless another path fills it.
				if((!specialCharge.isFixedAmount()&&specialCharge.getFrequency()==4)||
						(specialCharge.isFixedAmount()&&specialCharge.getFrequency()==5))
					invLinesCharged.put(specialCharge,new ArrayList());
					
				if (specialCharge.getFrequency() == 4)
					it.remove();
			} // end else (if direct)

		}

		// now run through all the invoice lines and attach copied special
		// charges to the lines
		it = invoiceHeader.getInvoiceLines().iterator();
		while (it.hasNext())
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			ArrayList specialCharges = null;

			// skip lines without a type, lines that are not extended,
			// type 9 with subtype 16, type 31 and lines with a budget code
			if (invoiceLine.getInvoiceLineType() == null
					|| !invoiceLine.isExtend()
					|| (invoiceLine.getInvoiceLineType().getID() == 9 && invoiceLine
							.getInvoiceLineSubType() == 16)
					|| invoiceLine.getInvoiceLineType().getID() == 31
					|| (!"".equals(invoiceLine.getBudgetCode())
					&& invoiceLine.getBudgetCode()!=null))
				continue;

			// These types are cast to InvoiceLineProduct, so lines of these types must be product
			// lines.
			if (invoiceLine.getInvoiceLineType().getID() == 1
					|| invoiceLine.getInvoiceLineType().getID() == 2
					|| (invoiceLine.getInvoiceLineType().getID() == 5 && invoiceLine
							.getInvoiceLineSubType() != 5))
			{
				InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
				// if the line's product or finishing method is null, just
				// process the other special charges
				if (invoiceLineProduct.getProduct() != null)
					if (invoiceLineProduct.getFinishingMethod() != null)
					{
						// iterate and keep only the applicable custom charges
						ArrayList filteredCustSpecialCharges = new ArrayList();
						// The line type ID indexes invLineTypeCustSpecCharges, so it must be below
						// 33.
						int lineType = (int) invoiceLine.getInvoiceLineType()
								.getID();

						for (int i = 0; i < custSpecialCharges.size(); i++)
						{
							SpecialCharge spCharge = (SpecialCharge) custSpecialCharges
									.get(i);

							// a charge applies when it has no invoice line
							// types or is one of the charges of this line type
							if (spCharge.getInvoiceLineTypes() == null
									|| ((spCharge.getInvoiceLineTypes() != null && spCharge
											.getInvoiceLineTypes().size() == 0))
									|| spCharge.getInvoiceLineTypes() != null
									&& (invLineTypeCustSpecCharges[lineType] != null && invLineTypeCustSpecCharges[lineType]
											.contains(spCharge)))
							{
								filteredCustSpecialCharges.add(spCharge);
							}
						}
						// get the special charges related to the product and
						// finishing method that apply to this customer
						specialCharges = getApplicableCharges(
								filteredCustSpecialCharges,
								pdProductFinishingMethod
										.loadRelatedSpecialCharges(trans,
												invoiceLineProduct.getProduct()
														.getID(),
												invoiceLineProduct.getFinishingMethod()
														.getID(),
												0,
												specialChargeDelPerPieceRent));
					}

				// When specialChargeDelPerPieceRent is false, charges loaded with code 2 are added
				// for types 2 and 5. Subtype 5 of type 5 is excluded.
				if (!specialChargeDelPerPieceRent
						&& (invoiceLine.getInvoiceLineType().getID() == 2
						|| (invoiceLine.getInvoiceLineType().getID() == 5 && invoiceLine
								.getInvoiceLineSubType() != 5) )
						&& invoiceLineProduct.getProduct() != null
						&& invoiceLineProduct.getFinishingMethod() != null)
					specialCharges = PersistentObject
							.union(specialCharges,
									pdProductFinishingMethod
											.loadRelatedSpecialCharges(trans,
													invoiceLineProduct
															.getProduct()
															.getID(),
													invoiceLineProduct.getFinishingMethod()
															.getID(),
													2));
			}
			else if (invoiceLine.getInvoiceLineType().getType() == 4
					|| invoiceLine.getInvoiceLineType().getType() == 3)
			{
				// charges of the line's weighing category, plus the ones
				// defined for this customer and weighing category
				InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
				// The cast and the weighing category must both be non-null for these types, or
				// this throws. The query drops charges with frequency 10.
				specialCharges = getApplicableCharges(
						custSpecialCharges,
						pdSpecialCharge.loadRelatedChildren(trans,
								"select W.WEIGHINGCATEGORY_ID, W.SPECIALCHARGE_ID, W.SYSTEMUSER_ID, W.TIMESTAMP  from WEIGHINGCATEGORYCHARGE W, SPECIALCHARGE SC where W.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and SC.FREQUENCY <> 10 and W.WEIGHINGCATEGORY_ID = ?",
								invoiceLineProduct.getWeighingCategory().getID(),
								"obvatia.bl.billing.SpecialCharge"));
				ArrayList customerCategoryCharges = pdWCPCSpecialCharge
						.loadSpecialChargesPerCsutomerWeghingCategory(trans,
								invoiceLineProduct.getWeighingCategory().getID(),
								invoiceHeader.getCustomer().getID());
				if (specialCharges != null)
					specialCharges = PersistentObject.union(specialCharges,
							customerCategoryCharges);
				else
					specialCharges = customerCategoryCharges;
			}

			// add the special charges of the line's invoice line type
			if (specialCharges == null)
				specialCharges = invLineTypeCustSpecCharges[invoiceLine
						.getInvoiceLineType().getType()];
			else
				specialCharges = PersistentObject.union(
						specialCharges,
						invLineTypeCustSpecCharges[invoiceLine
								.getInvoiceLineType().getType()]);

			// Lines whose merged charge list is null or empty are left without any charges.
			if (specialCharges != null && specialCharges.size() != 0)
			{

				// attach the applicable special charges to the line

				Iterator itSpecialCharges = specialCharges.iterator();
				while (itSpecialCharges.hasNext())
				{
					SpecialCharge specialCharge = (SpecialCharge) itSpecialCharges
							.next();
					// The line's charge list is created on first use, so it stays null on lines
					// that receive nothing.
					if (invoiceLine.getAllSpecialCharges() == null)
						invoiceLine.setAllSpecialCharges(new ArrayList());

					if(direct) // When doing the delivery fee special charges
					{
					// For frequencies 7 and 8, the stop's delivery fee setting (1 or 2) must
					// match, and a null stop fails those two checks.
					if ((invoiceHeader.getStop() != null
							&& invoiceHeader.getStop().getDeliveryFee() == 1
							&& specialCharge.getFrequency() == 7) ||
							( invoiceHeader.getStop() != null
									&& invoiceHeader.getStop().getDeliveryFee() == 2
									&& specialCharge.getFrequency() == 8)||
									(specialCharge.getFrequency() ==4)||
									(specialCharge.isFixedAmount()&&(specialCharge.getFrequency() == 5
											||specialCharge.getFrequency() ==4
											||specialCharge.getFrequency() ==6))||
									(!specialCharge.isFixedAmount()&&(
										   specialCharge.getFrequency() != 5
										|| specialCharge.getFrequency() !=6))
									)
						{
							// add the special charge to the line and record
							// the line against the charge
							invoiceLine.getAllSpecialCharges().add(
									specialCharge);

							ArrayList invLines = (ArrayList) invLinesCharged
									.get(specialCharge);
							// An existing entry with no lines is replaced by a fresh list; the old
							// empty list is dropped. Lines after the first go into the stored
							// list.
							if (invLines == null || invLines.size() == 0)
							{
								invLines = new ArrayList();
								invLinesCharged.put(specialCharge, invLines);
							}
							invLines.add(invoiceLine);
						}
                    }
					else if(!direct && specialCharge.getFrequency() !=4)//when doing other than delivery fee special charges
					{
						invoiceLine.getAllSpecialCharges().add(
								specialCharge);

						ArrayList invLines = (ArrayList) invLinesCharged
								.get(specialCharge);
						if (invLines == null || invLines.size() == 0)
						{
							invLines = new ArrayList();
							invLinesCharged.put(specialCharge, invLines);
						}
						invLines.add(invoiceLine);
					}
				}
			}

		} // end while - through all the lines

		invLineTypeCustSpecCharges = null;

		return custSpecialCharges;
	}

	/**
	 * Delivery-fee variant that attaches nothing to lines. It sets spChargeAppliedToSpecialCharge
	 * and registers invLinesCharged entries, then returns the customer charges with frequency 4
	 * removed. Returns null when the customer has no charges.
	 */
	protected ArrayList attachSpecialChargesToInvoiceLinesJustDelFee(
			Transaction trans, InvoiceHeader invoiceHeader)
			throws ServerArchipelException
	{

		// attach a copy of applicable special charges for the customer to each
		// of the lines of the invoiceHeader
		ArrayList custSpecialCharges = pdCustomerSpecialCharge.loadAll(trans,
				invoiceHeader.getCustomer().getID());
		if (custSpecialCharges == null || custSpecialCharges.size() == 0)
			return null;

		// create an array list of special charges for each of the invoice line
		// types for easier access (types subordinate to invoice line type)
		ArrayList[] invLineTypeCustSpecCharges = new ArrayList[33];

		// run through each of the defined invoiceLine types and create special
		// charges array for them
		for (int i = 0; i < invoiceLineTypes.length; i++)
		{
			if (invoiceLineTypes[i] == null
					|| !invoiceLineTypes[i].isDefineSpecialCharge())
				invLineTypeCustSpecCharges[i] = null;
			else
				invLineTypeCustSpecCharges[i] = getApplicableCharges(
						custSpecialCharges,
						invoiceLineTypes[i].getSpecialCharges());
		}

		// spChargeAppliedToSpecialCharge holds the first customer special
		// charge applied to invoice line type 16
		spChargeAppliedToSpecialCharge = null;
		if (invLineTypeCustSpecCharges[16] != null
				&& invLineTypeCustSpecCharges[16]
						.size() >= 1)
		{
			spChargeAppliedToSpecialCharge = (SpecialCharge) invLineTypeCustSpecCharges[16]
					.get(0);
			// now the spChargeAppliedToSpecialCharge might not be a valid
			// special charge for this customer
			// so we need to check it against the list to see if it is valid
			if (custSpecialCharges.contains(spChargeAppliedToSpecialCharge))
			{
				// it is found so change spChargeAppliedToSpecialCharge to
				// something we can use (by getting it out of the list)
				int index = custSpecialCharges
						.indexOf(spChargeAppliedToSpecialCharge);
				spChargeAppliedToSpecialCharge = (CustomerSpecialCharge) custSpecialCharges
						.get(index);
			}
			else
				// not a special charge of this customer
				spChargeAppliedToSpecialCharge = null;
		}

		// invoice lines charged, keyed by special charge
		invLinesCharged = new Hashtable(custSpecialCharges.size());

		Iterator it = custSpecialCharges.iterator();
		while (it.hasNext())
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();

			// Same entry rule as the non-direct branch above: frequency 4 only if not fixed,
			// frequency 5 only if fixed. These entries always start empty because no line is
			// processed here.
			if((!specialCharge.isFixedAmount()&&specialCharge.getFrequency()==4)
					||(specialCharge.isFixedAmount() &&specialCharge.getFrequency() == 5))
				invLinesCharged.put(specialCharge,new ArrayList());

			if (specialCharge.getFrequency() == 4)
                it.remove();

		}

		invLineTypeCustSpecCharges = null;

		return custSpecialCharges;
	}

	/**
	 * Returns the code of spChargeAppliedToSpecialCharge when its line was considered for this
	 * invoice, otherwise null. Fixed charges add one various line each; percentage charges are
	 * computed over the lines stored for them in invLinesCharged.
	 */
	protected String createSPECIALInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter, 
			ArrayList helperDates, int noOfDeliveries, boolean direct, HashSet deliveryDates, ArrayList restrictedCustSpecialCharges, ArrayList deliveryNotes, ArrayList visitDates, boolean forNoInvoiceLines, HashMap deliveryDatesNoCorrTickets) throws ServerArchipelException{
		
		// A null charge list means there is nothing to price, so no line is built and null is
		// returned.
		if (restrictedCustSpecialCharges == null){
			return null;
		}
		// When forNoInvoiceLines is true, the method runs even if the header has no lines yet, so
		// that charges can stand on their own.
		if(!forNoInvoiceLines){// se verifica daca s-a format vreo linie pt linii de factura
			if ( invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size()==0 )
					return null;
		}
		
		
		// Per-activity splitting needs both the customer flag and the generator-wide
		// hasInvoicePerActivity; if either is off, every activity is treated as one invoice.
		boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity() && hasInvoicePerActivity;
		boolean existActivityWithNotRelatedCharge = false;
		long processingBUWithNotRelatedCharge = -1; 
		boolean addFixedSpecialCharge = true; 

		// If several activities include not-related charges, the last one in iteration order sets
		// processingBUWithNotRelatedCharge.
		if (isInvoicePerActivity && invoiceHeader.getCustomerActivitiesInvoiced() != null && invoiceHeader.getCustomerActivitiesInvoiced().size() > 0){
			Iterator it = invoiceHeader.getCustomerActivitiesInvoiced().iterator();
			while (it.hasNext()) {
				CustomerActivities cua = (CustomerActivities) it.next();
				if(cua.isIncludeNotActivityRelCharges()){
					existActivityWithNotRelatedCharge = true;
					processingBUWithNotRelatedCharge = cua.getProcessBusinessUnit().getID();
				}
			}
		}
		
		ArrayList costCenterSpecialCharges = new ArrayList();
		if(defaultCostCenter != null){
			// This list is only read when the cost center has specific special charges, to decide
			// whether a charge belongs on it.
			costCenterSpecialCharges = pdCostCenterSpecialCharge.loadAll(trans, null, defaultCostCenter.getID());		
			// lastInvoicedCostCenter persists across calls. The first non-specific cost center
			// seen becomes the one that receives the once-only fixed charges.
			if(lastInvoicedCostCenter == null && !defaultCostCenter.isSpecificSpecialCharge())
				lastInvoicedCostCenter = new CostCenter(defaultCostCenter.getID());//1st invoice is for 1st cc		
		}
		
		// An invoice with no lines under BDE or URM stops the quantity-driven charges below
		// (frequencies 1, 5, 6, 10, 2), so they cannot bill on an empty invoice.
		boolean emptyBDEinvoice = (hasBDE || databasecodeURM) && (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size()==0);

		ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(), true);
		showDebugMessage(proxyPL, logProcessing, 2, "Number of SPECIAL CHARGE Price Lists " + (specialChargePriceLists == null ? -1 : specialChargePriceLists.size()));
		
		// Sorting puts the charges in a set order, using the charge that applies to other charges
		// as a reference. The percentage lines added to invLinesCharged during the loop therefore
		// depend on this order.
		Collections.sort(restrictedCustSpecialCharges, new AbstractInvoiceGenerator.MySpecialChargeComparator(spChargeAppliedToSpecialCharge));

		String descrSC;
		GenericSpecialChargePrice currentPrice;
		boolean shouldInvoiceOnCostCenter;
		//divide special charges into percentage and fixed amount
		Iterator it = restrictedCustSpecialCharges.iterator();
		BusinessUnit processBU_forInvoiceLine = null;
		
		while (it.hasNext()) {
			CustomerSpecialCharge specialCharge = (CustomerSpecialCharge) it.next();
			// The charge applied to special charges is skipped here and priced once after the
			// loop, over the lines collected for it.
			if (spChargeAppliedToSpecialCharge != null && spChargeAppliedToSpecialCharge.equals(specialCharge))
				continue;
			
			descrSC = null;
			// The description falls back from the customer's language to the plant language. If
			// neither exists, descrSC stays null.
			DescriptionObject dObjSC = specialCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
			if (dObjSC == null)
				dObjSC = specialCharge.getDescription(plantLanguage);
			if (dObjSC != null)
				descrSC = dObjSC.getDescription();
			
			// A price-list price overrides the charge's own amount or percentage when one is
			// found; it may be null.
			currentPrice = pdPrices.findSpecialChargePrice(trans, specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			
			/************ Split Invoice Level *****************/
			shouldInvoiceOnCostCenter = false;
			if (defaultCostCenter != null){
				// A cost center with specific special charges bills only the charges linked to it.
				if(defaultCostCenter.isSpecificSpecialCharge()){
					if(costCenterSpecialCharges.contains(specialCharge))
						shouldInvoiceOnCostCenter = true;
				}
				else{
					boolean onLastCostCenterOnly = false;
					// Fixed charges of frequency 1, 2, 7 or 8 are billed on the last invoiced cost
					// center only. This keeps them from repeating on every cost-center invoice
					// when the invoice is split.
					if (specialCharge.isFixedAmount() && (
					    (specialCharge.getFrequency() == 1 || specialCharge.getFrequency() == 2) 
					    || specialCharge.getFrequency() == 7|| specialCharge.getFrequency() == 8))
					    	onLastCostCenterOnly = true;
					
					if (!onLastCostCenterOnly || ( lastInvoicedCostCenter != null && defaultCostCenter.getID() == lastInvoicedCostCenter.getID()))
						shouldInvoiceOnCostCenter = true;
				}
			}
			
			// if split by departament is ON and should invoice on this cost center OR split by departement is OFF			
			if ( (invoiceHeader.getSplitLevel() == 2 && shouldInvoiceOnCostCenter) || invoiceHeader.getSplitLevel() != 2){
				
				if (specialCharge.isFixedAmount()){
					
					//********************* FIXED AMOUNT SP CHARGES ******************************
					processBU_forInvoiceLine = new BusinessUnit();
					
					// Fixed frequency-1 charges are left off a per-activity invoice when no
					// activity takes not-related charges. The warning is shown only once per call,
					// and a missing such activity stops the run with an exception.
					if(isInvoicePerActivity && !existActivityWithNotRelatedCharge && specialCharge.getFrequency() == 1){
						if(addFixedSpecialCharge){
							addFixedSpecialCharge = false;
							CustomerActivities activityWithNotRelatedCharge = pdCustomerActivities.getCustomerActivityIncludeNotRelated(trans, invoiceHeader.getCustomer().getID());
							if(activityWithNotRelatedCharge == null)
								throw new ServerArchipelException("Fixed WEEKLY special charges not added because no activity that should include 'not related charges' was found");
							showWarningMessage(proxyPL, logProcessing, "Fixed WEEKLY special charges will be added on a different invoice, separate or with frequency " + activityWithNotRelatedCharge.getInvoiceFrequency().getID());
						}
						continue;
					}

					InvoiceLineVarious invoiceLine = null;
					long billedQty = 0;
					// For fixed charges, factor is the unit price. A price-list price takes
					// precedence over the charge's active amount on the invoice end date.
					double factor = (currentPrice != null ? currentPrice.getPrice() : specialCharge.getActiveAmount(invoiceHeader.getEndDate()));
					boolean acceptSpecialCharge = false;					
					ArrayList costCenterReportLines = new ArrayList();
					ArrayList costCenterInvoiceLines = new ArrayList();
					ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
					// For invoice type 1, frequency 2 bills once per delivery and frequencies 3
					// and 4 bill once. Other frequencies are accepted here but keep quantity 0
					// unless a later block sets it.
					if (invoiceHeader.getInvoiceType() == 1 && 
						specialCharge.getFrequency() != 5 && 
						specialCharge.getFrequency() != 6 && specialCharge.getFrequency() != 1) {
						acceptSpecialCharge = true;
						if (specialCharge.getFrequency() == 2)
							billedQty = noOfDeliveries;
						else if (specialCharge.getFrequency() == 3 || specialCharge.getFrequency() == 4)
							billedQty = 1;
					}
					
					// For invoice type 4, only frequency 4 is billed, and only when direct.
					if (invoiceHeader.getInvoiceType() == 4 && direct && (specialCharge.getFrequency() == 4)){
						acceptSpecialCharge = true;
						billedQty = 1;
					}
		
					if (specialCharge.getFrequency() == 1 && shouldInvoiceOnCostCenter && !emptyBDEinvoice && helperDates != null && helperDates.size() >= 1){
						acceptSpecialCharge = true;
							// The quantity is the number of days split per week over helperDates.
							// The same call fills the cost-center report and invoice lists, which
							// are then priced with factor.
							billedQty = splitDaysPerWeek(helperDates, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty != 0 && (factor != 0d)){
								// Report lines carry two more decimals than the invoice currency,
								// so they can be rounded later without drift.
								processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1 );
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
					}
					
					Hashtable processBUccr = new Hashtable();
					Hashtable processBUcci = new Hashtable();
					Hashtable billedQtyForProcessBU = new Hashtable();
					// Frequencies 5 and 10 bill per delivered piece, taken from the lines recorded
					// for this charge in invLinesCharged.
					if ( ((specialCharge.getFrequency() == 10) ||
						(specialCharge.getFrequency() == 5)) && !emptyBDEinvoice){
						acceptSpecialCharge = true;
						ArrayList invLines = (ArrayList) invLinesCharged.get(specialCharge);
						// Delivery notes and their line lists are copied before processing, so the
						// per-piece pass cannot change the caller's deliveryNotes. Only the list
						// is cloned, not the lines it holds.
						if(specialChargeDelPerPieceRent && specialCharge.getFrequency() != 10){
							ArrayList deliveryNotesCopyForSP = null;
							if(deliveryNotes != null && deliveryNotes.size() != 0){
								deliveryNotesCopyForSP = new ArrayList();
								Iterator deliveryNotesIt = deliveryNotes.iterator();
							    while (deliveryNotesIt.hasNext()) {
							        PackingNote oldDN = (PackingNote) deliveryNotesIt.next();
							        PackingNote dn = (PackingNote) oldDN.makeCopy();
							        if(oldDN.getAllPackingNoteLines() != null)
							        	dn.setAllPackingNoteLines((ArrayList) oldDN.getAllPackingNoteLines().clone());
							        deliveryNotesCopyForSP.add(dn);
							    }
							}
							billedQtyForProcessBU = processDeliveryNotesForSpecialChargePerDeliveredPieces(trans, proxyPL, logProcessing, deliveryNotesCopyForSP, invLines, specialCharge.getID());
							deliveryNotesCopyForSP = null;
							if (billedQtyForProcessBU !=  null && (factor != 0d)){								
								Enumeration enumProcessBU = billedQtyForProcessBU.keys();
								while(enumProcessBU.hasMoreElements()){
									long processBU_ID = (Long)enumProcessBU.nextElement();
									// billedQty is set again for each business unit, so after the
									// loop it holds only the last unit's quantity. The cost-center
									// lists are shared by every unit.
									billedQty = (Long)billedQtyForProcessBU.get(processBU_ID);
									if(billedQty != 0 && (factor != 0d) ){
										insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, invoiceHeader.getEndDate(), billedQty);								
										// Dividing by 1d has no effect; the amount is factor ×
										// billedQty rounded to the currency's invoice decimals.
										// For example, 2.5 × 3 at 2 decimals gives 7.50.
										insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, billedQty, ABSUtil.round( (factor/1d) * (double)billedQty, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) , billedQty, true);
									}
									processBUccr.put(processBU_ID, costCenterReportLines);
									processBUcci.put(processBU_ID, costCenterInvoiceLines);
									processBU_forInvoiceLine = new BusinessUnit(processBU_ID);
								}
							}
						}
						else{
							processPerDelPieceChargedInvLines(invLines, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, processBU_forInvoiceLine);
						}
					}
					
					// Frequency 6 bills per delivery date, grouped by business unit and then by
					// cost-center ID.
					if (deliveryDatesNoCorrTickets!=null && (specialCharge.getFrequency() == 6) && !emptyBDEinvoice){ //per deli date
						acceptSpecialCharge = true;
						if(deliveryDatesNoCorrTickets.keySet()!= null){
							Iterator itBu = deliveryDatesNoCorrTickets.keySet().iterator();
							while(itBu.hasNext()){
								BusinessUnit bu = (BusinessUnit)itBu.next();
								HashMap deliveryDatesSP = (HashMap)deliveryDatesNoCorrTickets.get(bu);
								// With customer split mode 2, dates are counted per cost center.
								// In any other mode all dates are merged into one set and charged
								// at customer level.
								if(invoiceHeader.getCustomer().getSplitInvoices() == 2){
									long billedQtyBU = processPerDelDateChargedInvLines(deliveryDatesSP, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
									showDebugMessage(proxyPL, logProcessing, 2, "Billed qty = " + billedQtyBU + " for BUid: " + bu.getID() + " (for split up per cc)");
									// billedQty accumulates across business units. The value
									// stored for each unit below is therefore a running total, not
									// that unit's own count.
									billedQty+= billedQtyBU;
								}
								else{
									//we accept no correction ticket and they will be charged here at cust level (and not at cost center level - no split up per cc)
									HashSet deliveryDatesNoCorrectionTicket = new HashSet();
									Iterator itd = deliveryDatesSP.keySet().iterator();
									while(itd.hasNext()){
										long costCenterID = (Long)itd.next();
										HashSet deliveryDays = (HashSet)deliveryDatesSP.get(costCenterID);
										deliveryDatesNoCorrectionTicket.addAll(deliveryDays);
									}
									long billedQtyBU = processPerDelDateChargedInvLinesNoSplitUp(deliveryDatesSP, deliveryDatesNoCorrectionTicket, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);
									showDebugMessage(proxyPL, logProcessing, 2, "Billed qty = " + billedQtyBU + " for BU: " + bu.getID() + " (no split up)" );
									billedQty+= billedQtyBU;
								}
								
								
								
								if (billedQty != 0 && (factor != 0d)){
									processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 , true, 1);
									processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
								}
								// A null unit, or one with ID -1, falls back to the session's
								// current business unit.
								processBUccr.put(bu!=null && bu.getID()!=-1? bu.getID():session.getCurrentBusinessUnit().getID(), costCenterReportLines);
								processBUcci.put(bu!=null && bu.getID()!=-1? bu.getID():session.getCurrentBusinessUnit().getID(), costCenterInvoiceLines);
								
								billedQtyForProcessBU.put(bu!=null && bu.getID()!=-1? bu.getID():session.getCurrentBusinessUnit().getID(), billedQty);
								processBU_forInvoiceLine = bu!=null && bu.getID()!=-1? bu:session.getCurrentBusinessUnit();
							}
						}
						
					}

					if (deliveryNotes != null && (specialCharge.getFrequency() == 2) && !emptyBDEinvoice && shouldInvoiceOnCostCenter){
						acceptSpecialCharge = true;
							// Frequency 2 bills per visit date: visitDates are split per week in
							// the same way as frequency 1.
							billedQty = splitDaysPerWeek(visitDates, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty != 0 && (factor != 0d)){
								processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1);
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
					}
					
					// Per-stop charges (7 and 8) and the once-only charges (3 and 4) are billed
					// here only with BDE, and never on invoice types 4 or 6.
					if(hasBDE && invoiceHeader.getInvoiceType() != 4 && invoiceHeader.getInvoiceType() != 6){
						if (specialCharge.getFrequency() == 7 && shouldInvoiceOnCostCenter){
							acceptSpecialCharge = true;
							// The stop type passed (1 or 2) matches the frequency, 7 or 8.
							ArrayList stops = pdStop.getStopsForCustomer(trans, invoiceHeader.getCustomer().getID(), 1, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
							billedQty = processPerStopInvLines(stops, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty!=0 && (factor!=0d) ){
								processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1 );
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
						}
						if (specialCharge.getFrequency() == 8 && shouldInvoiceOnCostCenter){
							acceptSpecialCharge = true;
							ArrayList stops = pdStop.getStopsForCustomer(trans, invoiceHeader.getCustomer().getID(), 2, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
							billedQty = processPerStopInvLines(stops, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty!=0 && (factor!=0d) ){
								processCostCenterReport(costCenterReportLines, factor, 0,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 , true, 1 );
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
						}
						if ((specialCharge.getFrequency() == 3 || specialCharge.getFrequency() == 4)){
							acceptSpecialCharge = true;
							billedQty = 1;
						}
					}
					
					if (specialCharge.getFrequency() == 9){
						acceptSpecialCharge = true;
						// Frequency 9 bills per active wearer on the invoice date. With URM and
						// split mode 2 the count is limited to the default cost center, which must
						// then be non-null. Passing -1 counts the whole customer.
						if(databasecodeURM && invoiceHeader.getCustomer().getSplitInvoices() == 2)
							//count only the wearers with current cost center = defaultCostCenter 
							billedQty = pdWearer.getCountActiveWearersPerCustomer(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), defaultCostCenter.getID());
						else
							billedQty = pdWearer.getCountActiveWearersPerCustomer(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), -1);
					}
					if ( ((specialCharge.getFrequency() == 10) ||
							(specialCharge.getFrequency() == 5)) && (costCenterReportLines!=null && costCenterReportLines.size()!=0) ){
						// For per-piece charges, the final quantity is the total returned by the
						// report processing, cast to long, so any fraction is dropped.
						billedQty = (long)processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
						processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1 );
					}
					
					if(acceptSpecialCharge){
						showDebugMessage(proxyPL, logProcessing, 4, "Fixed amt specialCharge: " + specialCharge.getCode() + ", " + 
																						"frequency=" + specialCharge.getFrequency() + ", " +
																						"factor=" + factor + ", " +
																						"billQty=" + billedQty + 
																						(specialCharge.getMinInvoiceAmount() == -999 ? "" : ", MinInvAmt=" + specialCharge.getMinInvoiceAmount()) +
																						(specialCharge.getMaxInvoiceAmount() == -999 ? "" : ", MaxInvAmt=" + specialCharge.getMaxInvoiceAmount()));
						
						// The min and max invoice amounts of the charge can stop the line. The
						// value -999 means that limit is not set.
						boolean shouldCreate = shouldCreateSpChargeInvoiceLine(specialCharge, invoiceHeader.getInvoiceLines());
						if (!shouldCreate){
							String strMsgg ="";
							strMsgg = "\t\tSpecialCharge inv line will not be created because the over amount ";
							if(specialCharge.getMinInvoiceAmount() != -999)
								strMsgg +=" is smaller than " + specialCharge.getMinInvoiceAmount() + "(MinInvAmt)";
							if(specialCharge.getMaxInvoiceAmount() != -999){
								if(specialCharge.getMinInvoiceAmount() != -999)
									strMsgg += " or ";
								strMsgg +=" is bigger than " + specialCharge.getMaxInvoiceAmount() + "(MaxInvAmt)";
							}
							showDebugMessage(proxyPL, logProcessing, 4, strMsgg);
						}
						
						// An empty BDE invoice with no stops gets no per-stop line.
						if (emptyBDEinvoice && (specialCharge.getFrequency() == 7 || specialCharge.getFrequency() == 8) 
								&& billedQty == 0 && invoiceHeader.getInvoiceType() != 4 && invoiceHeader.getInvoiceType() != 6){
							shouldCreate = false;
						}

						if ( (specialCharge.getFrequency() == 2) || 
							 (specialCharge.getFrequency() == 1 )||
							 (specialCharge.getFrequency() == 7)|| 
							 (specialCharge.getFrequency() == 8) ||
							 (specialCharge.getFrequency() == 3) ||
							 (specialCharge.getFrequency() == 9)){
							// These frequencies post to the charge's own business unit, or to the
							// invoice's business unit if the charge has none.
							processBU_forInvoiceLine = specialCharge.getBusinessUnit();
							if(processBU_forInvoiceLine == null)
								processBU_forInvoiceLine = invoiceHeader.getInvoiceBusinessUnit();
							billedQtyForProcessBU.put(processBU_forInvoiceLine.getID(), billedQty);
						}
							
					
						// Lines with a zero price are built only when zeroLines is set. Document
						// types 4 and 5 also allow a zero quantity.
						if (processBU_forInvoiceLine != null && (factor != 0d || zeroLines) ){
							boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;
						if ( ((billedQty != 0) && (factor != 0d)) || (zeroLinesOrRevenue )){
							if(shouldCreate){
								// The line amount is billedQty × factor before rounding. For
								// example, 4 × 12.5 gives 50.0.
								invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(), descrSC, billedQty, 0, 0, billedQty * factor, processBU_forInvoiceLine.getID());
								invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && specialCharge.isIncludeInInvoiceMinimum());
								invoiceLine.setPrice(factor);
								if (invoiceHeader.getCustomer().isTaxable() && taxableCountry != null ){
									TaxGroup tg = getApplicableTaxGroup(5, trans, specialCharge.getID(), taxableCountry.getID(), invoiceHeader.getCustomer().getID(), 0, null);
									invoiceLine.setTaxGroup(tg);
								}
								
								// A line from a charge that is itself charged is recorded under
								// spChargeAppliedToSpecialCharge, so the pass after the loop can
								// price it.
								if(invLinesCharged != null && spChargeAppliedToSpecialCharge != null){
									invoiceLine.setAllSpecialCharges(new ArrayList());
									invoiceLine.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);
									ArrayList invLinesSC = (ArrayList) invLinesCharged.get(spChargeAppliedToSpecialCharge);
									if(invLinesSC == null){
										invLinesSC = new ArrayList();
										invLinesCharged.put(spChargeAppliedToSpecialCharge, invLinesSC);
									}
									invLinesSC.add(invoiceLine);
								}
								// Frequencies without a cost-center breakdown go wholly to the
								// default cost center. Frequencies 5, 6, 2, 1 and 10 keep the
								// breakdown built above.
								if ((invoiceHeader.getInvoiceType() == 1) && (specialCharge.getFrequency() != 5) && (specialCharge.getFrequency() != 6) && (specialCharge.getFrequency() != 2) && (specialCharge.getFrequency() != 1)&& (specialCharge.getFrequency() != 10)) {
									createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
								}
								if ((specialCharge.getFrequency() == 5) || (specialCharge.getFrequency() == 6) || (specialCharge.getFrequency() == 2) || (specialCharge.getFrequency() == 1)|| (specialCharge.getFrequency() == 10)) {
									invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
									invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
								}
							}
							}
							
						// invoiceLine may still be null here when no line was created.
						boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
						if(hasMoreBU)
							createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invoiceLine);
						}
					}
					/*********************** END FIXED AMOUNT*****************************************************/
				}
				else{
					
					/*********************** PERCENTAGE SP CHARGE ********************************/
					double spMinAmount = 0;
					double spMaxAmount = 0;
					
					// Percentage charges are applied over the lines recorded for them. The over
					// amount is rounded to 6 decimals to avoid floating-point noise.
					ArrayList invLines = (ArrayList) invLinesCharged.get(specialCharge);
					ArrayList costCenterReportLines = new ArrayList();
					ArrayList costCenterInvoiceLines = new ArrayList();
					ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
					
					double overAmount = processTaxOrChargedInvLines(invLines, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);	
					overAmount = ABSUtil.round(overAmount, 6);
					double factor = (currentPrice != null ? currentPrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getEndDate()));
					// For example, an over amount of 200 at 5% gives 10.
					double amount = overAmount * factor / 100d;

					// Price-list limits win unless they are -999. Otherwise the charge's own limit
					// is used when it has one. -999 means there is no limit.
					spMinAmount = (currentPrice != null && currentPrice.getMinimumAmount() != -999) ? currentPrice.getMinimumAmount() : (specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999);
			 		spMaxAmount = (currentPrice != null && currentPrice.getMaximumAmount() != -999) ? currentPrice.getMaximumAmount() : (specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999);
				
			 		// Clamping to the minimum sets factor back as the effective percentage. For
			 		// example, a minimum of 15 over 200 gives 7.5%.
			 		if (amount < spMinAmount && overAmount > 0 && specialCharge.isHasMinim()) {
						amount = spMinAmount;
						factor = amount / overAmount * 100d;
					}
			 				
					// The maximum is applied only when it is above the minimum, so with
					// conflicting limits the minimum is kept.
					if (amount > spMaxAmount && overAmount > 0 && spMaxAmount > spMinAmount && specialCharge.isHasMaxim()) {
						amount = spMaxAmount;
						factor = amount / overAmount * 100d;
					}	
					
					amount = ABSUtil.round(amount, 6);
					showDebugMessage(proxyPL, logProcessing, 4, "Percentage specialCharge: " + specialCharge.getCode() + ", " + 
																						"overAmount=" + ABSUtil.round(overAmount, 6) + ", " +	
																						"factor=" + factor + ", " +
																						"amount=" + ABSUtil.round(amount, 6));
			
					
					if (overAmount != 0 && (factor != 0d) ){
						double amountInvoiceLine = amount;
						// Rounding mode 3 rounds the line amount to whole units.
						if(roundTotalAmntInvoice == 3){
							amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
						}
						long processBU = invoiceHeader.getInvoiceBusinessUnit().getID();
						// On a per-activity invoice, the line goes to the business unit of the
						// activity that takes not-related charges.
						if(existActivityWithNotRelatedCharge && processingBUWithNotRelatedCharge > 0)
							processBU = processingBUWithNotRelatedCharge;
						
						InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(), descrSC, 0, overAmount, factor, amountInvoiceLine, processBU, spMinAmount, spMaxAmount);
						invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && specialCharge.isIncludeInInvoiceMinimum());
						if (invoiceHeader.getCustomer().isTaxable() && taxableCountry != null ){
							TaxGroup tg = getApplicableTaxGroup(5, trans, specialCharge.getID(), taxableCountry.getID(), invoiceHeader.getCustomer().getID(), 0, null);
							invoiceLine.setTaxGroup(tg);
						}
												
						// The breakdowns take factor/100 as a plain rate. For example, 5% is
						// passed as 0.05.
						processCostCenterReport(costCenterReportLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, roundTotalAmntInvoice == 3, null, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1, roundTotalAmntInvoice == 3, null, 1 );
						processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, true, null, 1 );
						invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
						invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
						
						boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
						if(hasMoreBU)
							createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invoiceLine);
						
						// Only percentage lines that do not depend on the invoice amount are fed
						// to the charge applied to special charges.
						if(spChargeAppliedToSpecialCharge != null && !specialCharge.dependsOnInvoiceAmount()){
							invoiceLine.setAllSpecialCharges(new ArrayList());
							invoiceLine.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);
							ArrayList invLinesSC = (ArrayList) invLinesCharged.get(spChargeAppliedToSpecialCharge);
							if(invLinesSC == null){
								invLinesSC = new ArrayList();
								invLinesCharged.put(spChargeAppliedToSpecialCharge, invLinesSC);
							}
							invLinesSC.add(invoiceLine);
						}
					}						
					/*********************** END SP CHARGE PERCENTAGE ********************************/
				}
			}
		}
		
		/****************** SpCharge Applied To SpecialCharge (percentage) *******************************/
		shouldInvoiceOnCostCenter = false;
		// This pass prices the charge applied to special charges over every line recorded for it
		// during the loop. It uses the same cost-center rule as the loop.
		if(spChargeAppliedToSpecialCharge != null){
			if (defaultCostCenter != null){
				if(defaultCostCenter.isSpecificSpecialCharge()){
					if(costCenterSpecialCharges.contains(spChargeAppliedToSpecialCharge))
						shouldInvoiceOnCostCenter = true;
				}
				else{
					boolean onLastCostCenterOnly = false;
					if (spChargeAppliedToSpecialCharge.isFixedAmount() && (
					    (spChargeAppliedToSpecialCharge.getFrequency() == 1 || spChargeAppliedToSpecialCharge.getFrequency() == 2) 
					    || spChargeAppliedToSpecialCharge.getFrequency() == 7|| spChargeAppliedToSpecialCharge.getFrequency() == 8))
					    	onLastCostCenterOnly = true;
					
					if (!onLastCostCenterOnly || ( lastInvoicedCostCenter != null && defaultCostCenter.getID() == lastInvoicedCostCenter.getID()))
						shouldInvoiceOnCostCenter = true;
				}
			}
			if ( (invoiceHeader.getSplitLevel() == 2 && shouldInvoiceOnCostCenter) || invoiceHeader.getSplitLevel() != 2){
				ArrayList invLinesSC = (ArrayList) invLinesCharged.get(spChargeAppliedToSpecialCharge);
				if(invLinesSC != null && invLinesSC.size() >= 1){
					descrSC = null;
					DescriptionObject dObjSC = spChargeAppliedToSpecialCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
					if (dObjSC == null)
						dObjSC = spChargeAppliedToSpecialCharge.getDescription(plantLanguage);
					if (dObjSC != null)
						descrSC = dObjSC.getDescription();
					
					currentPrice = pdPrices.findSpecialChargePrice(trans, specialChargePriceLists, spChargeAppliedToSpecialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
					
					ArrayList costCenterReportLines = new ArrayList();
					ArrayList costCenterInvoiceLines = new ArrayList();
					ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
					
					double overAmount = processTaxOrChargedInvLines(invLinesSC, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);
					
					boolean fixed =  spChargeAppliedToSpecialCharge.isFixedAmount();
					// A price-list percentage is used only when the charge is not fixed. Otherwise
					// the charge's own active percentage applies.
					double factor = (currentPrice != null && !fixed? currentPrice.getPercentage() : spChargeAppliedToSpecialCharge.getActivePercentage(invoiceHeader.getEndDate()));
					double amount =overAmount * factor / 100d;

					// Unlike the loop, these limits take the price-list values even when they are
					// -999. They then rely on the isHasMinim and isHasMaxim checks.
					double spMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : spChargeAppliedToSpecialCharge.getMinimumAmount();
					double spMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : spChargeAppliedToSpecialCharge.getMaximumAmount();
						
					if (amount < spMinAmount && overAmount > 0 && spChargeAppliedToSpecialCharge.isHasMinim()) {
						amount = spMinAmount;
						factor = amount / overAmount * 100d;
					}
				
				 	if (amount > spMaxAmount && overAmount > 0 && spMaxAmount > spMinAmount && spChargeAppliedToSpecialCharge.isHasMaxim()) {
				 		amount = spMaxAmount;
				 		factor = amount / overAmount * 100d;
				 	}
					
				   	showDebugMessage(proxyPL, logProcessing, 3, "SpecialCharge applied to special charge invoice line: " + spChargeAppliedToSpecialCharge.getCode() + ", " + 
							"overAmount=" + ABSUtil.round(overAmount, 6) + ", " +	
							"factor=" + factor + ", " +
							"amount=" + ABSUtil.round(amount, 6));
							
					if (zeroLines || (overAmount != 0 && (factor != 0d)) ){
						double amountInvoiceLine = amount;
						
						// The breakdown is processed twice, once before and once after the line is
						// created. The boolean argument differs between the two calls.
						processCostCenterReportWithPriceCoefficient(costCenterReportLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, null, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
						processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, true, null, 1 );
						InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, spChargeAppliedToSpecialCharge.getCode(), descrSC, 0, overAmount, factor, amountInvoiceLine, invoiceHeader.getInvoiceBusinessUnit().getID(), spMinAmount, spMaxAmount);
						invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && spChargeAppliedToSpecialCharge.isIncludeInInvoiceMinimum());
						if (invoiceHeader.getCustomer().isTaxable() && taxableCountry != null ){
							TaxGroup tg = getApplicableTaxGroup(5, trans, spChargeAppliedToSpecialCharge.getID(), taxableCountry.getID(), invoiceHeader.getCustomer().getID(), 0, null);
							invoiceLine.setTaxGroup(tg);
						}
						processCostCenterReportWithPriceCoefficient(costCenterReportLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, true, null, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);
					
						
						
						invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
						invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
						
						boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
						if(hasMoreBU)
							createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invoiceLine);
					}
				}
			}
		}
		
		// The code is returned whenever the applied charge passed the split-level check, even if
		// no line was created for it.
		if(spChargeAppliedToSpecialCharge != null && invoiceHeader.getSplitLevel() == 2 && shouldInvoiceOnCostCenter || 	
				spChargeAppliedToSpecialCharge != null && invoiceHeader.getSplitLevel() != 2)
			return spChargeAppliedToSpecialCharge.getCode();
		
		return null;
	}

	
	
	
	/**
	 * Create invoice line for minimal amount difference if greater than 0
	 * @throws ServerArchipelException
	 */
	
	protected void createMINInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter, boolean direct) throws ServerArchipelException{
			
		
		//invoices without invoicelines!
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0){
			// Invoices without lines get a minimum line only when onlyMinAmountInvoice is set.
			// Otherwise there is nothing to top up.
			if(onlyMinAmountInvoice == false)					
				return;		
		}
		
		double minAmount = 0.0;
		if(direct){
			// A minimum of zero means no minimum applies. The non-direct check tests the plain
			// getter, while the amount itself comes from the header-aware overload.
			if((invoiceHeader.getCustomer().getDirectInvMinimumAmount()== 0) ) return;
			minAmount = invoiceHeader.getCustomer().getDirectInvMinimumAmount();
		}else{
			if((invoiceHeader.getCustomer().getMinimumInvoiceAmount() == 0) ) return;
			minAmount = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
		}
		double amount = 0;
		if(invoiceHeader.getInvoiceLines() != null){
			Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();				
				if(invoiceLine.isSubjectToMinimum())
					amount += invoiceLine.getAmount();			
			}
		}
		// A net negative total subject to the minimum gets no top-up line.
		if(amount < 0) return;
		
		// For forCompanyLLG, an invoice whose lines subject to the minimum total exactly zero gets
		// no minimum line.
		if(amount == 0 && forCompanyLLG) return;
		
		// The new line is worth minAmount - amount, so the lines subject to the minimum then reach
		// the minimum exactly.
		if(amount < minAmount){			
			
			InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,invoiceLineTypes[17], invoiceHeader, res.getString("MIN"),
					getInvLineDescription( invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage() ) , 
													0, 0, 0, minAmount - amount, invoiceHeader.getInvoiceBusinessUnit().getID());
			ArrayList allowedTaxGroups[] = null;
			// For US tax, the tax groups allowed per invoice line type are loaded from the
			// customer's state for types 1 to 32. Slot 0 stays null, so the array can be indexed
			// directly by line type ID.
			if("US".equals(taxDefinition) && invoiceHeader.getCustomer().getStates() != null){
				allowedTaxGroups = new ArrayList[33];
				allowedTaxGroups[0] = null;
				for (int ilt = 1; ilt <= 32; ilt++) {
					allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,	invoiceHeader.getCustomer().getStates().getID(), ilt);
				}
			}
			// following are available per invoicelinetype! retrieve it by getTaxGroupPerInvoiceLineType(...)[invoiceLineType ID]
			TaxGroup[] taxGroupsOnCust = getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID(), true);
			Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID()) ;
			TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, -1);
			//attach taxgroup to the invoice line		
			TaxGroup taxGroup = taxGroupsOnCust[17];

			if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
				// The map key is the line type, an asterisk and the subtype, for example "17*0".
				String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType() ;
				taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
			}											
			if(taxGroup == null){
				taxGroup = taxGroups[17];
			}		
			invoiceLine.setTaxGroup(taxGroup);	
			
			// if weekly min invoice amount is selected create the costcenterreports 
			// and costcenterinvoice lines for the InvoiceLine
			// else create default records
			if(invoiceHeader.getCustomer().isWeeklyMinInvAmount()){
		
				ArrayList costCenterReportLines = new ArrayList();
				ArrayList costCenterInvoiceLines = new ArrayList();
				// The number of weeks covered must not be zero, or the integer cast below divides
				// by zero and the weekly split gives no usable amount.
				int noWeeks = invoiceHeader.getNoWeeksCovered();
				// Truncated to whole units per week, so the per-week share drops its fraction. For
				// example a shortfall of 100.50 over 4 weeks gives 25 per week and leaves 0.50 for
				// the last week.
				int amtPerWeek  = (int)((minAmount - amount)/ noWeeks) ;
				// extra amount added to the last week
				double extraAmtLastWeek = ABSUtil.round( (minAmount-amount) - (amtPerWeek * noWeeks), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
				
				// create cost center reports
				int minYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getStartDate());
				int minWeek = ABSUtil.getWeekNumber(invoiceHeader.getStartDate());
				int maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
				int maxWeek = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());
		
				//overwrite the  maxweek with the next period endDate  
				if (invoiceHeader.getNextPeriodEndDate() != null){
					maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodEndDate());
					maxWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodEndDate());	
				}
				if (minYear == maxYear){
					for (int week = minWeek; week <= maxWeek; week++) {
					insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, minYear, week, 0, amtPerWeek);
					}
				} else {
					// The period crosses a year boundary, so the weeks are spread in three runs:
					// from the start week to the end of the first year, every week of any full
					// years in between, and week 1 up to the end week of the last year.
					for (int week = minWeek; week <= ABSUtil.getWeeksInYear(minYear); week++) {
						insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, minYear, week, 0, amtPerWeek);
					}
					for (int year = minYear+1 ;year < maxYear; year++){
						for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
							insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, year, week, 0, amtPerWeek);
						}
					}
					for (int week = 1; week <= maxWeek; week++) {
						insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, maxYear, week, 0, amtPerWeek);
					}
				}
				// The remainder left by the whole-unit split is booked once more on the last
				// covered week, so the weekly report lines add up to the full shortfall. It is
				// skipped when the split came out even.
				if (extraAmtLastWeek !=0)
					insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, maxYear, maxWeek, 0, extraAmtLastWeek);
					
				// create costcenterinvoicelines
				CostCenterInvoiceLine costCenterInvoiceLine;
				costCenterInvoiceLine=new CostCenterInvoiceLine();
				costCenterInvoiceLine.setCostCenter(defaultCostCenter);
				costCenterInvoiceLine.setQuantity(0);
				// A single cost center invoice line carries the whole shortfall, while the report
				// lines above split it per week.
				costCenterInvoiceLine.setAmount(minAmount - amount);
				costCenterInvoiceLines.add(costCenterInvoiceLine);
				invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
				invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				
			} else 
				// create default records
				createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
							
		}
				
	}

	
	//** this method creates a minimum amount invoicelines for a residential invoice **//
	protected void createRESIDENTIAL_MINInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createRESIDENTIAL_MINInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, null);
	}

	
	protected void createRESIDENTIAL_MINInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter) throws ServerArchipelException{

		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0){
			if(onlyMinAmountInvoice == false)					
				return;		
		}
		
		Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
		double minAmount = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();		
		if(minAmount == 0) return;
		
		double amount = 0;
		if(invoiceHeader.getInvoiceLines() != null){
			Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();				
				if(invoiceLine.isSubjectToMinimum())
					amount += invoiceLine.getAmount();
			}
		}
		if(amount < 0) return;
				
		if(amount < minAmount){			
			
			InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,invoiceLineTypes[17], invoiceHeader, res.getString("MIN"),
					getInvLineDescription( invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage() ) , 
					0, 0, 0, minAmount - amount, 
					(client.getBillingInfo().getInvoiceCategory().getBusinessUnit() != null ? client.getBillingInfo().getInvoiceCategory().getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID()));
				
			// A cost center record is made only when week statistics are kept and a cost center
			// was passed. The four-argument overload passes null, so no record is made.
			if(hasWeekStatistics && defaultCostCenter !=null) 
				createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
				
		}
				
	}

	
	
	protected void attachTaxesToInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader)throws ServerArchipelException{
		// US tax definitions use the variant without split city and county. Everything else goes
		// through the EU logic.
		if("US".equals(this.taxDefinition))
			attachTaxesToInvoiceLinesUS_NO_SC(proxyPL, logProcessing, trans, invoiceHeader);
		else
			attachTaxesToInvoiceLinesEU(proxyPL, logProcessing, trans, invoiceHeader);
		
	}

	
	
	protected void attachTaxesToInvoiceLinesEU(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException{
			
		// Non-taxable customers, a missing taxable country and empty invoices leave every line's
		// tax group untouched.
		if(invoiceHeader.getCustomer().isTaxable() == false) return;
		if(taxableCountry == null) return;		
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) return;		
		
//	 following are available per invoicelinetype! retrieve it by getTaxGroupPerInvoiceLineType(...)[invoiceLineType ID]
		TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, -1); 
		TaxGroup[] taxGroupsOnCust = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(), -1, true);
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID()) ;
		Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				TaxGroup taxGroup = null;	
				if(invoiceLine.getInvoiceLineType()!= null){
					// invoicelines that may have a customer specific taxgroup
					if(		invoiceLine.getInvoiceLineType().getID()==1 || 
							invoiceLine.getInvoiceLineType().getID()==2 ||
							invoiceLine.getInvoiceLineType().getType()==7 ||
							invoiceLine.getInvoiceLineType().getType()==8 ||
							(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() != 5) || 
							invoiceLine.getInvoiceLineType().getType()==22 || 
							invoiceLine.getInvoiceLineType().getType()==26 || 
							invoiceLine.getInvoiceLineType().getType()==30) {
					    // Line types in this group are cast to InvoiceLineProduct, so any line of
					    // these types must be one. Lines without a product go to the fallbacks
					    // below.
					    InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine; 
						if(invoiceLineProduct.getProduct()!= null){
							int taxxType = getTaxTypeForCustomerSpecificTax( invoiceLine.getInvoiceLineType().getID(),invoiceLine.getInvoiceLineSubType());
							taxGroup = getApplicableTaxGroup(2, trans, invoiceLineProduct.getProduct().getID() , taxableCountry.getID(),invoiceHeader.getCustomer().getID(), taxxType, null);
						}
					}else if(invoiceLine.getInvoiceLineType().getType()==4 || invoiceLine.getInvoiceLineType().getType()==3){
						// weighed lines: taxgroup depends on the weighing category
						InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
						 // Weighed line types 3 and 4 also need a weighing category, or this call
						 // fails on null.
						 taxGroup = getApplicableTaxGroup(3, trans, invoiceLineProduct.getWeighingCategory().getID() , taxableCountry.getID(),invoiceHeader.getCustomer().getID(), 0, invoiceHeader.getEndDate());
						
					} else if(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() == 5){
						// These types keep the tax group that was already set on the line. The
						// fallbacks below run only if that group is null.
						taxGroup = invoiceLine.getTaxGroup();
					
					}else if(invoiceLine.getInvoiceLineType().getType()==16){
						taxGroup = invoiceLine.getTaxGroup();
					}else if(invoiceLine.getInvoiceLineType().getType()==15){
						taxGroup = invoiceLine.getTaxGroup();
					}else {
						// The tax group arrays are indexed by line type, so a type must stay below
						// their length.
						taxGroup = taxGroupsOnCust[invoiceLine.getInvoiceLineType().getType()];	
						if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
							String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType() ;
							taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
						}										
						if(taxGroup == null){
							taxGroup = taxGroups[invoiceLine.getInvoiceLineType().getType()];
						}								
					}
					// fall back to the subtype and invoicelinetype taxgroups
					if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
						String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType() ;
						taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
					}
					if(taxGroup == null){
						taxGroup = taxGroups[invoiceLine.getInvoiceLineType().getType()];
					}
					invoiceLine.setTaxGroup( taxGroup);
				}
			}
					
				
		taxGroups = null;
	}

		
	
	//US TAXES
 //NO SPLIT CITY IN TAXCOUNTY!!!!!!!! Attention in case this will change
	
	protected void attachTaxesToInvoiceLinesUS_NO_SC(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader)throws ServerArchipelException{
			
		if(invoiceHeader.getCustomer().isTaxable() == false) return;
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) return;
		if(invoiceHeader.getCustomer().getStates() == null) return;
		if(taxableCountry == null) return;
		if(taxDefinition == null) return;
		
		if(invoiceHeader.getCustomer().getStates() != null)
			pdStates.loadInfo(trans, invoiceHeader.getCustomer().getStates() );
		if(invoiceHeader.getCustomer().getCityTaxAuthority() != null)
			pdCityCounty.loadInfo( trans, invoiceHeader.getCustomer().getCityTaxAuthority() );
		if(invoiceHeader.getCustomer().getCountyTaxAuthority() != null)
			pdCityCounty.loadInfo( trans, invoiceHeader.getCustomer().getCountyTaxAuthority() );
		
	
	// following are available per invoicelinetype! retrieve it by getTaxGroupPerInvoiceLineType(...)[invoiceLineType ID]
		ArrayList allowedTaxGroups[] = new ArrayList[33];
		allowedTaxGroups[0] = null;
		for (int ilt = 1; ilt <= 32; ilt++) {
			allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,	invoiceHeader.getCustomer().getStates().getID(), ilt);
		}
		TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, -1, invoiceHeader.getCustomer().getCountry().getID()); 
		Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				TaxGroup taxGroup = null;	
				// product related taxgroup
				if(		invoiceLine.getInvoiceLineType().getID()==1 || 
						invoiceLine.getInvoiceLineType().getID()==2 ||
						invoiceLine.getInvoiceLineType().getType()==7 ||
						invoiceLine.getInvoiceLineType().getType()==8 ||
						(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() != 5) || 
						invoiceLine.getInvoiceLineType().getID()==22 || 
						invoiceLine.getInvoiceLineType().getType()==26) {
				    InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine; 
					if(invoiceLineProduct.getProduct()!= null){						
						taxGroup = pdTaxGroup.getRelatedTaxGroup(2, trans, invoiceLineProduct.getProduct().getID() , taxableCountry.getID());
					}
				}else if(invoiceLine.getInvoiceLineType().getType()==4 || invoiceLine.getInvoiceLineType().getType()==3){
					InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine;					
					taxGroup = pdTaxGroup.getRelatedTaxGroup(3, trans, invoiceLineProduct.getWeighingCategory().getID() , taxableCountry.getID());

				}else if(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() == 5){
					taxGroup = invoiceLine.getTaxGroup();
				
				}else if(invoiceLine.getInvoiceLineType().getType()==16){
					taxGroup = invoiceLine.getTaxGroup();
				}else if(invoiceLine.getInvoiceLineType().getType()==15){
					taxGroup = invoiceLine.getTaxGroup();
				}
				
				
				// Lines with no product or category group take the general group for their type,
				// which was already limited to the state's allowed groups.
				if(taxGroup == null){
					invoiceLine.setTaxGroup( taxGroups[invoiceLine.getInvoiceLineType().getType()]);
					continue;
				}
				// A specific group is kept only if the state allows it for this line type ID.
				// Otherwise the line's tax group is cleared to null. The allowed list is indexed
				// by the type ID, while the fallback array is indexed by the type.
				if(allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null && allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()].contains( taxGroup)){
					invoiceLine.setTaxGroup( taxGroup);
				}else{
					invoiceLine.setTaxGroup( null);
				}
			}
			
		
	}

	//** this method is only used in case of U.S. taxes with splited city and county taxability **//
	protected void attachTaxesToInvoiceLinesUS_SC(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader)throws ServerArchipelException{
		if(invoiceHeader.getCustomer().isTaxable() == false) return;
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) return;
		if(invoiceHeader.getCustomer().getStates() == null) return;
		if(taxableCountry == null) return;	
		if(taxDefinition == null) return;
				
		ArrayList allowedTaxGroups[] = new ArrayList[33];
		allowedTaxGroups[0] = null;
		for (int ilt = 1; ilt <= 32; ilt++) {
			allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,	invoiceHeader.getCustomer().getStates().getID(), ilt);
		}
		TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, -1, invoiceHeader.getCustomer().getCountry().getID()); 
		Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				TaxGroup taxGroup = null;	
				// only lines of type 16 are handled here
				if(invoiceLine.getInvoiceLineType().getType()==16) {
					taxGroup=invoiceLine.getTaxGroup();
				
					if(taxGroup == null){
						invoiceLine.setTaxGroup( taxGroups[invoiceLine.getInvoiceLineType().getType()]);
						continue;
					}
					if(allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null && allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()].contains( taxGroup)){
						invoiceLine.setTaxGroup( taxGroup);
					}else{
						invoiceLine.setTaxGroup( null);
					}
				}
			}
			
		
	}

	
	
	protected void createTAXInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException{
		// The same dispatch on taxDefinition as for attaching taxes.
		if("US".equals(this.taxDefinition))
			createTAXInvoiceLinesUS(proxyPL, logProcessing, trans, invoiceHeader);
		else
			createTAXInvoiceLinesEU(proxyPL, logProcessing, trans, invoiceHeader);
		
	}

    /**
	 * Create tax invoice line for EEC invoices
	 */
	protected void createTAXInvoiceLinesEU(
	    ProxyCallbackProgressListener proxyPL,
	    ScheduledProcessLogFile logProcessing,
        Transaction trans, 
        InvoiceHeader invoiceHeader)
        throws ServerArchipelException
	{
	    if ( !invoiceHeader.getCustomer().isTaxable() )
            return;
        if ( taxableCountry == null )
            return;
        if ( invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0 )
            return;

        // group the taxed invoice lines per tax group code
        Hashtable invLinesTaxed = new Hashtable();
	    // Only lines with a tax group and the extend flag are taxed, and each tax group code
	    // yields at most one tax line.
	    Iterator it = invoiceHeader.getInvoiceLines().iterator();
	    while ( it.hasNext() )
	    {
	        InvoiceLine invoiceLine = (InvoiceLine) it.next();
            if (invoiceLine.getTaxGroup() != null && invoiceLine.isExtend())
            {
            	ArrayList invLines = (ArrayList) invLinesTaxed.get(invoiceLine.getTaxGroup().getCode());
            	if (invLines == null)
            	    invLines = new ArrayList();
            	invLines.add(invoiceLine);
            	invLinesTaxed.put(invoiceLine.getTaxGroup().getCode(), invLines);
            }
	    }
	    
	    Enumeration enumIter = invLinesTaxed.keys();
	    while ( enumIter.hasMoreElements() )
	    {
	        String taxGroup = (String) enumIter.nextElement();

	        ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
	        
	        // process Cost center reports
	        ArrayList costCenterReportLines = new ArrayList();
	        // process Cost center invoice
            ArrayList costCenterInvoiceLines = new ArrayList();
            
            double overAmount = processTaxOrChargedInvLines(
                proxyPL, logProcessing, invLines, costCenterReportLines, 
                costCenterInvoiceLines, null, true);
	        
            // The cost center report lines are first consolidated at coefficient 1.0, keeping two
            // extra decimals, so the tax-rate pass below works on merged per-week totals.
            processCostCenterReportWithPriceCoefficient ( 
                costCenterReportLines, 1.0, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, null, 1 );
            
            // For Belgian debtors the taxable base is cut by the credit limit percentage before
            // tax is applied. For example, 1000 at 2 percent gives a base of 980.
            if ( invoiceHeader.getDebtor() != null &&
                 invoiceHeader.getDebtor().getCountry() != null &&
                 "BE".equals(invoiceHeader.getDebtor().getCountry().getCode()) &&
                 invoiceHeader.getCreditLimitPerc() != 0 )
                overAmount = overAmount - (overAmount * invoiceHeader.getCreditLimitPerc()/100);
                
            // Tax groups are looked up per customer country. A code that is not defined stops the
            // whole invoice with an exception, not just a skipped line.
            TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode ( 
                trans, taxGroup, invoiceHeader.getCustomer().getCountry().getID() );
            if ( foundTaxGroup == null )
                throw new ServerArchipelException (
                    res.getString("Tax_group1") + " " + taxGroup + " " + res.getString("not_defined1"),
                    res.getString("Tax_group1") + " " + taxGroup + " " + res.getString("not_defined1") );
            double factor = foundTaxGroup.getActiveTaxRate ( invoiceHeader.getEndDate() );
            
            boolean createTaxLineForZeroPercentage = 
                AppServer.getInstance().getDatabaseCode() != null &&
                (AppServer.getInstance().getDatabaseCode().equals("LTS") ||
                 AppServer.getInstance().getDatabaseCode().equals("CIW")) ? true : false;
            // A tax group with no net amount never gets a line. A zero rate is skipped too, except
            // on the LTS and CIW databases, where a zero-percent tax line is still written.
            if ( (factor == 0 && !createTaxLineForZeroPercentage) || overAmount == 0 )
                continue;
	        showDebugMessage ( proxyPL, logProcessing, 4, 
	            "TaxGroup: " + taxGroup + ", percentage=" + factor + ", overAmount=" + overAmount );
	        double amount = overAmount * factor / 100;
	        // Mode 3 rounds tax to whole units. Otherwise it rounds to the currency's invoice
	        // decimals.
	        if ( 3 == roundTotalAmntInvoice )
	            amount = ABSUtil.round(amount, 0);
	        else
	            amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

	        InvoiceLine invoiceLine = createVariousInvoiceLine ( proxyPL, logProcessing,
                invoiceLineTypes[18],
                invoiceHeader,
                taxGroup, foundTaxGroup.getDescription(), 0, overAmount, factor, amount,
                invoiceHeader.getInvoiceBusinessUnit().getID());

	        // The coefficient is factor/100, so each cost center share carries its part of the
	        // tax. For example, a share of 200 at 21 percent becomes 42.
	        processCostCenterReport ( costCenterReportLines, factor/100, 0.0, 
	            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, 
	            roundTotalAmntInvoice == 3, null, 1 );
	        processCostCenterInvoice ( costCenterInvoiceLines, factor/100, 0.0, 
	            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
	            roundTotalAmntInvoice == 3, null, 1 );
	        invoiceLine.setAllCostCenterReportLines ( costCenterReportLines );
            invoiceLine.setAllCostCenterInvoiceLines ( costCenterInvoiceLines );
	    }
	    
	    // Clearing the table is not needed for correctness, since it is local to this call.
	    invLinesTaxed.clear();
	    invLinesTaxed = null;
	}

    /**
     * Create tax invoice line for US invoices
     */
    protected void createTAXInvoiceLinesUS(
        ProxyCallbackProgressListener proxyPL,
        ScheduledProcessLogFile logProcessing,
        Transaction trans,
        InvoiceHeader invoiceHeader)
        throws ServerArchipelException
    {
        if ( !invoiceHeader.getCustomer().isTaxable() )
            return;
        if ( invoiceHeader.getInvoiceLines() == null ||
             invoiceHeader.getInvoiceLines().size() == 0||
             invoiceHeader.getCustomer().getStates() == null )
            return;
        if ( taxableCountry == null )
            return;
        if (taxDefinition == null)
          return;
        if (!existLinesTaxable(invoiceHeader.getInvoiceLines()))
          return;

        // amounts per tax type
        double[] amount = new double[4];
        // amounts per tax type subject to the state tax
        double[] amountForState = new double[4];

        ArrayList[] ccReportLines = new ArrayList[4];
        ArrayList[] ccInvoiceLines = new ArrayList[4];
        
        for ( int i=0; i<4; i++ )
        {
            amount[i] = 0;
            ccReportLines[i] = new ArrayList();
            ccInvoiceLines[i] = new ArrayList();
        }
        
        // This must run before suppressTaxesPerStatePerTaxGroup is read, because it is what fills
        // the entry for these states.
        loadStatesTaxGroup ( trans, invoiceHeader.getCustomer().getStates() );
        ArrayList suppressPerTaxGroup = (ArrayList)
            suppressTaxesPerStatePerTaxGroup.get(invoiceHeader.getCustomer().getStates());
        
        
        Iterator it = invoiceHeader.getInvoiceLines().iterator();
        while ( it.hasNext() )
        {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            if (invoiceLine.isExtend() && invoiceLine.getTaxGroup() != null)
            {
                // getTaxType() indexes arrays of length 4 and only 1 to 3 are used below. A line
                // type with a tax type outside 0..3 throws ArrayIndexOutOfBoundsException, and a
                // line with tax type 0 is summed but never taxed.
                amount[invoiceLine.getInvoiceLineType().getTaxType()] += 
                    invoiceLine.getAmount();
                
                // suppressPerTaxGroup comes from the map filled by loadStatesTaxGroup just above,
                // keyed by the customer's states. If that map has no entry for those states, this
                // call fails with a NullPointerException. A line whose tax group is suppressed
                // still counts toward city and county tax through amount[], but not toward state
                // tax.
                if ( !suppressPerTaxGroup.contains(invoiceLine.getTaxGroup()) )
                    amountForState[invoiceLine.getInvoiceLineType().getTaxType()] += 
                        invoiceLine.getAmount();
                
                Iterator itCCLines = invoiceLine.getAllCostCenterReportLines().iterator();
                while ( itCCLines.hasNext() )
                {
                    CostCenterReport ccR = (CostCenterReport) itCCLines.next();
                    insertOrUpdateCostCenterReport (
                        ccReportLines[invoiceLine.getInvoiceLineType().getTaxType()],
                        ccR.getCostCenter(),
                        ccR.getYear(), ccR.getWeek(), ccR.getAmount() );
                }
                
                Iterator itCCILines = invoiceLine.getAllCostCenterInvoiceLines().iterator();
                while ( itCCILines.hasNext() )
                {
                    CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCCILines.next();
                    insertOrUpdateCostCenterInvoice (
                        ccInvoiceLines[invoiceLine.getInvoiceLineType().getTaxType()],
                        ccIL.getCostCenter(),
                        ccIL.getAmount() );
                }                
            }
        }
        
        // reload the customer's tax authorities when one of them is missing
        if ( invoiceHeader.getCustomer().getStates() == null ||
        	 invoiceHeader.getCustomer().getCityTaxAuthority() == null || 
		     invoiceHeader.getCustomer().getCountyTaxAuthority() == null )
        {
        	Customer custAux = new Customer ( invoiceHeader.getCustomer().getID() );
        	pdCustomer.loadCustomerInfoForInvoice ( trans, custAux );

			invoiceHeader.getCustomer().setStates ( custAux.getStates() );
			invoiceHeader.getCustomer().setCityTaxAuthority(custAux.getCityTaxAuthority());
			invoiceHeader.getCustomer().setCountyTaxAuthority(custAux.getCountyTaxAuthority());
        }                
        
        if ( invoiceHeader.getCustomer().getStates() != null )
            pdStates.load (
        		trans,
        		invoiceHeader.getCustomer().getStates() );
        	
        if ( invoiceHeader.getCustomer().getCityTaxAuthority() != null )
            pdCityCounty.load (
        		trans,
        		invoiceHeader.getCustomer().getCityTaxAuthority() );
        	
        if ( invoiceHeader.getCustomer().getCountyTaxAuthority() != null )
            pdCityCounty.load (
        		trans,
        		invoiceHeader.getCustomer().getCountyTaxAuthority() );
        	
        double taxRate;
        double amountInvoiceLine;
        InvoiceLineVarious invoiceLine;
        // Tax type 0 is deliberately left out, so amounts accumulated at index 0 are never taxed.
        for ( int taxType=1; 
                taxType <= 3; taxType++ )
        {
            String taxText = res.getString("Tax1");
                
            // Insert tax line on states if required
            if ( amountForState[taxType] != 0 || zeroLines )
            {
                taxRate = invoiceHeader.getCustomer().getStates().getActiveTaxRateValue(
                    taxType,
                    invoiceHeader.getInvoiceDate() );
                // Unlike the EU path, no rounding to currency decimals happens here. Only mode 3
                // rounds.
                amountInvoiceLine = amountForState[taxType]*taxRate/100;
                if ( 3 == roundTotalAmntInvoice )
                    amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
                
                invoiceLine = createVariousInvoiceLine ( proxyPL, logProcessing,
                    invoiceLineTypes[18],
                    invoiceHeader,
                    invoiceHeader.getCustomer().getStates().getCode(), 
                    invoiceHeader.getCustomer().getStates().getCode() + " " + taxText, 0, 
                    amountForState[taxType], taxRate, amountInvoiceLine,
                    invoiceHeader.getInvoiceBusinessUnit().getID());
                invoiceLine.setExtend(true);
                invoiceLine.setTaxType(taxType);
                
                // ccReportLines and ccInvoiceLines for this tax type are scaled in place and then
                // handed to the state line. The city and county blocks copy them afterwards, so
                // they see the state-scaled values, not the raw base amounts.
                processCostCenterReport ( ccReportLines[taxType], taxRate/100, 0.0, 
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
                    roundTotalAmntInvoice == 3, 1, false, 
                    roundTotalAmntInvoice == 3, null, 1 );

                processCostCenterInvoice ( ccInvoiceLines[taxType], taxRate/100, 0.0, 
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
                    roundTotalAmntInvoice == 3, null, 1 );
                
                invoiceLine.setAllCostCenterReportLines ( ccReportLines[taxType] );
                invoiceLine.setAllCostCenterInvoiceLines ( ccInvoiceLines[taxType] );
            }
            
            // Insert tax line on city or county if required
            boolean zeroLinesOrRevenue = zeroLines || 
                invoiceHeader.getDocumentType() == 4 ||
                invoiceHeader.getDocumentType() == 5 ;
            if ( amount[taxType] != 0 || zeroLinesOrRevenue )
            {
                if ( invoiceHeader.getCustomer().getCityTaxAuthority() != null )
                {
                    double localPerc = invoiceHeader.getCustomer().getCityTaxAuthority().getActiveTaxRateValue ( 
                        taxType,
                        invoiceHeader.getInvoiceDate() );
                    if ( localPerc != 0 )
                    {
                        amountInvoiceLine = amount[taxType]*localPerc/100;
                        if ( 3 == roundTotalAmntInvoice )
                            amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
                        invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,
                            invoiceLineTypes[18],
                            invoiceHeader,
                            invoiceHeader.getCustomer().getCityTaxAuthority().getTaxAuthorityCode(), 
                            invoiceHeader.getCustomer().getCityTaxAuthority().getName() + " " + taxText, 0, 
                            amount[taxType], localPerc, amountInvoiceLine,
                            invoiceHeader.getInvoiceBusinessUnit().getID());
                        invoiceLine.setExtend(true);
                        invoiceLine.setTaxType(taxType);
                        
                        // The lines are deep copies (makeCopy) because processCostCenterReport
                        // below rescales them in place. Sharing them would alter the state line's
                        // distribution and the other authority's.
                        invoiceLine.setAllCostCenterReportLines(new ArrayList());
                        Iterator itCC = ccReportLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterReport ccR = (CostCenterReport) itCC.next();
                            ccR = (CostCenterReport)ccR.makeCopy();
                            invoiceLine.getAllCostCenterReportLines().add( ccR );
                        }
                        invoiceLine.setAllCostCenterInvoiceLines(new ArrayList());
                        itCC = ccInvoiceLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCC.next();
                            ccIL = (CostCenterInvoiceLine)ccIL.makeCopy();
                            invoiceLine.getAllCostCenterInvoiceLines().add( ccIL );
                        }
                        // When the authority has no code, the first 11 characters of the
                        // description are used as the line code. Shorter descriptions are used
                        // whole, and null stays null.
                        if ( invoiceLine.getCode() == null )
                        {
                            String descr = invoiceLine.getDescription();                        
                            if ( descr != null && descr.length() >= 11 )
                                descr = descr.substring(0, 11);
                            invoiceLine.setCode(descr);
                        }
                        
                        processCostCenterReport ( invoiceLine.getAllCostCenterReportLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
                            roundTotalAmntInvoice == 3, 1, false, 
                            roundTotalAmntInvoice == 3, null, 1 );
                        processCostCenterInvoice ( invoiceLine.getAllCostCenterInvoiceLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
                            roundTotalAmntInvoice == 3, null, 1 );
                    }
                }
                // Same treatment as the city authority. Both can produce lines for the same tax
                // type, each on the full amount[taxType].
                if ( invoiceHeader.getCustomer().getCountyTaxAuthority() != null )
                {
                    double localPerc = invoiceHeader.getCustomer().getCountyTaxAuthority().getActiveTaxRateValue ( 
                        taxType,
                        invoiceHeader.getInvoiceDate() );
                    if ( localPerc != 0 )
                    {
                        amountInvoiceLine = amount[taxType]*localPerc/100;
                        if ( 3 == roundTotalAmntInvoice )
                            amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
                        invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,
                            invoiceLineTypes[18],
                            invoiceHeader,
                            invoiceHeader.getCustomer().getCountyTaxAuthority().getTaxAuthorityCode(), 
                            invoiceHeader.getCustomer().getCountyTaxAuthority().getName() + " " + taxText, 0, 
                            amount[taxType], localPerc, amountInvoiceLine,
                            invoiceHeader.getInvoiceBusinessUnit().getID());
                        invoiceLine.setExtend(true);
                        invoiceLine.setTaxType(taxType);
                        
                        invoiceLine.setAllCostCenterReportLines(new ArrayList());
                        Iterator itCC = ccReportLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterReport ccR = (CostCenterReport) itCC.next();
                            ccR = (CostCenterReport)ccR.makeCopy();
                            invoiceLine.getAllCostCenterReportLines().add( ccR );
                        }
                        invoiceLine.setAllCostCenterInvoiceLines(new ArrayList());
                        itCC = ccInvoiceLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCC.next();
                            ccIL = (CostCenterInvoiceLine)ccIL.makeCopy();
                            invoiceLine.getAllCostCenterInvoiceLines().add( ccIL );
                        }
                        if ( invoiceLine.getCode() == null )
                        {
                            String descr = invoiceLine.getDescription();                        
                            if ( descr != null && descr.length() >= 11 )
                                descr = descr.substring(0, 11);
                            invoiceLine.setCode(descr);
                        }
                        
                        processCostCenterReport ( invoiceLine.getAllCostCenterReportLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
                            roundTotalAmntInvoice == 3, 1, false, 
                            roundTotalAmntInvoice == 3, null, 1 );
                        processCostCenterInvoice ( invoiceLine.getAllCostCenterInvoiceLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
                            roundTotalAmntInvoice == 3, null, 1 );
                    }
                }
            }
        }
    }

    
    /**
     * Returns the special charges that also appear in the customer's list, in specialCharges
     * order, matched by equals. Returns null, never an empty list, when either input is empty or
     * nothing matches.
     */
    protected ArrayList getApplicableCharges(ArrayList custSpecialCharges, ArrayList specialCharges)
    {
        if (custSpecialCharges == null || custSpecialCharges.size() == 0 ||
            specialCharges == null || specialCharges.size() == 0)
            return null;
        ArrayList applicableCharges = new ArrayList();
        Iterator it = specialCharges.iterator();
        while (it.hasNext())
        {
            SpecialCharge specialCharge = (SpecialCharge) it.next();
            if (custSpecialCharges.contains(specialCharge))
                applicableCharges.add(specialCharge);
        }
        if (applicableCharges.size() == 0)
            return null;
        return applicableCharges;
    }

    
    /**
     * Convenience overload without progress or log output. It still passes
     * invoiceLineActivitiesPerProcBU through.
     */
    protected double processTaxOrChargedInvLines(
	    ArrayList invoiceLines, 
	    ArrayList costCenterReportLines,
	    ArrayList costCenterInvoiceLines,
	    ArrayList invoiceLineActivitiesPerProcBU)
    {
        return processTaxOrChargedInvLines(
	    	    null, null,
	    	    invoiceLines, 
	    	    costCenterReportLines,
	    	    costCenterInvoiceLines,
	    	    invoiceLineActivitiesPerProcBU,
	    	    false);
    	    
    }

    
    /**
     * Sums the line amounts and, as a side effect, merges every line's cost center report lines,
     * cost center invoice lines and activities into the three caller-supplied accumulators.
     * Returns 0 on a null or empty list.
     */
    protected double processTaxOrChargedInvLines(
	    ProxyCallbackProgressListener proxyPL,
	    ScheduledProcessLogFile logProcessing,
	    ArrayList invoiceLines, 
	    ArrayList costCenterReportLines,
	    ArrayList costCenterInvoiceLines,
	    ArrayList invoiceLineActivitiesPerProcBU,
	    boolean showDebugInfo)
    {
        if (invoiceLines == null || invoiceLines.size() == 0)
            return 0;
        double amount = 0;
	    Iterator it = invoiceLines.iterator();
	    while (it.hasNext())
	    {
	        InvoiceLine invoiceLine = (InvoiceLine) it.next();
	        if ( showDebugInfo )
	        {
		        showDebugMessage ( proxyPL, logProcessing, 6,
	                "InvLineType=" + invoiceLine.getInvoiceLineType().getType() + ", CODE=" + invoiceLine.getCode() + 
	                ", tax=" + (invoiceLine.getTaxGroup() != null ? invoiceLine.getTaxGroup().getCode() : " ") + 
	                ", amt=" + invoiceLine.getAmount() +
	                ", qty=" + invoiceLine.getBilledQty() );
	        }
		    amount += invoiceLine.getAmount();
		    
		    ArrayList ccRLines = invoiceLine.getAllCostCenterReportLines();
		    if (ccRLines != null && ccRLines.size() != 0)
		    {
			    Iterator itCCRLines = ccRLines.iterator();
			    while (itCCRLines.hasNext())
			    {
			        CostCenterReport ccr = (CostCenterReport) itCCRLines.next();
			        insertOrUpdateCostCenterReport ( costCenterReportLines, ccr.getCostCenter(), 
			            ccr.getYear(), ccr.getWeek(), ccr.getAmount() );
			        // Create the invoice line activities based on cost center report lines
			        if (invoiceLine.getAllInvoiceLineActivities() == null)
			        {
			            // the InvoiceLine doesn't have Activities => We create
			            // InvoiceLineActivitiesPerProcBU
				        insertOrUpdateInvoiceLineActivitiesPerProcBU(
				            invoiceLineActivitiesPerProcBU, 
				            invoiceLine.getProcessingBusinessUnit() != null && invoiceLine.getProcessingBusinessUnit().getID() > 0 ? invoiceLine.getProcessingBusinessUnit() : invoiceLine.getInvoiceHeader().getCustomer().getDefaultBU(), 
				            null, ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
			        }
			    }
		    }
		    ArrayList ccILines = invoiceLine.getAllCostCenterInvoiceLines();
		    if (ccILines != null && ccILines.size() != 0)
		    {
			    Iterator itCCILines = ccILines.iterator();
			    while (itCCILines.hasNext())
			    {
			        CostCenterInvoiceLine cci = (CostCenterInvoiceLine) itCCILines.next();
			        insertOrUpdateCostCenterInvoice ( costCenterInvoiceLines, 
			            cci.getCostCenter(), cci.getAmount() );
			    }
		    }
		    
		    // Lines that do have activities are merged as they stand. The two branches never both
		    // apply to the same line.
		    ArrayList ilaLines = invoiceLine.getAllInvoiceLineActivities();
		    if (ilaLines != null && ilaLines.size() != 0)
		    {
			    Iterator itILA = ilaLines.iterator();
			    while (itILA.hasNext())
			    {
			        InvoiceLineActivity ila = (InvoiceLineActivity) itILA.next();
			        insertOrUpdateInvoiceLineActivitiesPerProcBU(
			            invoiceLineActivitiesPerProcBU, 
			            ila.getProcessingBusinessUnit(), ila.getCostCenter(), 
			            ila.getYear(), ila.getWeek(), ila.getBilledQty(), ila.getAmount());
			    }
		    }
	    }
        return amount;
    }

    
    protected ArrayList findDeliveryNotesToInvoice(
		Transaction trans,
		Customer customer,
		int invoiceType,
		Date startDate,
		Date endDate,
		BusinessUnit invoiceBU,
		boolean tgForecastGen )
		throws ServerArchipelException
	{
        // Delegates with a null last argument.
        return findDeliveryNotesToInvoice(trans, customer, invoiceType,
		    startDate, endDate, invoiceBU, tgForecastGen, null);
    }


	protected ArrayList findDeliveryNotesToInvoice(Transaction trans,
			Customer customer,
			int invoiceType, Date startDate, Date endDate,
			BusinessUnit invoiceBU, boolean TGForecastGen,
			ArrayList custActivities) throws ServerArchipelException {
		//find all not yet invoiced deliverynotes between the given dates
		ArrayList deliveryNotes = null;
		// When line types 2 and 5 are both undefined, correction notes are added only for normal
		// invoices; otherwise the query takes an extra true flag and no correction notes are read
		// here.
		if (!(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))) {
			// A non-null activity list limits the notes to those activities.
			if(custActivities != null)
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
																  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
																  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
																  startDate,  //from date
																  endDate,   //to date
																  (directInvoiceAllServices?false:customer.isDirectInvDeliveries()), //exclude direct invoice deliveries (EU) if there is an invoice only for the DIRECT EU deliveries
																  true,
																  Integer.valueOf(invoiceType),
																  TGForecastGen,custActivities);	
			else
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
						  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
						  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
						  startDate,  //from date
						  endDate,   //to date
						  (directInvoiceAllServices?false:customer.isDirectInvDeliveries()), //exclude direct invoice deliveries (EU) if there is an invoice only for the DIRECT EU deliveries
						  true,
						  Integer.valueOf(invoiceType),
						  TGForecastGen);	
			
			// Correction notes only take a from date and no end date, so every older correction
			// note not yet invoiced is taken.
			if (invoiceType == 1 && !TGForecastGen) { //for INVOICE, normal invoice, also take the negative packingnotes (correction tickets) for the customer
				ArrayList correctionTickets;
				if(custActivities != null)
					correctionTickets = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
																		  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
																		  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
																		  startDate,  //from date
																		  3, //package_note_type
																		  true,custActivities);
				else
					correctionTickets = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
							  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
							  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
							  startDate,  //from date
							  3, //package_note_type
							  true);
				
				// The note query may return null; then the correction list is used as is.
				if (deliveryNotes==null)
					deliveryNotes=correctionTickets;
				else
					deliveryNotes.addAll(correctionTickets);
			}
		} else {
			if(custActivities != null)
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans,
						Long.valueOf(customer.getID()),
						Long.valueOf(statusDelNotePrinted.getID()), // only notes
													// printed but
													// not yet
													// invoiced
						(checkInvoicedBU ? Long.valueOf(invoiceBU.getID())
								: -1L), // only notes from the same BU as the
										// invoice
						startDate, // from date
						endDate, // to date
						(directInvoiceAllServices ? false : customer
								.isDirectInvDeliveries()), // exclude direct
															// invoice
															// deliveries (EU) if
															// there is an
															// invoice only for
															// the DIRECT EU
															// deliveries
						true, Integer.valueOf(invoiceType), TGForecastGen,
						true,custActivities);
			else
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans,
						  Long.valueOf(customer.getID()),
						  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
						  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
						  startDate,  //from date
						  endDate,   //to date
						  (directInvoiceAllServices?false:customer.isDirectInvDeliveries()), //exclude direct invoice deliveries (EU) if there is an invoice only for the DIRECT EU deliveries
						  true,
						  Integer.valueOf(invoiceType),
						  TGForecastGen,true); 
		}

		return deliveryNotes;
	}

	
	protected ArrayList findDeliveryNotesToInvoiceDirectEU(
			Transaction trans, Customer customer, RouteControl routeControl, Date invoiceDate, BusinessUnit invoiceBU) throws ServerArchipelException {
		ArrayList deliveryNotes = null;
		// This query takes a list of statuses; here the list holds only the printed status.
		ArrayList statuses = new ArrayList();
		statuses.add(statusDelNotePrinted);
		deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
				statuses, // only notes printed but not yet invoiced
				Long.valueOf(invoiceBU.getID()), // only notes from the invoice BU
				Long.valueOf(routeControl.getID()), // only notes of the route
				invoiceDate, // from date
				false, // exclude direct invoice deliveries (EU) if there is an invoice
						// only for the DIRECT EU deliveries
				false, true, true);

        // Correction notes are always added for direct EU invoicing, from the invoice date on.
        ArrayList correctionTickets = pdPackingNote.getNotInvoicedNotes(trans,
				Long.valueOf(customer.getID()),
				Long.valueOf(statusDelNotePrinted.getID()), // only notes printed but not yet invoiced
				Long.valueOf(invoiceBU.getID()), // only notes from the invoice BU
				invoiceDate, // from date
						3, // package_note_type
				false);

        if (deliveryNotes==null)
        	deliveryNotes = correctionTickets;
        else
        	deliveryNotes.addAll(correctionTickets);
		
        // Lines are only filled when line type 2 or 5 is defined.
        if ((isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))) {
			pdPackingNoteLine.fillLinesToInvoice(trans, deliveryNotes);
		}
	
		return deliveryNotes;
	}

	
	protected ArrayList findWeighingTicketsToInvoice(Transaction trans,
			Customer customer, int invoiceType, boolean isSoil, 
			Date startDate, Date endDate, BusinessUnit invoiceBU, boolean TGForecastGen) throws ServerArchipelException {
		
		return findWeighingTicketsToInvoice(trans, customer, invoiceType, isSoil,startDate, endDate, invoiceBU, TGForecastGen, null);
	}

	
	protected ArrayList findWeighingTicketsToInvoice(Transaction trans,
			Customer customer, int invoiceType, boolean isSoil, 
			Date startDate, Date endDate, BusinessUnit invoiceBU, boolean TGForecastGen,
			ArrayList customerActivities) throws ServerArchipelException {
		//find all not yet invoiced ticketnotes
		ArrayList tickets = null;
		// An empty activity list is treated the same as null, so no activity filter applies.
		if(customerActivities != null && customerActivities.size() > 0)
			tickets = pdWeighingTicket.getNotInvoicedTickets(trans, 
				Long.valueOf(customer.getID()),
				Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
				isSoil, //is this a soil invoice (true) or not
				(checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L), //only notes from the same BU as the invoice
				startDate, endDate, TGForecastGen, customerActivities);	
		else
			tickets = pdWeighingTicket.getNotInvoicedTickets(trans, 
					Long.valueOf(customer.getID()),
					Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
					isSoil, //is this a soil invoice (true) or not
					(checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L), //only notes from the same BU as the invoice
					startDate, endDate, TGForecastGen);	

		//correction tickets/notes (negative amounts)
		if (invoiceType == 1 && !TGForecastGen) { //for INVOICE, normal invoice, also take the negative weighingtickets (correction tickets) for the customer
			// Weighing correction tickets use ticket note type 2, while packing notes use type 3.
			ArrayList correctionTickets = pdWeighingTicket.getOldNotInvoicedTickets(trans, 
					Long.valueOf(customer.getID()),
					Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
					isSoil, //is this a soil invoice (true) or not
					(checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L), //only notes from the same BU as the invoice
					startDate,  //from date
					2); //ticket_note_type
			
			if (tickets==null)
				tickets=correctionTickets;
			else
				tickets.addAll(correctionTickets);
		}
	

		// Lines are filled after the correction tickets are added, so those get their lines too.
		if(customerActivities != null && customerActivities.size() > 0)
			pdWeighingTicketLine.fillLinesToInvoice(trans, tickets,customerActivities);
		else
			pdWeighingTicketLine.fillLinesToInvoice(trans, tickets);
		return tickets;
	}

	
	protected ArrayList findWeighingTicketsToInvoiceDirectEU(Transaction trans,
			Customer customer, boolean isSoil,
			Date invoiceDate, BusinessUnit invoiceBU, boolean isDIRECTinvoiceGeneration) throws ServerArchipelException {
		//find all not yet invoiced ticketnotes
		ArrayList tickets = null;

		tickets = pdWeighingTicket.getNotInvoicedTickets(trans, 
				Long.valueOf(customer.getID()),
				Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
				isSoil, //is this a soil invoice (true) or not
				Long.valueOf(invoiceBU.getID()), //only notes from the same BU as the invoice
				invoiceDate, isDIRECTinvoiceGeneration);	
	

		pdWeighingTicketLine.fillLinesToInvoice(trans, tickets);
		return tickets;
	}

	public void saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob)
			throws ServerArchipelException, IOException {
		// Saves a new header without update; the return value of the full save is dropped.
		saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, trans,
				invoiceHeader, codeSP, simulationJob, settingStoreTestInvoiceJob,false);
	}

	public void saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean update)
			throws ServerArchipelException, IOException {

	saveInvoiceHeader(proxyPL, logProcessing,
			logMissingPrices, trans,
			invoiceHeader, codeSP, simulationJob, settingStoreTestInvoiceJob, update, false);
	}

	
	public long saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean update, boolean isUsedForCreditInv)
			throws ServerArchipelException, IOException {
		return saveInvoiceHeader(proxyPL, logProcessing,
				logMissingPrices, trans,
				invoiceHeader, codeSP, simulationJob, settingStoreTestInvoiceJob, update, isUsedForCreditInv, false, false);
		}

	
	public long saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean update, boolean isUsedForCreditInv, boolean createTaxInvoiceLines, boolean generateRevenueInvoices)
			throws ServerArchipelException, IOException {
			
		// Lines are sorted by the configured line sequences before numbering, so the number order
		// follows the sort; credit invoices keep their given order and numbers.
		if (!isUsedForCreditInv)
			Collections.sort(invoiceHeader.getInvoiceLines(),new MyInvoiceLineComparator(invoiceLineSequences,codeSP));
		long newIHcreated_ID = -1;
		double amount = 0, amountWithoutTax = 0, amountUnderuse = 0;
		InvoiceLine invoiceLine;
		int lineNo = 0;
		
		//POST PROCESSING AND SAVE INVOICE LINES
		Iterator it=invoiceHeader.getInvoiceLines().iterator();
		while (it.hasNext()) {
			invoiceLine = (InvoiceLine) it.next();	
			
			if (!isUsedForCreditInv){
				// The number is given before a line without a type is dropped, so dropped lines
				// still use up a number and the numbering can have gaps.
				lineNo++;
				invoiceLine.setLineNumber(lineNo);
				if (invoiceLine.getInvoiceLineType()==null) {
					//lines without a line type are dropped
					it.remove();
					continue;
				}
				//invoice lines of type 18 get line number >= 9500 so that they are displayed last on the invoice
				if (invoiceLine.getInvoiceLineType().getID()==18L && invoiceLine.getLineNumber() < 9500) {
					invoiceLine.setLineNumber(9500);
					lineNo = 9500;
				}
				//invoice lines of type 17 and 16 are numbered from 8000 / 9000 on, ordered by their sequences, so that they stay in their own groups
				int startMin = 0;
				int startSpecial = 0;
				// Whichever of types 16 and 17 has the lower sequence gets the 8000 block and the
				// other gets 9000, so the two groups keep their sequence order after the
				// numbering.
				if (invoiceLineSequences[17]<invoiceLineSequences[16]){
					startMin = 8000;
					startSpecial = 9000;
				} else {
					startMin = 9000;
					startSpecial = 8000;
				}
				// Only the first line of the group jumps to the block start; lineNo is moved with
				// it, so the following lines of the group count on as 8001, 8002 and so on.
				if (invoiceLine.getInvoiceLineType().getID()==17L && invoiceLine.getLineNumber() < startMin) {
					invoiceLine.setLineNumber(startMin);
					lineNo = startMin;
				}
				if (invoiceLine.getInvoiceLineType().getID()==16L && invoiceLine.getLineNumber() < startSpecial) {
					invoiceLine.setLineNumber(startSpecial);
					lineNo = startSpecial;
				}
				
				if (isRunFromInvoiceJob) {
					writeLogMissingPricesInvoiceJob(logMissingPrices,invoiceHeader,invoiceLine);
				}else{
					writeLogMissingPrices(logMissingPrices,invoiceHeader,invoiceLine);
				}
					
				//clear the remark, except on the line types and subtypes that keep it
				if (invoiceLine.getInvoiceLineType().getID()!=9L && 
					invoiceLine.getInvoiceLineSubType()!=41L && 
					(invoiceLine.getInvoiceLineType().getID()!=16L || invoiceLine.getInvoiceLineSubType()!=2L) &&
					invoiceLine.getInvoiceLineType().getID()!=32L && 
					invoiceLine.getInvoiceLineSubType()!=1L) {
					invoiceLine.setRemark(null); 
				}
			}		
			
			if (invoiceLine.isExtend())
				amount+=invoiceLine.getAmount();
			// Only extended lines count; type 18 lines never add to the amount excluding tax,
			// while they do add to the total amount.
			if (invoiceLine.getInvoiceLineType().getID() != 18L &&
					(invoiceLine.getInvoiceLineType().getID() != 9L
					|| invoiceLine.isExtend()) &&
					invoiceLine.isExtend()) {
				amountWithoutTax+=invoiceLine.getAmount();
			}
			// Under use is only summed for method 2, from lines of type 1 with subtype 6.
			if (hasUnderUse && underUseMethod==2 && invoiceLine.getInvoiceLineType().getID()==1L && invoiceLine.getInvoiceLineSubType()==6L)
				amountUnderuse += invoiceLine.getAmount();	
		}
		//round the amounts to the invoice decimals of the currency
		amount=ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		amountWithoutTax=ABSUtil.round(amountWithoutTax,invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		amountUnderuse=ABSUtil.round(amountUnderuse,invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		invoiceHeader.setUnderUseAmount(amountUnderuse);
		// Debtors without billing info, or with consolidated invoices, keep the credit limit
		// amount already on the header.
		if (invoiceHeader.getDebtor().getCustomerBillingInfo()!=null && !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
			// For a debtor with country code BE the credit limit is taken on the amount excluding
			// tax, for others on the full amount; e.g. 1210.00 at 2 percent gives 24.20, against
			// 1000.00 excluding tax giving 20.00.
			if (invoiceHeader.getDebtor().getCountry()!=null && "BE".equals(invoiceHeader.getDebtor().getCountry().getCode()))
				invoiceHeader.setCreditLimitAmount(ABSUtil.round(amountWithoutTax*invoiceHeader.getCreditLimitPerc()/100.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			else
				invoiceHeader.setCreditLimitAmount(ABSUtil.round(invoiceHeader.getPreBilledAmount()*invoiceHeader.getCreditLimitPerc()/100.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			// With credit squeeze type 2 the credit limit is stored as a negative amount.
			if (creditSqueezeType==2)
				invoiceHeader.setCreditLimitAmount(-invoiceHeader.getCreditLimitAmount());
		}
		invoiceHeader.setCashCollected(0);
		invoiceHeader.setTotalAmountExclVAT(amountWithoutTax);
		
		
		// Type 3 rounds the amounts even for consolidated invoices; the other positive types only
		// for non-consolidated ones.
		if (roundTotalAmntInvoice > 0 && invoiceHeader.getDebtor().getCustomerBillingInfo()!=null && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || roundTotalAmntInvoice == 3)){			
			invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);
		}
		
		//the extra info is saved when the invoice header has client data
		boolean withExtraInfoSet = false;
		if(invoiceHeader.getInvoiceHeaderClient() != null){
			withExtraInfoSet = true;
		}
		
		//POST PROCESSING SAVE INVOICE HEADER ON DATABASE (skip this when running from SimulationJob)
		if (!simulationJob || settingStoreTestInvoiceJob) {
				if (update){
					pdInvoiceHeader.store(trans,invoiceHeader,withExtraInfoSet);
				}else
					newIHcreated_ID = pdInvoiceHeader.create(trans,invoiceHeader.getInvoiceType()==8,invoiceHeader);
				
				// For credit invoices only the header is created and its new ID returned; lines
				// and cost center history are left to the caller.
				if (isUsedForCreditInv)
					return newIHcreated_ID;
				
				showDebugMessage(proxyPL,logProcessing,1,"createInvoice="+invoiceHeader.getID());
				
				Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
				InvoiceLine invLine = null;
				ArrayList invoiceLinesExcessAmount = null;
				while(itInvLines.hasNext()){
					invLine = (InvoiceLine)itInvLines.next();
					
					// Only for invoice type 7 are the adjustments read; they are written with the
					// ID of the line just created, so the create must come first.
					if(invoiceHeader.getInvoiceType() == 7)
						invoiceLinesExcessAmount = invLine.getAllAdjustments();
					
					//when updating, only the lines of type 17 (and of type 18 when tax lines are created) are saved
					if(update && (update && invLine.getInvoiceLineType().getID()==17L) || (update && createTaxInvoiceLines && invLine.getInvoiceLineType().getID()==18L)){
						pdInvoiceLine.create(trans,invLine);
						
						if(invoiceHeader.getInvoiceType() == 7){
							if(invoiceLinesExcessAmount != null && invoiceLinesExcessAmount.size() > 0)
								pdInvoiceLine.updateInvoiceLineExcessAmount(trans, invoiceLinesExcessAmount,invLine.getID());
						}
						
						if(invLine.getAllCostCenterInvoiceLines() != null && invLine.getAllCostCenterInvoiceLines().size() >= 1)
							pdInvoiceLine.createCostCenterInvoiceLines(trans,invLine.getID(),invLine.getAllCostCenterInvoiceLines());
						
						if(invLine.getAllCostCenterReportLines() != null && invLine.getAllCostCenterReportLines().size() >= 1)
							pdInvoiceLine.createCostCenterReport(trans,invLine.getID(),invLine.getAllCostCenterReportLines());
						
						if(invLine.getAllInvoiceLineAdditions() != null && invLine.getAllInvoiceLineAdditions().size() >= 1)
							pdInvoiceLine.createInvoiceLineAddition(trans,invLine.getID(),invLine.getAllInvoiceLineAdditions());
						
						if(invLine.getAllInvoiceLineDetails() != null && invLine.getAllInvoiceLineDetails().size() >= 1)
							pdInvoiceLine.createInvoiceLineDetail(trans,invLine,invLine.getAllInvoiceLineDetails());
						if(invLine.getAllCostReportExtraInfoLines() != null && invLine.getAllCostReportExtraInfoLines().size() >= 1)
							pdInvoiceLine.createCostReportExtraInfo(trans,invLine.getID(),invLine.getAllCostReportExtraInfoLines());
						if(invLine.getAllInvoiceLineClientRents() != null && invLine.getAllInvoiceLineClientRents().size() >= 1)
							pdInvoiceLine.createInvoiceLineClientRents(trans,invLine.getID(),invLine.getAllInvoiceLineClientRents());
						if(invLine.getAllInvoiceLineActivities() != null && invLine.getAllInvoiceLineActivities().size() >= 1)
							pdInvoiceLine.createInvoiceLineActivitiesPerProcBU(trans,invLine.getID(),invLine.getAllInvoiceLineActivities());
					}else if (!update) {//normal creation
						pdInvoiceLine.create(trans,invLine);						
						if(invoiceHeader.getInvoiceType() == 7){
							if(invoiceLinesExcessAmount != null && invoiceLinesExcessAmount.size() > 0)						
								pdInvoiceLine.updateInvoiceLineExcessAmount(trans, invoiceLinesExcessAmount,invLine.getID());
						}
						
						if(invLine.getAllCostCenterInvoiceLines() != null && invLine.getAllCostCenterInvoiceLines().size() >= 1)
							pdInvoiceLine.createCostCenterInvoiceLines(trans,invLine.getID(),invLine.getAllCostCenterInvoiceLines());
						if(invLine.getAllCostCenterReportLines() != null && invLine.getAllCostCenterReportLines().size() >= 1)
							pdInvoiceLine.createCostCenterReport(trans,invLine.getID(),invLine.getAllCostCenterReportLines());
						if(invLine.getAllInvoiceLineAdditions() != null && invLine.getAllInvoiceLineAdditions().size() >= 1)
							pdInvoiceLine.createInvoiceLineAddition(trans,invLine.getID(),invLine.getAllInvoiceLineAdditions());
						if(invLine.getAllInvoiceLineDetails() != null && invLine.getAllInvoiceLineDetails().size() >= 1)
							pdInvoiceLine.createInvoiceLineDetail(trans,invLine,invLine.getAllInvoiceLineDetails());					
						if(invLine.getAllCostReportExtraInfoLines() != null && invLine.getAllCostReportExtraInfoLines().size() >= 1)
							pdInvoiceLine.createCostReportExtraInfo(trans,invLine.getID(),invLine.getAllCostReportExtraInfoLines());
						if(invLine.getAllInvoiceLineClientRents() != null && invLine.getAllInvoiceLineClientRents().size() >= 1)
							pdInvoiceLine.createInvoiceLineClientRents(trans,invLine.getID(),invLine.getAllInvoiceLineClientRents());
						if(invLine.getAllInvoiceLineActivities() != null && invLine.getAllInvoiceLineActivities().size() >= 1)
							pdInvoiceLine.createInvoiceLineActivitiesPerProcBU(trans,invLine.getID(),invLine.getAllInvoiceLineActivities());
					}
				}
				
				//save the cost centers history data
				if(!update && invoiceHeader.getAllCostCenterHistInvData() != null){					
					Iterator itCCHID = invoiceHeader.getAllCostCenterHistInvData().iterator();
					CostCenterHistInvData costCenterHistInvData = null;
					while(itCCHID.hasNext()){
						costCenterHistInvData = (CostCenterHistInvData)itCCHID.next();

						// Records of origin 9, and records with any actual or calculated value
						// missing, are skipped without being saved.
						if(costCenterHistInvData.getOrigin()==9 ||
						   costCenterHistInvData.getCc_actualquantity() == null||
						   costCenterHistInvData.getCc_actualsampleqty() ==null||
						   costCenterHistInvData.getCc_actualprice()==null||
						   costCenterHistInvData.getCc_actualdiscount()==null||
						   costCenterHistInvData.getCc_rentstop() ==null||
						   costCenterHistInvData.getCc_calcprice()==null
						    )
							continue;
						costCenterHistInvData.setInvoiceHeader(invoiceHeader);	
						try{
							pdCostCenterHistInvData.create(trans,costCenterHistInvData);
						} catch (UniqueConstrainedException uce) {
							ExceptionHandlerServer.handleWithLogOnly(
									uce,
									res.getString("Error")
											+ " costCenterHistInvData has duplicate value in invoiceHeader.getAllCostCenterHistInvData() - because there are two or more plpcs invoiced with the same size/fm/product:"
											+ " costCenterHistInvData.getInvoiceHeader().getID()"
											+ costCenterHistInvData
													.getInvoiceHeader().getID()
											+ " costCenterHistInvData.getProduct().getCode()"
											+ costCenterHistInvData.getProduct()
													.getCode()
											+ " costCenterHistInvData.getFinishingMethod().getCode()"
											+ costCenterHistInvData
													.getFinishingMethod()
													.getCode()
											+ " costCenterHistInvData.getSizedefinition().getCode()"
											+ costCenterHistInvData
													.getSizedefinition()
													.getCode()
											+ " costCenterHistInvData.getDistributionPoint().getID()"
											+ costCenterHistInvData
													.getDistributionPoint()
													.getID()
											+ " costCenterHistInvData.getCc_actualquantity()"
											+ costCenterHistInvData
													.getCc_actualquantity()
											+ " costCenterHistInvData.getCostCenter().getID()"
											+ costCenterHistInvData.getCostCenter().getID());
						}	
					}
				}
		}
		// The new header ID is only returned for credit invoices; all other paths return -1.
		return -1;
	}

	
	protected void checkNotProcessedNotes(
			ScheduledProcessLogFile logNotProcessedNotes,
			ScheduledProcessLogFile logNotClosedBatches, Transaction trans,
			Customer customer, BusinessUnit invoiceBU, Date endDate, boolean directEU) throws ServerArchipelException, IOException{
		// Defaults to customers only and not clients, and the next overload starts from the
		// minimum ABS date.
		checkNotProcessedNotes(logNotProcessedNotes,logNotClosedBatches,trans,customer,invoiceBU,endDate,true,false,directEU);
	}

	
	protected void checkNotProcessedNotes(
			ScheduledProcessLogFile logNotProcessedNotes,
			ScheduledProcessLogFile logNotClosedBatches, Transaction trans,
			Customer customer, BusinessUnit invoiceBU, Date endDate, boolean pwbCustomers, boolean pwbClients, boolean directEU) throws ServerArchipelException, IOException {
		checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches,
				trans, customer, invoiceBU, ABSUtil.getABSMinDate(), endDate, pwbCustomers, pwbClients, directEU);
	}

	
	protected void checkNotProcessedNotes(
			ScheduledProcessLogFile logNotProcessedNotes,
			ScheduledProcessLogFile logNotClosedBatches, Transaction trans,
			Customer customer, BusinessUnit invoiceBU,Date startDate, Date endDate, boolean pwbCustomers, boolean pwbClients, boolean directEU) throws ServerArchipelException, IOException {
		// The last flag is always passed as true by these overloads.
		checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches,
				trans, customer, invoiceBU,startDate, endDate,pwbCustomers, pwbClients, directEU, true);
	}

	protected void checkNotProcessedNotes( ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches, Transaction trans, Customer customer, BusinessUnit invoiceBU, Date startDate, Date endDate, boolean pwbCustomers, boolean pwbClients, boolean directEU, boolean customerChanged)
	throws ServerArchipelException, IOException {
		// Nothing is checked unless the customer differs from the previous call, so each
		// customer's open notes are logged only once.
		if (customerChanged) {
			// Set once client delivery notes have been logged for a PWB customer, so the
			// pwbClients pass below does not list the same notes and batches again.
			boolean isCDNAlreadyAdded = false;
			if (pwbCustomers) {
				if (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(4)) {
					ArrayList statuses = new ArrayList();
					statuses.add(statusPackingNote);
					statuses.add(statusDelNoteInProgress);
					// When checkInvoicedBU is off, -1 is passed instead of the invoice business
					// unit ID.
					ArrayList notInvoicedNotes = pdPackingNote.getNotesInfo(trans, customer.getID(), statuses, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);		
					if (notInvoicedNotes != null) {
						Iterator it = notInvoicedNotes.iterator();
						while (it.hasNext()) {
							PackingNote packingNote = (PackingNote)it.next();
							// For packing notes, origin 3 marks a correction; for weighing tickets
							// below, origin 2 does.
							String noteType = packingNote.getOrigin() == 3 ? "CORRECTION" : "DELIVERY"; 
							DescriptionObject dObj = packingNote.getStatus().getDescription(session.getCurrentLanguage());
							String statusDescr =""; 
							if (dObj != null) statusDescr = dObj.getDescription(); 
							// Packing note rows are separated by semicolons, while weighing ticket
							// rows below use comma and space.
							addToLog(logNotProcessedNotes,  noteType+";"+packingNote.getNoteNumber()+";"+customer.getNumber()+";"+ABSUtil.getDefaultDateFormat().format(packingNote.getDeliveryDate())+";"+statusDescr, 3);
							noOfNotProcessedNotes++;
						}
					}
				}
				if (isInvoiceLineTypeDefined(3)) {
					ArrayList notInvoicedNotes = pdWeighingTicket.getNotInvoicedTickets(trans, customer.getID(), statusWNoteInProgress.getID(), true, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);	
					if (notInvoicedNotes != null) {
						Iterator it = notInvoicedNotes.iterator();
						while (it.hasNext()) {
							WeighingTicket weighingTicket = (WeighingTicket)it.next();
							String noteType = weighingTicket.getOrigin() == 2 ? "CORRECTION" : "SOIL";
							addToLog(logNotProcessedNotes, noteType+", "+weighingTicket.getTicketNumber()+", "+customer.getNumber()+", "+ABSUtil.getDefaultDateFormat().format(weighingTicket.getWeighingDate())+", "+statusWNoteInProgress.getDescription(session.getCurrentLanguage()),3);
							noOfNotProcessedNotes++;
						}
					}
				}
				if (isInvoiceLineTypeDefined(4)) {
					ArrayList notInvoicedNotes = pdWeighingTicket.getNotInvoicedTickets(trans, customer.getID(), statusWNoteInProgress.getID(), false, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);
					if (notInvoicedNotes != null) {
						Iterator it = notInvoicedNotes.iterator();
						while (it.hasNext()) {
							WeighingTicket weighingTicket = (WeighingTicket)it.next();
							String noteType = weighingTicket.getOrigin() == 2 ? "CORRECTION" : "CLEAN";
							addToLog(logNotProcessedNotes, noteType+", "+weighingTicket.getTicketNumber()+", "+customer.getNumber()+", "+ABSUtil.getDefaultDateFormat().format(weighingTicket.getWeighingDate())+", "+statusWNoteInProgress.getDescription(session.getCurrentLanguage()),3);
							noOfNotProcessedNotes++;
						}
					}
				}
				if (customer.getCustomerResidentialSettings() != null &&
						(isInvoiceLineTypeDefined(3) || 
								isInvoiceLineTypeDefined(26) || 
								isInvoiceLineTypeDefined(5) || 
								isInvoiceLineTypeDefined(27))){

					ArrayList notClosedClientDeliveryNotes = pdClientDeliveryNote.getNotesInfo(trans, checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), startDate, endDate);
					if (notClosedClientDeliveryNotes != null){
						Iterator it = notClosedClientDeliveryNotes.iterator();
						long batch_id = -1;
						int numberNotes = 0;
						boolean firstTime = true;
						ClientDeliveryNote cdn;
						ClientDeliveryNote prevClientDN = null;
						String msg = "";
						while (it.hasNext()){
							cdn = (ClientDeliveryNote)it.next();
							// Notes arrive grouped by batch, so a change of batch ID (after the
							// first note) closes the previous batch: its summary row is written
							// with the count gathered so far, and the count restarts at 1 for the
							// current note.
							if (batch_id != cdn.getBatch().getID() && !firstTime) {
								// Fixed-width row: business unit code 16, year 6, week 5, batch
								// number 10, weekday 12, customer number 30 and note count 10
								// characters, so the columns line up in the not-closed-batches
								// log.
								msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
								+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
								+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
								+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
								+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
								+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
								+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
								addToLog(logNotClosedBatches, msg, 3);
								numberNotes = 1;
								noOfNotClosedBatches++;
							} else {
								numberNotes++;
							}
							// The first note opens the first batch; later batches are counted when
							// the previous one is closed, so each distinct batch adds exactly one
							// to noOfNotClosedBatches.
							if (firstTime) {
								noOfNotClosedBatches++;
							}
							String noteType = "Client delivery note, "+getOriginForCDN(cdn.getOrigin());
							addToLog(logNotProcessedNotes, noteType+";"+cdn.getNoteNumber()+";"+customer.getNumber()+";"+ABSUtil.getDefaultDateFormat().format(cdn.getDeliveryDate()), 3);
							noOfNotProcessedNotes++;
							isCDNAlreadyAdded = true;
							firstTime = false;
							prevClientDN = cdn;
							batch_id = cdn.getBatch().getID();
						}
						// The loop only writes a batch row when the next batch starts, so the last
						// batch is written here; prevClientDN stays null when the list is empty,
						// and then no row is written.
						if (prevClientDN != null) {
							msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
							+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
							+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
							+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
							addToLog(logNotClosedBatches, msg, 3);								
						}
					}
				}
			}
			// Runs the same batch grouping as the PWB-customer branch, but only when that branch
			// did not already log the client delivery notes of this customer.
			if (pwbClients && !isCDNAlreadyAdded) {
				ArrayList notClosedClientDeliveryNotes = pdClientDeliveryNote.getNotesInfo(trans, checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), startDate, endDate);
				if (notClosedClientDeliveryNotes != null){
					Iterator it = notClosedClientDeliveryNotes.iterator();
					long batch_id = -1;
					int numberNotes = 0;
					boolean firstTime = true;
					ClientDeliveryNote cdn;
					String msg = "";
					ClientDeliveryNote prevClientDN = null;
					while (it.hasNext()){
						cdn = (ClientDeliveryNote)it.next();
						if (batch_id != cdn.getBatch().getID() && !firstTime) {
							msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
							+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
							+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
							+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
							addToLog(logNotClosedBatches, msg, 3);
							numberNotes = 1;
							noOfNotClosedBatches++;
						} else {
							numberNotes++;
						}
						if (firstTime) {
							noOfNotClosedBatches++;
						}
						String noteType = "Client delivery note, "+getOriginForCDN(cdn.getOrigin());
						addToLog(logNotProcessedNotes, noteType+";"+cdn.getNoteNumber()+";"+customer.getNumber()+";"+ABSUtil.getDefaultDateFormat().format(cdn.getDeliveryDate()), 3);
						noOfNotProcessedNotes++;
						firstTime = false;
						prevClientDN = cdn;
						batch_id = cdn.getBatch().getID();
					}
					if (prevClientDN != null) {
						msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
						+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
						+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
						+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
						+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
						+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
						+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
						addToLog(logNotClosedBatches, msg, 3);								
					}
				}

			}

		}
	}

	/**
	 * Maps a client delivery note origin code to a label used in the not-processed-notes log;
	 * codes outside 1 to 6 give "unknown origin".
	 */
	protected String getOriginForCDN(int origin) {
		switch (origin) {
		case 1: return "ORIGIN_MANUAL";
		case 2: return "ORIGIN_SOIL_RECEIVING_SCAN_WASH";
		case 3: return "ORIGIN_SOIL_RECEIVING_SCAN_BULK";
		case 4: return "ORIGIN_OUTSCAN";
		case 5: return "ORIGIN_CONVERSION";
		case 6: return "ORIGIN_SOIL_RECEIVING_RETURN_TO_OWNER";
		}
		return "unknown origin";
	}

	/**
	 * Initializes the general data that will not be overridden whenever there is passed over to a new header.
	 *
	 * @param proxyPL The progress listener.
	 * @param logProcessing The scheduled process log file.
	 * @param trans The open transaction.
	 * @param alsoAdditional If true, also some additional data will be fetched.
	 * @return If false, the process must be quitted directly.
	 * @throws ServerArchipelException
	 */
	protected boolean initializeGeneralData(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, boolean alsoAdditional)
	throws ServerArchipelException {
		pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
		plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
		pdCountry.loadInfo(trans, plantCountry);
		plantCurrency = plantCountry.getDefaultCurrency();
		// Returns false without loading statuses or logging settings when the plant's invoice line
		// types cannot be retrieved; the caller must then quit.
		if (!retrievePlantInvoiceLineTypes(proxyPL, trans)) return false;
		retrieveStatuses(trans);
		if (alsoAdditional) {
			ArrayList invoiceLineTypes = pdInvoiceLineType.getCollection(trans, null);
			// Both arrays are indexed directly by invoice line type ID, so they get one slot more
			// than the number of types. Example: with 5 types, IDs 1 to 5 fit in indexes 0 to 5.
			// An ID equal to or above the array length would throw ArrayIndexOutOfBoundsException.
			turnoverGroups = new TurnoverGroup[invoiceLineTypes.size() + 1];
			taxTypes = new int[invoiceLineTypes.size() + 1];
			// Types without an entry keep a null turnover group and tax type 0.
			for (int i = 0; i < turnoverGroups.length; i++) {
				turnoverGroups[i] = null;
				taxTypes[i] = 0;
			}
			if (invoiceLineTypes != null) {
				Iterator it = invoiceLineTypes.iterator();
				while (it.hasNext()) {
					InvoiceLineType invoiceLineType = (InvoiceLineType)it.next();
					turnoverGroups[(int)invoiceLineType.getID()] = invoiceLineType.getTurnoverGroup();
					taxTypes[(int)invoiceLineType.getID()] = invoiceLineType.getTaxType();					
				}
			}
			// Credit squeeze amounts need their own turnover group, so a missing one stops the run
			// with an exception.
			if (useTurnoverGroup && creditSqueezeToAR) {
				tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(trans, session.getCurrentBusinessUnit().getID());
				if (tgCreditSqueeze == null) {
					throw new ServerArchipelException(res.getString("Turnover_Group_for"), res.getString("Turnover_Group_for"));
				}
			}
			// Rounding the invoice total needs a turnover group for the rounding amount, so a
			// missing one stops the run with an exception.
			if (useTurnoverGroup && roundTotalAmntInvoice > 0) {
				tgRoundInvoiceAmnt = session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
				if (tgRoundInvoiceAmnt == null) {
					throw new ServerArchipelException(res.getString("Turnover_Group_for_round"), res.getString("Turnover_Group_for_round"));
				}
			}
			invARTransactionType = pdARTransactionType.getARTransactionType(trans, "D", 1);
		}
		logSystemSettingsAndModules(proxyPL, logProcessing);
		logStatusIDs(proxyPL, logProcessing);
		return true;
	}

	/**
	 * Fills the route information for a header in STE.
	 *
	 * @param proxyPL The progress listener.
	 * @param logProcessing The scheduled process log file.
	 * @param trans The open transaction.
	 * @param invoiceHeader The invoice header.
	 * @throws ServerArchipelException
	 */
	protected void fillRouteInfoForSTE(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader)
	throws ServerArchipelException {
		try {
			// Without any route stop for this customer in the plant, the header keeps no route,
			// stop or route control.
			boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(
					trans, invoiceHeader.getCustomer().getID(),
					-1,
					session.getCurrentBusinessUnit().getPlant().getID()) > 0;
			if (!hasStops) {
				showDebugMessage(proxyPL, logProcessing, 4, "Customer has no route stop!");
				return;
			}
			RouteStop visitedRouteStop = null;
			Date visitedDate = invoiceHeader.getInvoiceDate();
			boolean isCustomerVisitedOnInvDate = false;
			// Any failure while checking the visit counts as not visited, so the fallback to the
			// next delivery date is used instead of aborting.
			try {
				isCustomerVisitedOnInvDate = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(trans, visitedDate, invoiceHeader.getCustomer().getID(), false);
			} catch (Exception e) {
				isCustomerVisitedOnInvDate = false;
			}
			if (!isCustomerVisitedOnInvDate) {
				showDebugMessage(proxyPL, logProcessing, 4, "Customer is not visited on invoicedate!");
			}
			if (isCustomerVisitedOnInvDate) {
				visitedRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, visitedDate, invoiceHeader.getCustomer().getID(), -1);
				if (visitedRouteStop != null) {
					showDebugMessage(proxyPL, logProcessing, 4, "Customer is visited on invoicedate, route/stop: "+visitedRouteStop.getRoute().getRouteNumber()+"/"+visitedRouteStop.getStopNumber());
				}
			}
			// Not visited on the invoice date: fall back to the next delivery date after it
			if (visitedRouteStop == null) {
				showDebugMessage(proxyPL, logProcessing, 4, "Customer has no route stop on invoicedate!");
				// The search starts the day after the invoice date, because the invoice date
				// itself has already been checked.
				visitedDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), 1), invoiceHeader.getCustomer().getID(), -1, -1, false);
				if (visitedDate != null) {
					showDebugMessage(proxyPL, logProcessing, 4, "Next delivery date for the customer is "+visitedDate);
				}
				// visitedDate can be null here when no next delivery date is found; the lookup
				// runs with that value.
				visitedRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, visitedDate, invoiceHeader.getCustomer().getID(), -1);
				if (visitedRouteStop != null) {
					showDebugMessage(proxyPL, logProcessing, 4, "Customer is visited on "+visitedDate+", route nr/stop nr: "+visitedRouteStop.getRoute().getRouteNumber()+"/"+visitedRouteStop.getStopNumber());
				} else {
					showDebugMessage(proxyPL, logProcessing, 4, "Customer has no route stop on "+visitedDate);
				}
			}
			// From here on, visitedDate is the date the stop was found on, either the invoice date
			// or the next delivery date, and the route control is looked up for that date.
			if (visitedRouteStop == null) return;
			RouteControl routeControl = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, visitedRouteStop.getRoute().getID(), visitedDate);
			if (routeControl != null) {
				invoiceHeader.setRouteControl(routeControl);
				Stop stop = billingService.getStopForRouteControlAndCustomer(trans, invoiceHeader.getCustomer(), routeControl, visitedRouteStop);
				showDebugMessage(proxyPL, logProcessing, 4, "Found route control for customer on date/route nr "+visitedDate+"/"+visitedRouteStop.getRoute().getRouteNumber()+": "+routeControl.getID()+", and the stop is "+stop.getStopNumber());
				invoiceHeader.setStop(stop);
			} else {
				// Without a route control, a placeholder stop with ID -1 carries only the stop
				// number of the route stop.
				Stop stop = new Stop(-1);
				stop.setStopNumber(visitedRouteStop.getStopNumber());
				showDebugMessage(proxyPL, logProcessing, 4, "No route control found for customer on date/route "+visitedDate+"/"+visitedRouteStop.getRoute().getRouteNumber());
				invoiceHeader.setStop(stop);
			}
			showDebugMessage(proxyPL, logProcessing, 4, "So, route stop found "+visitedRouteStop);
			invoiceHeader.setRouteStop(visitedRouteStop);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}



	/**
	 * Order matters: taxes are attached to lines first, then capped excess and minimum lines are
	 * added, then TAX lines are built, so the TAX lines see every amount. The header is saved
	 * before the source records are marked invoiced.
	 */
	protected void createInvoiceForClient(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
										  ScheduledProcessLogFile logMissingPrices, Transaction trans,
			  				 			  int invoiceType, InvoiceHeader invoiceHeader, boolean createSpecialChargeLines,
										  boolean createMinInvAmountLines, boolean createTaxInvoiceLines,
										  ArrayList cdNotes, ArrayList processedCDNLines, ArrayList printResidentialLabelLines,
										  ArrayList clientDelNoteSpCharges, boolean generateRevenueInvoices, CostCenter defaultCostCenter) throws ServerArchipelException, IOException
	{
		//attach the taxes to the invoice lines
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
		{
			attachTaxesToInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
		}
		//US tax definition only
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18) && "US".equals(taxDefinition))
		{
			attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, trans, invoiceHeader);
		}
		
		//create capped excess amount invoice lines for residential capped clients
		if ((hasCappedClientInvoices || hasResidentialFlatRate) &&
			invoiceHeader.getCustomer().getCustomerResidentialSettings() != null &&
			invoiceHeader.getCustomer().getCustomerResidentialSettings().getCappedClientInvoice() == 1 &&
			isInvoiceLineTypeDefined(29) &&
			invoiceHeader.getInvoiceHeaderClient().getClient() instanceof ClientResident && 
			invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0 &&
			invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2)
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create CAPPED EXCESS AMOUNTS Invoice Lines based on Inventory Category");
			createCAPPED_EXCESS_AMOUNTS_InvoiceLines(proxyPL, logProcessing, invoiceHeader.getInvoiceHeaderClient().getClient(), 
													 invoiceHeader, invoiceHeader.getDebtor().getID());
		}
		
		//create a min invoice amount invoice line
		if (createMinInvAmountLines && isInvoiceLineTypeDefined(17))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line");
			if (hasWeekStatistics)
			{
				createRESIDENTIAL_MINInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, defaultCostCenter);
			}else
			{
				createRESIDENTIAL_MINInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
			}			
		}
		//create a tax invoice line
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create TAX Invoice Lines");
			createTAXInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
		}
		
		saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, trans, invoiceHeader, null, false, true);
		
		// Revenue invoices leave delivery notes, lines, label print lines and special charges
		// unmarked, so a later regular run can still invoice them.
		if (!generateRevenueInvoices)
		{
			if (cdNotes != null)
			{
				pdClientDeliveryNote.setNotesToInvoiced(trans, cdNotes);
			}
			
			if (processedCDNLines != null)
			{
				pdClientDeliveryNoteLine.setLinesToInvoiced(trans, processedCDNLines);
			}
			
			if (printResidentialLabelLines != null)
			{
				pdPrintQueueResidential.setLinesToInvoiced(trans, printResidentialLabelLines);
			}
			
			if (clientDelNoteSpCharges != null)
			{
				pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(trans, clientDelNoteSpCharges);
			}
		}
	}

	
	
	
	
	protected void displayAmtAfterGeneratingInvoice(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, int invoiceType, ArrayList custActivities)
		throws ServerArchipelException
	{
		InvoiceHeader lastIH = null;
		String lastAmountText = "";
		if (invoiceType == 1)
		{
			lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getID(), invoiceHeader.getSplitUpCode(), true, 
																	(checkInvoicedBU) ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, custActivities);
			lastAmountText = res.getString("last_gen_invoice") + " " + ((lastIH == null) ? 0 : lastIH.getPreBilledAmount()) + ", ";  
		}
		
		String splitText = "";
		if (invoiceHeader.getSplitUpCode() != null)
		{
			splitText = res.getString("CostCenter") + " " + invoiceHeader.getSplitUpCode() + ", ";
		}
		
		showMessage(proxyPL, logProcessing, 
					res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber() + ", " + 
					splitText + " " + 
					res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + ", " + 
					lastAmountText + res.getString("invoice_period") + " " + 
					ABSUtil.getDefaultDateFormat().format(invoiceHeader.getStartDate()) + "/" + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getEndDate()));
		showMessage(proxyPL, logProcessing, "\r\n");
		showMessage(proxyPL, logProcessing, "\r\n");
		// Running totals over the whole run. lastGeneratedAmount only grows when a previous
		// invoice exists, which happens only for invoiceType 1.
		noOfInvoicesGenerated += 1;
		if (lastIH != null)
		{
			lastGeneratedAmount += lastIH.getPreBilledAmount();
		}
		generatedAmount += invoiceHeader.getPreBilledAmount();		
	}

	/**
	 * This method processes delivery notes and their lines in order to calculate the special charge amount per delivered pieces
	 * for all delivery notes sent as a parameter
	 * @return Hash table with quantities per process BU ID
	 */
	private Hashtable processDeliveryNotesForSpecialChargePerDeliveredPieces(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			  															  ArrayList deliveryNotes, ArrayList invLines, long specialChargeID)
	{
		long qty = 0;

		Hashtable billedQtyForProcessBU = new Hashtable();
		if (invLines != null && invLines.size() != 0 && deliveryNotes != null && deliveryNotes.size() != 0)
		{
			//there are invoice lines to match based on product in delivery note lines, compare products
			for (Iterator invit = invLines.iterator(); invit.hasNext();)
			{
				//take each invoice line, get the product
				InvoiceLine invLine = (InvoiceLine) invit.next();
				
				if (invLine instanceof InvoiceLineProduct)
				{
					//get product from invoice line
					Product pr = ((InvoiceLineProduct) invLine).getProduct();
					//get size def from invoice line - factor!
					SizeDefinition sz = ((InvoiceLineProduct) invLine).getSizeDefinition();
					//get finishing method from invoice line - special charges
					FinishingMethod fm = ((InvoiceLineProduct) invLine).getFinishingMethod();
					
					showDebugMessage(proxyPL, logProcessing, 3, "InvLine=" + invLine.getLineNumber() + ", productCode=" + pr.getCode() + ", sizeCode=" + sz.getCode() + ", fmCode=" + fm.getCode());
					//check for each delivery note line if the product is the same
					for (Iterator it = deliveryNotes.iterator(); it.hasNext();)
					{
						boolean deleteDeliveryNote = false;
						PackingNote packingNote = (PackingNote) it.next();
						//get the delivery note lines
						ArrayList pnLines = packingNote.getAllPackingNoteLines();
						if (pnLines != null && pnLines.size() > 0)
						{
							//for each pn line check the size + finishing method + product
							for (Iterator itLines = pnLines.iterator(); itLines.hasNext();)
							{
								PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
								//check product, finishing method and size definition
								if (pr.getID() == pnLine.getProduct().getID() &&
									(sz.getID() == pnLine.getSizeDefinition().getID() || sz.getCode().equals("*")) &&
									fm.getID() == pnLine.getFinishingMethod().getID())
								{
									showDebugMessage(proxyPL, logProcessing, 3, "    NOTE=" + packingNote.getNoteNumber() + ", DelivDate=" + packingNote.getDeliveryDate() + 
											", qty per pn line =" + pnLine.getDeliveredAmount() + ", pnLineID=" + pnLine.getID());
									
									// A matched line is removed so that a later invoice line
									// cannot count it again.
									itLines.remove();
									//mark the delivery note for deletion
									deleteDeliveryNote = true;
									packingNote.setSpecialChargeAmount(pnLine.getDeliveredAmount() + packingNote.getSpecialChargeAmount());
								}
							}
						}
						
						// A note's summed special charge amount is added to its BU total only once
						// all of its lines were consumed. Partly matched notes stay in the list
						// and are counted in the fallback loop below.
						if (deleteDeliveryNote && packingNote.getAllPackingNoteLines().size() == 0)
						{
							//all delivery note lines have been removed -> remove the delivery note itself
							it.remove();
							if ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID())) != null)
							{
								qty = ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID()))).longValue(); 
							}else
							{
								qty = 0;
							}
							// The amount is cast to long, so any fractional part is dropped.
							qty += (long) packingNote.getSpecialChargeAmount();
							billedQtyForProcessBU.put(packingNote.getProcessBU().getID(), qty);
							showDebugMessage(proxyPL, logProcessing, 3, "  NOTE qty=" + packingNote.getSpecialChargeAmount());
						}
					}
				}
			}
		}
		
		//for delivery notes that were not matched by the invoice lines, take the qty from delivery note
		if (deliveryNotes == null || deliveryNotes.size() == 0)
		{
			return billedQtyForProcessBU;
		}
		int qtyProd;
		showDebugMessage(proxyPL, logProcessing, 3, "Delivery notes with lines that have no invoice line attached : ");
		// Any note still in the list takes its quantity from the product finishing method data. If
		// that lookup fails, the failure is logged and the note adds nothing.
		for (Iterator it = deliveryNotes.iterator(); it.hasNext();)
		{
			PackingNote packingNote = (PackingNote) it.next();

			try {
				qtyProd = pdProductFinishingMethod.getQtyDeliveredForSpecialChargeFromDeliveryNote(trans, packingNote.getID(), specialChargeID);
				if (qtyProd > 0)
				{
					showDebugMessage(proxyPL, logProcessing, 3, "    NOTE=" + packingNote.getNoteNumber() + ", DelivDate=" + packingNote.getDeliveryDate() + 
							"  NOTE qty=" + qtyProd);
				}
				if ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID())) != null)
				{
					qty = ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID()))).longValue(); 
				}else
				{
					qty = 0;
				}
				qty += qtyProd;
				billedQtyForProcessBU.put(packingNote.getProcessBU().getID(), qty);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e,"");
				qty = 0;
			}


		}
		
		return billedQtyForProcessBU;
	}

	/**
	 * Calculates the amount for a specific product that needs to be invoiced, from the delivery notes. 
	 * Furthermore, adds the cost center of every delivery note that still has lines to the list.
	 */
	private int calculateAmount(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
								 Transaction trans, 
								 ArrayList deliveryNotes, int deliveredQty, ArrayList distinctCostCenters, ProductListPerCustomer plpc)
	{
		//only when no amount has been found yet; otherwise leave the delivery notes unmodified
		if (deliveredQty == 0)
		{
			if (deliveryNotes != null && deliveryNotes.size() > 0)
			{
				for (Iterator it = deliveryNotes.iterator(); it.hasNext();)
				{
					PackingNote packingNote = (PackingNote) it.next();
					ArrayList pnLines = packingNote.getAllPackingNoteLines();
					if (pnLines != null && pnLines.size() > 0)
					{
						if (!distinctCostCenters.contains(packingNote.getDistributionPoint().getCostCenter()))
						{
							distinctCostCenters.add(packingNote.getDistributionPoint().getCostCenter());
						}
						for (Iterator itLines = pnLines.iterator(); itLines.hasNext();)
						{
							PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
							if (plpc.getProduct().getID() == pnLine.getProduct().getID() &&
								(plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() ||
								 plpc .getSizeDefinition().getCode().equals("*")) &&	
								plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
							{
								showDebugMessage(proxyPL, logProcessing, 3, "NOTE=" + packingNote.getNoteNumber() + ", DelivDate=" + packingNote.getDeliveryDate() + 
										", DistrPointID=" + packingNote.getDistributionPoint().getID() + ", CostCenterID=" + packingNote.getDistributionPoint().getCostCenter().getID() + 
												  ", SizeDefID=" + pnLine.getSizeDefinition().getID() +  
										", Delivered QTY=" + pnLine.getDeliveredAmount() + 
										", QTY COG=" + pnLine.getDeliveredCogQty() + ", pnLineID=" + pnLine.getID());
								
								deliveredQty = deliveredQty + pnLine.getDeliveredAmount();								
								//remove the packing note line from the packing note, so that
								//it is not used for another product (multiple delivery options)
								itLines.remove();
							}
						}
					}
						
				}
			}
		}
		
		return deliveredQty;
		

	}

	
	/**
	 * Method checks if any of the invoice lines has a taxable invoice line type. 
	 */
	public boolean existLinesTaxable(ArrayList invoiceLines)
	{
		boolean existLines = false;
		
		for (Iterator it = invoiceLines.iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			if (invoiceLine.getInvoiceLineType().getTaxType() > 0)
			{
				existLines = true;
				break;
			}
		}
		return existLines;
	}

	
	/**
	 * In case of splitted invoices, it will add the minimum amount invoice line on the first invoice,
	 * based on the total amounts of the lines subject to minimum of all splitted invoices combined.
	 * The cost center used is the first one found on the lines of the first invoice.
	 * @param invoiceHeaders - the list of invoice headers (can have one or more invoices)
	 * @param direct - for direct invoices
	 * @throws ServerArchipelException
	 * @throws IOException 
	 */
	protected void createMINInvoiceLinePerOneCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
														Transaction trans, ArrayList invoiceHeaders, 
														boolean direct, InvoiceHeader onlyInvoiceHeader, 
														CostCenter onlyCostCenter)
		throws ServerArchipelException, IOException
	{
		//calculate the sum of all invoice lines subject to min invoice on all invoices
		Iterator it = invoiceHeaders.iterator();
		boolean firstInvoice = true;
		double minAmount = 0;
		double amount = 0;
		
		CostCenter defaultCostCenter = null;
		InvoiceHeader invoiceHeaderFirst = null;
		
		while (it.hasNext())
		{
			InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
			//if there are invoice lines process them
			if ((invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0) ||
				onlyMinAmountInvoice)
			{
				// Only the first qualifying header supplies minAmount and the default cost center.
				// A customer minimum of 0 means no minimum, so the method returns before any total
				// is summed.
				if (firstInvoice)
				{
					invoiceHeaderFirst = invoiceHeader;
					//since we are working on splitted invoices, we can just get the value for the first invoice
					if (direct)
					{
						if (invoiceHeader.getCustomer().getDirectInvMinimumAmount() == 0)
						{
							return;	//no calculation to be done
						}else
						{
							minAmount = invoiceHeader.getCustomer().getDirectInvMinimumAmount();
						}
					}else
					{
						if (invoiceHeader.getCustomer().getMinimumInvoiceAmount() == 0)
						{
							return;	//no calculation to be done
						}else
						{
							minAmount = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
						}
					}
				}				
				
				//for each splitup separately
				//get the sum for all lines subject to min
				if (invoiceHeader.getInvoiceLines() != null)
				{
					for (Iterator itl = invoiceHeader.getInvoiceLines().iterator(); itl.hasNext(); )
					{
						InvoiceLine invoiceLine = (InvoiceLine) itl.next();
						if (invoiceLine.isSubjectToMinimum())
						{
							amount += invoiceLine.getAmount();
							
							// Only a line from the first invoice can set the default cost center,
							// taking the first cost center line it finds. If none has one,
							// defaultCostCenter stays null.
							if (firstInvoice && defaultCostCenter == null)
							{
								//take the first cost center you get ...if there are any
								if (invoiceLine.getAllCostCenterInvoiceLines() != null &&
									invoiceLine.getAllCostCenterInvoiceLines().size() > 0)
								{
									defaultCostCenter = 
										((CostCenterInvoiceLine) invoiceLine.getAllCostCenterInvoiceLines().get(0)).getCostCenter();
								}
							}
						}
					}
				}
				
				firstInvoice = false;
			}
		}
		
		// A negative total subject to minimum stops the method without adding a line.
		if (amount < 0)
		{
			//error
			return;
		}
		
		// Only the first invoice with lines gets the minimum line, worth the shortfall minAmount -
		// amount taken over all split invoices together. Example: a minimum of 500 with 320
		// subject to minimum gives a 180 line.
		if (amount < minAmount)
		{
			//first invoice will get the min, for the same invoice line type, amount and tax
			if (!firstInvoice)
			{
				pdInvoiceHeader.load(trans, invoiceHeaderFirst);
			}
			
			InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, 
															   invoiceLineTypes[17],
															   invoiceHeaderFirst, res.getString("MIN"),
															   getInvLineDescription(invoiceLineTypes[17], invoiceHeaderFirst.getCustomer().getLanguage()),
															   0, 0, 0, minAmount - amount, invoiceHeaderFirst.getInvoiceBusinessUnit().getID());
			
			ArrayList[] allowedTaxGroups = null;
			if (taxDefinition.equals("US") && 
				invoiceHeaderFirst.getCustomer().getStates() != null)
			{
				//get a list of tax groups, each tax group can have more than one tax in it
				allowedTaxGroups = new ArrayList[33];
				//[0] is index, for which invoiceLineType = 0 and the allowedTaxGroups will be null
				allowedTaxGroups[0] = null;
				for (int ilt = 1; ilt <= 32; ilt++)
				{
					allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans, invoiceHeaderFirst.getCustomer().getStates().getID(), ilt);
				}			
			}			
			
			//get the tax group per type
			TaxGroup[] taxGroupsOnCust = 
				getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, invoiceHeaderFirst.getCustomer().getID(),
												invoiceHeaderFirst.getCustomer().getCountry().getID(), true);
	
			// Tax group lookup for the minimum line, type 17. It first tries the customer-specific
			// group, then the "type*subtype" group for the customer's country, then the generic
			// group.
			TaxGroup taxGroup = taxGroupsOnCust[17];
			if (taxGroup == null)
			{
				Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeaderFirst.getCustomer().getCountry().getID());
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0)
				{
					String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
					taxGroup = ((TaxGroup)(taxGroupPerInvoiceLineSubtype.get(key)));
				}
			}

			if (taxGroup == null)
			{
				TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, -1);
				taxGroup = taxGroups[17];
			}
			
			//set this invoice line data: TAX group
			invoiceLine.setTaxGroup(taxGroup);
			//min per week
			if (invoiceHeaderFirst.getCustomer().isWeeklyMinInvAmount())
			{
				ArrayList costCenterReportLines = new ArrayList();
				ArrayList costCenterInvoiceLines = new ArrayList();
				// If the invoice reports zero weeks covered, the division below gives Infinity or
				// NaN, and the int cast turns that into an extreme or zero weekly value.
				int noWeeks = invoiceHeaderFirst.getNoWeeksCovered();
				// Whole units per week: the cast to int drops the fraction, so with a shortfall of
				// 100.50 over 4 weeks each week gets 25 and 0.50 is left over for the last week.
				int amtPerWeek = (int)((minAmount - amount) / noWeeks);
				// Remainder after the whole weekly amounts, rounded to the currency's invoice
				// decimals. Example: 100.50 - 25 * 4 = 0.50. It is added on top of the last week's
				// entry, not in place of it.
				double extraAmtLastWeek = ABSUtil.round(minAmount - amount - amtPerWeek * noWeeks, 
														invoiceHeaderFirst.getCurrency().getInvoiceAmountDecimals());
				
				int minYear = ABSUtil.getYearNumberOfWeek(invoiceHeaderFirst.getStartDate());
				int minWeek = ABSUtil.getWeekNumber(invoiceHeaderFirst.getStartDate());
				int maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeaderFirst.getEndDate());
				int maxWeek = ABSUtil.getWeekNumber(invoiceHeaderFirst.getEndDate());
				
				//take next period end date into account
				if (invoiceHeaderFirst.getNextPeriodEndDate() != null)
				{
					maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeaderFirst.getNextPeriodEndDate());
					maxWeek = ABSUtil.getWeekNumber(invoiceHeaderFirst.getNextPeriodEndDate());
				}

				// Weeks are enumerated per week-year. A period crossing a year boundary is split
				// into the rest of the first year, every full year in between, and the start of
				// the last year.
				if (minYear == maxYear)
				{
					for (int week = minWeek; week <= maxWeek; week++)
					{
						insertOrUpdateCostCenterReport(costCenterReportLines, 
								defaultCostCenter, 
								minYear, 
								week, 
								0, amtPerWeek);							
					}
				}else
				{
					//first year
					for (int week = minWeek; week <= ABSUtil.getWeeksInYear(minYear); week++)
					{
						insertOrUpdateCostCenterReport(costCenterReportLines, 
								defaultCostCenter, 
								minYear, 
								week, 
								0, amtPerWeek);							
					}
					//years in between
					for (int year = minYear + 1; year < maxYear; year++)
					{
						for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++)
						{
							insertOrUpdateCostCenterReport(costCenterReportLines, 
									defaultCostCenter, 
									year, 
									week, 
									0, amtPerWeek);								
						}
					}
					//last year
					for (int week = 1; week <= maxWeek; week++)
					{
						insertOrUpdateCostCenterReport(costCenterReportLines, 
								defaultCostCenter, 
								maxYear, 
								week, 
								0, amtPerWeek);								
					}					
				}
				//add the extra amount to the last week
				if (extraAmtLastWeek != 0)
				{
					insertOrUpdateCostCenterReport(costCenterReportLines, 
							defaultCostCenter, 
							maxYear, 
							maxWeek, 
							0, extraAmtLastWeek);
				}
				
				//cost center invoice line for the minimum amount
				CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
				costCenterInvoiceLine.setCostCenter(defaultCostCenter);
				costCenterInvoiceLine.setQuantity(0);
				costCenterInvoiceLine.setAmount(minAmount - amount);
				costCenterInvoiceLines.add(costCenterInvoiceLine);
				invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
				invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			}else
			{
				createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
			}
			
			//delete the existing TAX invoice lines
			boolean createTaxInvoiceLines = false;
			// Existing TAX lines (type 18) are deleted from the database and from the list. They
			// are rebuilt only if some were present, so that tax now includes the new minimum
			// line.
			for (Iterator linesIt = 
					(invoiceHeaderFirst.getInvoiceLines() != null) ? invoiceHeaderFirst.getInvoiceLines().iterator() : null; 
				linesIt != null && linesIt.hasNext();)
			{
				Object line = linesIt.next();
				if (line instanceof InvoiceLineVarious &&
					((InvoiceLineVarious)line).getInvoiceLineType().getType() == 18)
				{
					pdInvoiceLine.removeRecords(trans, "invoiceline", "invoiceline_id", ((InvoiceLineVarious)line).getID());
					createTaxInvoiceLines = true;
					linesIt.remove();
				}
			}

			//redo the TAX invoice lines
			if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
			{
				showDebugMessage(proxyPL, logProcessing, 1, "RECreate TAX Invoice Lines for default costcenter");
				createTAXInvoiceLines(proxyPL, logProcessing, trans, invoiceHeaderFirst);
			}
						
			saveInvoiceHeader(proxyPL, logProcessing, null, trans, 
					   		  invoiceHeaderFirst, "", false, true, true, false, createTaxInvoiceLines, false);
			
			// Commits the caller's transaction inside this method, so earlier work on trans
			// becomes permanent here as well.
			trans.commit();
		}
	}

	
	/**
	 * Method createLOSS_CREDIT_ForPool_InvoiceLine : createInvoiceLines
	 * This method creates one loss or credit invoice line for the pool
	 *
	 * @param proxyPL: ProxyCallbackProgressListener (useful for display debug messages)
	 * @param logProcessing: ScheduledProcessLogFile (the same as procPL but for storing messages in the log file)
	 *                       (can give null as parameter value and it will not be used)
	 * @param trans: Transaction
	 * @param invoiceHeader: InvoiceHeader
	 * @param uiLossCredit: HashMap (unique item losses per subtype)
	 * @param subtype: int
	 * @exception ServerArchipelException
	 */
	protected void createLOSS_CREDIT_ForPool_InvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, HashMap uiLossCredit, int subtype) throws ServerArchipelException
	{
		// A subtype with no entry or an empty list creates no line.
		ArrayList uiLOSS_CREDIT = (ArrayList) uiLossCredit.get(subtype);
		if (uiLOSS_CREDIT != null && uiLOSS_CREDIT.size() > 0)
		{
			// Insert one invoice line for loss/credit
			String description = pdInvoiceLineSubType.getDescription(trans, subtype,9L,session.getCurrentLanguage().getID());
			double amount = 0;
			int billQty = 0;			
			
			Iterator it = uiLOSS_CREDIT.iterator();
			UniqueItemLoss uil;
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			ArrayList invoicelineActivities = new ArrayList();
			BusinessUnit bu = invoiceHeader.getInvoiceBusinessUnit();
			
			while(it.hasNext())
			{
				uil = (UniqueItemLoss) it.next();
				// Each loss is given status 1 as it is billed, so every loss in the list is marked
				// even though only one invoice line is created.
				uil.setLossStatus(1);
				
				// Subtype 37 bills the loss amount; any other subtype bills the credit amount.
				if(subtype == 37)
					amount = uil.getLossAmount();
				else
					amount = uil.getCreditAmount();

				billQty =1;
				// bu is reassigned on every pass, so the invoice line below gets the processing
				// business unit of the last loss in the list.
				bu = new BusinessUnit(uil.getProcessBuID());
				CostCenter cc = new CostCenter(uil.getCostCenterID());
				insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,cc, billQty, amount);
				// The year and week come from the loss period end date only when lossForPoolMethod
				// is 1 and the loss has periods. Otherwise they come from the invoice end date.
				// Lines 71 and 72 must pick the same date so the report and activity rows match.
				insertOrUpdateCostCenterReport(costCenterReportLines,cc, ABSUtil.getYearNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),ABSUtil.getWeekNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),billQty,amount);
				insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivities, bu,null,ABSUtil.getYearNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),ABSUtil.getWeekNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),billQty,amount);
			}
			// Report quantities are rounded to one more decimal than the currency's invoice
			// amounts, e.g. 3 decimals when invoices use 2.
			double billQuantity = processCostCenterReport(costCenterReportLines, 0, 0, (invoiceHeader.getCurrency().getInvoiceAmountDecimals()+1));
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[9], invoiceHeader, null, null, null,null, description, 0, 0, 0, 0, billQuantity, 0, 0,bu.getID());
																
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			invLine.setAllCostCenterReportLines(costCenterReportLines);	
			
			// Per-unit activities are only written when the losses span more than one processing
			// business unit.
			boolean hasMoreBU = hasMoreBU(invoicelineActivities);
			if(hasMoreBU)
				createInvoiceLineActivitiesPerProcBU(invoicelineActivities, invLine);

			invLine.setInvoiceLineSubType(subtype);
			// The line amount is the total of the cost center report lines, not a value summed in
			// this method.
			invLine.setAmount(getTotalAmountCostCenterReport(costCenterReportLines));
		}
	}

  
  
	/**
	 * Method createCAPPED_EXCESS_AMOUNTS_InvoiceLines : createInvoiceLines
	 * This method set the excess amount invoice lines
	 *
	 * @param proxyPL: ProxyCallbackProgressListener
	 * @param logProcessing: ScheduledProcessLogFile (the same as procPL but for storing messages in the log file)
	 *                       (can give null as parameter value and it will not be used)                       
     * @param client: Client
     * @param invoiceHeader: InvoiceHeader
     * @param customerID: long
	 * @exception ServerArchipelException
	 */
	protected void createCAPPED_EXCESS_AMOUNTS_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Client client, InvoiceHeader invoiceHeader, long customerID) throws ServerArchipelException
	{
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
		Iterator itCCI;
		InvoiceLine invoiceLine,invLine;
		ClientCategoryInventory cci;
		Hashtable invLinesPerICAndTGCode = new Hashtable();
		String key = "";
		
		// Sum the amounts per inventory category and tax group
		while(itLines.hasNext())
		{
			invoiceLine = (InvoiceLine) itLines.next();
			
			if(invoiceLine.isExtend() && invoiceLine.getInventoryCategoryID()>0)
			{
				// The key packs category ID, category code, tax group ID and tax group code,
				// separated by "*". It uses -1 and an empty code when the line has no tax group.
				// The codes must not contain "*", or the split below misreads the fields.
				key = invoiceLine.getInventoryCategoryID()+"*"+invoiceLine.getInventoryCategoryCode()+"*"+(invoiceLine.getTaxGroup() == null ? -1 : invoiceLine.getTaxGroup().getID())+"*"+(invoiceLine.getTaxGroup() == null ? "" : invoiceLine.getTaxGroup().getCode());
				
				if(invLinesPerICAndTGCode.get(key) != null)
					invLinesPerICAndTGCode.put(key,(Double) invLinesPerICAndTGCode.get(key)+invoiceLine.getAmount());
				else
					invLinesPerICAndTGCode.put(key,invoiceLine.getAmount());
			}
		}

		Iterator it = invLinesPerICAndTGCode.keySet().iterator();
		long inventoryCategoryID = -1;
		String inventoryCategoryCode = "";
		long taxGroupID = -1;
		String taxGroupCode = "";
		StringTokenizer st;
		
		while(it.hasNext())
		{
			key = (String) it.next();
			st = new StringTokenizer(key, "*");

			if(st.hasMoreTokens())
				inventoryCategoryID = Long.parseLong(st.nextToken());
			if(st.hasMoreTokens())
				inventoryCategoryCode = st.nextToken();
			if(st.hasMoreTokens())
				taxGroupID = Long.parseLong(st.nextToken());
			if(st.hasMoreTokens())
				taxGroupCode = st.nextToken();

			int invoiceTo = 0;
			double cappedAmount = 0;
			
			if(((ClientResident) client).getClientCategory().getAllInventories() != null)
			{
				itCCI = ((ClientResident) client).getClientCategory().getAllInventories().iterator();
				
				while(itCCI.hasNext())
				{
					cci = (ClientCategoryInventory) itCCI.next();
					
					// The first inventory whose category matches wins. With no match, invoiceTo
					// stays 0 and no excess line is made.
					if(cci.getInventoryCategory().getID() == inventoryCategoryID)
					{
						invoiceTo = cci.getInvoiceTo();
						cappedAmount = cci.getCappedAmount();
						
						break;
					}
				}
			}
			
			double amount = ((Double)invLinesPerICAndTGCode.get(key)).doubleValue();
			// An excess line is only made for invoiceTo 2 with a positive summed amount.
			if(invoiceTo == 2 && amount > 0)
			{
				invLine = createExcessAmountInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[29],invoiceHeader,inventoryCategoryCode,getInvLineDescription(invoiceLineTypes[29],invoiceHeader.getCustomer().getLanguage()), session.getCurrentBusinessUnit().getID(),client.getBillingInfo(),cappedAmount, customerID);
				
				invLine.setInvoiceLineSubType(invoiceTo == 1 ? 0L : 1L);
				
				// Above the cap, the line credits the excess: amount 150 with cap 100 gives -50.
				// At or below the cap, the amount is 0 and the line is flagged as invoiced to the
				// customer.
				if(amount > cappedAmount)
				{
					if(invLine.getInvoiceLineSubType() == 0L)
						invLine.setAmount(ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals())*-1);
					else
						invLine.setAmount(ABSUtil.round((amount - cappedAmount),invoiceHeader.getCurrency().getInvoiceAmountDecimals())*-1);
				}
				else
				{
					invLine.setAmount(0);
					((InvoiceLineExcessAmount)invLine).setInvoicedToCustomer(true);
				}
				invLine.setTaxGroup(new TaxGroup(taxGroupID));
				invLine.getTaxGroup().setCode(taxGroupCode);
				invLine.setInventoryCategoryID(inventoryCategoryID);
				invLine.setInventoryCategoryCode(inventoryCategoryCode);
			}
		}
	}

	  
  /**
  * Method createBudgetInvoiceLines : createInvoiceLines
  * This method set budget invoice lines
  *
  * @param proxyPL: ProxyCallbackProgressListener (usefull for display message)
  * @param logProcessing: ScheduledProcessLogFile (the same as procPL but for storing messages in the log file)
  *                       (can give null as parameter value and it will not be used)
  * @param trans: Transaction
  * @param invoiceHeader: InvoiceHeader
  * @param customerID: long
  * @exception ServerArchipelException
  */
  protected void createBudgetInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, long customerID) throws ServerArchipelException
  {
    // An invoice without lines gets no budget lines.
    if(invoiceHeader.getInvoiceLines()==null || invoiceHeader.getInvoiceLines().size() == 0)
      return;
    
	Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
    TaxGroup taxGroup = null;
    TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(),invoiceHeader.getCustomer().getCountry().getID());
    Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans,invoiceHeader.getCustomer().getCountry().getID());
    
    if(taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size()>0)
    {
      // A tax group set for this line type and subtype takes precedence. The per-type group is the
      // fallback.
      String key = "31*0";
      taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key); 
    }
    if(taxGroup ==null)
      taxGroup = taxGroups[31];

	  ArrayList budgets = pdCustomerBudgetDefinition.getCustomerBudgetForInvoice(trans, customerID,invoiceHeader.getEndDate());
	  if(budgets == null || budgets.size() == 0)
		  return;
	  
		Iterator itBudget = budgets.iterator();
		int qty=0;
		
		while(itBudget.hasNext())
	  {
		  // Budgets other than type 0 bill a quantity of 1. Type 0 reads the entered quantity, and
		  // a negative result means none was entered.
		  qty=1;
		CustomerBudgetDefinition custBudget = (CustomerBudgetDefinition) itBudget.next();
		
		if(custBudget.getBudgetType() == 0)
		{
			qty = pdCustomerInvoiceBudget.getQuantityForInvoice(trans, customerID, invoiceHeader.getStartYear(), invoiceHeader.getStartMonth(), invoiceHeader.getEndYear(), invoiceHeader.getEndMonth(), custBudget.getID());
			if(qty < 0)
			{
				showDebugMessage(proxyPL, logProcessing, 4, "No quantities have been entered for customer "+invoiceHeader.getCustomer().getNumber()+" Budget "+custBudget.getCode()+", no invoice could be generated.");
				// The whole transaction is rolled back before throwing, so no part of this invoice
				// is kept.
				trans.rollback();
				throw new ServerArchipelException("No quantities have been entered for customer "+invoiceHeader.getCustomer().getNumber()+" Budget "+custBudget.getCode()+", no invoice could be generated.");
			}
		}
		double price = 0;
    
    
	    // Call back price
    	try{
    		// A failed price lookup is only logged. The price stays 0 and the budget is billed at
    		// 0.
    		price = pdInvoiceHeader.callBudgetPrice(trans, customerID, custBudget, invoiceHeader);
    	}catch(Exception e){ExceptionHandlerServer.handleWithLogOnly(e, "");
    	} 

	  InvoiceLine invLine;
		// A price of 0 is passed as -999 unit price.
		invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[31], invoiceHeader, custBudget.getCode(), custBudget.getDescription(), qty, 0,0, (qty*price), (price == 0? -999 : price),invoiceHeader.getCustomer().getDefaultBU().getID(),"");
		invLine.setTaxGroup(taxGroup);

		double sumInvoiceLinesAmount = 0;
		InvoiceLine il = null;
		ArrayList linesToUpdate = new ArrayList();
		double factor = 0;
		
		itLines = invoiceHeader.getInvoiceLines().iterator();
		sumInvoiceLinesAmount = 0;
		linesToUpdate.clear();
		factor = 0;	
			// Collect the lines of this budget and scale them to the budget amount
			while(itLines.hasNext())
			{
				il = (InvoiceLine) itLines.next();
				// Only lines carrying this budget's code and one of the listed line types are
				// rescaled to the budget amount.
				if((il.getBudgetCode() != null && il.getBudgetCode().equals(custBudget.getCode()) && (il.getInvoiceLineType().getID() == 1L || il.getInvoiceLineType().getID() == 2L ||il.getInvoiceLineType().getID() == 26L ||il.getInvoiceLineType().getID() == 30L || il.getInvoiceLineType().getID() == 5L || il.getInvoiceLineType().getID() == 4L || il.getInvoiceLineType().getID() == 3L)))
				{	
					sumInvoiceLinesAmount += il.getAmount();
					linesToUpdate.add(il);
				}
			}
			
			if(sumInvoiceLinesAmount != 0)
				factor = (qty*price)/sumInvoiceLinesAmount;
			else
				factor = 0;
			double sum = 0;
			if(linesToUpdate.size()>0)
			{
				for(Iterator it = linesToUpdate.iterator();it.hasNext();)
				{
					il = (InvoiceLine)it.next();
					// The amount before scaling is kept on the line and on its cost center invoice
					// lines. Report lines keep no original amount. Cost center amounts are scaled
					// without rounding.
					il.setOriginalAmount(il.getAmount());
					il.setAmount(ABSUtil.round((il.getAmount()*factor),invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					// sum holds the rounded scaled amounts, so it can differ slightly from qty
					// times price.
					sum+=il.getAmount();
					ArrayList costCenterInvoiceLines = il.getAllCostCenterInvoiceLines();
					if(costCenterInvoiceLines != null && costCenterInvoiceLines.size()>0)
					{
						Iterator it2 = costCenterInvoiceLines.iterator();
						CostCenterInvoiceLine costReportInfo;
						
						while(it2.hasNext())
						{
							costReportInfo = (CostCenterInvoiceLine) it2.next();
							costReportInfo.setOriginalAmount(costReportInfo.getAmount());
							costReportInfo.setAmount(costReportInfo.getAmount() * factor);
						}
					}
					ArrayList costCenterReportLines = il.getAllCostCenterReportLines();
					if(costCenterReportLines != null && costCenterReportLines.size()>0)
					{
						Iterator it2 = costCenterReportLines.iterator();
						CostCenterReport costReportInfo;
						while(it2.hasNext())
						{
							costReportInfo = (CostCenterReport) it2.next();
							costReportInfo.setAmount(costReportInfo.getAmount() * factor);
						}
					}
				}
			}
			// The counter line has quantity -qty and amount -sum, so together with the rescaled
			// lines it balances. A zero factor, from no matching lines or a zero price, adds no
			// counter line.
			if(factor != 0)
			{
				invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[31], invoiceHeader, custBudget.getCode(), custBudget.getDescription(), -(1*qty), 0,0, -sum, price,session.getCurrentBusinessUnit().getID(),custBudget.getCode());
				invLine.setTaxGroup(taxGroup);
			}
	  }
  }
}
