package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to process the delivery note
 * 
 */
public class DeliveryNoteProcessing extends MethodObject{

    private HelperService helperService;
    private String dialogCode;

    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCleanCountDelivery pdCleanCountDelivery;
    private IPDReasonCode pdReasonCode;

    private ABSResourceBundle res;

    private boolean hasInternalCalc;
    private boolean showAllInOutscanSortBatch;
    int origin = 2;
    private PackingNote lastPN = null;

    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq, long fmID, long sizeID,
                                                  int counter, int counterWash, int counterWashCog, int counterCog, int counterNoDelivery,
                                                  BatchJobContent bjc, ArrayList sCounts, ArrayList cCounts, ArrayList createDV,
                                                  boolean createForWO, boolean showallOutscanSort, long processingBusinessUnitID, long internalBusinessUnitId,
                                                  long processingPlantDepartmentID, long internalPlantDepartmentId, long uniqueItemLinkID, int counterFreeCleanChange,
                                                  int chargeReturnFromCirc, long cleanroomBatchID, int counterNoDeliveryCOG, int chargeReturnFromCircCOG, boolean isCustomerOwnedGood) throws ServerArchipelException {
        // The note is remembered even if building the line fails further on.
        lastPN = pn;
        boolean addAll = true;
        try {
            int weekno = ABSUtil.getWeekNumber(pn.getDeliveryDate());
            addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prodID, sizeID, fmID, weekno);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_checking_active"));
            // If the active season check fails, addAll stays true, so no active season no-charge
            // quantity is added below.
            addAll = true;
        }
        boolean addCog = false;
        try {
            addCog = pdProductListPerCustomer.isProductChargeWashForCog(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prodID, sizeID, fmID);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        addCog = addCog || isCustomerOwnedGood; // If flag Owned item is present

        if (!addCog) {
            // Zeroing the COG washings moves them into the non-COG no-charge bucket on the next
            // lines. Without this they would be booked as COG.
            counterWashCog = 0; //Cog is not chargeable
        }


        PackingNoteLine pnl = new PackingNoteLine();
        pnl.setDbFlag('I');
        if (!createForWO) {
            if (pn.getID() > 0) {
                try {
                    long id = pdPackingNoteLine.getPackingNoteLine(trans, pn.getID(), prodID, sizeID, fmID);
                    if (id > 0) {
                        pnl.setID(id);
                        pdPackingNoteLine.loadInfo(trans, pnl);
                        pnl.setDbFlag('U');
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                }
            }
        }
        pnl.setPackingNote(pn);
        try {
            Product prod = new Product(prodID);
            prod.setCode((String) helperService.getObjectByCode(trans, "product", "code", 1, new String[]{"product_id"}, new Object[]{prodID}));
            pnl.setProduct(prod);
            SizeDefinition size = new SizeDefinition(sizeID);
            size.setCode((String) helperService.getObjectByCode(trans, "sizedefinition", "code", 1, new String[]{"sizedefinition_id"}, new Object[]{sizeID}));
            pnl.setSizeDefinition(size);
            FinishingMethod finMet = new FinishingMethod(fmID);
            finMet.setCode((String) helperService.getObjectByCode(trans, "finishingmethod", "code", 1, new String[]{"finishingmethod_id"}, new Object[]{fmID}));
            pnl.setFinishingMethod(finMet);
            if (uniqueItemLinkID > 0) {
                BigDecimal substituteProduct = (BigDecimal) helperService.getObjectByCode(trans, "uniqueitem", "substituteforproduct_id", 1, new String[]{"uniqueitem_id"}, new Object[]{uniqueItemLinkID});
                pnl.setSubstituteProductID(substituteProduct != null ? substituteProduct.longValue() : -1);
                BigDecimal substituteSize = (BigDecimal) helperService.getObjectByCode(trans, "uniqueitem", "substituteforsizedefinition_id", 1, new String[]{"uniqueitem_id"}, new Object[]{uniqueItemLinkID});
                pnl.setSubstituteSizeID(substituteSize != null ? substituteSize.longValue() : -1);
            }
        } catch (ExhaustedResultSetException ex) {} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // The packing sequence is kept on an existing line and set only when inserting.
        if (pnl.getDbFlag() == 'I') {
            pnl.setPackingSequence(packSeq);
        }
        // For an existing line loaded from the database ('U'), these counters add to the stored
        // values. For a new line ('I') they start from the line's initial values.
        pnl.setDeliveredAmount(pnl.getDeliveredAmount() + counter);
        pnl.setNoDeliveryAmount(counterNoDelivery);
        pnl.setNoDeliveryAmountCOG(counterNoDeliveryCOG);
        pnl.setChargeReturnFromCirc(chargeReturnFromCirc);
        pnl.setChargeReturnFromCircCOG(chargeReturnFromCircCOG);
        // The origin is set only on insert, so an existing line keeps its stored origin.
        if (pnl.getDbFlag() == 'I') {
            pnl.setOrigin(origin);
        }
        /*
        noChargesThisWeek=multiple waschen +multiple cognilin -
                aktive saison met charge -
                first issue charge -
                dit cycle charge
        */

        pnl.setNoChargeFirstIssue(pnl.getNoChargeFirstIssue() + counterWash - counterWashCog); //noChargesThisWeek
        pnl.setNoChargeFirstIssueCog(pnl.getNoChargeFirstIssueCog() + counterWashCog);
        if (addAll == false) {
            // This applies only when the product is not in an active season with charged washings.
            // Every delivered item except first issuance counts as no charge. For example, counter
            // 10 and counterWash 4 adds 6.
            pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + counter - counterWash); //aktive saison charge for all textiles but "first issuance"
        }
        if (addCog) {
            pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + counterCog);
        }
        ArrayList soilCounts = null;
        // The dialog code has to match this exact string to count as a call from the scans and
        // counts dialog.
        boolean calledFromScansAndCountsDialog = "ComplenenessCheckScansAndCounts".equals(dialogCode);
        if (bjc != null) {
            soilCounts = pdDeliveryVariations.getDeliveryVariationsAmount(trans, pn.getDistributionPoint().getID(), pn.getDeliveryDate(), true, processingBusinessUnitID, internalBusinessUnitId, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentId, calledFromScansAndCountsDialog, showAllInOutscanSortBatch, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), cleanroomBatchID);
            if (soilCounts != null && soilCounts.size() > 0) {
                Iterator it = soilCounts.iterator();
                while (it.hasNext()) {
                    DeliveryVariations dv = (DeliveryVariations) it.next();
                    pnl.setVariationAmount(pnl.getVariationAmount() + dv.getAmount());
                    // The conditional binds looser than the addition, so this adds the variation
                    // to the amount to be delivered and clamps the result at zero. For example, 3
                    // to be delivered and a variation of -5 gives 0, not -2.
                    pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() + dv.getAmount() > 0 ? pnl.getToBeDeliveredAmount() + dv.getAmount() : 0);
                    dv.setPackingNote(pn);
                    sCounts.add(dv);
                }
            }
            
            ArrayList cleanCounts = pdCleanCountDelivery.getAmountForCleanCount(trans, pn.getDistributionPoint().getID(),
                                    pn.getDeliveryDate(), calledFromScansAndCountsDialog, hasInternalCalc,
                                    processingBusinessUnitID, internalBusinessUnitId, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                                    pnl.getFinishingMethod().getID(), cleanroomBatchID);
            if (cleanCounts != null && cleanCounts.size() > 0) {
                Iterator it = cleanCounts.iterator();
                while (it.hasNext()) {
                    CleanCountDelivery ccd = (CleanCountDelivery) it.next();
                    // The delivered amount counts both normal and COG clean-count quantities. The
                    // COG quantity always adds to the COG quantity. The normal quantity also adds
                    // there when COG is chargeable.
                    pnl.setDeliveredAmount(pnl.getDeliveredAmount() + ccd.getQuantity() + ccd.getQuantityCOG());
                    pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + ccd.getQuantityCOG());
                    if (addCog) {
                        pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + ccd.getQuantity());
                    }
                    ccd.setPackingNote(pn);
                    cCounts.add(ccd);
                }
            }
            ArrayList notSoilCounts = pdDeliveryVariations.getDeliveryVariationsAmount(trans, pn.getDistributionPoint().getID(), pn.getDeliveryDate(), false, processingBusinessUnitID, internalBusinessUnitId, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentId, calledFromScansAndCountsDialog, showAllInOutscanSortBatch, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), cleanroomBatchID);
            DeliveryVariations dv;
            int i;
            int notSoilAmount = 0;
            int replacementAmount = 0;
            int loanAmount = 0;
            DeliveryVariations loanVar = null;
            if (notSoilCounts != null && notSoilCounts.size() > 0) {
                for (i = 0; i < notSoilCounts.size(); i++) {
                    dv = (DeliveryVariations) notSoilCounts.get(i);
                    // Origin 7 variations count as replacement quantity and are kept out of
                    // notSoilAmount.
                    if (dv.getOrigin() == 7) {
                        replacementAmount += dv.getAmount();
                    } else {
                        notSoilAmount += dv.getAmount();
                    }
                    dv.setPackingNote(pn);
                    if (dv.getAdjustmentReason() != null) {
                        ReasonCode rc = dv.getAdjustmentReason();
                        pdReasonCode.loadInfo(trans, rc);
                        // loan reason on a sort-out variation
                        if (rc.getInventoryTrigger() == 3
                                && dv.getOrigin() == 3) {
                            loanAmount += dv.getAmount();
                            loanVar = new DeliveryVariations(dv.getID());
                            loanVar.setPackingNote(pn);
                        } // if
                    }
                }
                // This path applies only when outscan sort is not shown. Here the amount to be
                // delivered is soil plus non-soil, with no standard amount.
                if (!showallOutscanSort) { // this will overwrite toBeDelivered
                    sCounts.addAll(notSoilCounts);
                    int totalCount = pnl.getDeliveredAmount();
                    int soilCount = pnl.getVariationAmount();
                    int toBeDel = soilCount + notSoilAmount;
                    pnl.setToBeDeliveredAmount(toBeDel);
                    pnl.setVariationAmount(soilCount + notSoilAmount);
                    pnl.setReplacementQty(replacementAmount);
                    if (totalCount < toBeDel) {  //create a variation for the missing amount
                        // For example, 12 to be delivered and 9 counted gives a variation of 3.
                        int newDvLineAmount = toBeDel - totalCount;
                        if (newDvLineAmount > 0) { // never create a 0 variation
                            // The first non-soil variation is loaded as a template. Clearing the
                            // packing note and the ID makes it go in as a new origin 5 row for the
                            // delivery date.
                            DeliveryVariations newLine = new DeliveryVariations(((DeliveryVariations) notSoilCounts.get(0)).getID());
                            pdDeliveryVariations.loadInfo(trans, newLine);
                            newLine.setAmount(newDvLineAmount);
                            newLine.setPackingNote(null);
                            newLine.setID(0);
                            newLine.setOrigin(5);
                            newLine.setDeliveryDate(pn.getDeliveryDate());
                            createDV.add(newLine);
                        } // if newDvLineAmount
                    } // toBeDel
                } //showallOutscanSort
            } // if not soil count

            if (showallOutscanSort) {
                //now we take the final pnl and compare to standard
                int standardAmount = pdStandardDelivery.getAmountStandardDelivery(trans, pn.getDistributionPoint().getID(), pn.getDeliveryDate(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
                // The block above did not run in this mode, so the variation amount still holds
                // only the soil variations summed earlier.
                int soilCount = pnl.getVariationAmount(); //only soil at this point
                int totalCount = pnl.getDeliveredAmount(); //final count
                int toBeDel = standardAmount + soilCount + notSoilAmount;
                pnl.setToBeDeliveredAmount(toBeDel); //final amount to be delivered
                pnl.setVariationAmount(soilCount + notSoilAmount);
                pnl.setStandardAmount(standardAmount);
                // When the standard amount covers the whole count, the soil variations are dropped
                // from the note and one origin 5 line for the difference is created. For example,
                // standard 20 and count 15 gives 5.
                if (standardAmount >= totalCount) {
                    //remove the soil variations from the packingnote
                    sCounts.removeAll(soilCounts);
                    if (loanAmount > 0) {
                        sCounts.add(loanVar);
                    }
                    //create a variation for standard - total count
                    DeliveryVariations newLine = new DeliveryVariations();
                    newLine.setAmount(standardAmount - totalCount);
                    newLine.setProduct(new Product(pnl.getProduct().getID()));
                    newLine.setDistributionPoint(new DistributionPoint(pn.getDistributionPoint().getID()));
                    newLine.setSizeDefinition(new SizeDefinition(pnl.getSizeDefinition().getID()));
                    newLine.setFinishingMethod(new FinishingMethod(pnl.getFinishingMethod().getID()));
                    newLine.setOrigin(5);
                    newLine.setDeliveryDate(pn.getDeliveryDate());
                    newLine.setID(0);
                    // If a line with the same key already exists, it is attached to this note and
                    // its amount is merged into the new line, so a second line for the same key is
                    // not created.
                    long oldId = pdDeliveryVariations.getUnique(trans, newLine);
                    if (oldId > 0) { // one line already exists
                        DeliveryVariations oldLine = new DeliveryVariations(oldId);
                        pdDeliveryVariations.loadInfo(trans, oldLine);
                        oldLine.setPackingNote(pn);
                        sCounts.add(oldLine);
                        newLine.setAmount(newLine.getAmount() + oldLine.getAmount());
                    }
                    createDV.add(newLine);
                } else { //standard + soil >=totalCount
                    // In this case the standard plus soil covers the count, and the difference
                    // goes on a new variation. For example, standard 10, soil 4 and count 12 gives
                    // 2.
                    if (standardAmount + soilCount >= totalCount) {
                        if (loanAmount > 0) {
                            sCounts.add(loanVar);
                        } // if
                        //create a variation for standard + soil - total count
                        if (soilCounts != null && soilCounts.size() > 0) {
                            DeliveryVariations dv1 = (DeliveryVariations) soilCounts.get(0);
                            DeliveryVariations newLine = new DeliveryVariations(dv1.getID());
                            pdDeliveryVariations.loadInfo(trans, newLine);
                            newLine.setAmount(standardAmount + soilCount - totalCount);
                            newLine.setPackingNote(null);
                            newLine.setID(0);
                            // A copy of a soil variation keeps origin 1, unlike the origin 5 lines
                            // created elsewhere.
                            newLine.setOrigin(1);
                            createDV.add(newLine);
                        } // soil count
                        else {//create new variation line
                            DeliveryVariations newLine = new DeliveryVariations();
                            newLine.setAmount(standardAmount + soilCount - totalCount);
                            newLine.setProduct(new Product(pnl.getProduct().getID()));
                            newLine.setDistributionPoint(new DistributionPoint(pn.getDistributionPoint().getID()));
                            newLine.setSizeDefinition(new SizeDefinition(pnl.getSizeDefinition().getID()));
                            newLine.setFinishingMethod(new FinishingMethod(pnl.getFinishingMethod().getID()));
                            newLine.setOrigin(5);
                            newLine.setDeliveryDate(pn.getDeliveryDate());
                            newLine.setID(0);
                            long oldId = pdDeliveryVariations.getUnique(trans, newLine);
                            if (oldId > 0) { // one line already exists
                                DeliveryVariations oldLine = new DeliveryVariations(oldId);
                                pdDeliveryVariations.loadInfo(trans, oldLine);
                                oldLine.setPackingNote(pn);
                                sCounts.add(oldLine);
                                newLine.setAmount(newLine.getAmount() + oldLine.getAmount());
                            }
                            createDV.add(newLine);
                        }
                    }
                    else {
                        // In this case the loan covers the rest, and the excess over standard plus
                        // soil is recorded as outscan no delivery. For example, standard 10, soil
                        // 2, loan 3 and count 14 gives 2.
                        if (standardAmount + soilCount + loanAmount >= totalCount) {
                            if (loanAmount > 0) {
                                sCounts.add(loanVar);
                            } // if
                            pnl.setOutScanNoDelivery(totalCount - standardAmount - soilCount);
                        } //standard+ soil +loan>=totalCount
                        else {
                            // Only when even the loan cannot cover the count are the non-soil
                            // variations attached, and the missing amount is handled as in the
                            // non-outscan path.
                            sCounts.addAll(notSoilCounts);
                            if (totalCount < toBeDel) {  //create a variation for the missing amount
                                int newDvLineAmount = toBeDel - totalCount;
                                if (newDvLineAmount > 0) { // never create a 0 variation
                                    DeliveryVariations newLine = new DeliveryVariations(((DeliveryVariations) notSoilCounts.get(0)).getID());
                                    pdDeliveryVariations.loadInfo(trans, newLine);
                                    newLine.setAmount(newDvLineAmount);
                                    newLine.setPackingNote(null);
                                    newLine.setID(0);
                                    newLine.setOrigin(5);
                                    newLine.setDeliveryDate(pn.getDeliveryDate());
                                    createDV.add(newLine);
                                }
                            }
                        } //standard +soil + loan<totalCount

                    }
                }

                //last: we need to create the loan for the next day

                if (loanAmount > 0 && (standardAmount + soilCount + loanAmount - totalCount) > 0) {
                    //add loan scan line=null for next day next delivery
                    //for at most the loan amount
                    DeliveryVariations newLine = new DeliveryVariations(loanVar.getID());
                    pdDeliveryVariations.loadInfo(trans, newLine);
                    // The unused loan carries over, but never more than the loan amount. For
                    // example, loan 3, standard 10 and soil 2 give 3 for a count of 11 (the
                    // minimum of 3 and 4) and 1 for a count of 13.
                    newLine.setAmount(Math.min(loanAmount, (standardAmount + soilCount + loanAmount - totalCount)));
                    newLine.setPackingNote(null);
                    newLine.setID(0);
                    newLine.setOrigin(5);
                    // The carried-over loan is dated one day after this delivery.
                    newLine.setDeliveryDate(ABSUtil.getDatePlusDays(pn.getDeliveryDate(), 1));
                    createDV.add(newLine);
                } //have loan for tomorrow

            } // if showallscansortshowout

        }
        // The free clean change quantity replaces any stored value instead of adding to it.
        pnl.setQtyFreeCleanChange(counterFreeCleanChange);
        return pnl;
    }

    /**
     * Method used for create packing note lines
     */
    public ArrayList<PackingNoteLine> createPackingNoteLinesForCCD(Transaction trans, PackingNote pn, List<CleanCountDelivery> cleanCountDeliveries,
                                                                   BatchJobContent bjc) throws ServerArchipelException {

        ArrayList<PackingNoteLine> ccdPackingNoteLines = new ArrayList<PackingNoteLine>();
        for (CleanCountDelivery ccd : cleanCountDeliveries) {
            PackingNoteLine pnl;
            int counter = 0;
            // Variation amounts are added only for clean counts without a cleanroom batch.
            if (ccd.getCleanroomBatch() == null) {
                counter = pdDeliveryVariations.getAmountForAddToCCDPackingNoteLinesCGP(trans, ccd);
            }
            // -1 stands for no cleanroom batch in the lookups.
            long cleanroomBatchID = ccd.getCleanroomBatch() != null ? ccd.getCleanroomBatch().getID() : -1L;
            pnl = createPackingNoteLine(trans, pn, ccd.getProduct().getID(), ccd.getProduct().getPackingSequence(), ccd.getFinishingMethod().getID(), ccd.getSizeDefinition().getID(),
                                        counter, 0, 0, 0, 0, bjc,
                                        new ArrayList(), new ArrayList(), null, false, false, -1, -1, -1, -1, -1, 0, 0, cleanroomBatchID);
            ccdPackingNoteLines.add(pnl);
            // The variations and the clean count are linked to the note's ID only after the line
            // has been built from them.
            pdDeliveryVariations.updateDVForCleanCountDeliveriesCGP(trans, ccd, pn.getID());
            pdCleanCountDelivery.updateCleanCountWithPN(trans, pn.getID(), ccd.getID());

        }
        return ccdPackingNoteLines;
    }

    /**
     * Could create packing note line or update existing one
     */
    public ArrayList<PackingNoteLine> createOrUpdatePackingNoteLinesForCCD(Transaction trans, PackingNote pn, List<CleanCountDelivery> cleanCountDeliveries,
                                                                           BatchJobContent bjc) throws ServerArchipelException {

        ArrayList<PackingNoteLine> ccdPackingNoteLines = new ArrayList<PackingNoteLine>();
        for (CleanCountDelivery ccd : cleanCountDeliveries) {
            // The note's lines are read again for every clean count, so lines added to the note in
            // the meantime can be matched.
            List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
            PackingNoteLine pnl = null;
            PackingNoteLine existingPNL = null;
            try {
                existingPNL = checkIfPnlExistForCombination(packingNoteLines, ccd.getProduct().getID(), ccd.getSizeDefinition().getID(), ccd.getFinishingMethod().getID());
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }

            int counter = 0;
            counter = pdDeliveryVariations.getAmountForAddToCCDPackingNoteLinesCGP(trans, ccd);
            long cleanroomBatchID = ccd.getCleanroomBatch() != null ? ccd.getCleanroomBatch().getID() : -1L;

            if (existingPNL == null) {
                pnl = createPackingNoteLine(trans, pn, ccd.getProduct().getID(), ccd.getProduct().getPackingSequence(), ccd.getFinishingMethod().getID(), ccd.getSizeDefinition().getID(),
                                            (ccd.getCleanroomBatch() == null) ? counter : 0, 0, 0, 0, 0, bjc,
                                            new ArrayList(), new ArrayList(), null, false, false, -1, -1, -1, -1, -1, 0, 0, cleanroomBatchID);
                // This forces an insert even if an existing database line was loaded inside
                // createPackingNoteLine.
                pnl.setDbFlag('I');
                ccdPackingNoteLines.add(pnl);
            } else {
                // An existing line takes the clean-count quantity as delivered. The variation
                // counter raises both the variation amount and the amount to be delivered.
                existingPNL.setDeliveredAmount(existingPNL.getDeliveredAmount() + ccd.getQuantity());
                existingPNL.setVariationAmount(existingPNL.getVariationAmount() + counter);
                existingPNL.setToBeDeliveredAmount(existingPNL.getToBeDeliveredAmount() + counter);
                existingPNL.setDbFlag('U');
                ccdPackingNoteLines.add(existingPNL);
            }

            pdDeliveryVariations.updateDVForCleanCountDeliveriesCGP(trans, ccd, pn.getID());
            pdCleanCountDelivery.updateCleanCountWithPNForCleanroomBatch(trans, pn.getID(), cleanroomBatchID, ccd);
        }
        return ccdPackingNoteLines;
    }


}
