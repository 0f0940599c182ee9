package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.Transaction;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Invoice generation for invoices in advance, with weekly corrections for materials and for
 * wearers. The corrections are split into positive (PLUS) and negative (MINUS) lines.
 */
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {
    
    /**
     * Passed only to the previous-record lookup for material corrections.
     */
    boolean useReferenceSQMats = false;
    
    protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLinesForInAdvance,
            Hashtable allWePerDip, Hashtable deliveredAmtIncludingNoChargeCC,
            int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList priceLists, ArrayList sizesAlreadyInvoiced) throws ServerArchipelException {
        // Forwards to the full overload with no wearer employment, passing false for its final
        // flag.
        createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, trans, invoiceHeader, startDate, plpc, null, sqLinesForInAdvance, allWePerDip,
                deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesAlreadyInvoiced, false);
    }
    
    /**
     * Creates invoice lines correction for material.
     * correctPriceChanges is used to correct invoice at time of price changes mid period.
     */
    protected void createCCLinesFromSQMatInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            SQProcessHelper sqHelperSQMats, int year, int week, InvoiceHeader invoiceHeader, DistributionPoint dip, ProductListPerCustomer plpc,
            ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
            ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS, ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, 
            boolean firstWeekMonthlyInvoice, boolean correctPriceChanges)
            throws ServerArchipelException {

        boolean firstWeek = firstWeekMonthlyInvoice;
        // firstWeek keeps the caller's value for choosing the lookup week. The narrowed flag is
        // true only for monthly invoices.
        firstWeekMonthlyInvoice = firstWeekMonthlyInvoice && invoiceHeader.getInvoiceFrequency().isMonthly();
        
        // A size definition coded "*" is looked up as -1, which covers all sizes. The invoice
        // business unit is only used as a filter when checkInvoicedBU is set; otherwise -1 is
        // passed.
        SQMatInCirculation sqMatInCirculation = (SQMatInCirculation) pdSQMatInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQMats, year, week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                                                            ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, false, false, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        // Without a current record, no correction can be derived.
        if (sqMatInCirculation == null) {
            return;
        }

        SQMatInCirculation prevSQMatInCirculation = null;
        // When correcting a price change, no previous record is fetched. The whole current
        // quantity is then treated as the correction amount.
        if(!correctPriceChanges) {
            // In the first week of an invoice, the previous record is looked up at the week of the
            // invoice start date rather than the given week. The monthly-only flag and
            // useReferenceSQMats are passed only to this lookup.
            prevSQMatInCirculation = (SQMatInCirculation) pdSQMatInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQMats, year, 
                    firstWeek ? ABSUtil.getWeekNumber(invoiceHeader.getStartDate()) : week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                                                            ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                                                            sizesInvoicedPerCPFM, firstWeekMonthlyInvoice, useReferenceSQMats, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        }

        /*
         * this is the point where we can check if a correction is required
         */
        if(prevSQMatInCirculation == null && !correctPriceChanges) {
            // Without a previous record there is nothing to compare against, so no correction is
            // made unless prices are being corrected.
            return;
        }
        
        // actual corrections calculation
        long qtyRented = sqMatInCirculation.getQtyRented() - (correctPriceChanges ? 0 : prevSQMatInCirculation.getQtyRented());

        // With rent period 1 a negative difference becomes zero. No sequence number is then used
        // and nothing is added to either sum, so a drop in quantity is never credited for these
        // customers.
        if (invoiceHeader.getCustomer().getRentPeriod() == 1 && qtyRented < 0) {
            // negative corrections are not invoiced for rent period 1
            qtyRented = 0;
        }
        
        /*
         * BNL customers get a new sequence number for every correction.
         */
        Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
        Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);

        if (qtyRented > 0) {
            if (isCustomerBNL) {
                seqCorrection_PLUS = seqCorrection_PLUS + 1;
                seqCorrections.set(0, seqCorrection_PLUS);
            }
        }
        if (qtyRented < 0) {
            if (isCustomerBNL) {
                seqCorrection_MINUS = seqCorrection_MINUS + 1;
                seqCorrections.set(1, seqCorrection_MINUS);
            }
        }
        
        // sums holds the PLUS map at index 0 and MINUS at index 1. Each maps a sequence number to
        // a running total across calls. These maps must already exist; only their entries are
        // created here.
        HashMap qtyRentedPerSEQ_PLUS = (HashMap)sums.get(0);
        HashMap qtyRentedPerSEQ_MINUS = (HashMap)sums.get(1);
        Long sumPerSeq_PLUS = (Long)qtyRentedPerSEQ_PLUS.get(seqCorrection_PLUS);
        Long sumPerSeq_MINUS = (Long)qtyRentedPerSEQ_MINUS.get(seqCorrection_MINUS);

        if (qtyRented > 0) {
            // positive correction
            if(sumPerSeq_PLUS == null)
                sumPerSeq_PLUS = 0L;
            sumPerSeq_PLUS += qtyRented;
            qtyRentedPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
        }
        if (qtyRented < 0) {
            // negative correction
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += qtyRented;
            qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }
        // When correcting a price change, qtyRented is the full current quantity, not a
        // difference. It has already been added to the PLUS sums above if positive. The same
        // amount is now booked negated in MINUS, so the period is charged once at one price and
        // credited once at the other. Example: 12 rented gives +12 in PLUS and -12 in MINUS under
        // the current sequences.
        if (correctPriceChanges) {
            // in case of change of price during rent period - correction for the difference
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += (qtyRented * -1);
            qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }

        // The totals are recomputed over all sequences on every call. createCCLines therefore
        // receives the cumulative amount so far, not just this call's difference.
        long qtyRentedSUM_PLUS = 0;
        long qtyRentedSUM_MINUS = 0;

        if(qtyRentedPerSEQ_PLUS.values() != null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
            for (Iterator it = qtyRentedPerSEQ_PLUS.values().iterator(); it.hasNext();) {
                qtyRentedSUM_PLUS += (Long)it.next();
            }
        }
        if(qtyRentedPerSEQ_MINUS.values() != null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
            for (Iterator it = qtyRentedPerSEQ_MINUS.values().iterator(); it.hasNext();) {
                qtyRentedSUM_MINUS += (Long)it.next();
            }
        }

        // This holds when either map has any entry, including entries left by earlier calls. Lines
        // can therefore be written even when this call's difference is zero. In that case the
        // logged sequence is the MINUS one.
        if( !((qtyRentedPerSEQ_PLUS.values() == null || qtyRentedPerSEQ_PLUS.values().size() == 0) && (qtyRentedPerSEQ_MINUS.values() == null || qtyRentedPerSEQ_MINUS.values().size() == 0))) {
            showDebugMessage(proxyPL, logProcessing, 4,
                    "Corrections mat(" + (qtyRented > 0 ? "+" : (qtyRented<0 ? "-" : "")) + "): dip=" + dip.getID() + ", VARQTYRENTED=" + qtyRented +
                    (isCustomerBNL ? ", sequence=" + (qtyRented > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") + ", YEAR=" + year + ", WEEK=" + week);

            if (qtyRentedPerSEQ_PLUS.values() != null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
                // positive corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, qtyRentedSUM_PLUS);
                // The whole per-sequence map is passed, so each sequence keeps its own invoice
                // line addition. Material corrections are not tied to a wearer, so null is passed
                // for it.
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, null, year, week, qtyRentedPerSEQ_PLUS);
            }
            if (qtyRentedPerSEQ_MINUS.values() != null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
                // negative corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, qtyRentedSUM_MINUS);
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, null, year, week, qtyRentedPerSEQ_MINUS);
            }
        }
    }

    /**
     * Creates invoice lines correction for wearers.
     * correctPriceChanges is used to correct invoice at time of price changes mid period.
     */
    protected void createCCLinesFromSQSetInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            SQProcessHelper sqHelperSQSets, int year, int week, InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, ProductListPerCustomer plpc,
            int changesPerWeek, ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
            ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS, ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, boolean correctPriceChanges)
            throws ServerArchipelException {
        
        SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) pdSQSetInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQSets, year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                                                            ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, true, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        if (sqSetInCirculation == null) {
            return;
        }

        SQSetInCirculation prevSQSetInCirculation = null;
        if(!correctPriceChanges) {
            // Unlike the material case, the previous lookup uses the same week, with no first-week
            // adjustment.
            prevSQSetInCirculation = (SQSetInCirculation) pdSQSetInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQSets, year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), 
                    plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, false, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        }
        
        /*
         * this is the point where we can check if a correction is required
         */
        if(prevSQSetInCirculation == null && !correctPriceChanges) {
            // Without a previous record, no difference can be computed unless prices are being
            // corrected.
            return;
        }
        
        // actual corrections calculation
        long noOfEmplCharges = sqSetInCirculation.getNumberEmploymentsCharge() - (correctPriceChanges ? 0 : prevSQSetInCirculation.getNumberEmploymentsCharge());

        // a positive correction for a wearer is only made if it is valid for that wearer
        if (noOfEmplCharges > 0
                && !pdSQSetInCirculation.checkValidityOfCorrection(trans, year, week, wemp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
            showDebugMessage(proxyPL, logProcessing, 4,
                    "No corrections for wemp = " + wemp.getID());
            return;
        }

        /*
         * BNL customers get a new sequence number for every correction.
         */
        Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
        Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);

        if (noOfEmplCharges > 0) {
            if (isCustomerBNL) {
                seqCorrection_PLUS = seqCorrection_PLUS + 1;
                seqCorrections.set(0, seqCorrection_PLUS);
            }
        }
        if (noOfEmplCharges < 0) {
            if (isCustomerBNL) {
                seqCorrection_MINUS = seqCorrection_MINUS + 1;
                seqCorrections.set(1, seqCorrection_MINUS);
            }
        }

        HashMap noOfEmplChargesPerSEQ_PLUS = (HashMap)sums.get(0);
        HashMap noOfEmplChargesPerSEQ_MINUS = (HashMap)sums.get(1);
        Long sumPerSeq_PLUS = (Long)noOfEmplChargesPerSEQ_PLUS.get(seqCorrection_PLUS);
        Long sumPerSeq_MINUS = (Long)noOfEmplChargesPerSEQ_MINUS.get(seqCorrection_MINUS);

        if (noOfEmplCharges > 0) {
            // positive correction
            if(sumPerSeq_PLUS == null)
                sumPerSeq_PLUS = 0L;
            sumPerSeq_PLUS += noOfEmplCharges;
            noOfEmplChargesPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
        }
        if (noOfEmplCharges < 0) {
            // negative correction
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += noOfEmplCharges;
            noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }
        // As for materials, the full count, already added to PLUS if positive, is booked negated
        // in MINUS to credit the old price.
        if (correctPriceChanges) {
            // in case of change of price during rent period - correction for the difference
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += (noOfEmplCharges * -1);
            noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }

        // Cumulative totals over all sequences, including amounts added in earlier calls that
        // share these maps.
        long noOfEmplChargesSUM_PLUS = 0;
        if(noOfEmplChargesPerSEQ_PLUS.values() != null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
            for (Iterator it = noOfEmplChargesPerSEQ_PLUS.values().iterator(); it.hasNext();) {
                noOfEmplChargesSUM_PLUS += (Long)it.next();
            }
        }
        long noOfEmplChargesSUM_MINUS = 0;
        if(noOfEmplChargesPerSEQ_MINUS.values() != null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
            for (Iterator it = noOfEmplChargesPerSEQ_MINUS.values().iterator(); it.hasNext();) {
                noOfEmplChargesSUM_MINUS += (Long)it.next();
            }
        }
        
        // True when either map holds entries from this or earlier calls.
        if( !((noOfEmplChargesPerSEQ_PLUS.values() == null || noOfEmplChargesPerSEQ_PLUS.values().size() == 0) && (noOfEmplChargesPerSEQ_MINUS.values() == null || noOfEmplChargesPerSEQ_MINUS.values().size() == 0))) {
            showDebugMessage(proxyPL, logProcessing, 4,
                    "Corrections(" + (noOfEmplCharges > 0 ? "+" : (noOfEmplCharges<0 ? "-" : "")) + "): dip=" + dip.getID() + ", wEmp=" + wemp.getID() + ", CHANGES=" + changesPerWeek +
                    (isCustomerBNL ? ", sequence=" + (noOfEmplCharges > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") + ", VAREMPL=" + noOfEmplCharges + ", YEAR=" + year + ", WEEK=" + week);
            
            if (noOfEmplChargesPerSEQ_PLUS.values() != null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
                // positive corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, noOfEmplChargesSUM_PLUS);
                // The wearer employment is attached so the line addition is kept per wearer and
                // per sequence.
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp, year, week, noOfEmplChargesPerSEQ_PLUS);
            }
            if (noOfEmplChargesPerSEQ_MINUS.values() != null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
                // negative corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, noOfEmplChargesSUM_MINUS);
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp, year, week, noOfEmplChargesPerSEQ_MINUS);
            }
        }
    }
}
