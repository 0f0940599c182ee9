package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

    private ScheduledProcessLogFile logProcessing = null;
    private int chargeReplacement;
    private boolean forCompanyPCO;
    private boolean washOnWearerLevel;
    private boolean hasDeliveredQtyPerInventory;
    private boolean hasSRCRENT;

    private int directInvoiceHandlingCharges;
    private boolean isAUS;
    private Date lastCustomerInvoicedBillingDate;

    private int processProductListPerCustomer(ProxyCallbackProgressListener proxyPL, Transaction aTrans, Customer aCustomer, InvoiceHeader aInvoiceHeader, int aLastLineNumber, ProductListPerCustomer aPLPC, ArrayList aPackingNotes,
                                              ArrayList aWearerInventories, ArrayList aWearerInventoriesCopyForWash, Hashtable aCustSpecCharges, ArrayList[] aInvLineTypeCustSpecCharges,
                                              ArrayList aOldWearerInventories, boolean aExistsAnotherInvoice, ArrayList aProcessedWearerInventories, boolean aGarmentRentStop, ArrayList aProcessedWearerInventoriesL,
                                              ArrayList aDeliveryScansWash, ArrayList aProcessedLossWearerInventoriesR, ArrayList aProcessedWearerInventoriesForDeliveredQty,
                                              ArrayList aProcessedLossDecreaseWearerInventories, ArrayList aNotInvoicedReplacingWearerInventories) throws ServerArchipelException {
        this.showDebugMessage(proxyPL, this.logProcessing, 3, "Process " + aPLPC.getProduct().getCode() + ", " + aPLPC.getSizeDefinition().getCode() + ", " + aPLPC.getFinishingMethod().getCode()
                + ", " + "Billing method " + aPLPC.getBillingMethod()
                + ", charge wash charges for " + aPLPC.getDescriptionChargeWashesOnlyForCOG());

        java.sql.Date beginWeek = ABSUtil.getDateFirstDayOfWeek(aInvoiceHeader.getInvoiceDate());
        java.sql.Date endWeek = ABSUtil.getDateLastDayOfWeek(aInvoiceHeader.getInvoiceDate());

        Hashtable weeklyAmounts = new Hashtable();
        int deliveredAmount = 0, deliveredAmountCOG = 0, deliveredAmountIncludingNoCharge = 0, replaceAmount = 0, replaceAmountBilled = 0, replaceAmountLoss = 0,
                replaceAmountLossBilled = 0, autoReplaceAmount = 0;
        // COG is handled when the PLPC enables it or when wash charges are not limited to COG.
        boolean bDoCOG = aPLPC.isCOGEnabled(ssCogEnabled) || aPLPC.getChargeWashesOnlyForCOG() == 0;
        boolean bDoLOG = aPLPC.isLOGEnabled();

        int deliveredQtyPerInventory = 0;
        long prevDistrPoint = -1;
        long  prevProduct	= -1;
        boolean foundAutoReplacement=false;
        java.util.Date prevDelDate = null;

        // Rent then uses the delivered quantity from wearer inventories instead of packing notes.
        // This applies only to garments with billing method 1 and changes per week.
        boolean isDeliveredQtyPerInventory = this.hasDeliveredQtyPerInventory && aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.getBillingMethod() == 1 && aPLPC.isChangesPerWeek();
        boolean isDeliveredQtyPerInventoryUnitex = this.hasDeliveredQtyPerInventory && aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.getBillingMethod() == 4 && aPLPC.getChargeWashesOnlyForCOG() != 4 && !aPLPC.isCodeUniquely();


        // Replacement lines are extended only with US delivery days, and then by handling mode: 0
        // always, 1 when the customer bills linen on the invoice date, 2 when the PLPC is billed
        // on that date.
        boolean replaceExtend = (this.deliveryDaysUS && (this.directInvoiceHandlingCharges == 0 || (this.directInvoiceHandlingCharges == 1 && aInvoiceHeader.getCustomer().isBilledLinenOnDate(aInvoiceHeader.getInvoiceDate())) || (this.directInvoiceHandlingCharges == 2 && aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))));

        Hashtable delAmountsPerScheme = new Hashtable();

        // Sum up the delivered quantities of the packing note lines belonging to this PLPC
        if (aPackingNotes != null) {
            Iterator pnIter = aPackingNotes.iterator();
            while (pnIter.hasNext()) {
                PackingNote pn = (PackingNote) pnIter.next();
                ArrayList pnlPNs = pn.getAllPackingNoteLines();
                if (pnlPNs != null) {
                    Iterator pnlIter = pnlPNs.iterator();
                    while (pnlIter.hasNext()) {
                        PackingNoteLine pnl = (PackingNoteLine) pnlIter.next();
                        if (this.lineBelongToPLPC(aPLPC, pnl.getProduct(), pnl.getSizeDefinition(), pnl.getFinishingMethod())) {
                            // Weekly totals are keyed by the note's delivery week, so the
                            // free-of-charge quantity below can be applied per week.
                            AbstractInvoiceGenerator.YearWeek yearWeek = new AbstractInvoiceGenerator.YearWeek(pn.getDeliveryDate());

                            // This changes the packing note line itself, so every later reader of
                            // this line sees the reduced delivered amount.
                            if(aPLPC.isDeliverReplaceQty() &&  this.forCompanyPCO)
                                pnl.setDeliveredAmount(pnl.getDeliveredAmount()-pnl.getReplacementQty());

                            if (aPLPC.getBillingMethod() == 4 &&
                                    aPLPC.getChargeWashesOnlyForCOG() == 4 &&
                                    pn.getOrigin() == 4)
                                  {
                                this.showDebugMessage(proxyPL, this.logProcessing, 5, "Removing line as Sales : DelivNote=" + pn.getNoteNumber() + ", DelAmt=" + pnl.getDeliveredAmount() + ", ReplAmt=" + pnl.getReplacementQty() + ", AutoReplAmt=" + pnl.getAutoReplacementQty() + (bDoCOG ? ", DelAmtCOG=" + pnl.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + pnl.getNoChargeFirstIssueCog() : " "));

                                // Remove from the collection because they are not considered for anything else
                                pnlIter.remove();
                            } else {
                                // Billable quantity excludes all no-charge parts. For example,
                                // delivered 10 with 1 free first issue, 2 free active season and 1
                                // free first-issue COG gives 10-1-2-1 = 6.
                                int amount = pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason() - pnl.getNoChargeFirstIssueCog();
                                if (bDoCOG) {
                                    // With COG the COG pieces move to their own counter.
                                    // Continuing the example with 3 COG delivered: the normal
                                    // amount becomes 6-3+1 = 4 and the COG amount grows by 3-1 =
                                    // 2, so the free first-issue COG is subtracted only once.
                                    amount = amount - pnl.getDeliveredCogQty() + pnl.getNoChargeFirstIssueCog();
                                    deliveredAmountCOG = deliveredAmountCOG + pnl.getDeliveredCogQty() - pnl.getNoChargeFirstIssueCog();
                                }

                                if (weeklyAmounts.containsKey(yearWeek)) {
                                    Integer value = (Integer) weeklyAmounts.get(yearWeek);
                                    weeklyAmounts.put(yearWeek, value.intValue() + amount);
                                } else
                                    weeklyAmounts.put(yearWeek, amount);

                                if (aPLPC.isStraightEvenExchange()) {
                                    if (pnl.getAllDeliverySchemes() != null) {
                                        Iterator pnlpdsIter = pnl.getAllDeliverySchemes().iterator();
                                        while (pnlpdsIter.hasNext()) {
                                            PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) pnlpdsIter.next();
                                            if (delAmountsPerScheme.containsKey(pnlds.getDeliveryScheme())) {
                                                Integer value = (Integer) delAmountsPerScheme.get(pnlds.getDeliveryScheme());
                                                delAmountsPerScheme.put(pnlds.getDeliveryScheme(), value.intValue() + pnlds.getDeliveredQty());
                                            } else {
                                                delAmountsPerScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
                                            }
                                        }
                                    }
                                } else
                                    if (pnl.getAllDeliverySchemesNonSee() != null) {
                                        Iterator pnlpdsIter = pnl.getAllDeliverySchemesNonSee().iterator();
                                        while (pnlpdsIter.hasNext()) {
                                            PnLinePerDelSchemeNonSee pnldsnonsee = (PnLinePerDelSchemeNonSee) pnlpdsIter.next();
                                            if (delAmountsPerScheme.containsKey(pnldsnonsee.getDeliveryScheme())) {
                                                Integer value = (Integer) delAmountsPerScheme.get(pnldsnonsee.getDeliveryScheme());
                                                delAmountsPerScheme.put(pnldsnonsee.getDeliveryScheme(), value.intValue() + pnldsnonsee.getDeliveredQty());
                                            } else {
                                                delAmountsPerScheme.put(pnldsnonsee.getDeliveryScheme(), pnldsnonsee.getDeliveredQty());
                                            }
                                        }
                                    }

                                deliveredAmount += amount;
                                replaceAmount += pnl.getReplacementQty();
                                replaceAmountLoss += pnl.getReplacementLossQty();
                                if ((aPLPC.getSrcMethod() == 2 || aPLPC.getSrcMethod() == 3)) {
                                    // For SRC methods 2 and 3 the auto-replacement quantity is
                                    // counted only for the first matching line, or when the note's
                                    // distribution point and delivery date both differ from the
                                    // previous note, or when the date is the same but the
                                    // distribution point differs. Otherwise repeated auto
                                    // replacements on notes for the same stop are not added again.
                                    if ((prevDistrPoint != pn.getDistributionPoint().getID() &&
                                        ABSUtil.compareSQLDates(prevDelDate, pn.getDeliveryDate()) != 0) ||
                                         (prevDelDate != null && ABSUtil.compareSQLDates(prevDelDate, pn.getDeliveryDate()) == 0 &&
                                         prevDistrPoint != -1 && prevDistrPoint != pn.getDistributionPoint().getID()) ||
                                        foundAutoReplacement == false)
                                    {
                                        autoReplaceAmount += pnl.getAutoReplacementQty();
                                        foundAutoReplacement =true;
                                    }

                                } else
                                    autoReplaceAmount += pnl.getAutoReplacementQty();
                                deliveredAmountIncludingNoCharge += pnl.getDeliveredAmount();

                                this.showDebugMessage(proxyPL, this.logProcessing, 5, "DelivNote=" + pn.getNoteNumber() + ", DelAmt=" + amount + ", DelAmtNoCharge=" + (pnl.getDeliveredAmount() - amount) + ", ReplAmt=" + pnl.getReplacementQty() + ", AutoReplAmt=" + pnl.getAutoReplacementQty() + (bDoCOG ? ", DelAmtCOG=" + pnl.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + pnl.getNoChargeFirstIssueCog() : " "));

                                // Remove from the collection because they are not considered for anything else
                                pnlIter.remove();
                            }
                        }
                    }
                }
                // The previous distribution point and date advance for every packing note,
                // including notes with no line for this PLPC, so the check above compares against
                // the note just before, not the last matching one.
                prevDistrPoint = pn.getDistributionPoint().getID();
                prevDelDate = pn.getDeliveryDate();
            }
        }

        // Only inventories with circulating stock count, except the AUS inventory billing type 2
        // case with billing method 3, which counts zero-circulation inventories too.
        if (isDeliveredQtyPerInventory && aWearerInventories != null) {
            Iterator itWI = aWearerInventories.iterator();
            while (itWI.hasNext()) {
                WearerInventory wi = (WearerInventory) itWI.next();
                if (lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()))
                    if (wi.getCircInventory()!=0 || (this.isAUS && aPLPC.getBillingMethod() == 3 && aPLPC.getInventoryBillingType()==2))
                        deliveredQtyPerInventory += wi.getDeliveredQtyPerInventory();
            }
        }

        int amountToMinus = 0;

        // With frequency 0 the free quantity applies per delivery week and is capped by that
        // week's amount. For example, weeks of 5 and 1 with 2 free give 2+1 = 3. Any other
        // frequency subtracts the free quantity once.
        if (aPLPC.getFreeQtyFrequency() == 0) {
            Iterator weekAmount = weeklyAmounts.values().iterator();
            while (weekAmount.hasNext()) {
                Integer value = (Integer) weekAmount.next();
                amountToMinus += Math.min(value.intValue(), aPLPC.getQtyFreeOfCharge());
            }
        } else {
            amountToMinus = aPLPC.getQtyFreeOfCharge();
        }

        this.showDebugMessage(proxyPL, this.logProcessing, 4, "DelAmt=" + deliveredAmount + ", DelAmtNoCharge=" + (deliveredAmountIncludingNoCharge - deliveredAmount) + ", ReplAmt=" + replaceAmount + ", ReplAmtLoss=" + replaceAmountLoss + ", AutoReplAmt=" + autoReplaceAmount + ", Free Of Charge from plpc=" + amountToMinus + (bDoCOG ? ", DelAmtCOG excludingNoChargeFirstIssueCOG=" + deliveredAmountCOG : " "));

        boolean parentExtend = false;
        TaxGroup taxGroup = this.getTaxGroup(aTrans, aCustomer, 2, aPLPC.getProduct().getID());
        int replaceLineNumber = 0;
        ArrayList parentSpecialCharges = this.getApplicableCharges(aCustomer, pdProductFinishingMethod.loadRelatedSpecialCharges(aTrans, aPLPC.getProduct().getID(), aPLPC.getFinishingMethod().getID(), 0, this.specialChargeDelPerPieceRent));

    	boolean rentCreated = false;
        boolean firstLineExtend = true;

        this.showDebugMessage(proxyPL, this.logProcessing, 4, "Plpc is delivered on invoicedate : " + aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate()));

        // Create rent line
        if (this.isInvoiceLineTypeDefined(1) &&
                aPLPC.shouldInvoice(1, aCustomer.getGarmentRentSpecification()) &&
                (!this.forCompanyARW || aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate())) && !aExistsAnotherInvoice) {
            if (aPLPC.getProduct().getTypeOfMerchandise() != 1 &&
                    (aPLPC.getProduct().getTypeOfMerchandise() != 2 || aPLPC.getBillingMethod() != 2)) {
                if (aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.getBillingMethod() == 3 &&
                        aPLPC.getInventoryBillingType() == 3) {
                    if (this.recOnSiteInventory) {
                        // bill per On-Site inventory
                        SoilReasonability soilReasonability = pdSoilTicketLine.getSoilReasonability(aTrans, session.getCurrentBusinessUnit().getID(), aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(aInvoiceHeader.getInvoiceDate()));
                        int billQuantity = this.pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(aTrans, aPLPC.getID(), aInvoiceHeader.getInvoiceDate());

                        double price = aPLPC.getCurrentPriceValue(2);
                        double discount = aPLPC.getCurrentDiscountValue(2);
                        boolean bExtend = true;

                        if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, billQuantity, "Rent", aCustomer.getNumber())) {
                            boolean extend = this.deliveryDaysUS ? aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()) : aCustomer.getPaymentMethod() == 1;
                            if (aPLPC.getBillingMethod() == 1 && extend)
                                extend = bExtend;
                            InvoiceLineProduct rentInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, invoiceLineTypes[1], aInvoiceHeader,
                                                aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                                                aPLPC.getBillingMethod(), aPLPC.getSoilCountMethod(), price, discount,
                                                isDeliveredQtyPerInventory ? deliveredQtyPerInventory : deliveredAmountIncludingNoCharge, billQuantity, aPLPC.getInventoryInCirc(),
                                                extend, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                aPLPC.getProcessBU_ID(),
                                                aPLPC);
                            aLastLineNumber++;
                            rentInvoiceLine.setLineNumber(aLastLineNumber);
                            rentInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                            if (aPLPC.getBillingMethod() == 2) {
                                rentInvoiceLine.setMinQuantity(aPLPC.getMinimumQuantity());
                                rentInvoiceLine.setMinPercentage(aPLPC.getMinimumTurnAround());
                            }

                            if (soilReasonability != null) {
                                rentInvoiceLine.setSoil1(soilReasonability.getCurrentQty());
                                rentInvoiceLine.setSoil2(soilReasonability.getPickupQty1());
                                rentInvoiceLine.setSoilAverage(soilReasonability.getSoilAverage());
                            }

                            replaceLineNumber = aLastLineNumber;

                            aInvoiceHeader.getInvoiceLines().add(rentInvoiceLine);
                            rentCreated = true;
                            parentExtend = rentInvoiceLine.isExtend();

                            if (isDeliveredQtyPerInventory)
                                aProcessedWearerInventoriesForDeliveredQty.addAll(aWearerInventories);

                            // Create auto replacement line
                            if (aPLPC.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
                                InvoiceLineProduct autoReplacementInvoiceLine = new InvoiceLineProduct();
                                // The PLPC is set on the rent line before its product, size and
                                // finishing method data are copied to the auto-replacement line.
                                rentInvoiceLine.setPLPC(aPLPC);
                                this.billingService.fillPSFMInfoForInvoiceLine(aTrans, rentInvoiceLine, autoReplacementInvoiceLine);

                                aLastLineNumber++;
                                autoReplacementInvoiceLine.setLineNumber(aLastLineNumber);
                                autoReplacementInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);

                                this.addSpecialChargesToInvLine(autoReplacementInvoiceLine, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[8]), aCustSpecCharges);
                                aInvoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
                            }
                        }
                    } else {
                        this.showWarningMessage(proxyPL, this.logProcessing, "\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "On-Site Inventory Only for Product" + " " + aPLPC.getProduct().getCode() + ", " + " " + "Size" + " " + aPLPC.getSizeDefinition().getCode() + ", " + " " + "Finishing Method" + " " + aPLPC.getFinishingMethod().getCode());
                    }
                } else if (aPLPC.getProduct().getTypeOfMerchandise() == 2 && !aGarmentRentStop && aPLPC.getBillingMethod() != 2) {
                    aLastLineNumber = this.createGarmentRentInvLinesPerPLPC(proxyPL, aTrans, aCustomer, aInvoiceHeader, aPLPC, aWearerInventories,
                                                                              taxGroup, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges, aLastLineNumber, aProcessedWearerInventories,aPackingNotes,
                                                                              isDeliveredQtyPerInventory,aProcessedWearerInventoriesForDeliveredQty,aNotInvoicedReplacingWearerInventories);
                }
            } else {
                int billQuantity = 0;
                double price = aPLPC.getCurrentPriceValue(2);
                double discount = aPLPC.getCurrentDiscountValue(2);
                boolean bExtend = true;

                ArrayList vSDLines= pdStandardDeliveryLine.getSDLToInvoice(aTrans, aPLPC.getID(), aInvoiceHeader.getInvoiceDate(), aInvoiceHeader.getInvoiceDate());
                SoilReasonability soilReasonability = pdSoilTicketLine.getSoilReasonability(aTrans, session.getCurrentBusinessUnit().getID(), aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(aInvoiceHeader.getInvoiceDate()));

                String delivSchemeCode =null;
                if (aPLPC.getBillingMethod() == 1) {
                    showDebugMessage(proxyPL, this.logProcessing, 4, "standardDeliveryLines=" + (vSDLines == null ? 0 : vSDLines.size()));

                    if(aPLPC.isRentPriceFrequency())
                    {
                        showDebugMessage(proxyPL, this.logProcessing, 4, "Rent price frequency");

                        Hashtable groupedSDLs = new Hashtable();

                        if (vSDLines != null && vSDLines.size() != 0)
                        {
                            int currentFrequency = -1;
                            ArrayList currentList = null;

                            Iterator itSDL = vSDLines.iterator();
                            while (itSDL.hasNext())
                            {
                                StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
                                if (sdl.getDeliveryScheme() != null && shouldBillRentFromSDL(sdl, aInvoiceHeader.getInvoiceDate(), false, true))
                                {
                                    // A new price group starts only when the frequency changes
                                    // from the previous line. Lines whose frequencies give the
                                    // same price share one list, because the table is keyed by
                                    // price.
                                    if (currentFrequency == -1 || currentFrequency != sdl.getDeliveryScheme().getFrequency())
                                    {
                                        currentFrequency = sdl.getDeliveryScheme().getFrequency();
                                        GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(aTrans, aPLPC.getRentType(this.hasUnderUse), currentFrequency, aInvoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), aInvoiceHeader.getEndDate());
                                        // A missing price is keyed as -999, the same marker used
                                        // for missing wash prices.
                                        Double dprice = gPrice == null ? new Double(-999.0) : new Double(gPrice.getPrice());
                                        currentList = (ArrayList)groupedSDLs.get(dprice);
                                        if (currentList == null)
                                            currentList = new ArrayList();
                                        groupedSDLs.put(dprice, currentList);
                                        showDebugMessage(proxyPL, this.logProcessing, 4, "Frequency=" + currentFrequency + ", Price=" + dprice);
                                    }
                                    currentList.add(sdl);
                                }
                            }

                            Enumeration enumKeys = groupedSDLs.keys();
                            // Each price group recomputes the delivered amount, quantity and
                            // scheme code. The values from the final enumerated group remain for
                            // the rent line built after this branch.
                            deliveredAmountIncludingNoCharge = 0;
                            while (enumKeys.hasMoreElements())
                            {
                                Double dprice = (Double)enumKeys.nextElement();
                                price = dprice == null ? -999.0 : dprice.doubleValue();
                                deliveredAmountIncludingNoCharge = this.calculateDeliveredAmount((ArrayList)groupedSDLs.get(dprice), delAmountsPerScheme);
                                billQuantity = calculateRentQtyFromSDL(aInvoiceHeader.getInvoiceDate(), (ArrayList)groupedSDLs.get(dprice));
                                delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), (ArrayList)groupedSDLs.get(dprice));
                                bExtend = this.deliveryDaysUS ? aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()) :
                                              aCustomer.getPaymentMethod() == 1;

                                if (bExtend)
                                   bExtend = isDelivered(aInvoiceHeader.getInvoiceDate(), (ArrayList)groupedSDLs.get(dprice));
                                // The last price level is billed by the rent line created below
                                if (enumKeys.hasMoreElements())
                                {
                                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, billQuantity, "Rent", aCustomer.getNumber()))
                                    {
                                        InvoiceLineProduct rentInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[1],
                                                                      aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                      aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                                                                      aPLPC.getBillingMethod(),
                                                                      aPLPC.getSoilCountMethod(), price, discount, bExtend&&firstLineExtend ? deliveredAmountIncludingNoCharge : deliveredAmount,
                                                                      billQuantity, aPLPC.getInventoryInCirc(),
                                                                      bExtend, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges, aPLPC.getCurrentPriceValue(3),
                                                                      aPLPC.getProcessBU_ID(),
                                                                      aPLPC);

                                        if (bExtend && firstLineExtend)
                                            firstLineExtend = false;

                                        aLastLineNumber++;
                                        rentInvoiceLine.setLineNumber(aLastLineNumber);
                                        rentInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                                        rentInvoiceLine.setDeliverySchemeCode(delivSchemeCode);
                                        if (soilReasonability != null) {
                                           rentInvoiceLine.setSoil1(soilReasonability.getCurrentQty());
                                           rentInvoiceLine.setSoil2(soilReasonability.getPickupQty1());
                                           rentInvoiceLine.setSoilAverage(soilReasonability.getSoilAverage());
                                        }

                                        aInvoiceHeader.getInvoiceLines().add(rentInvoiceLine);

                                        if (aPLPC.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
                                            InvoiceLineProduct autoReplacementInvoiceLine = new InvoiceLineProduct();
                                            rentInvoiceLine.setPLPC(aPLPC);
                                            this.billingService.fillPSFMInfoForInvoiceLine(aTrans, rentInvoiceLine, autoReplacementInvoiceLine);

                                            aLastLineNumber++;
                                            autoReplacementInvoiceLine.setLineNumber(aLastLineNumber);
                                            autoReplacementInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);

                                            this.addSpecialChargesToInvLine(autoReplacementInvoiceLine, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[8]), aCustSpecCharges);
                                            aInvoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        showDebugMessage(proxyPL, this.logProcessing, 4, "Rent price normal");
                        billQuantity = calculateRentQtyFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);
                        bExtend = isDelivered(aInvoiceHeader.getInvoiceDate(), vSDLines);
                        delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);
                    }
                } else if (aPLPC.getBillingMethod() == 2)
                {
                    // With SRC rent and replacement quantities delivered, auto replacements are
                    // removed from the delivered count before the minimum is applied.
                    if(this.hasSRCRENT && aPLPC.getSrcMethod() > 0 && aPLPC.isDeliverReplaceQty())
                     deliveredAmount -= autoReplaceAmount;

                    delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);

                 	showDebugMessage(proxyPL, this.logProcessing, 4, "Rent based on min");
                 	showDebugMessage(proxyPL, this.logProcessing, 4, "standardDeliveryLines=" + (vSDLines == null ? 0 : vSDLines.size()));
                	boolean billDeliveredAmt_YN = false;
                	bExtend = true;
                    switch (aPLPC.getMinFrequency()) {
                    case 1:
                            // Frequency 1 bills the delivered amount only on the last delivery of
                            // the week.
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate()) && aPLPC.isDateLastDeliveryOfWeek(aInvoiceHeader.getInvoiceDate());
                            break;

                    case 2: {
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate());
                            int year = ABSUtil.getYearNumberOfWeek(aInvoiceHeader.getInvoiceDate());
                            int week = ABSUtil.getWeekNumber(aInvoiceHeader.getInvoiceDate());

                            // When a delivery scheme is set, the scheme's week pattern decides
                            // instead of the delivery day.
                            if(aPLPC.getDeeDeliveryScheme()!=null)
                                billDeliveredAmt_YN = this.deliverySchemeProcedures.isWeekDeliveryWeek(year, week, aPLPC.getDeeDeliveryScheme().getFrequency(), aPLPC.getDeeDeliveryScheme().getOffsetWeek());
                            break;
                    }

                    case 4:
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate()) && deliveredAmount > autoReplaceAmount;
                            break;

                    case 5:
                            billDeliveredAmt_YN = aPLPC.isDeliveredOnDate(aInvoiceHeader.getInvoiceDate());
                            if (aPLPC.getDeeDeliveryScheme() == null) {
                                    this.showWarningMessage(proxyPL, this.logProcessing, "Customer " + aCustomer.getNumber() + ": " + "No delivery scheme is set in product list per customer for product" + aPLPC.getProduct().getCode() + ", size " + aPLPC.getSizeDefinition().getCode() + ", finishing method " + aPLPC.getFinishingMethod().getCode() + "!");
                                    // Without a delivery scheme, frequency 5 falls back to 4 on
                                    // the PLPC itself. The frequency 5 schedule check below is
                                    // then skipped, and the zero-delivery rule for frequency 4
                                    // applies.
                                    aPLPC.setMinFrequency(4);
                                    billDeliveredAmt_YN = billDeliveredAmt_YN && deliveredAmount > autoReplaceAmount;
                            }
                            break;

                    default:
                            break;
                	}

                    if (billDeliveredAmt_YN) {
                        // Load all the invoices which have been billed in this week already!
                        int alreadyBilledAmount = aPLPC.getMinFrequency() == 1 ? pdInvoiceLine.getBilledAmountRentGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), beginWeek, endWeek, true) : 0;

                        // A negative billed total would raise the minimum, so it is treated as
                        // nothing billed.
                        if (alreadyBilledAmount < 0)
                            alreadyBilledAmount = 0;

                        this.showDebugMessage(proxyPL, this.logProcessing, 4, "Already billed " + alreadyBilledAmount + " in " + beginWeek + "/" + endWeek);

                        // Amount to bill
                        int amountToInvoice = aPLPC.getMinQuantityToInvoice();

                        // With charge replacement mode 2, auto replacements count toward the
                        // minimum when no separate auto-replacement line would be priced or
                        // produced, or when the product is not linen.
                        if(this.chargeReplacement == 2 && (aPLPC.isPriceZero(3) || !(isInvoiceLineTypeDefined(8) && aPLPC.shouldInvoice(8, 0)) || aPLPC.getProduct().getTypeOfMerchandise()!=1))
                        {

                            amountToInvoice += autoReplaceAmount;
                            if (aPLPC.getMinFrequency() != 4)
                                this.showWarningMessage(proxyPL, this.logProcessing, "Customer " + aCustomer.getNumber() + ": " + "Charge replacement system setting is on, but min frequency is " + aPLPC.getMinFrequency());
                        }

                        // For weekly minimum on a US billing day, rent already generated this week
                        // is added to the delivered amount before the comparison below.
                        if(this.deliveryDaysUS && aPLPC.getMinFrequency() == 1 && aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))
                            deliveredAmount += pdInvoiceLine.getBilledAmountRentGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), beginWeek, endWeek, false);


                        // Amount the minimum or the delivered
                        billQuantity = Math.max(amountToInvoice - alreadyBilledAmount, deliveredAmount);

                        // Frequency 4 bills nothing when nothing was delivered, even if a minimum
                        // exists.
                        if (aPLPC.getMinFrequency() == 4 && deliveredAmount <= 0)
                            billQuantity = 0;

                        // Check Delivery Scheme schedule!
                        if (aPLPC.getMinFrequency() == 5) {
                            // Exclude dates from delivery scheme schedule
                            int year = ABSUtil.getYearNumberOfWeek(aInvoiceHeader.getInvoiceDate());
                            int week = ABSUtil.getWeekNumber(aInvoiceHeader.getInvoiceDate());

                            // Outside the scheme's delivery weeks the rent line is created with
                            // zero quantity and not extended.
                            if(!this.deliverySchemeProcedures.isWeekDeliveryWeek(year, week, aPLPC.getDeeDeliveryScheme().getFrequency(), aPLPC.getDeeDeliveryScheme().getOffsetWeek()))
                            {
                                billQuantity = 0;
                                bExtend = false;
                            }
                            else
                            {
                                if(this.deliveryDaysUS)
                                {
                                    if(!aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))
                                    {
                                        billQuantity = 0;
                                        bExtend = false;
                                    }
                                }
                                else
                                {
                                        // Get the day of the week. Ignore the year!
                                        int day = ABSUtil.getABSDayOfWeek(aInvoiceHeader.getInvoiceDate());

                                        // The day is the ABS weekday of the invoice date, checked
                                        // against the customer's delivery days for this scheme.
                                        boolean isCustDelivered = pdCustomerDeliveryScheme.isCustomerDeliveredOnDay(aTrans, aInvoiceHeader.getCustomer().getID(), aPLPC.getDeeDeliveryScheme().getID(), aPLPC.getProduct().getTypeOfMerchandise(), day);
                                        if(!isCustDelivered)
                                        {
                                            billQuantity = 0;
                                            bExtend = false;
                                        }
                                }
                            }
                        }
                    }
                    else
                    {
                        billQuantity = deliveredAmount;
                    }

                    if(aPLPC.isAutoReplacementDifference())
                    {
                        // With the auto-replacement difference option, any result above is
                        // replaced by delivered minus auto replacements, which can be negative.
                        billQuantity = deliveredAmount-autoReplaceAmount;
                    }

                    boolean tempDelStopDefined = false;
                    // A temporary delivery stop clears both rent and auto-replacement quantities,
                    // so the auto-replacement line below is skipped too.
                    if (this.bm2TemporaryStopRentSetting == 1 && this.deliveryDaysUS) { // check Temp deliv stop for rent
                        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), -1, aInvoiceHeader.getInvoiceDate());
                        if (tempDelStopDefined) {
                            billQuantity = 0;
                            autoReplaceAmount = 0;
                        }
                    }
                } else if (aPLPC.getBillingMethod() == 3) {
                    delivSchemeCode = calculateDelSchemeFromSDL(aInvoiceHeader.getInvoiceDate(), vSDLines);
                    if (aPLPC.getInventoryBillingType() == 3) {
                        if (this.recOnSiteInventory) {
                            billQuantity = this.pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(aTrans, aPLPC.getID(), aInvoiceHeader.getInvoiceDate());
                        } else {
                            this.showWarningMessage(proxyPL, this.logProcessing, "\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "On-Site Inventory Only for Product" + " " + aPLPC.getProduct().getCode() + ", " + " " + "Size" + " " + aPLPC.getSizeDefinition().getCode() + ", " + " " + "Finishing Method" + " " + aPLPC.getFinishingMethod().getCode());
                        }
                    } else {
                        billQuantity = aPLPC.getInventoryInCirc();
                    }
                }

                // For linen with SRC rent charging on a billing day, auto replacements are billed
                // as rent. The temporary stop check is repeated because this branch also runs for
                // billing methods other than 2.
                if (aPLPC.getProduct().getTypeOfMerchandise() == 1 && this.hasSRCRENT && aPLPC.getSrcMethod() != 0 && aPLPC.getSrcChargeRent() == 1 && aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate())) {
                    billQuantity += autoReplaceAmount;
                    // Additional Temp stop handling
                    boolean tempDelStopDefined = false;
                    if (this.bm2TemporaryStopRentSetting == 1 && this.deliveryDaysUS) { // check Temp deliv stop for rent
                        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), -1, aInvoiceHeader.getInvoiceDate());
                        if (tempDelStopDefined) {
                            billQuantity = 0;
                            autoReplaceAmount = 0;
                        }
                    }
                }

                if (checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, billQuantity, "Rent", aInvoiceHeader.getCustomer().getNumber())) {
                    boolean extend = this.deliveryDaysUS ? aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()) : aCustomer.getPaymentMethod() == 1;
                    // in case we have multiple rent lines because of different price levels
                    if (aPLPC.getBillingMethod() == 1 && extend
                            || aPLPC.getBillingMethod() == 2 && aPLPC.getMinFrequency() == 5 && extend)
                        extend = bExtend;

                    InvoiceLineProduct rentInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, invoiceLineTypes[1],
                                                                      aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                      aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                                                                      aPLPC.getBillingMethod(),
                                                                      aPLPC.getSoilCountMethod(), price, discount,
                                                                      aPLPC.getBillingMethod() == 2 && aPLPC.isAutoReplacementDifference() ? billQuantity :
                                                                      bExtend&&firstLineExtend || aPLPC.isStraightEvenExchange()? deliveredAmountIncludingNoCharge : 0, billQuantity, aPLPC.getInventoryInCirc(),
                                                                      extend, taxGroup, null,PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[1]), aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                                      aPLPC.getProcessBU_ID(),
                                                                      aPLPC);

                    aLastLineNumber++;
                    rentInvoiceLine.setLineNumber(aLastLineNumber);
                    rentInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                    rentInvoiceLine.setDeliverySchemeCode(delivSchemeCode);
                    if (aPLPC.getBillingMethod() == 2) {
                             rentInvoiceLine.setMinQuantity(aPLPC.getMinimumQuantity());
                             rentInvoiceLine.setMinPercentage(aPLPC.getMinimumTurnAround());
                    }
                    if (soilReasonability != null) {
                        rentInvoiceLine.setSoil1(soilReasonability.getCurrentQty());
                        rentInvoiceLine.setSoil2(soilReasonability.getPickupQty1());
                        rentInvoiceLine.setSoilAverage(soilReasonability.getSoilAverage());
                    }

                    // Replacement charge lines reuse this number to sit under the rent line.
                    replaceLineNumber = aLastLineNumber;

                    aInvoiceHeader.getInvoiceLines().add(rentInvoiceLine);
                    rentCreated = true;
                    parentExtend = rentInvoiceLine.isExtend();
                    // Create auto replacement line
                    if (aPLPC.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
                        InvoiceLineProduct autoReplacementInvoiceLine = new InvoiceLineProduct();
                        rentInvoiceLine.setPLPC(aPLPC);
                        this.billingService.fillPSFMInfoForInvoiceLine(aTrans, rentInvoiceLine, autoReplacementInvoiceLine);

                        aLastLineNumber++;
                        autoReplacementInvoiceLine.setLineNumber(aLastLineNumber);
                        autoReplacementInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);

                        this.addSpecialChargesToInvLine(autoReplacementInvoiceLine, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[8]), aCustSpecCharges);
                        aInvoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
                    }
                }
            }
        }

        // Create wash line
        if (this.isInvoiceLineTypeDefined(2) && aPLPC.shouldInvoice(2, 0)) {
            this.showDebugMessage(proxyPL, this.logProcessing, 4, "Wash");
            double price = 0;
            GenericWashPrice gwpCOG = null, gwp = null;

			// Price usage 1 selects price type 4 for both normal and COG washes. Otherwise type 1
			// is used for normal washes and type 2 for COG washes.
			gwp = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:1), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), aPLPC.getID());
            if (aPLPC.getChargeWashesOnlyForCOG() == 1 || aPLPC.getChargeWashesOnlyForCOG() == 3)
               	gwpCOG = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:2), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), aPLPC.getID());
            // When wash charges are not limited to COG, the COG price is the normal wash price.
            if (aPLPC.getChargeWashesOnlyForCOG() == 0)
            	gwpCOG = gwp;
            price = gwp == null ? -999.0 : gwp.getPrice();

            // The retry passes true to the lookup as a fallback when the first search found no
            // price.
            if (gwpCOG == null) {
                if (aPLPC.getChargeWashesOnlyForCOG() == 0)
                   	gwpCOG = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:1), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), true, aPLPC.getID());
                if (aPLPC.getChargeWashesOnlyForCOG() == 1)
                   	gwpCOG = this.pdPrices.findWashPrice(aTrans, (aPLPC.getPriceUsage()==1?4:2), aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), aInvoiceHeader.getInvoiceDate(), true, aPLPC.getID());
			}
            double discount = aPLPC.getCurrentDiscountValue(1);

            // The check uses normal plus COG deliveries, so a wash with only COG pieces still
            // passes.
            if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, deliveredAmount + deliveredAmountCOG, "Wash", aInvoiceHeader.getCustomer().getNumber())) {
                this.showDebugMessage(proxyPL, this.logProcessing, 4, "checkInvoiceLineDataOK");

                // Lease contracts with changes per week are billed in a separate method
                if (this.hasModuleWashChangesPerWeek && aPLPC.getBillingMethod() == 5 && aPLPC.getProduct().getTypeOfMerchandise() == 2 && aPLPC.isChangesPerWeek()) {
                    int oldLastLineNumber = aLastLineNumber;
                    aLastLineNumber = this.createWashInvLinesForLease(proxyPL, aTrans, aCustomer, aInvoiceHeader, aPLPC, aPackingNotes, aWearerInventoriesCopyForWash, taxGroup, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aLastLineNumber, false);
                    // The lease method can add several lines. The first one it adds becomes the
                    // parent for replacement lines.
                    if (replaceLineNumber == 0 && oldLastLineNumber != aLastLineNumber) {
                        replaceLineNumber = oldLastLineNumber + 1;
                        parentExtend = this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1;
                    }
                } else {
                    // For example, 3 delivered with 5 free would give -2, which is billed as 0.
                    int billQuantity = deliveredAmount-amountToMinus;
                    if(billQuantity<0)	// avoid negative invoice lines
                    	billQuantity =0;

                	if (isDeliveredQtyPerInventoryUnitex)
                	{
                        aLastLineNumber = this.createWashInvLinesForLease(proxyPL, aTrans, aCustomer, aInvoiceHeader, aPLPC, aPackingNotes, aWearerInventoriesCopyForWash, taxGroup, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aLastLineNumber, true);

                        aProcessedWearerInventoriesForDeliveredQty.addAll(aWearerInventoriesCopyForWash);
                	}
                	else if (aCustomer.getGarmentRentSpecification() == 1 && this.washOnWearerLevel) {
                        int oldLastLineNumber = aLastLineNumber;
                        int lineType = 0;
                        if(bDoCOG)
                        	lineType = 1;

                        // In this AUS case (billing method 3, garments, zero price) no normal wash
                        // line is made, only a possible COG line.
                        if(this.isAUS && aPLPC.getBillingMethod() == 3 && aPLPC.getProduct().getTypeOfMerchandise()==2 && price == 0)
                         bDoLOG = false;

                        // do bill LOG line
                        if(bDoLOG)
                        {
							aLastLineNumber = this.createWashInvLinesPerWearer(proxyPL, aTrans, this.invoiceLineTypes[2], aInvoiceHeader, aPLPC, price, discount, deliveredAmount,
                                    billQuantity, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup,
                                    PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aDeliveryScansWash, aLastLineNumber, lineType);

                            if (replaceLineNumber == 0 && oldLastLineNumber != aLastLineNumber) {
                                replaceLineNumber = oldLastLineNumber + 1;
                                parentExtend = this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1;
                            }
                        }
                        // do bill COG line
                        if(bDoCOG)
                        {
                            lineType = 2;
                        	double priceCOG = 0.0;
                        	if (aPLPC.getChargeWashesOnlyForCOG()== 1 || aPLPC.getChargeWashesOnlyForCOG() == 3)
                        		priceCOG = (gwpCOG!= null) ? gwpCOG.getPrice() : -999.0;
                        	else
                        		priceCOG = (gwp!= null) ? gwp.getPrice() : -999.0;

                            if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", aInvoiceHeader.getCustomer().getNumber()))
                            {
								aLastLineNumber = this.createWashInvLinesPerWearer(proxyPL, aTrans, this.invoiceLineTypes[2], aInvoiceHeader, aPLPC, priceCOG, discount, deliveredAmountCOG,
									deliveredAmountCOG, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup,
									PersistentObject.union(parentSpecialCharges,aInvLineTypeCustSpecCharges[2]), aCustSpecCharges, aDeliveryScansWash, aLastLineNumber, lineType);

                                if (replaceLineNumber == 0 && oldLastLineNumber != aLastLineNumber) {
                                    replaceLineNumber = oldLastLineNumber + 1;
                                    parentExtend = this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1;
                                }
                            }
                        }
                    } else {
                        if(bDoLOG){
                           InvoiceLineProduct washInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[2],
                                                                              aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                              aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                        			                                          aPLPC.getBillingMethod(),
                                                                              aPLPC.getSoilCountMethod(), price, discount, deliveredAmount,
                        			                                          billQuantity, 0, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]), aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                                              aPLPC.getProcessBU_ID(),
                                                                              aPLPC);

                           aLastLineNumber++;
                           washInvoiceLine.setLineNumber(aLastLineNumber);
                           washInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

                           // The first created rent or wash line is the parent. A wash line takes
                           // that role only if no rent line was created.
                           if (replaceLineNumber == 0) {
                                replaceLineNumber = aLastLineNumber;
                                parentExtend = washInvoiceLine.isExtend();
                           }
                           aInvoiceHeader.getInvoiceLines().add(washInvoiceLine);
                        }

                        if(bDoCOG && deliveredAmountCOG > 0){
                            double priceCOG = (gwpCOG== null) ? -999. : gwpCOG.getPrice();
                            if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", aInvoiceHeader.getCustomer().getNumber()))
                            {
							InvoiceLineProduct washInvoiceLineCOG = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[2],
                                                                                  aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                  aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                          aPLPC.getBillingMethod(),
                                                                                  aPLPC.getSoilCountMethod(), priceCOG, discount, deliveredAmountCOG,
                            			                                          deliveredAmountCOG, 0, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[2]),
                                                                              aCustSpecCharges,aPLPC.getCurrentPriceValue(3),
                                                                              aPLPC.getProcessBU_ID(),
                                                                              aPLPC);

                               aLastLineNumber++;
                               washInvoiceLineCOG.setLineNumber(aLastLineNumber);
                               washInvoiceLineCOG.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());
                               // The COG wash line is marked with its own subtype so it can be
                               // told apart from the normal wash line.
                               washInvoiceLineCOG.setInvoiceLineSubType(15L);

                               if (replaceLineNumber == 0) {
                                   replaceLineNumber = aLastLineNumber;
                                   parentExtend = washInvoiceLineCOG.isExtend();
                               }
                               aInvoiceHeader.getInvoiceLines().add(washInvoiceLineCOG);
                            }
                        }
                    }

                    // Matched inventories are removed from the wash copy so later PLPCs do not
                    // bill them again. Inventories for product code "*" are kept.
                    if (!aPLPC.getProduct().getCode().equals("*") && !isDeliveredQtyPerInventoryUnitex) {
                        Iterator itWIpreCPT = aWearerInventoriesCopyForWash.iterator();
                        while (itWIpreCPT.hasNext()) {
                            WearerInventory wi = (WearerInventory) itWIpreCPT.next();
                            if (this.lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()))
                                itWIpreCPT.remove();
                        }
                    }

                    // For garment rental, remove the inventory lines once rented
                    boolean isGarmentBM4 = aPLPC.getProduct().getTypeOfMerchandise() == 2 &&
                                        !aGarmentRentStop &&
                            aPLPC.getBillingMethod() == 4;
                    // Garment rent with billing method 4 also drops matched inventories from the
                    // main list once billed.
                    if (!aPLPC.getProduct().getCode().equals("*") && isGarmentBM4) {
                        Iterator itWI = aWearerInventories.iterator();
                        while (itWI.hasNext()) {
                            WearerInventory wi = (WearerInventory) itWI.next();
                            if (this.lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()))
                                itWI.remove();
                        }
                    }
                }
            }
        }

        // Create sales line
        if (this.isInvoiceLineTypeDefined(5) && aPLPC.shouldInvoice(5, 0)) {

                // In US handling modes 1 and 2, sales are created only on the PLPC's billing day.
                if (this.deliveryDaysUS && (this.directInvoiceHandlingCharges == 1 || this.directInvoiceHandlingCharges == 2) &&
                                    !aPLPC.isBilledOnDate(aInvoiceHeader.getInvoiceDate()))
                {
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\tPLPC has no billing day. No SALES lines will be created!");
                }
                else
                {
                    double price = aPLPC.getCurrentPriceValue(4);
                    double discount = aPLPC.getCurrentDiscountValue(4);

                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, deliveredAmount, "Sales", aInvoiceHeader.getCustomer().getNumber())) {
                        InvoiceLineProduct salesInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[5],
                                                                                       aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                       aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                               aPLPC.getBillingMethod(),
                                                                                       aPLPC.getSoilCountMethod(), price, discount, deliveredAmount,
                            			                                               deliveredAmount, 0, this.deliveryDaysUS ? true : aCustomer.getPaymentMethod() == 1, taxGroup, null, PersistentObject.union(parentSpecialCharges, aInvLineTypeCustSpecCharges[5]), aCustSpecCharges,0.0,
                                                                                       aPLPC.getProcessBU_ID(),
                                                                                       aPLPC);

                            aLastLineNumber++;
                            salesInvoiceLine.setLineNumber(aLastLineNumber);
                            salesInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

							aInvoiceHeader.getInvoiceLines().add(salesInvoiceLine);
                    }
                }
            }

            // Create replacement charge line
            if(!aPLPC.isPriceZero(3) && this.isInvoiceLineTypeDefined(7) && aPLPC.shouldInvoice(7, 0)) {
                  // Replacements are charged only for linen, and only when a rent or wash parent
                  // line exists to attach them to.
                  if (aPLPC.getProduct().getTypeOfMerchandise() != 1) // replacement ignore if not linen
                      this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. This is not linen. Quantity = " + replaceAmount);
                  else if (replaceLineNumber == 0) // replacement ignore if there's no rent line or no wash line
                      this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. Neither rent nor wash created.");
                  else {
                      double price = aPLPC.getCurrentPriceValue(3);
                      double discount = aPLPC.getCurrentDiscountValue(3);
                      // In US handling modes, replacements already billed since the last invoiced
                      // billing date (or the last 7 days when none is known) are added to this
                      // quantity.
                      if (this.deliveryDaysUS && replaceExtend && this.directInvoiceHandlingCharges != 0) {
                          if (this.directInvoiceHandlingCharges == 1) {
                              // Mode 1 looks back to the customer's last invoiced billing date.
                              // Mode 2 uses this PLPC's last invoiced date.
                              replaceAmountBilled = replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 0, this.lastCustomerInvoicedBillingDate != null? this.lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend);
                          } else {
                              Date lastInvoicedDate = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID());
                              replaceAmountBilled = replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 0, lastInvoicedDate != null? lastInvoicedDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend);
                          }
                      }

                      // A line is created when there is a current or accumulated quantity. The
                      // accumulated quantity, when set, is what gets billed.
                      if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, replaceAmount, "Replace", aInvoiceHeader.getCustomer().getNumber()) && (replaceAmountBilled != 0 || replaceAmount != 0)) {

                        InvoiceLineProduct replaceInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[7],
                                            aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                            aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                        			        aPLPC.getBillingMethod(),
                                            aPLPC.getSoilCountMethod(), price, discount, replaceAmount,
                        			        replaceAmountBilled != 0 ? replaceAmountBilled : replaceAmount, 0, parentExtend, taxGroup, null,
                                            aInvLineTypeCustSpecCharges[7], aCustSpecCharges,price,
                                            aPLPC.getProcessBU_ID(),
                                            aPLPC);

                        // Replacement lines take the parent's line number instead of a new one,
                        // which ties them to that parent.
                        replaceInvoiceLine.setLineNumber(replaceLineNumber);
						replaceInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

						aInvoiceHeader.getInvoiceLines().add(replaceInvoiceLine);
                        // Extension is set after creation from the handling-mode rule, overriding
                        // the parent flag passed in.
                        replaceInvoiceLine.setExtend(replaceExtend);
                    }
                }
            }

            // Create replacement loss charge line
            if(!aPLPC.isPriceZero(3) && this.isInvoiceLineTypeDefined(7) && aPLPC.shouldInvoice(7, 0)) {
                if (aPLPC.getProduct().getTypeOfMerchandise() != 1) // replacement ignore if not linen
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. This is not linen. Quantity = " + replaceAmountLoss);
                else if (replaceLineNumber == 0) // replacement ignore if there's no rent line or no wash line
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Replacement ignored. Neither rent nor wash created.");
                else {
                    double price = aPLPC.getCurrentPriceValue(3);
                    double discount = aPLPC.getCurrentDiscountValue(3);
                    if (this.deliveryDaysUS && replaceExtend && this.directInvoiceHandlingCharges != 0) {
                        if (this.directInvoiceHandlingCharges == 1) {
                            replaceAmountLossBilled = replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 1 /*Loss*/, this.lastCustomerInvoicedBillingDate != null? this.lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend );
                        } else {
                            Date lastInvoicedDate = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID());
                            replaceAmountLossBilled = replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(aTrans, aCustomer.getID(), aPLPC.getProduct().getID(), aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID(), 1 /*Loss*/, lastInvoicedDate != null? lastInvoicedDate : ABSUtil.getDatePlusDays(aInvoiceHeader.getInvoiceDate(), -7), aInvoiceHeader.getInvoiceDate(), !replaceExtend );
                        }
                    }

                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, replaceAmountLoss, "Replace", aInvoiceHeader.getCustomer().getNumber()) && (replaceAmountLoss != 0 || replaceAmountLossBilled != 0)) {
                        InvoiceLineProduct replaceInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[7],
                                                                                         aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                         aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                                 aPLPC.getBillingMethod(),
                                                                                         aPLPC.getSoilCountMethod(), price, discount, replaceAmountLoss,
                            			                                                 replaceAmountLossBilled != 0 ? replaceAmountLossBilled : replaceAmountLoss, 0, parentExtend, taxGroup, null, aInvLineTypeCustSpecCharges[7], aCustSpecCharges,price,
                                                                                         aPLPC.getProcessBU_ID(),
                                                                                         aPLPC);

                        // Subtype 1 marks the loss replacement, separating it from the plain
                        // replacement line above.
                        replaceInvoiceLine.setInvoiceLineSubType(1L);
                        replaceInvoiceLine.setLineNumber(replaceLineNumber);
						replaceInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

						aInvoiceHeader.getInvoiceLines().add(replaceInvoiceLine);
                        replaceInvoiceLine.setExtend(replaceExtend);
                    }
                }
            }

            // Create AUTOREPLACEMENT charge line
            if(autoReplaceAmount != 0 && !aPLPC.isPriceZero(3) && this.isInvoiceLineTypeDefined(8) && aPLPC.shouldInvoice(8, 0)) {
                if (aPLPC.getProduct().getTypeOfMerchandise() != 1) // replacement ignore if not linen
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Auto replacement ignored. This is not linen. Quantity = " + autoReplaceAmount);
                else if (replaceLineNumber == 0) // autoreplacement ignore if there's no rent line or no wash line
                    this.showWarningMessage(proxyPL, this.logProcessing, "\t\t\tCustomer " + aInvoiceHeader.getCustomer().getNumber() + ": " + "Auto Replacement ignored. Neither rent nor wash created.");
                else {
                    double price = aPLPC.getCurrentPriceValue(3);
                    double discount = aPLPC.getCurrentDiscountValue(3);

                    if (this.checkInvoiceLineData(proxyPL, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(), price, autoReplaceAmount, "Replace", aInvoiceHeader.getCustomer().getNumber())) {

                    InvoiceLineProduct autoReplaceInvoiceLine = this.createProductInvoiceLine(proxyPL, aTrans, this.invoiceLineTypes[8],
                                                                                         aInvoiceHeader, aPLPC.getProduct(), aPLPC.getSizeDefinition(), aPLPC.getFinishingMethod(),
                                                                                         aPLPC.getCustomCode(), aPLPC.getCustomDescription(),
                            			                                                 aPLPC.getBillingMethod(),
                                                                                         aPLPC.getSoilCountMethod(), price, discount,
                                                                                         !aPLPC.isAutoReplacementDifference() &&
                                                                                         !aPLPC.isDeliverReplaceQty() ? 0 : autoReplaceAmount,
                                                                                         autoReplaceAmount, 0, parentExtend, null, null, aInvLineTypeCustSpecCharges[8], aCustSpecCharges,price,
                                                                                         aPLPC.getProcessBU_ID(),
                                                                                         aPLPC);


                        autoReplaceInvoiceLine.setLineNumber(replaceLineNumber);
						autoReplaceInvoiceLine.setDelayedEvenExchange(aPLPC.getDelayedEvenExchange());

						aInvoiceHeader.getInvoiceLines().add(autoReplaceInvoiceLine);

                        // The parent type follows the line that set replaceLineNumber: rent if one
                        // was created, otherwise wash.
                        if (rentCreated) {
                            autoReplaceInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[1]);
                        } else {
                            autoReplaceInvoiceLine.setParentInvoiceLineType(this.invoiceLineTypes[2]);
                        }

                        autoReplaceInvoiceLine.setExtend(parentExtend);
                    }
                }
            }

        // Create loss charge lines
        ArrayList wInvLinesDepreciation = aOldWearerInventories;
        // With depreciation loss charging, only inventories due under the PLPC's scheme are
        // charged here. They are removed from the old inventory list so it no longer holds them.
        if (aPLPC.getProduct().getTypeOfMerchandise() == 2 && aCustomer.isDepreciationLossCharge() && aPLPC.getDepreciationLossScheme() != null)
        {
            wInvLinesDepreciation = this.pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(aTrans,aOldWearerInventories,aInvoiceHeader.getEndDate(),aPLPC.getDepreciationLossScheme().getID(),aPLPC);
            aOldWearerInventories.removeAll(wInvLinesDepreciation);
        }

        if ( wInvLinesDepreciation != null)
        {
            int oldLastLineNumber = 0;
            Iterator wiIter = wInvLinesDepreciation.iterator();
            while (wiIter.hasNext()) {
                WearerInventory wi = (WearerInventory)wiIter.next();
                // The charged quantity is reloaded per inventory so the remaining quantity below
                // reflects earlier loss charges.
                wi.setLossChargedQty(this.pdWearerInventory.loadLossChargedQty(aTrans, wi.getID()));

                // An inventory qualifies when it still has uncharged non-COG stock or a decrease.
                // Billing method 5 never gets loss lines here.
                if (this.lineBelongToPLPC(aPLPC, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod()) &&
                                (wi.getCircInventory() - wi.getLossChargedQty() - wi.getCircInvCOG() > 0 ||
                                wi.getDecreaseInventory() > 0 ) &&
                	aPLPC.getBillingMethod() != 5)
                {
                	Date dateInactive = null;
                	long invoiceLineSubType = 1L;
                	// Subtypes are chosen in priority order: inactive wearer 35, inactive
                	// inventory 34, decreased inventory 39, flagged start date 36. Otherwise the
                	// default 1 remains.
                	if(ABSUtil.compareSQLDates(wi.getWearerEmployment().getWearer().getDateInactive(),aInvoiceHeader.getInvoiceDate())<=0){
                			dateInactive = wi.getWearerEmployment().getWearer().getDateInactive();
                			invoiceLineSubType = 35L;
                	}
                	else if (ABSUtil.compareSQLDates(wi.getDateInActive(), aInvoiceHeader.getInvoiceDate()) <= 0) {
                				dateInactive = wi.getDateInActive();
                				invoiceLineSubType = 34L;
                	} else if (wi.getDecreaseInventory() > 0) {
                				dateInactive = wi.getDummyFlagDecreaseStartDate();
                				invoiceLineSubType = 39L;
                			} else if (wi.getDummyFlagStartDate()!=null && ABSUtil.compareSQLDates(wi.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0 ) {
                				dateInactive = wi.getDummyFlagStartDate();
                				invoiceLineSubType = 36L;
                			}

                	boolean createLossLines = true;
                    // With image care, modes 2, 3, 6 and 7 create no loss lines, and the inventory
                    // is still removed below.
                    if(this.hasImageCare)
                      createLossLines = (
                                aPLPC.getImageCare() != 2 &&
                                aPLPC.getImageCare() != 3 &&
                                aPLPC.getImageCare() != 6 &&
                                aPLPC.getImageCare() != 7
                                );

                    oldLastLineNumber = aLastLineNumber;
                    if(createLossLines)
                	{
                		// Per-percentage loss tables are used in a fixed order, and only the first
                		// non-empty table is billed, one line per percentage.
                		if(wi.getHashLossInactiveWearer() != null && wi.getHashLossInactiveWearer().size()>0){
                			int qty = 0;
                			double percentage = 0;
                			Iterator itHash = wi.getHashLossInactiveWearer().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Double)itHash.next()).doubleValue();
                				qty = ((Integer)wi.getHashLossInactiveWearer().get(new Double(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}

                		}
                		else if(wi.getHashLossReplacement() != null && wi.getHashLossReplacement().size()>0){
                			int qty = 0;
                			int percentage = 0;
                			Iterator itHash = wi.getHashLossReplacement().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Integer)itHash.next()).intValue();
                				qty = ((Integer)wi.getHashLossReplacement().get(new Integer(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}
                		}
                		else if(wi.getHashLossDecreaseInv() != null && wi.getHashLossDecreaseInv().size()>0){
                			int qty = 0;
                			int percentage = 0;
                			Iterator itHash = wi.getHashLossDecreaseInv().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Integer)itHash.next()).intValue();
                				qty = ((Integer)wi.getHashLossDecreaseInv().get(new Integer(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}
                		}
                		else if(wi.getHashLossInactivePLPC() != null && wi.getHashLossInactivePLPC().size()>0){
                			int qty = 0;
                			int percentage = 0;
                			Iterator itHash = wi.getHashLossInactivePLPC().keySet().iterator();
                			while(itHash.hasNext())
                			{
                				percentage = ((Integer)itHash.next()).intValue();
                				qty = ((Integer)wi.getHashLossInactivePLPC().get(new Integer(percentage))).intValue();

                				this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");
                		    	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,qty,dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null, aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType, true,percentage);
                			}
                		}
                		else{
        					this.showDebugMessage(proxyPL,this.logProcessing,4,"CREATE LOSS CHARGE LINES ");

		                	// Without a percentage table, the decrease is billed if set. Otherwise
		                	// the remaining stock is billed, for example 5 circulating, 2 already
		                	// charged and 1 COG give 2.
		                	aLastLineNumber = this.addLossChargeInvoiceLine(proxyPL,aTrans,aCustomer,aPLPC,wi,wi.getDecreaseInventory() > 0 ? wi.getDecreaseInventory() : wi.getCircInventory()-wi.getLossChargedQty() - wi.getCircInvCOG(),dateInactive,aInvoiceHeader,aLastLineNumber,taxGroup,null,aCustSpecCharges,aInvLineTypeCustSpecCharges,invoiceLineSubType);
    			    	}
                	}

                    // An inventory is consumed when loss lines are disabled or a line was actually
                    // added. Otherwise it stays for a later run.
                    if(!createLossLines || oldLastLineNumber != aLastLineNumber)
                    	wiIter.remove();
                    if( invoiceLineSubType == 33L ||
                			invoiceLineSubType == 34L || invoiceLineSubType == 35L){

            				aProcessedWearerInventoriesL.add(wi);

                	}
                	// Decrease and flagged inventories remember their loss line in the dummy field
                	// for later processing.
                	if(invoiceLineSubType == 39L)
                	{
                		aProcessedLossDecreaseWearerInventories.add(wi);
                    	wi.setDummyLossChargeInvoiceLine(wi.getLossChargeInvoiceLine());
                	}

                    if( invoiceLineSubType == 36L){

                			aProcessedLossWearerInventoriesR.add(wi);
                			wi.setDummyLossChargeInvoiceLine(wi.getLossChargeInvoiceLine());

                	}


                } // end if WI belongs to PLPC
            } // end iterate wInvLinesDepreciation

        }// end has wInvLinesDepreciation

        // Image Care
        if(this.isInvoiceLineTypeDefined(11)&& this.hasImageCare && aPLPC.getImageCare() != 0){
              java.sql.Date minDate = ABSUtil.getDateABSFirstDayOfWeek(aInvoiceHeader.getInvoiceDate());
              java.sql.Date maxDate = ABSUtil.getDateABSLastDayOfWeek(aInvoiceHeader.getInvoiceDate());
              // Image care is billed only on the PLPC's first billing day and at most once per ABS
              // week.
              if (aPLPC.isFirstBilledOnDate(aInvoiceHeader.getInvoiceDate()) && !pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(aTrans,minDate, maxDate,  aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(),aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID())){

            	  this.showDebugMessage(proxyPL, this.logProcessing,2,"CREATE IMAGECARE LINES ");
                  aLastLineNumber = this.createImageCareLines(proxyPL,aTrans,aCustomer,aPLPC,aInvoiceHeader,aLastLineNumber,PersistentObject.union(parentSpecialCharges,aInvLineTypeCustSpecCharges[11]),aCustSpecCharges);
              }
        }

        // Easycare
        if(this.isInvoiceLineTypeDefined(11) && this.hasEasyCare && aCustomer.getGarmentInsurance() != 0 && ABSUtil.compareSQLDates(aCustomer.getInsuranceStartDate(), aInvoiceHeader.getInvoiceDate()) <= 0 && aPLPC.getImageCare() != 0){
		          java.sql.Date minDate = ABSUtil.getDateABSFirstDayOfWeek(aInvoiceHeader.getInvoiceDate());
		          java.sql.Date maxDate = ABSUtil.getDateABSLastDayOfWeek(aInvoiceHeader.getInvoiceDate());
		          // Easy care uses the same once-per-week check as image care, so the two share
		          // the weekly guard.
		          if (aPLPC.isFirstBilledOnDate(aInvoiceHeader.getInvoiceDate()) && !pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(aTrans,minDate, maxDate,  aInvoiceHeader.getCustomer().getID(), aPLPC.getProduct().getID(),aPLPC.getSizeDefinition().getID(), aPLPC.getFinishingMethod().getID())){
		      	            this.showDebugMessage(proxyPL, this.logProcessing,2,"CREATE EASYCARE LINES ");

		                  aLastLineNumber = this.createEasyCareLines (proxyPL,aTrans,aCustomer,aPLPC,aInvoiceHeader,aLastLineNumber,PersistentObject.union(parentSpecialCharges,aInvLineTypeCustSpecCharges[11]),aCustSpecCharges);

		          }
        }

        // The caller continues numbering from this value.
        return aLastLineNumber;
    }



}
