package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

    private ScheduledProcessLogFile logProcessing = null;

    private int directInvoiceHandlingCharges;

    /**
     * Create invoice line various fields that are common to all other invoice line types
     */
    private InvoiceLineVarious createVariousInvoiceLine(Transaction trans,
                                                        InvoiceLineType invoiceLineType,
                                                        InvoiceHeader invoiceHeader,
                                                        String code,
                                                        String description,
                                                        double amount,
                                                        double percentage,
                                                        boolean extend,
                                                        TaxGroup taxGroup,
                                                        Date transDate,
                                                        TurnoverGroup turnoverGroup,
                                                        double price,
                                                        ArrayList specialCharges,
                                                        Hashtable custSpecChargeAmounts,
                                                        long processBU_ID,
                                                        double minimumAmount,
                                                        double maximumAmount)
            throws ServerArchipelException {
        InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
        invoiceLineVarious.setInvoiceHeader(invoiceHeader);
        invoiceLineVarious.setLineNumber(0);
        invoiceLineVarious.setInvoiceLineType(invoiceLineType);
        invoiceLineVarious.setCode(code);
        invoiceLineVarious.setDescription(description);
        invoiceLineVarious.setPrice(price);
        invoiceLineVarious.setDiscountPercentage(0.0);
        invoiceLineVarious.setExtend(extend);
        invoiceLineVarious.setAmount(amount);
        invoiceLineVarious.setAdjustmentBilledQty(0.0);
        invoiceLineVarious.setAdjustmentPrice(0.0);
        invoiceLineVarious.setAdjustmentAmount(0.0);
        invoiceLineVarious.setAdjustmentReason(null);
        // The line type decides the default. Special charge callers narrow this further with the
        // charge's own include-in-minimum flag.
        invoiceLineVarious.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
        invoiceLineVarious.setTaxGroup(taxGroup);
        invoiceLineVarious.setAdjustmentPermitted(false);
        invoiceLineVarious.setPercentage(percentage);
        invoiceLineVarious.setRemark(null);
        invoiceLineVarious.setTransactionDate(transDate);
        // -999 marks the line as not coming from a delivery transaction type.
        invoiceLineVarious.setTransactionType(-999);
        invoiceLineVarious.setTurnoverGroup(turnoverGroup);
        invoiceLineVarious.setGenerated(true);
        invoiceLineVarious.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
        invoiceLineVarious.setMinimumAmount(minimumAmount);
        invoiceLineVarious.setMaximumAmount(maximumAmount);
        // This must run after setAmount and setExtend, because the amount is added to each
        // applicable charge's base only for extended lines.
        addSpecialChargesToInvLine(invoiceLineVarious, specialCharges, custSpecChargeAmounts);
        return invoiceLineVarious;
    }

    /**
     * Calculate and add Special Charge lines to the customer invoice header
     *
     * @param proxyPL                          - The proxy progress listener that controls the messages written into the log file
     * @param trans                            - The transaction to the database
     * @param customer                         - The customer that the invoice belongs to
     * @param invoiceHeader                    - The invoice header that the charges will be added
     * @param specChargesAmounts               - The over amounts accumulated per special charge
     * @param lastLineNumber                   - The line number of the last line added on the invoice line
     * @param spChargeAppliedToSpecialCharge   - The special charge that is applied to all other special charges on the invoice header
     * @param existsDeliveryNote               - flag that indicates if there is any delivery note on an invoice
     * @return - the line number of the last line added to the invoice header
     */
    private int addSpecialChargeLines(ProxyCallbackProgressListener proxyPL,
                                      Transaction trans,
                                      Customer customer,
                                      InvoiceHeader invoiceHeader,
                                      Hashtable specChargesAmounts,
                                      int lastLineNumber,
                                      SpecialCharge spChargeAppliedToSpecialCharge,
                                      boolean existsDeliveryNote) throws ServerArchipelException {
        double percentage;
        double amount;
        double overAmount;
        double overAmountForSpChargeAppliedToSpecialCharge;
        double price;
        double spcMinAmount;
        double spcMaxAmount;

        // With no customer charges, no lines are added and the line number is returned unchanged.
        if (customer.getAllSpecialCharges() == null) {
            return lastLineNumber;
        }

        showDebugMessage(proxyPL, logProcessing, 2, "Create special charge lines");
        //create invoice lines for special charges
        Collections.sort(customer.getAllSpecialCharges(),
                new MySpecialChargeComparator(spChargeAppliedToSpecialCharge));

        //calculate over amount for "spChargeAppliedToSpecialCharge" if exists
        Iterator it = customer.getAllSpecialCharges().iterator();

        overAmountForSpChargeAppliedToSpecialCharge = 0;
        CustomerSpecialCharge spCharge;
        // The price lists are fetched once and reused for every charge in both loops below.
        ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(
                trans, customer, 10, invoiceHeader.getEndDate(), true);
        while (it.hasNext()) {
            spCharge = (CustomerSpecialCharge) it.next();
            if ( (spChargeAppliedToSpecialCharge != null) &&
                    (spChargeAppliedToSpecialCharge.equals(spCharge)) ) {

                // Unboxing needs an entry for every customer charge; initSpecialChargesAmounts
                // seeds each one with 0, so a charge added to the customer after that call would
                // fail here.
                overAmountForSpChargeAppliedToSpecialCharge += ((Double) specChargesAmounts.get(spCharge)).doubleValue();
            }
        }
        //end calculate over amount for "spChargeAppliedToSpecialCharge" if exists

        it = customer.getAllSpecialCharges().iterator();

        while (it.hasNext()) {
            spCharge = (CustomerSpecialCharge) it.next();
            if ( (spChargeAppliedToSpecialCharge != null) &&                   //Apply the charge to special charge
                    (spChargeAppliedToSpecialCharge.equals(spCharge)) ) {
                // A zero base gives no line. A negative base still produces one, because the
                // minimum and maximum below only apply to a positive base.
                if (overAmountForSpChargeAppliedToSpecialCharge != 0) {
                    String description = null;
                    if (spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()) != null) {
                        description = spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()).getDescription();
                    } else {
                        if (spChargeAppliedToSpecialCharge.getDescription(plantLanguage) != null) {
                            description = spChargeAppliedToSpecialCharge.getDescription(plantLanguage).getDescription();
                        }
                    }

                    GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice( trans,
                            specialChargePriceLists, spChargeAppliedToSpecialCharge, invoiceHeader.getCustomer(),
                            invoiceHeader.getEndDate() );
                    TaxGroup taxGroup = getTaxGroup(trans, customer, 5, spChargeAppliedToSpecialCharge.getID());

                    // A price list value of 0 or less counts as unset and falls back to the
                    // charge's own setting. The same holds for the minimum and maximum.
                    percentage = currentPrice != null && currentPrice.getPercentage() > 0 ?
                            currentPrice.getPercentage() :
                            spChargeAppliedToSpecialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
                    amount = (overAmountForSpChargeAppliedToSpecialCharge * percentage) / 100;

                    double spcMinAmount1 = currentPrice != null && currentPrice.getMinimumAmount() > 0 ?
                            currentPrice.getMinimumAmount() :
                            spChargeAppliedToSpecialCharge.getMinimumAmount();
                    double spcMaxAmount1 = currentPrice != null && currentPrice.getMaximumAmount() > 0 ?
                            currentPrice.getMaximumAmount() :
                            spChargeAppliedToSpecialCharge.getMaximumAmount();

                    if (amount < spcMinAmount1 &&
                            (overAmountForSpChargeAppliedToSpecialCharge > 0) && spChargeAppliedToSpecialCharge.isHasMinim()) {
                        amount = spcMinAmount1;
                    }

                    // The maximum only clips when it is above the minimum, so an unset maximum of
                    // 0 never forces the amount down. Example: base 1000, 2% gives 20; with
                    // minimum 25 and maximum 50 the amount becomes 25.
                    if (amount > (spcMaxAmount1) &&
                            (overAmountForSpChargeAppliedToSpecialCharge > 0) && spcMaxAmount1 > spcMinAmount1 && spChargeAppliedToSpecialCharge.isHasMaxim()) {
                        amount = (spcMaxAmount1);
                    }

                    // The base is rounded only for the log and the stored over amount. The amount
                    // was already computed from the unrounded base.
                    overAmountForSpChargeAppliedToSpecialCharge = ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge,
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals());

                    amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

                    showDebugMessage(proxyPL, logProcessing, 3,
                            (new StringBuilder()).append("SpecialCharge applied to special charge invoice line: ").
                            append(spChargeAppliedToSpecialCharge.getCode()).append(", ").append("overAmount=").
                            append(overAmountForSpChargeAppliedToSpecialCharge).append(", ").append("percentage=").
                            append(percentage).append(", ").append("amount=").append(amount).toString()
                    );
                    if (amount != 0) {
                        InvoiceLineVarious invoiceLineVarious = createVariousInvoiceLine(trans,
                                invoiceLineTypes[16], invoiceHeader,
                                spChargeAppliedToSpecialCharge.getCode(), description, ABSUtil.round(amount,
                                invoiceHeader.getCurrency().getInvoiceAmountDecimals()), percentage, deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
                                taxGroup, null, null, 0.0, null, null,
                                invoiceHeader.getInvoiceBusinessUnit().getID(), spcMinAmount1, spcMaxAmount1);

                        //Special charge must be subject to minimum calc only if Inv.Min. is on Inv.Line Typ.
                        //and if Spec.Charge is to be included in Inv.Min.Calc.
                        invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum() &&
                                spChargeAppliedToSpecialCharge.isIncludeInInvoiceMinimum());
                        invoiceLineVarious.setOverAmount(ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge,
                                invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        lastLineNumber++;
                        invoiceLineVarious.setLineNumber(lastLineNumber);
                        invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
                    }
                }
                // The charge that applies to other special charges never goes through the fixed
                // amount or percentage path below, even when its base is zero.
                continue;
            }//end if (apply the charge to special charge)
            //apply the charge to fixed amount or to overAmount
            percentage = 0;
            amount = 0;
            overAmount = 0;
            price = 0;
            spcMinAmount = 0;
            spcMaxAmount = 0;

            GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice( trans, specialChargePriceLists,
                    spCharge, invoiceHeader.getCustomer(), ABSUtil.getABSMaxDate() );
            if(currentPrice != null){
                if(ABSUtil.compareSQLDates(currentPrice.getStartDate(), invoiceHeader.getEndDate()) > 0){
                    continue;
                }else{
                    // This overwrites the start date on the customer's charge object, so later
                    // code that reads it sees the price list's start date.
                    spCharge.setStartDate(currentPrice.getStartDate());
                }
            }

            // A charge with no price list entry and a zero active amount or percentage is skipped.
            // A fixed amount charge of frequency 3 is kept even when its amount is zero.
            if(spCharge.isFixedAmount() ? ( currentPrice == null && spCharge.getActiveAmount(invoiceHeader.getEndDate()) == 0 && spCharge.getFrequency() != 3) :
                    (currentPrice == null && spCharge.getActivePercentage(invoiceHeader.getEndDate()) == 0) ){
                continue;
            }

            if(deliveryDaysUS && spCharge.getFrequency() == 1){
                boolean firstDeliveryDayOfWeek = isFirstDeliveryDayOfWeek(customer, invoiceHeader.getInvoiceDate());
                // A frequency 1 charge is skipped when handling mode 0 is set and this is not the
                // customer's first delivery day of the week, or when mode 1 or 2 is set and the
                // customer is not billed on the invoice date.
                if((!firstDeliveryDayOfWeek && directInvoiceHandlingCharges == 0)
                    || ((directInvoiceHandlingCharges == 1 ||
                            directInvoiceHandlingCharges == 2) &&
                            !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())) ){
                    continue;
                }
            }

            if (spCharge.isFixedAmount()) {
                double activeAmount = spCharge.getActiveAmount(invoiceHeader.getInvoiceDate());
                price = currentPrice != null ? currentPrice.getPrice() : activeAmount;
                // -999 marks a fixed amount line as having no percentage.
                percentage = -999;
                amount = currentPrice != null ? currentPrice.getPrice() : activeAmount;
                // Frequency 6 charges are billed only on invoices that contain a delivery note.
                if(spCharge.getFrequency() == 6 && !existsDeliveryNote){
                    amount = 0;
                }
                showDebugMessage(proxyPL, logProcessing, 3,
                        (new StringBuilder()).append("Fixed amount specialCharge: ").
                        append(spCharge.getCode()).append(", ").append("freq=").
                        append(spCharge.getFrequency()).append(", ").append("amount=").
                        append(amount).append(spCharge.getMinInvoiceAmount() == -999 ? "" : ", MinInvoiceAmount=" + spCharge.getMinInvoiceAmount()).
                        append(spCharge.getMaxInvoiceAmount() == -999 ? "" : ", MaxInvoiceAmount=" + spCharge.getMaxInvoiceAmount()).
                        toString()
                );

                boolean shouldCreate = shouldCreateSpChargeInvoiceLine(spCharge, invoiceHeader.getInvoiceLines());
                if (!shouldCreate) {
                    String strMsgg = "\t\tSpecialCharge inv line will not be created because the over amount ";
                    if (spCharge.getMinInvoiceAmount() != -999) {
                        strMsgg += " is smaller than " + spCharge.getMinInvoiceAmount() + "(MinInvAmt)";
                    }

                    if (spCharge.getMaxInvoiceAmount() != -999) {
                        if (spCharge.getMinInvoiceAmount() != -999) {
                            strMsgg += " or ";
                        }
                        strMsgg += " is bigger than " + spCharge.getMaxInvoiceAmount() + "(MaxInvAmt)";
                    }
                    // Zeroing the amount is what suppresses the line: only a non-zero amount
                    // creates one below.
                    amount = 0;

                }

                // Frequencies 1, 2 and 3 are not billed on invoices dated after the customer's
                // inactive date.
                if ( (spCharge.getFrequency() == 1 ||
                        spCharge.getFrequency() == 3 ||
                        spCharge.getFrequency() == 2) &&
                        customer.getDateInactive() != null &&
                        invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0) {

                    amount = 0;
                    showDebugMessage(proxyPL, logProcessing, 3, "SpecialCharge inv line will not be created because invoice date is greater than del to customer date inactive.");
                }
            } else { // percentage
                percentage = currentPrice != null ? currentPrice.getPercentage() : spCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
                overAmount = ((Double) specChargesAmounts.get(spCharge)).doubleValue();
                // Example: over amount 250.00 at 4% gives 10.00. With a minimum of 15.00 the line
                // is 15.00; a negative over amount keeps its computed credit.
                amount = (overAmount * percentage) / 100;
                if (spCharge.isHasMinim()) {
                    spcMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : spCharge.getMinimumAmount();
                    if (amount < spcMinAmount && (overAmount > 0)) {
                        amount = spcMinAmount;
                    }
                }
                if (spCharge.isHasMaxim()) {
                    spcMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : spCharge.getMaximumAmount();
                    // Unlike the applied-to-special-charge branch, a price list minimum or maximum
                    // of 0 is taken as it is here, not replaced by the charge's own value.
                    if (amount > (spcMaxAmount) && (overAmount > 0) && spcMaxAmount>spcMinAmount) {
                        amount = (spcMaxAmount);
                    }
                }
                showDebugMessage(proxyPL, logProcessing, 3,
                        (new StringBuilder()).append("Percentage specialCharge: ").
                        append(spCharge.getCode()).append(", ").append("overAmount=").
                        append(overAmount).append(", ").append("percentage=").
                        append(percentage).append(", ").append("amount=").
                        append(amount).toString()
                );
            }

            String description = null;
            if (spCharge.getDescription(customer.getLanguage()) != null) {
                description = spCharge.getDescription(customer.getLanguage()).getDescription();
            } else {
                if (spCharge.getDescription(plantLanguage) != null) {
                    description = spCharge.getDescription(plantLanguage).getDescription();
                }
            }

            TaxGroup taxGroup = getTaxGroup(trans, customer, 5, spCharge.getID());

            if (amount != 0) {
                amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                InvoiceLineVarious invoiceLineVarious = createVariousInvoiceLine(trans,
                        invoiceLineTypes[16], invoiceHeader,
                        spCharge.getCode(), description, amount, percentage, deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
                        taxGroup, null, null, 0.0, null, null,
                        spCharge.getBusinessUnit() != null ? spCharge.getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID(),
                        spcMinAmount, spcMaxAmount);
                //Special charge must be subject to minimum calc only if Inv.Min. is on Inv.Line Typ.
                //and if Spec.Charge is to be included in Inv.Min.Calc.
                invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum()
                        && spCharge.isIncludeInInvoiceMinimum());
                invoiceLineVarious.setOverAmount(ABSUtil.round(overAmount,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                // Each billed charge line is linked to the charge that applies to special charges,
                // and its rounded amount is added to that charge's base.
                if (spChargeAppliedToSpecialCharge != null) {
                    invoiceLineVarious.setAllSpecialCharges(new ArrayList<SpecialCharge>());
                    invoiceLineVarious.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);
                    overAmountForSpChargeAppliedToSpecialCharge += amount;
                }
                lastLineNumber++;
                invoiceLineVarious.setLineNumber(lastLineNumber);
                // For frequency 9 fixed charges the line amount becomes quantity times unit
                // amount. Example: 12 active wearers times 5.00 gives 60.00, and the product is
                // not rounded again.
                if (spCharge.getFrequency() == 9) {
                    if (spCharge.isFixedAmount()) {
                        double billedQty = pdWearer.getCountActiveWearersPerCustomer(trans, invoiceHeader.getCustomer().getID(),
                                        invoiceHeader.getInvoiceDate(), -1L);
                        invoiceLineVarious.setBilledQty(billedQty);
                        invoiceLineVarious.setAmount(billedQty * amount);
                    } else {
                        invoiceLineVarious.setBilledQty(0);
                    }
                }
                //price on a fixed amount line is the price calculated for the special charge
                if (spCharge.isFixedAmount()) {
                    // The price is reapplied because createVariousInvoiceLine was given 0.0.
                    invoiceLineVarious.setPrice(price);
                }
                invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
            }
        }//end while

        return lastLineNumber;
    }

    /**
     * Add special charges to the invoice line
     *
     * @param aInvoiceLine       - The invoice line that the charges will be applied
     * @param aApplicableCharges - Customer applicable charges
     * @param aSpecChargesAmounts - The over amounts accumulated per special charge
     */
    private void addSpecialChargesToInvLine(InvoiceLine aInvoiceLine,
                                            ArrayList aApplicableCharges,
                                            Hashtable aSpecChargesAmounts) {
        if (aApplicableCharges != null && aApplicableCharges.size() != 0 && aSpecChargesAmounts!=null) {
            aInvoiceLine.setAllSpecialCharges(new ArrayList<SpecialCharge>());
            SpecialCharge specialCharge;
            Iterator  it = aApplicableCharges.iterator();
            while (it.hasNext()) {
                specialCharge = (SpecialCharge) it.next();

                aInvoiceLine.getAllSpecialCharges().add(specialCharge);
                // Non-extended lines are linked to their charges but add nothing to the charge
                // bases.
                if (aInvoiceLine.isExtend()) { //sum all applicable wcat's amount to calculate special charges amount
                    Double amount = (Double) aSpecChargesAmounts.get(specialCharge);

                    if (amount == null) {
                        amount = new Double(0.0);
                    }

                    aSpecChargesAmounts.put(specialCharge, new Double(amount.doubleValue() + aInvoiceLine.getAmount()));
                }
            }
        } else {
            // No charges, or no amount table, leaves the line with a null list rather than an
            // empty one.
            aInvoiceLine.setAllSpecialCharges(null);
        }
    }

    /**
     * Calculate the invoice line amount for a weighing category based on the weight ticket lines
     *
     * @param wCateg - Weighing category that the net amount will be calculated
     * @param weighTicketLines - Weight ticket lines included on the invoice header
     * @return - The amount calculated for one weighing category
     */
    private double getWCategNetAmount(WeighingCategory wCateg, ArrayList weighTicketLines) {
        double netAmount = 0;
        if (weighTicketLines != null && weighTicketLines.size() != 0) {
            WeighingTicketLine wtl;

            for ( Iterator it = weighTicketLines.iterator(); it.hasNext();) {
                wtl = (WeighingTicketLine) it.next();
                if (wtl.getWeighingCategory().equals(wCateg)) {
                    // The net weight is gross minus tare per ticket line. Matching lines are
                    // removed from the caller's list, so each ticket line is counted for only one
                    // category and later calls scan fewer lines.
                    netAmount += wtl.getGrossWeight() - wtl.getTareWeight();
                    it.remove();
                }
            }
            return netAmount;
        } else {
            // A null or empty list gives 0 without touching the list.
            return 0;
        }
    }

    /**
     * Get the applicable special charges to customer
     *
     * @param cust             - The customer that the invoice header belongs to
     * @param specialCharges - All special charges defined on an invoice line type
     * @return -  The special charges that are defined on an invoice line type and on tab special charge of
     *  on partner record for a customer
     */
    private ArrayList getApplicableCharges(Customer cust,
                                           ArrayList specialCharges) {

        // Returns null rather than an empty list whenever there is no overlap;
        // addSpecialChargesToInvLine treats null as "no charges".
        if (cust.getAllSpecialCharges() == null
                || cust.getAllSpecialCharges().size() == 0
                || specialCharges == null
                || specialCharges.size() == 0) {
            return null;
        }

        ArrayList applicableCharges = new ArrayList();
        SpecialCharge specialCharge;

        for (Iterator it = specialCharges.iterator(); it.hasNext(); ) {
            specialCharge = (SpecialCharge) it.next();
            // The result keeps the line type's order of charges and includes only those the
            // customer also has.
            if (cust.getAllSpecialCharges().contains(specialCharge)) {
                applicableCharges.add(specialCharge);
            }
        }

        if (applicableCharges.size() == 0) {
            return null;
        } else {
            return applicableCharges;
        }
    }

    /**
     * Initialize all the special charges that are applied to customer with 0 for special charges to be found for invoice lines
     *
     * @param customer   - The customer that the invoice header belongs to
     * @return - Return the Hashtable with all the special charges
     */
    private Hashtable initSpecialChargesAmounts(Customer customer, Date invoiceDate) throws ServerArchipelException {
        if (customer.getAllSpecialCharges() == null) {
            return null;
        }

        Hashtable specChargesAmounts = new Hashtable(customer.getAllSpecialCharges().size());
        SpecialCharge specialCharge;
        for (Iterator it = customer.getAllSpecialCharges().iterator(); it.hasNext(); ) {
            specialCharge = (SpecialCharge) it.next();
            // Every customer charge starts at 0 so the unboxing lookups in addSpecialChargeLines
            // always find a value.
            specChargesAmounts.put(specialCharge, new Double(0));
        }

        return specChargesAmounts;
    }

    /**
     * Create on  the  invoiceLineTypes.getSpecialCharges() intersection with customer.allSpecialCharges
     *
     * @param invLineTypeCustSpecCharges - Invoice line type special charges
     * @param customer                   - The customer that the invoice header belongs to
     */
    private void initInvLineTypeSpecialCharges(ArrayList[] invLineTypeCustSpecCharges, Customer customer) throws ServerArchipelException {
        for (int i = 0; i < invoiceLineTypes.length; i++) {
            if (invoiceLineTypes[i] != null && invoiceLineTypes[i].isDefineSpecialCharge()) {
                // Slots line up with invoiceLineTypes by index. Line types that define no special
                // charges get null instead of an empty list.
                invLineTypeCustSpecCharges[i] = PersistentObject.intersect(customer.getAllSpecialCharges(),
                        invoiceLineTypes[i].getSpecialCharges());
            } else {
                invLineTypeCustSpecCharges[i] = null;
            }
        }
    }

}
