package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Description: class to make an automatic delivery.
 *
 */
public class PackingNoteGenerator extends MethodObject {
    private Session session;
    private IPDCustomer pdCustomer;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDPlantProductSettings pdPlantProductSettings;
    private boolean hasFillPercentage;
    private boolean hasLINENDELIVERYSTABILIZER;
    private boolean hasBM2Excess;
    private boolean hasFixedDeliveryAdjustCirc;
    private boolean hasRelatedLoanBilling;
    /** shortage overdelivery */
    int shortageOverdelivery;
    /** special setting for company LLG */
    boolean forCompanyLLG;
    public static class HelperDay {
        public Date date;
        public int closeStatus;

        HelperDay(Date date, int closeStatus) {
            this.date = date;
            this.closeStatus = closeStatus;
        }
    }
    /** Calculate the standard amounts */
    private boolean calculateStdAmounts(Transaction trans, PackingNoteLine packNoteLine, StandardDeliveryLine stdDelHistory,
                                        Date deliveryDate, Department department, ArrayList helperDates, boolean includeHolidayUsageFactor,
                                        ProductListPerCustomer plpc)
            throws ServerArchipelException {

        if (stdDelHistory.getDeliveryScheme() == null) {
            // no delivery scheme: no standard amount
            packNoteLine.setStandardAmount(0);
            return true;
        }


        int dayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        // Standard quantity definition 1 uses only the delivery day's amount. Any other definition
        // adds up the amounts for every day in helperDates.
        if(department.getCustomer().getStandardQtyDefinition() == 1) {
            int stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), dayNo);
            if(includeHolidayUsageFactor) {
                // The percentage factors round up. For example, 7 with a holiday usage factor of
                // 50 gives 3.5, which becomes 4.
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint()
                        .getHolydayUsageFactor() / 100D);
            }

            if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) {
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * department.getOccupancy() / 100D);
            }

            // The fill percentage defaults to 100. A customer-specific value comes first, then the
            // plant product setting. If the plant lookup fails, the failure is only logged and the
            // default is kept.
            if(hasFillPercentage) {
                long fillPercentage = 100;

                if(plpc != null && plpc.getSpecificFillPercentage() != null) {
                    fillPercentage = plpc.getSpecificFillPercentage().intValue();
                } else {
                    PlantProductSettings pps = null;

                    if(plpc != null) {
                        try { 
                            pps = (PlantProductSettings) pdPlantProductSettings.
                                    getUnique(trans, session.getCurrentBusinessUnit().getPlant().getID(),
                                            plpc.getProduct().getID());
                        } catch(Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        }
                    }
                    
                    if (pps != null && pps.getFillPercentage() != null) {
                        fillPercentage = pps.getFillPercentage().intValue();
                    }
                }

                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * fillPercentage / 100D);
            }

            packNoteLine.setStandardAmount(stdDelAmount);
            return true;
        }

        int totalAmount = 0; 

        Iterator it = helperDates.iterator();
        while(it.hasNext()) {
            HelperDay hd = (HelperDay) it.next();

            int stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), ABSUtil
                    .getABSDayOfWeek(hd.date));

            // Close status 2 applies the holiday factor, and close status 1 forces zero. A
            // status-0 day equal to the delivery date gets the factor only when
            // includeHolidayUsageFactor is set.
            if(hd.closeStatus == 2) {
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint()
                        .getHolydayUsageFactor() / 100D);
            }
            
            if(hd.closeStatus == 1) {
                stdDelAmount = 0; // no standamount
            } 

            if(includeHolidayUsageFactor && ABSUtil.compareSQLDates(deliveryDate, hd.date) == 0 &&
                    hd.closeStatus == 0) {
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint()
                        .getHolydayUsageFactor() / 100D);
            }

            totalAmount += stdDelAmount;
        }

        // In the multi-day path, occupancy scales the summed total, not each day separately, and
        // no fill percentage is applied.
        if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated() != false) {
            totalAmount = (int) ABSUtil.roundUp((double) totalAmount * department.getOccupancy() / 100D);
        }
        packNoteLine.setStandardAmount(totalAmount);

        return true;
    }

    /**
     * This returns the first amount whose day number matches. It returns 0 when the list is empty,
     * null, or has no entry for that day.
     */
    private int getStdAmountPerDay(ArrayList amountsPerDay, int dayNo) {
        int stdDelAmount = 0;
        if(amountsPerDay == null || amountsPerDay.size() == 0) {
            return stdDelAmount;
        }

        Iterator it = amountsPerDay.iterator();
        while(it.hasNext()) {
            AmountPerDay amountPerDay = (AmountPerDay) it.next();
            if(amountPerDay.getDayNumber() == dayNo) {
                stdDelAmount = amountPerDay.getAmount();
                break;
            }
        }

        return stdDelAmount;
    }


    /**
     * This reports whether any entry exists for the day, even one with an amount of zero.
     */
    private boolean isSDLDelivered(ArrayList amountsPerDay, int dayNo) {
        if(amountsPerDay == null || amountsPerDay.size() == 0) {
            return false;
        }

        Iterator it = amountsPerDay.iterator();
        while(it.hasNext()) {
            AmountPerDay amountPerDay = (AmountPerDay) it.next();
            if(amountPerDay.getDayNumber() == dayNo) {
                return true;
            }
        }

        return false;
    }

    /** calculate Replacement Loss, Shortage, Rejected
     * 
     */
    private ArrayList calculateReplaceShortageRejectedAmount(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList toProcessDelVars,
                                                             boolean delAmountFixedDelAdjustCirc) {
        ArrayList processedDelVars = new ArrayList();
        
        if (toProcessDelVars == null || toProcessDelVars.size() == 0) {
            return processedDelVars;
        }

        Product product = packNoteLine.getProduct();
        SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
        FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
        int replaceAmount = 0; 
        int shortageAmount = 0; 
        int rejectedAmount = 0; 
        int replaceLossAmount = 0; 

        Iterator it = toProcessDelVars.iterator();
        while(it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();

            // only origin 7, origin 1 with subtype 2 or 3, and (when adjusting circulation) origin 5 without rent update
            if (!(delVar.getOrigin() == 7) && 
                   !(delVar.getOrigin() == 1 &&
                     (delVar.getSoilCountSubType() == 2 ||
                      delVar.getSoilCountSubType() == 3)) &&
                  (!delAmountFixedDelAdjustCirc || !(delVar.getOrigin() == 5
                        && !delVar.isUpdateRentQty()))) {
                continue;
            }

            // check product, sizedef, finishingmethod
            if(!delVar.getProduct().equals(product) || !delVar.getSizeDefinition().equals(sizeDefinition) || 
                    !delVar.getFinishingMethod().equals(finishingMethod)) {
                continue;
            }

            // Origin 7 with subtype 0 counts as a replacement. This test is separate from the
            // chain below, which handles subtype 6 and the other origins.
            if(delVar.getOrigin() == 7 && 
                    delVar.getSoilCountSubType() == 0) {
                replaceAmount = replaceAmount + delVar.getAmount();
            }

            // replacement loss
            if(delVar.getOrigin() == 7 && 
                    delVar.getSoilCountSubType() == 6) {
                replaceLossAmount = replaceLossAmount + delVar.getAmount();
            } else if (delVar.getOrigin() == 1 &&
                    delVar.getSoilCountSubType() == 2) {
                shortageAmount = shortageAmount + delVar.getAmount();
            } else if (delVar.getOrigin() == 1 &&
                    delVar.getSoilCountSubType() == 3) {
                rejectedAmount = rejectedAmount + delVar.getAmount();
            } else if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()) {
                // This adds to a field on the object, so it accumulates across every line handled
                // by this generator. It is not stored on the line.
                shortageOverdelivery += delVar.getAmount();
            }

            // Origin-7 variations with subtypes other than 0 and 6 are still removed and marked
            // processed here, even though they add to no quantity.
            it.remove();
            delVar.setPackingNote(packNote);
            delVar.setProcessed(true);
            processedDelVars.add(delVar);
        }

        packNoteLine.setReplacementQty(replaceAmount);
        packNoteLine.setReplacementLossQty(replaceLossAmount);
        packNoteLine.setNoChargePrevShortage(shortageAmount);
        packNoteLine.setNoChargePrevRejected(rejectedAmount);

        return processedDelVars;
    }

    /** calculate soil amount
     */
    private int calculateSoilAmount(ArrayList processedDelVars) {
        if (processedDelVars == null || processedDelVars.size() == 0) {
            return 0;
        }
        int soilAmount = 0;

        Iterator it = processedDelVars.iterator();
        while(it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();

            // Only origin 1 with subtype 0 or 1 counts as soil. The input is the list of
            // already-processed variations.
            if (delVar.getOrigin() == 1 && 
                    (delVar.getSoilCountSubType() == 1 || 
                            delVar.getSoilCountSubType() == 0)) {
                soilAmount = soilAmount + delVar.getAmount();
            }
        }

        return soilAmount;

    }

    /** calculate the amount of the variations whose reason code triggers a 'loan on correction'
     *
     */
    private int calculateAmountForLoanCorrection(ArrayList processedDelVars) {
        if (processedDelVars == null || processedDelVars.size() == 0) {
            return 0;
        }
        int soilAmount = 0;

        Iterator it = processedDelVars.iterator();
        while(it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();

            // Inventory trigger 11 marks a loan correction. Variations without a reason code are
            // ignored.
            if (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11) {
                soilAmount = soilAmount + delVar.getAmount();
            }
        }

        return soilAmount;

    }


    /** Deliver (delivered amount) 
     */
    private ArrayList calculateDeliveredAmount(Transaction trans, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList toProcessDelVars, 
            ProductListPerCustomer plpc)
            throws ServerArchipelException {
        ArrayList processedDelVars = new ArrayList();

        // data of packingNoteLine
        Product product = packNoteLine.getProduct();
        SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
        FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
        boolean delAmountFixedDelAdjustCirc = false;
        ProductListPerDistributionPoint plpd = null;

        // The per-distribution-point lookup is done only when this setting is enabled. Adjusting
        // circulation applies only when getAdjustCircInventory returns 1.
        if (hasFixedDeliveryAdjustCirc) {
            plpd = pdProductListPerDistributionPoint.getPLPD(trans, packNote.getDistributionPoint().getID(), product.getID(), 
                    sizeDefinition.getID(), finishingMethod.getID());
            if(plpd == null || plpd.getAdjustCircInventory() != 1) {
                delAmountFixedDelAdjustCirc = false;
            } else {
                delAmountFixedDelAdjustCirc = true; 
            }
        }

        if(toProcessDelVars != null && !toProcessDelVars.isEmpty()) {
            // Sorting groups the variations for the product run that follows. The comparator's
            // order depends on the LLG setting.
            Collections.sort(toProcessDelVars, new MyAmountDeliveryVariationsComparator(forCompanyLLG));
        }

        int varAmount = 0;
        int manualAmount = 0;
        ReasonCode reasonCode = null;
        String reference = null;
        int loanAmount = 0;
        boolean hasManualDV = false;

        // find first instance
        DeliveryVariations delVar = null;
        boolean found = false;
        Iterator it = null;

        // This search skips origin-7 variations, because those are replacements handled by
        // calculateReplaceShortageRejectedAmount. It stops at the first variation that matches the
        // line's product, size and finishing method. The iterator is left positioned just after
        // that variation.
        if (toProcessDelVars != null && toProcessDelVars.size() != 0) {
            it = toProcessDelVars.iterator();
            while (it.hasNext() && !found) {
                delVar = (DeliveryVariations) it.next();
                if(!(delVar.getOrigin() == 7)) {
                    found = delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sizeDefinition) && 
                        delVar.getFinishingMethod().equals(finishingMethod);
                }
            }
        }

        // If nothing matches, the standard amount is delivered unchanged and no variation is
        // consumed.
        if(!found) {
            // no variation, set delivered amount equal to standard amount
            packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount());
            return processedDelVars;
        }

        int stockCountQty = 0;
        int normStockLevel = 0;
        int prevDeliveredQty = 0;
        int prevStandardQty = 0;
        // fixed amount: dont process standardamount for following dv's
        boolean fixedAmount = delVar.isFixedAmount();
        // The first matching variation decides the fixed-amount mode for the whole line. The
        // standard amount is cleared so that it is not added to the delivered total.
        if(fixedAmount) {
            packNoteLine.setStandardAmount(0);
        }

        boolean toBeSold = false;
        if (delVar.getReasonCode() == null) {
            toBeSold = false;
        } else {
            toBeSold = (delVar.getReasonCode().getInventoryTrigger() == 9);
        }

        // remove from list of toProcess variatiosn
        it.remove();

        // for linen ordering method use  only
        int[] prevAmounts = new int[2];
        java.sql.Date prevLinenOrderingMethodDate = null;

        if (hasLINENDELIVERYSTABILIZER && packNote.getCustomer().getLinenOrderingMethod() == 1 &&
                !delVar.isFixedAmount() && delVar.getStockCountDate() != null) {
            // recalculate calculation over-/under delivery from previous stock-count
            prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(trans, packNote.getDistributionPoint().getID(), 
                    product.getID(), sizeDefinition.getID(), finishingMethod.getID(),
                    delVar.getStockCountDate());
            // A null result is replaced by zeros, so the branch that skips the correction is
            // taken.
            if(prevAmounts == null) {
                prevAmounts = new int[2];
            }

            prevLinenOrderingMethodDate = delVar.getStockCountDate();
            // A reason code is taken only from a variation that makes the running total negative.
            // The last such variation wins.
            if (delVar.getReasonCode() != null && delVar.getAmount() + varAmount < 0 && 
                    // negative delivered amount
                    delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }

            prevStandardQty = prevAmounts[0];
            prevDeliveredQty = prevAmounts[1];
            // If either previous quantity is zero, the amount is summed as usual and no
            // stock-count correction is made.
            if(prevStandardQty == 0 || prevDeliveredQty == 0) {
                // no restock uit recente stockcounting, gewoon optellen op
                varAmount += delVar.getAmount();
            } else {
                // recalculation restock op stockcount
                varAmount = varAmount + delVar.getAmount() +  prevStandardQty - prevDeliveredQty;
            }

            stockCountQty += delVar.getStockCountQty();
            normStockLevel = delVar.getNormStockLevel();
        } else {
            if (delVar.getReasonCode() != null && delVar.getAmount() + varAmount < 0 && 
                    // negative delivered amount
                    delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }
            // Without the stabilizer, the first variation's amount is assigned directly. It is the
            // first one read, so the running amount is still zero at this point.
            varAmount = delVar.getAmount();

            if (hasBM2Excess && delVar.getAmount() > 0) {
                if (plpc != null && plpc.getChargeExcess() != 0) {
                    boolean customerFreeOfCharge = pdCustomer.getCustomerReturnCleanPerPLPC(trans, plpc.getID());
                    if ((delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge()) ||
                            ((delVar.getOrigin() == 1)
                                    && (delVar.getSoilCountSubType() == 5)
                                    && customerFreeOfCharge)) {
                        packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
                    }
                }
            }

            if (delVar.getOrigin() == 1 &&
                    delVar.getSoilCountSubType() == 4) {
                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
            }

            if(delVar.getOrigin() == 3 && delVar.getAmount() > 0 &&
                    (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() != 11
                     || (delVar.getReasonCode() == null))
                    ) {
                manualAmount += delVar.getAmount();
                hasManualDV = true;
            }

            // The second test, "not trigger 11", already covers trigger 3. In effect, any origin-3
            // variation with a reason code other than trigger 11 adds to the extra delivery.
            if(delVar.getOrigin() == 3 && (delVar.getAmount() != 0)
                    && (delVar.getReasonCode() != null) &&
                    (delVar.getReasonCode().getInventoryTrigger() == 3
                     || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                loanAmount += delVar.getAmount();
                packNoteLine.setExtraDelivery(loanAmount);
            }
        }

        packNoteLine.setReasonCode(reasonCode);
        packNoteLine.setReference(reference);
        delVar.setPackingNote(packNote);
        delVar.setProcessed(true);
        processedDelVars.add(delVar);

        // add the following variations of the same product while the amount stays positive
        boolean finish = false;
        // The loop continues only while the running total stays above zero. With a standard amount
        // of 10 and variations of -6 and -5, the second variation brings the total to -1, and the
        // loop stops before a third variation is read. A fixed amount leaves the standard amount
        // out of the total.
        int amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
        // Iteration carries on from where the first-instance search stopped. The list was sorted
        // beforehand, so variations for the same product, size and finishing method are expected
        // to be next to each other. The first different one ends the run.
        while (it.hasNext() && !finish && amount > 0) {
            delVar = (DeliveryVariations) it.next();

            if(delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sizeDefinition) && 
                    delVar.getFinishingMethod().equals(finishingMethod)) {
                if (!(delVar.getOrigin() == 7)) {
                    // A fixed-amount variation that is neither origin 3 nor origin 6 is only
                    // marked processed and stored. Its amount is not added, and it is not returned
                    // in the processed list.
                    if (delVar.isFixedAmount() && 
                            !(delVar.getOrigin() == 3) &&
                            !(delVar.getOrigin() == 6)){
                        // mark variation as processed, but not process it now.
                        try {
                            delVar.setProcessed(true);
                            pdDeliveryVariations.store(trans, delVar);
                        } catch(ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                        }
                    } else {
                        delVar.setProcessed(true);
                        
                        if (hasLINENDELIVERYSTABILIZER && packNote.getCustomer().getLinenOrderingMethod() ==
                                1 && !delVar.isFixedAmount()
                                && delVar.getStockCountDate() != null) {
                            // recalculate calculation over-/under delivery from previous stock-count
                            
                            if (ABSUtil.compareSQLDates(prevLinenOrderingMethodDate, delVar.getStockCountDate()) != 0) {
                                prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(trans, packNote.getDistributionPoint().getID(), 
                                        product.getID(), sizeDefinition.getID(), finishingMethod.getID(),
                                        delVar.getStockCountDate());
                                if(prevAmounts == null) {
                                    prevAmounts = new int[2];
                                }

                                prevLinenOrderingMethodDate = delVar.getStockCountDate();
                            }


                            prevStandardQty = prevAmounts[0];
                            prevDeliveredQty = prevAmounts[1];

                            if(prevStandardQty == 0 || prevDeliveredQty == 0) {
                                if (delVar.getReasonCode() != null && 
                                        delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }

                                // no restock uit recente stockcounting, gewoon optellen op
                                varAmount += delVar.getAmount();
                            } else {
                                if (delVar.getReasonCode() != null && 
                                        delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }
                                // recalculation restock op stockcount
                                varAmount = varAmount + delVar.getAmount() + 
                                    prevStandardQty - prevDeliveredQty;
                            }

                            stockCountQty += delVar.getStockCountQty();
                            normStockLevel = delVar.getNormStockLevel();

                            delVar.setPackingNote(packNote);
                            processedDelVars.add(delVar);
                        } else {
                            int newVariationAmount = delVar.getAmount() + varAmount;
                            int calculatedDeliveredAmount = 0;

                            int deliveredAmount = fixedAmount ? newVariationAmount : 
                                newVariationAmount + packNoteLine.getStandardAmount();

                            // With related loan billing, the extra delivery is subtracted only
                            // while the delivered amount is below the standard amount plus the
                            // manual amount.
                            if(this.hasRelatedLoanBilling && manualAmount != 0 && deliveredAmount <
                                    packNoteLine.getStandardAmount() + manualAmount) {
                                calculatedDeliveredAmount = deliveredAmount - packNoteLine.getExtraDelivery();
                            }


                            // When fixed delivery adjusts circulation, a result below the standard
                            // amount also counts as a shortfall. In that case the variation's
                            // reason code is taken even though the total is not negative.
                            if (delAmountFixedDelAdjustCirc) { 
                                if(calculatedDeliveredAmount == 0) {
                                    calculatedDeliveredAmount = deliveredAmount - packNoteLine.getStandardAmount();
                                } else {
                                    calculatedDeliveredAmount = calculatedDeliveredAmount - packNoteLine.getStandardAmount();
                                }
                                // a delivered amount below the standard amount also takes the reason code
                                if (delVar.getReasonCode() != null && ((delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) || (calculatedDeliveredAmount < 0))) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }
                            } else {
                                if (delVar.getReasonCode() != null && 
                                        delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }
                            }
                            delVar.setPackingNote(packNote);
                            varAmount += delVar.getAmount();
                            processedDelVars.add(delVar);


                            if (hasBM2Excess && delVar.getAmount() > 0) {
                                if (plpc != null && plpc.getChargeExcess() != 0) {
                                    boolean customerFreeOfCharge = pdCustomer.getCustomerReturnCleanPerPLPC(trans, plpc.getID());
                                    if ((delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge()) ||
                                            ((delVar.getOrigin() == 1)
                                                    && (delVar.getSoilCountSubType() == 5)
                                                    && customerFreeOfCharge)) {
                                      
                                        packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty()
                                                + delVar.getAmount());
                                    }
                                }
                            }

                            if (delVar.getOrigin() == 1 &&
                                    delVar.getSoilCountSubType() == 4) {
                                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
                            }

                            if(delVar.getOrigin() == 3 && 
                                    delVar.getAmount() > 0 && (delVar.getReasonCode() != null && 
                                            delVar.getReasonCode().getInventoryTrigger() != 11
                                            || (delVar.getReasonCode() == null))) {
                                manualAmount += delVar.getAmount();
                                hasManualDV = true;
                            }

                            if(delVar.getOrigin() == 3 && 
                                    (delVar.getAmount() != 0)  && (delVar.getReasonCode() != null)
                                    && (delVar.getReasonCode().getInventoryTrigger() == 3
                                        || delVar.getReasonCode().getInventoryTrigger() != 11
                                        )) {
                               
                                loanAmount += delVar.getAmount();
                                packNoteLine.setExtraDelivery(loanAmount);
                            }
                        }       
                    }
                    packNoteLine.setReasonCode(reasonCode);
                    packNoteLine.setReference(reference);
                    
                    // remove from list of toProcess variations
                    it.remove();
                }
            } else {
                // other product reached: stop
                finish = true;
            }

            // The total is recomputed after every variation, and the loop condition reads this
            // value. The same value is written as the delivered amount at the end, so it can be
            // zero or negative.
            amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
        }

        // The manual amount is written only when at least one origin-3 manual variation was
        // counted.
        if(this.hasRelatedLoanBilling && hasManualDV) {
            packNoteLine.setManualAmount(manualAmount);
        }

        packNoteLine.setDeliveredAmount(amount);
        // The whole delivered amount counts as sold when the first variation's reason code has
        // inventory trigger 9, or when the product's merchandise type is 3.
        packNoteLine.setQtySold(toBeSold || packNoteLine.getProduct().getTypeOfMerchandise() == 3 ? packNoteLine.getDeliveredAmount() : 0);
        packNoteLine.setStockCountQty(stockCountQty);
        packNoteLine.setNormStockLevel(normStockLevel);
        packNoteLine.setPrevDeliveredQty(prevDeliveredQty);
        packNoteLine.setPrevStandardQty(prevStandardQty);
        // case BM2 without charge excess: the whole delivered amount counts as delivered excluding excess
        if(hasBM2Excess && plpc != null && plpc.getChargeExcess() == 0 ) {
            packNoteLine.setDeliveredExclExcessQty(amount);
        }

        return processedDelVars;
    }

}
