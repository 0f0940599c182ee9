package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {

    /**
     * Folds every per-size table into the first one the iterator yields; that first table is
     * returned itself, not a copy, so the caller's nested table is changed in place. Returns null
     * when the outer table is empty.
     */
    protected Hashtable mergeCostCenterInvoiceLines(Hashtable costCenterInvoiceLinesPerPricePerSize) {
        Hashtable costCenterInvoiceLinesPerPriceCummulated = null;
        Iterator it = costCenterInvoiceLinesPerPricePerSize.keySet().iterator();
        while (it.hasNext()) {
            ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
            if (costCenterInvoiceLinesPerPriceCummulated == null) {
                // The first entry becomes the accumulator as is; which size that is depends on
                // Hashtable iteration order, not on any sorting.
                costCenterInvoiceLinesPerPriceCummulated = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
                continue;
            }
            Hashtable costCenterInvoiceLinesPerPriceS = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
            Iterator itPrice = costCenterInvoiceLinesPerPriceS.keySet().iterator();
            while (itPrice.hasNext()) {
                KeyStructure key = (KeyStructure) itPrice.next();
                Iterator itCostCenterInvoice = ((ArrayList) costCenterInvoiceLinesPerPriceS.get(key)).iterator();
                while (itCostCenterInvoice.hasNext()) {
                    CostCenterInvoiceLine costCenterInvoiceLine = (CostCenterInvoiceLine) itCostCenterInvoice.next();
                    // Every line of the other sizes is merged into the accumulator under its cost
                    // center, price and budget; the true flag is passed on each merge call.
                    insertOrUpdateCostCenterInvoiceHTBudget(
                            costCenterInvoiceLinesPerPriceCummulated,
                            //the cumulated hashtable
                            costCenterInvoiceLine.getCostCenter(),
                            //the cost center of the cost center invoice line being processed
                            costCenterInvoiceLine.getQuantity(),
                            //the original quantity billed for the cost center invoice line
                            costCenterInvoiceLine.getAmount(),
                            //the amount billed for the cost center invoice line
                            key.getPrice().doubleValue(),
                            //the price at which the cost center invoice line is billed
                            costCenterInvoiceLine.getDeliveredQuantity(),
                            //the quantity that corresponds to the amount billed
                            true,
                            key.getBudget()
                    );
                }
            }
        }
        return costCenterInvoiceLinesPerPriceCummulated;
    }

    //setting a price per invoice period according to the price lists' periods
    protected void buildPriceListsPerDate(Transaction trans, long invFrequencyID,
                                          ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                          int priceListType, Hashtable allActivePriceListsPerDate, Hashtable allActivePricesPerDate)
            throws ServerArchipelException {
		// With no active price lists nothing is filled in and the billing method is left
		// untouched.
		if (allActivePriceListsPerDate == null) return;
        // A billing method of 0 is treated as 3 while prices are resolved, because
        // getLastDayOfWeek tests the method value; the saved value is restored at the end, so
        // every path below must reach that restore.
        int savBillingMethod = plpc.getBillingMethod();
        if (savBillingMethod == 0) {
            plpc.setBillingMethod(3);
        }
        // Per-period pricing is used only for determination method 1, frequency other than 115,
        // and either a non-zero frequency or directInvoiceAllServices; otherwise one price, valid
        // at the invoice end date, is applied to every date.
        if (invoicePriceDeterminationMethod == 1 && invFrequencyID != 115L
        && (invFrequencyID != 0L || directInvoiceAllServices)) {
            Date date = null;
            ArrayList priceLists = null;
            ArrayList pl = null;
            PriceListPerCustomer pc = null;
            Iterator itP = allActivePriceListsPerDate.keySet().iterator();
            while (itP.hasNext()) {
                // Keys are normalised the same way as when the table was built, so the lookup
                // below only hits if both sides use this exact normalisation, including the
                // one-day shift for forCompanyLLG.
                date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (java.sql.Date) itP.next());
                if (forCompanyLLG)
                    date = ABSUtil.getDatePlusDays(date, -1);
                pl = (ArrayList) allActivePriceListsPerDate.get(date);
                if (pl != null && pl.size() > 0) {
                    if (priceLists == null) priceLists = new ArrayList();
                    Iterator it = pl.iterator();
                    while (it.hasNext()) {
                        pc = (PriceListPerCustomer) it.next();
                        // The same price list can be active on several dates; contains keeps each
                        // one once so it is not searched twice.
                        if (!priceLists.contains(pc))
                            priceLists.add(pc);
                    }
                }
            }
            //finding all the valid prices
            ArrayList foundPrices = null;
            if (priceLists != null) {
                // Lists are ordered by ascending priority before the search.
                Collections.sort(priceLists, new MyPriceListsComparator());
                if (plpc.getProduct().getTypeOfMerchandise() == 2
                        && plpc.getBillingMethod() == 1
                        && plpc.isChangesPerWeek()
                        && priceListType == 2) {
                    foundPrices = pdPrices.findChangesPerWeekPrice(trans, 2,
                            plpc.getNumberWashesSpecialTreatment(), invoiceHeader.getCustomer().getID(),
                            plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                            plpc.getFinishingMethod().getID(), invoiceHeader.getStartDate(),
                            invoiceHeader.getEndDate(), true);
                } else {
            		// With invoice subscriptions, a product activated after the invoice end date
            		// is priced up to the next period's end, so a price starting in that next
            		// period can still be found.
            		java.sql.Date endDateForPriceDetermination = 
            			hasInvoiceSubscriptions && invoiceHeader.getNextPeriodEndDate() != null
            			&& ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0
            			? invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate();
                    foundPrices = pdPrices.findAllPrices(trans, priceListType, priceLists, plpc,
                            invoiceHeader.getStartDate(), endDateForPriceDetermination, true);
                }
            }
            GenericPrice gPrice = null;
            if (foundPrices != null && foundPrices.size() > 0) {
                Date gPriceDate = null;
                itP = allActivePriceListsPerDate.keySet().iterator();
                boolean found = false;
                Date maxDate = null;
                Date dummyDate = null;
                while (itP.hasNext()) {
                    date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (java.sql.Date) itP.next());
                    if (forCompanyLLG)
                        date = ABSUtil.getDatePlusDays(date, -1);
                    Iterator it = foundPrices.iterator();
                    dummyDate = null;
                    if (maxDate == null) maxDate = date;
                    // Only prices with the lowest priority value seen so far are considered.
                    // Because the minimum is tracked while iterating, a price with a higher value
                    // that comes before a lower one can still be written first and is then
                    // overwritten.
                    int priority = 100;
                    while (it.hasNext()) {
                        gPrice = (GenericPrice) it.next();
                        if (gPrice != null) {
                            if (priority > gPrice.getPriority()) priority = gPrice.getPriority();
                            if (priority == gPrice.getPriority()) {
                                gPriceDate = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, gPrice.getStartDate());
                                if (forCompanyLLG)
                                    gPriceDate = ABSUtil.getDatePlusDays(gPriceDate, -1);
                                // Skips a price whose start is after this date while the date is
                                // on or after the invoice start, or when an earlier accepted price
                                // of this pass already starts at or after it. Dates before the
                                // invoice start are never skipped this way.
                                if ((ABSUtil.compareSQLDates(gPriceDate, date) > 0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >= 0) ||
                                        (dummyDate != null && ABSUtil.compareSQLDates(dummyDate, gPriceDate) >= 0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >= 0)) {
                                    continue;
                                } else {
                                    allActivePricesPerDate.put(date, gPrice.getPrice());
                                    dummyDate = gPriceDate;
                                    // The current price on the product follows the latest date
                                    // processed, so after the loop it holds the price of the last
                                    // period.
                                    if (ABSUtil.compareSQLDates(maxDate, date) <= 0) {
                                        plpc.setCurrentPrice(priceListType, gPrice);
                                        maxDate = date;
                                    }
                                }
                            }
                        }
                    }
                    if (!allActivePricesPerDate.containsKey(date)) {
                        // -999.0 marks a date for which no valid price was found; readers of this
                        // table must treat it as "no price", not as an amount.
                        allActivePricesPerDate.put(date, -999.0);
                    }
                }
            } else
                plpc.setCurrentPrice(priceListType, null); //there are no valid prices for the period
        } else {
            double price = -999.0;
            ArrayList allActivePriceListsPerDateKey = new ArrayList(allActivePriceListsPerDate.keySet());
            // Keys are sorted so the earliest active date is the one used to pick the price lists.
            Collections.sort(allActivePriceListsPerDateKey);
            Iterator itP = allActivePriceListsPerDateKey.iterator();
            if (itP.hasNext()) {
                // The earliest key is normalised before the lookup; if the normalised date differs
                // from the raw key, get returns null and no price is set, leaving price at -999.0.
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next());
                if (forCompanyLLG)
                    date = ABSUtil.getDatePlusDays(date, -1);
                ArrayList priceLists = (ArrayList) allActivePriceListsPerDate.get(date);
                GenericPrice gPrice = null;
                if (priceLists != null) {
                    if (plpc.getProduct().getTypeOfMerchandise() == 2
                            && plpc.getBillingMethod() == 1
                            && plpc.isChangesPerWeek()
                            && priceListType == 2) {
                        gPrice = pdPrices.findChangesPerWeekPrice(trans,
                                2,
                                plpc.getNumberWashesSpecialTreatment(),
                                invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                invoiceHeader.getEndDate(), true);
                        plpc.setCurrentPrice(priceListType, gPrice);
                    } else {
                        //the price valid at the end date of the invoice
                        gPrice = pdPrices.findPrice(
                                trans, priceListType, priceLists,
                                plpc, invoiceHeader.getEndDate(),
                                true
                        );
                        plpc.setCurrentPrice(priceListType, gPrice);
                    }
                }
                if (gPrice != null) {
                    price = gPrice.getPrice();
                    if (invoiceHeader.getInvoiceFrequency().getID() == 115L
                            && priceListType == 2) {
                        // For frequency 115 a weekly rental price is turned into a monthly one
                        // with 4.33 weeks per month, e.g. 10.00 a week becomes about 43.30.
                        price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
                    }
                }
            }
            itP = allActivePriceListsPerDate.keySet().iterator();
            while (itP.hasNext()) {
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next());
                if (forCompanyLLG)
                    date = ABSUtil.getDatePlusDays(date, -1);
                // Every active date gets the same price here, including the -999.0 marker when no
                // price was found.
                allActivePricesPerDate.put(date, price);
            }
        }
        plpc.setBillingMethod(savBillingMethod);
    }

    /**
     * Returns the given date unchanged when BDE is on, there is no next period start, the
     * frequency is non-zero or all services are invoiced directly, and the product is billed per
     * item without weekly changes or by inventory type 0 or 1; in every other case the date is
     * moved to the last day of its week.
     */
    private Date getLastDayOfWeek(Date invNextPeriodStartDate, long invFrequencyID, ProductListPerCustomer plpc, Date givenDate) {
        Date date = null;
        if (hasBDE && invNextPeriodStartDate == null &&
                (invFrequencyID != 0L || directInvoiceAllServices)
                && ((plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek())
                || (plpc.getBillingMethod() == 3
                && (plpc.getInventoryBillingType() == 1
                || plpc.getInventoryBillingType() == 0)))
                ) {
            date = givenDate;
        } else
            date = ABSUtil.getDateLastDayOfWeek(givenDate);
        return date;
    }

    /**
     * Orders by ascending priority; equal priorities compare as 0, so Collections.sort keeps their
     * input order.
     */
    protected static class MyPriceListsComparator implements Comparator {
        MyPriceListsComparator() {
        }

        public int compare(Object o1, Object o2) {
            PriceListPerCustomer plpc1 = (PriceListPerCustomer) o1;
            PriceListPerCustomer plpc2 = (PriceListPerCustomer) o2;
            if (plpc1.getPriority() < plpc2.getPriority())
                return -1;
            else if (plpc1.getPriority() > plpc2.getPriority())
                return 1;
            else
                return 0;
        }
    }

    protected static class MyCDNSCComparator implements Comparator {
        java.sql.Date invDate;

        MyCDNSCComparator(java.sql.Date invDate) {
            this.invDate = invDate;
        }

        public int compare(Object o1, Object o2) {
            ClientDeliveryNoteSpecCharge cdnsc1 = (ClientDeliveryNoteSpecCharge) o1;
            ClientDeliveryNoteSpecCharge cdnsc2 = (ClientDeliveryNoteSpecCharge) o2;
            // Different special charges are ordered by code; charges with equal codes but
            // different IDs compare by code alone and so report 0. The same charge is ordered by
            // its amount active on the invoice date.
            if (cdnsc1.getSpecialCharge().getID() != cdnsc2.getSpecialCharge().getID())
                return cdnsc1.getSpecialCharge().getCode().compareTo(cdnsc2.getSpecialCharge().getCode());
            else
                return Double.compare(cdnsc1.getSpecialCharge().getActiveAmount(invDate), cdnsc2.getSpecialCharge().getActiveAmount(invDate));
        }
    }

    protected static class MyCostCenterComparator implements Comparator {
        MyCostCenterComparator() {
        }

        public int compare(Object o1, Object o2) {
            CostCenterReport costReportInfo1 = (CostCenterReport) o1;
            CostCenterReport costReportInfo2 = (CostCenterReport) o2;
            // Orders by cost center ID, then year, then week.
            if (costReportInfo1.getCostCenter().getID() != costReportInfo2.getCostCenter().getID())
                return Long.compare(costReportInfo1.getCostCenter().getID(), costReportInfo2.getCostCenter().getID());
            else if (costReportInfo1.getYear() != costReportInfo2.getYear())
                return Integer.compare(costReportInfo1.getYear(), costReportInfo2.getYear());
            else
                return Integer.compare(costReportInfo1.getWeek(), costReportInfo2.getWeek());
        }
    }

    protected static class MyInvoiceLineComparator implements Comparator {
        int[] invoiceLineSequences;
        String spCode;

        MyInvoiceLineComparator(int[] invoiceLineSequences) {
            this(invoiceLineSequences, null);
        }

        MyInvoiceLineComparator(int[] invoiceLineSequences, String spCode) {
            // The sequence array is copied so later changes to the caller's array do not change
            // the ordering.
            this.invoiceLineSequences = new int[invoiceLineSequences.length];
            System.arraycopy(invoiceLineSequences, 0, this.invoiceLineSequences, 0, invoiceLineSequences.length);
            this.spCode = spCode;
        }

        public int compare(Object o1, Object o2) {
            InvoiceLine invoiceLine1 = (InvoiceLine) o1;
            InvoiceLine invoiceLine2 = (InvoiceLine) o2;
            // A line with a parent type is ordered by the parent's type, keeping sub-lines with
            // their parent group. The type value indexes invoiceLineSequences and must be inside
            // its bounds.
            int type1 = invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType().getType() : invoiceLine1.getParentInvoiceLineType().getType();
            int type2 = invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType().getType() : invoiceLine2.getParentInvoiceLineType().getType();
            int compValue = compareNumbers(invoiceLineSequences[type1], invoiceLineSequences[type2]);
            if (compValue != 0)
                return compValue;
            if (invoiceLine1 instanceof InvoiceLineProduct &&
                    invoiceLine2 instanceof InvoiceLineProduct) {
                InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
                InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;
                // Product lines are grouped by product group code, with lines that have no group
                // first.
                compValue = compareStrings(invoiceLineProduct1.getProductGroup() != null ? invoiceLineProduct1.getProductGroup().getCode() : null, invoiceLineProduct2.getProductGroup() != null ? invoiceLineProduct2.getProductGroup().getCode() : null);
                if (compValue != 0)
                    return compValue;
            }
            // Among type 16 lines, the line whose code equals spCode is sorted after the others.
            // The if-else has no braces, so when neither or both codes match, the comparison falls
            // through to the code comparison below.
            if (spCode != null
                    && invoiceLine1.getInvoiceLineType().getType() == 16
                    && invoiceLine2.getInvoiceLineType().getType() == 16)
                if (!invoiceLine1.getCode().equals(spCode) && invoiceLine2.getCode().equals(spCode))
                    return -1;
                else if (invoiceLine1.getCode().equals(spCode) && !invoiceLine2.getCode().equals(spCode))
                    return 1;
            compValue = compareStrings(invoiceLine1.getCode(), invoiceLine2.getCode());
            if (compValue != 0)
                return compValue;
            return 0;
        }

        protected int compareNumbers(long n1, long n2) {
            if (n1 == n2)
                return 0;
            return n1 < n2 ? -1 : 1;
        }

        /**
         * Null sorts before any string; two nulls are equal.
         */
        protected int compareStrings(String s1, String s2) {
            if (s1 == null && s2 == null)
                return 0;
            if (s1 == null)
                return -1;
            if (s2 == null)
                return 1;
            return s1.compareTo(s2);
        }

    }

    protected static class SalesHistoryLinesComparator implements Comparator {
        SalesHistoryLinesComparator() {
        }

        public int compare(Object o1, Object o2) {
            GarmentSalesHistory gsh1 = (GarmentSalesHistory) o1;
            GarmentSalesHistory gsh2 = (GarmentSalesHistory) o2;
            // Orders by product ID, then size ID, then sales date; the false flag is passed on to
            // compareTimestamps.
            if (!gsh1.getProduct().equals(gsh2.getProduct()))
                return Long.compare(gsh1.getProduct().getID(), gsh2.getProduct().getID());
            else if (!gsh1.getSizeDefinition().equals(gsh2.getSizeDefinition()))
                return Long.compare(gsh1.getSizeDefinition().getID(), gsh2.getSizeDefinition().getID());
            else return ABSUtil.compareTimestamps(gsh1.getSalesdate(), gsh2.getSalesdate(), false);
        }
    }

    /**
     * Adds up delivered amounts for this product, size and finishing method per cost center and
     * returns that table; the two tables passed in are filled by price as a side effect. Returns
     * null when there are no delivery notes.
     */
    protected Hashtable getDeliveredAmtIncludingNoCharge(ProxyCallbackProgressListener proxyPL,
                                                         ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc,
                                                         ArrayList deliveryNotes, boolean checkDeliveryDate,
                                                         Hashtable allActiveRENTPricesPerDate,
                                                         Hashtable deliveredAmtIncludingNoChargePerPrice,
                                                         Hashtable deliveredAmtPerDelSchemePerPrice) {
        if (deliveryNotes == null) return null;
        Hashtable deliveredAmtIncludingNoChargeCC = new Hashtable();
        Iterator it = deliveryNotes.iterator();
        while (it.hasNext()) {
            PackingNote packingNote = (PackingNote) it.next();
            // Free-of-charge notes have their lines cleared, so they are not counted here or in
            // any later pass over the same notes.
            if (packingNote.getFreeOfChargeReason() != null) {
                packingNote.setAllPackingNoteLines(null);
                continue;
            } else if (checkDeliveryDate && !plpc.isActive(packingNote.getDeliveryDate()) || packingNote.getAllPackingNoteLines() == null)
                continue;
            // The rental price is looked up from the delivery date in the per-date price table, so
            // deliveries are grouped by the price valid at that time.
            Double price = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveRENTPricesPerDate);
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            Hashtable delivAmtPerDelScheme = (Hashtable) deliveredAmtPerDelSchemePerPrice.get(price);
            if (delivAmtPerDelScheme == null)
                delivAmtPerDelScheme = new Hashtable();
            while (itLines.hasNext()) {
                PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
                if (plpc.getProduct().getID() == pnLine.getProduct().getID() &&
                        (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID()
                                || plpc.getSizeDefinition().getCode().equals("*")) &&
                        plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) {
                    Integer amount = (Integer) deliveredAmtIncludingNoChargeCC.get(packingNote.getDistributionPoint().getCostCenter());
                    int delAmt = amount == null ? 0 : amount.intValue();
                    delAmt += pnLine.getDeliveredAmount();
                    // Counts per cost center of the note's distribution point; a missing entry
                    // starts at 0.
                    deliveredAmtIncludingNoChargeCC.put(packingNote.getDistributionPoint().getCostCenter(), delAmt);
                    Hashtable ht1 = (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(price);
                    if (ht1 == null)
                        ht1 = new Hashtable();
                    amount = (Integer) ht1.get(packingNote.getDistributionPoint().getCostCenter());
                    delAmt = amount == null ? 0 : amount.intValue();
                    delAmt += pnLine.getDeliveredAmount();
                    ht1.put(packingNote.getDistributionPoint().getCostCenter(), delAmt);
                    // Put back each time, because a newly created inner table is not yet stored in
                    // the outer table.
                    deliveredAmtIncludingNoChargePerPrice.put(price, ht1);

                    if (pnLine.getAllDeliverySchemes() != null)
                    {
                        Iterator itSchemes = pnLine.getAllDeliverySchemes().iterator();
                        while (itSchemes.hasNext()) {
                            PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) itSchemes.next();
                            if (delivAmtPerDelScheme.containsKey(pnlds.getDeliveryScheme())) {
                                Integer amount1 = (Integer) delivAmtPerDelScheme.get(pnlds.getDeliveryScheme());
                                delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), amount1.intValue() + pnlds.getDeliveredQty());
                            } else
                                delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
                        }
                    }
                }
            }
            // Stored even when no line matched, so every processed note's price gets an entry,
            // possibly an empty table.
            deliveredAmtPerDelSchemePerPrice.put(price, delivAmtPerDelScheme);
        }
        return deliveredAmtIncludingNoChargeCC;
    }
}
