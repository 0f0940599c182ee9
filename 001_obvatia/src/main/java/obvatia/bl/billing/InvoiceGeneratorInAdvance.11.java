package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

    protected void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList allDatesInInvoicePeriod, Date startDate, Date endDate, ArrayList allDipForCustAndPLPC, boolean correction, Hashtable allCCHIDperDipHT, Hashtable allInvoiceCorrectionTypesCodePerID, boolean inAdvance, int origin, boolean corectionsOnly, boolean isGAPCorrectionDate, Date standardStartDate) throws ServerArchipelException {
        int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
        ArrayList actualPrice = new ArrayList();
        ArrayList actualDiscount = new ArrayList();
        ArrayList calcPrice = new ArrayList();
        Double price = -999D, discount = 0D;
        int i;
        Date changingDateForPriceLists, changingDateForDiscountLists, changingDateForDiscount, changingDateForPrice;
        ArrayList discountLists;
        ArrayList priceLists;
        // Day count includes both ends: a period from the 1st to the 10th gives 9 days in between
        // plus 1, so 10 daily slots. Every per-day list built below must have exactly this many
        // entries.
        int noOfDaysInBetween = ABSUtil.getNoDaysInBetween(endDate, startDate) + 1;
        ArrayList changingDaysForPriceLists = new ArrayList();
        changingDaysForPriceLists.addAll(pdPrices.getAllChangingDaysForPriceLists(trans, plpc.getCustomer(), startDate, endDate, true));
        // The end date is appended as a final change point so that the price lists active at the
        // end of the period are also read, even when nothing changes inside it.
        changingDaysForPriceLists.add(endDate);
        ArrayList allRentPrices = new ArrayList();
        if (changingDaysForPriceLists != null && changingDaysForPriceLists.size() > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "PriceLists load in days: ");
            for (i = 0; i < changingDaysForPriceLists.size(); i++) {
                // Each change date is moved back one day so the query returns the lists still in
                // force just before the change. The last entry (the appended end date) is queried
                // on the date itself.
                changingDateForPriceLists = ABSUtil.getDatePlusDays((java.sql.Date) changingDaysForPriceLists.get(i), -1);
                //to take for last price on last changing date

                if (i == changingDaysForPriceLists.size() - 1) {
                    changingDateForPriceLists = (Date) changingDaysForPriceLists.get(i);
                }

                showDebugMessage(proxyPL, logProcessing, 3, changingDateForPriceLists.toString());
                // The final true flag selects price lists. The discount pass below uses the same
                // calls with false.
                priceLists = pdPrices.getAllActivePriceLists(trans, plpc.getCustomer(), 2, changingDateForPriceLists, true);
                ArrayList rentPrices = pdPrices.findInvFreqRelatedPrice(trans, priceLists, plpc, changingDateForPriceLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction, true, correction, inAdvance, startDate);
                if (rentPrices != null && rentPrices.size() > 0) {
                    allRentPrices.addAll(rentPrices);
                }
            }

            // Keyed by the start date as a string. The day loop below looks it up with the same
            // toString form, so both sides must keep that format.
            Hashtable allPricesPerDateHT = new Hashtable();
            if (allRentPrices.size() > 0) {
                for (Iterator it = allRentPrices.iterator(); it.hasNext();) {
                    price = -999D;
                    GenericRentPrice genericPrice = (GenericRentPrice) it.next();
                    if (genericPrice != null) {
                        price = genericPrice.getPrice();
                        // Prices that began before the period are moved to the first day of the
                        // period, so they fill the period from its first slot. This changes the
                        // returned price objects themselves.
                        if (ABSUtil.compareSQLDates(genericPrice.getStartDate(), startDate) < 0) {
                            genericPrice.setStartDate(startDate);
                        }
                        // On a normal run, the first price found for a start date wins and later
                        // ones for the same date are skipped. On a correction run, later entries
                        // overwrite earlier ones.
                        if (!correction && allPricesPerDateHT.containsKey(genericPrice.getStartDate().toString())) {
                            continue;
                        }
                        allPricesPerDateHT.put(genericPrice.getStartDate().toString(), price);
                    }
                }
            } else {
                price = -999D;
            }
            // -999 marks "no price". It stays in every slot only when no rent price was found at
            // all. Otherwise slots default to 0 until the first dated price appears.
            double calcprice = -999D;
            if (allRentPrices.size() > 0) {
                price = 0D;
                calcprice = 0D;
            }
            String msg;
            StringBuilder builder = new StringBuilder();
            msg = "Price change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            // A price found on a day carries forward to every later day until another dated price
            // replaces it. A single price starting on day 1 therefore fills all slots.
            for (i = 0; i < noOfDaysInBetween; i++) {
                changingDateForPrice = ABSUtil.getDatePlusDays(startDate, i);
                if (allPricesPerDateHT.containsKey(changingDateForPrice.toString())) {
                    price = (Double) allPricesPerDateHT.get(changingDateForPrice.toString());
                    //calculate the frequency sale price
                    calcprice = invoiceHeader.getInvoiceFrequency().calculatePrice(price);
                    calcprice = ABSUtil.round(calcprice, decimals);
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForPrice.toString() + ", price = " + price + ", calcPrice = " + calcprice + ";"});
                }
                actualPrice.add(price);
                calcPrice.add(calcprice);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            // Only reached if the change-date list is empty. Every day then gets the initial -999
            // for both the actual and the calculated price.
            for (i = 0; i < noOfDaysInBetween; i++) {
                actualPrice.add(price);
                calcPrice.add(price);
            }
        }

        //Actual Discount 
        ArrayList changingDaysForDiscountLists = pdPrices.getAllChangingDaysForPriceLists(trans, plpc.getCustomer(), startDate, endDate, false);
        // The same change-date approach as for prices, applied to discount lists. The end date is
        // appended for the same reason.
        changingDaysForDiscountLists.add(endDate);
        ArrayList allRentDiscounts = new ArrayList();
        if (changingDaysForDiscountLists != null && changingDaysForDiscountLists.size() > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "DiscountLists change in days: ");
            for (i = 0; i < changingDaysForDiscountLists.size(); i++) {
                changingDateForDiscountLists = ABSUtil.getDatePlusDays((java.sql.Date) changingDaysForDiscountLists.get(i), -1);
                if (i == changingDaysForDiscountLists.size() - 1) {
                    changingDateForDiscountLists = (Date) changingDaysForDiscountLists.get(i);
                }
                showDebugMessage(proxyPL, logProcessing, 3, changingDateForDiscountLists.toString());
                discountLists = pdPrices.getAllActivePriceLists(trans, plpc.getCustomer(), 2, changingDateForDiscountLists, false);
                // Unlike the price pass, the first-period flag is only true for the first change
                // date of a normal run.
                ArrayList rentDiscounts = pdPrices.findInvFreqRelatedPrice(trans, discountLists, plpc, changingDateForDiscountLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction && i == 0, false, correction, inAdvance, startDate);
                if (rentDiscounts != null && rentDiscounts.size() > 0) {
                    allRentDiscounts.addAll(rentDiscounts);
                }
            }

            Hashtable allDiscountsPerDateHT = new Hashtable();
            if (allRentDiscounts != null && allRentDiscounts.size() > 0) {
                for (Iterator it = allRentDiscounts.iterator(); it.hasNext();) {
                    discount = 0D;
                    GenericDiscount genericDiscount = (GenericDiscount) it.next();
                    if (genericDiscount != null) {
                        discount = genericDiscount.getDiscount();
                        if (ABSUtil.compareSQLDates(genericDiscount.getStartDate(), startDate) < 0) {
                            genericDiscount.setStartDate(startDate);
                        }
                        // There is no duplicate check here, so for discounts the last entry for a
                        // start date always wins, in both normal and correction runs.
                        allDiscountsPerDateHT.put(genericDiscount.getStartDate().toString(), discount);
                    }
                }
            }
            // Discounts start at 0 and carry forward day by day, in the same way as prices.
            discount = 0D;
            String msg;
            StringBuilder builder = new StringBuilder();
            msg = "Discount change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            for (i = 0; i < noOfDaysInBetween; i++) {
                changingDateForDiscount = ABSUtil.getDatePlusDays(startDate, i);
                if (allDiscountsPerDateHT.containsKey(changingDateForDiscount.toString())) {
                    discount = (Double) allDiscountsPerDateHT.get(changingDateForDiscount.toString());
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForDiscount.toString() + ", discount = " + discount + ";"});
                }
                actualDiscount.add(discount);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            for (i = 0; i < noOfDaysInBetween; i++) {
                actualDiscount.add(discount);
            }
        }

        ArrayList allInvoiceLineDetails = new ArrayList();
        CostCenterHistInvData costcenterhistinvdata;
        ArrayList allCostCenterHistInvData = new ArrayList();
        DistributionPoint distributionPoint;

        Iterator itDipForCustAndPLPC = allDipForCustAndPLPC.iterator();
        CostCenterHistInvData oldCCHID;
        InvoiceHeader correctedIH = null;
        while (itDipForCustAndPLPC.hasNext()) {
            ArrayList rentStop;
            ArrayList actualQuantity = new ArrayList();
            ArrayList actualSampleQuantity = new ArrayList();
            rentStop = new ArrayList();
            distributionPoint = (DistributionPoint) itDipForCustAndPLPC.next();
            ArrayList allDatesForTemporaryStop = new ArrayList();
            ArrayList allDatesTemporaryDeliveryStops = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            ArrayList allDatesTemporaryRentStops = pdTemporaryRentStop.allDatesFortemporaryRentStopForRent(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            allDatesForTemporaryStop.addAll(allDatesTemporaryDeliveryStops);
            allDatesForTemporaryStop.addAll(allDatesTemporaryRentStops);
            // Delivery stops and rent stops are merged, sorted and de-duplicated. A day counts as
            // stopped if either kind covers it.
            Collections.sort(allDatesForTemporaryStop);
            if (allDatesForTemporaryStop.size() > 0) {
                showDebugMessage(proxyPL, logProcessing, 3, "TemporaryStop in period : " + startDate + " - " + endDate + " , distribution  = " + distributionPoint.getID());
            }
            allDatesForTemporaryStop = ABSUtil.removeDuplicates(allDatesForTemporaryStop);
            for (i = 0; i < noOfDaysInBetween; i++) {
                // rentStop holds 1 for a stopped day and 0 otherwise, one entry per day.
                // Membership is tested against the date's string form, so the stop lists must hold
                // dates in that same format.
                rentStop.add(allDatesForTemporaryStop.contains(ABSUtil.getDatePlusDays(startDate, i).toString()) ? 1 : 0);
            }
            costcenterhistinvdata = new CostCenterHistInvData();
            costcenterhistinvdata.setInvoiceHeader(invoiceHeader);
            costcenterhistinvdata.setDistributionPoint(distributionPoint);
            costcenterhistinvdata.setProduct(plpc.getProduct());
            costcenterhistinvdata.setSizedefinition(plpc.getSizeDefinition());
            costcenterhistinvdata.setFinishingMethod(plpc.getFinishingMethod());
            costcenterhistinvdata.setDeliveryScheme(null);
            costcenterhistinvdata.setCostCenter(distributionPoint.getCostCenter());
            costcenterhistinvdata.setStartdate(startDate);
            costcenterhistinvdata.setDaysInPeriod(noOfDaysInBetween);
            actualQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, false, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualquantity(actualQuantity);
            actualSampleQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, true, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualsampleqty(actualSampleQuantity);
            // The price, discount and calculated-price lists are the same objects for every
            // distribution point in the loop.
            costcenterhistinvdata.setCc_actualprice(actualPrice);
            costcenterhistinvdata.setCc_actualdiscount(actualDiscount);
            costcenterhistinvdata.setCc_rentstop(rentStop);
            costcenterhistinvdata.setCc_calcprice(calcPrice);
            costcenterhistinvdata.setOrigin(origin);
            // The new entry is appended to whatever the header already holds, so entries from
            // earlier calls are kept.
            if (invoiceHeader.getAllCostCenterHistInvData() != null) {
                allCostCenterHistInvData = invoiceHeader.getAllCostCenterHistInvData();
            }
            allCostCenterHistInvData.add(costcenterhistinvdata);
            invoiceHeader.setAllCostCenterHistInvData(allCostCenterHistInvData);
//***************************** Correction *********************************************
            if (correction && allCCHIDperDipHT != null) {
                // Old per-day data is looked up by the distribution point object itself, so the
                // table must be keyed by the same instances.
                oldCCHID = (CostCenterHistInvData) allCCHIDperDipHT.get(distributionPoint);
                if (oldCCHID != null) {
                    ArrayList oldActualPrice = oldCCHID.getCc_actualprice();
                    ArrayList oldActualDiscount = oldCCHID.getCc_actualdiscount();
                    ArrayList oldActualQuantity = oldCCHID.getCc_actualquantity();
                    ArrayList oldActualSampleQuantity = oldCCHID.getCc_actualsampleqty();
                    ArrayList oldRentStop = oldCCHID.getCc_rentstop();
                    ArrayList oldCalcPrice = oldCCHID.getCc_calcprice();
                    correctedIH = oldCCHID.getInvoiceHeader();
                    // Only for these frequency combinations, and for old data with origin 2, the
                    // old daily lists are cut so that they begin at the new start date.
                    if ((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110 
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)) && oldCCHID.getOrigin() == 2) {
                        // Days from the old start date up to the new start date. For example, old
                        // data starting 5 days earlier drops its first 5 slots.
                        int noDaysBeforeCutOffDate = ABSUtil.getNoDaysInBetween(oldCCHID.getStartdate(), startDate);
                        //do not take the days before the cutoff date
                        oldActualPrice = ABSUtil.getRangeFromArrayList(oldActualPrice, noDaysBeforeCutOffDate, oldActualPrice.size(), new ArrayList());
                        oldActualDiscount = ABSUtil.getRangeFromArrayList(oldActualDiscount, noDaysBeforeCutOffDate, oldActualDiscount.size(), new ArrayList());
                        oldActualQuantity = ABSUtil.getRangeFromArrayList(oldActualQuantity, noDaysBeforeCutOffDate, oldActualQuantity.size(), new ArrayList());
                        oldActualSampleQuantity = ABSUtil.getRangeFromArrayList(oldActualSampleQuantity, noDaysBeforeCutOffDate, oldActualSampleQuantity.size(), new ArrayList());
                        oldRentStop = ABSUtil.getRangeFromArrayList(oldRentStop, noDaysBeforeCutOffDate, oldRentStop.size(), new ArrayList());
                        oldCalcPrice = ABSUtil.getRangeFromArrayList(oldCalcPrice, noDaysBeforeCutOffDate, oldCalcPrice.size(), new ArrayList());
                    }
                    // For old data with origin 3 that covers fewer days than the new period, the
                    // new lists are cut to match instead. The day count is also reduced to the old
                    // list size.
                    if ((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110 
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)) && oldCCHID.getOrigin() == 3 && noOfDaysInBetween > oldActualPrice.size()) {
                        // These reassignments of the shared lists and of noOfDaysInBetween remain
                        // in effect for the following distribution points.
                        int noOfDaysInCCHID = ABSUtil.getNoDaysInBetween(startDate, oldCCHID.getStartdate());
                        //DO not take the days after last invoice date
                        noOfDaysInBetween = oldActualPrice.size();
                        actualPrice = ABSUtil.getRangeFromArrayList(actualPrice, noOfDaysInCCHID, actualPrice.size(), new ArrayList());
                        actualDiscount = ABSUtil.getRangeFromArrayList(actualDiscount, noOfDaysInCCHID, actualDiscount.size(), new ArrayList());
                        actualQuantity = ABSUtil.getRangeFromArrayList(actualQuantity, noOfDaysInCCHID, actualQuantity.size(), new ArrayList());
                        actualSampleQuantity = ABSUtil.getRangeFromArrayList(actualSampleQuantity, noOfDaysInCCHID, actualSampleQuantity.size(), new ArrayList());
                        rentStop = ABSUtil.getRangeFromArrayList(rentStop, noOfDaysInCCHID, rentStop.size(), new ArrayList());
                        calcPrice = ABSUtil.getRangeFromArrayList(calcPrice, noOfDaysInCCHID, calcPrice.size(), new ArrayList());
                    }
                    int actualQuantityIntValue = 0;
                    if (actualQuantity != null && !actualQuantity.isEmpty()) {
                        // Quantities are summed through their string form, so each element must
                        // print as an integer.
                        actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                    }

                    // A zero total quantity leaves the whole method at this point. Any remaining
                    // distribution points are not processed and createInvoiceLines is not called.
                    if (actualQuantityIntValue == 0) {
                        return;
                    }
                    //CHECK for changes between new calculated CCHID and old
                    //check for quantity change
                    if (!oldActualQuantity.equals(actualQuantity)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Quantity change");
                        ArrayList qtyDifference = new ArrayList();
                        int qtyDiff = 0;
                        for (i = 0; i < noOfDaysInBetween; i++) {
                            // A day stopped in both the old and the new data contributes no
                            // quantity difference, whatever the quantities say. Otherwise the
                            // difference is new minus old, for example 7 - 5 gives 2.
                            if (ABSUtil.toInt(oldRentStop.get(i), 0) == ABSUtil.toInt(rentStop.get(i), 0) && ABSUtil.toInt(oldRentStop.get(i), 0) == 1) {
                                qtyDiff = 0;
                            } else {
                                qtyDiff = (Integer) actualQuantity.get(i) - (Integer) oldActualQuantity.get(i);
                            }
                            qtyDifference.add(qtyDiff);
                        }
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, qtyDifference, calcPrice, oldRentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity, standardStartDate));
                    }
                    //check for price change
                    if (!oldActualPrice.equals(actualPrice)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Price change");
                        // A price correction pairs the old prices with the new discount and new
                        // quantity, so only the price effect is measured.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 104, allInvoiceCorrectionTypesCodePerID, oldActualPrice, actualDiscount, oldCalcPrice, oldRentStop, actualQuantity, standardStartDate));
                    }
                    //check for discount change
                    if (!oldActualDiscount.equals(actualDiscount)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Discount change");
                        // A discount correction pairs the new prices with the old discount, so
                        // only the discount effect is measured.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 106, allInvoiceCorrectionTypesCodePerID, actualPrice, oldActualDiscount, calcPrice, oldRentStop, actualQuantity, standardStartDate));
                    }
                    //check for rentStop change
                    if (!oldRentStop.equals(rentStop)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "RentStop change");
                        // A rent-stop change produces two detail sets, one for each of the two
                        // correction codes, both built from the new stop list.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 110, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity, standardStartDate));
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 109, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity, standardStartDate));
                    }
                } else {
                    // With no old data for this distribution point, the full new data is invoiced
                    // as a correction, with old and new sides identical.
                    showDebugMessage(proxyPL, logProcessing, 3, "PLPC not invoiced at all on previous invoice");
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, actualPrice, actualDiscount, calcPrice, rentStop, actualQuantity, standardStartDate));
                }

            } else {//else of correction
                int actualQuantityIntValue = 0;
                if (actualQuantity != null && !actualQuantity.isEmpty()) {
                    actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    // Regular quantities produce detail lines of kind 0 and again of kind 1.
                    // Samples use kind 2. Nothing is added when the total quantity is zero.
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null, standardStartDate));
                }
                // Sample lines are added only if at least one day has a non-zero sample quantity.
                // Each element is cast to Integer here.
                if (actualSampleQuantity != null) {
                    //check if exists at least one sample quantity with a non-zero value
                    boolean hasSamples = false;
                    for (Iterator it = actualSampleQuantity.iterator(); it.hasNext();) {
                        if (((Integer) it.next()).intValue() != 0) {
                            hasSamples = true;
                            break;
                        }
                    }
                    if (hasSamples) {
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualSampleQuantity, calcPrice, rentStop, 2, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null, standardStartDate));
                    }
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 1, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null, standardStartDate));
                }
            }
            
        }//end loop dips
        // The final flag is true only for origin 0 or 1. correctedIH is the header of the last old
        // data found, or null when no correction data was used.
        createInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, allInvoiceLineDetails, correctedIH, origin == 1 || origin == 0);
    }
}
