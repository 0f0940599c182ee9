package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.Transaction;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

    boolean useReferenceSQItems = false;

    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, SQProcessHelper sqHelperSQItems, int year, int week,
        InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, ProductListPerCustomer plpc,
        ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS, ArrayList costCenterReportBeyondLines_PLUS, ArrayList costCenterInvoiceBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS,
        ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS, ArrayList costCenterReportBeyondLines_MINUS, ArrayList costCenterInvoiceBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS,
        ArrayList sums, ArrayList seqCorrections, ArrayList sizesAlreadyInvoiced, boolean firstWeekMonthlyInvoice) throws ServerArchipelException {
        createCCLinesFromSQItemInCirculationCorrections(proxyPL,logProcessing,trans,sqHelperSQItems,
                year,week,invoiceHeader,wemp,dip,plpc,costCenterReportLines_PLUS,
                costCenterInvoiceLines_PLUS,invoiceLineAdditions_PLUS,costCenterReportBeyondLines_PLUS,costCenterInvoiceBeyondLines_PLUS,
                invoiceBeyondLineAdditions_PLUS,costCenterReportLines_MINUS,costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS,
                costCenterReportBeyondLines_MINUS,costCenterInvoiceBeyondLines_MINUS,invoiceBeyondLineAdditions_MINUS,sums,seqCorrections,
                sizesAlreadyInvoiced,firstWeekMonthlyInvoice,false);
    }

    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, SQProcessHelper sqHelperSQItems, 
            int year, int week, InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, 
            ProductListPerCustomer plpc, ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, 
            ArrayList invoiceLineAdditions_PLUS, ArrayList costCenterReportBeyondLines_PLUS, 
            ArrayList costCenterInvoiceBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS, 
            ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, 
            ArrayList invoiceLineAdditions_MINUS, ArrayList costCenterReportBeyondLines_MINUS, 
            ArrayList costCenterInvoiceBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS, 
            ArrayList sums, ArrayList seqCorrections, ArrayList sizesAlreadyInvoiced, 
            boolean firstWeekMonthlyInvoice, boolean fromMaxInv) throws ServerArchipelException {

        // The first-week flag only applies to monthly invoices. For any other frequency the
        // previous record is looked up as for a normal week.
        firstWeekMonthlyInvoice = firstWeekMonthlyInvoice && invoiceHeader.getInvoiceFrequency().isMonthly();
        // Reads the current circulation record for this wearer, distribution point, product, size
        // and finishing method. A size code of "*" passes -1 as the size. When checkInvoicedBU is
        // off, -1 is passed instead of the invoice business unit.
        SQItemInCirculation sqItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(trans,sqHelperSQItems,year,week,wemp,wemp.getID(),dip.getID(),plpc.getProduct().getID(),
            plpc.getSizeDefinition().getCode().equals("*") ? -1L : plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),true,checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L,sizesAlreadyInvoiced,false,false,invoiceHeader.getStartDate(),invoiceHeader.getEndDate());

        // Without a current record there is nothing to correct.
        if (sqItemInCirculation==null) return;

        // The previous record is the baseline. Only this lookup uses firstWeekMonthlyInvoice and
        // useReferenceSQItems, so for both lookups these flags decide which earlier record is
        // compared.
        SQItemInCirculation prevSQItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(trans,sqHelperSQItems,year,week,wemp,wemp.getID(),dip.getID(),plpc.getProduct().getID(),
            plpc.getSizeDefinition().getCode().equals("*") ? -1L : plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),false,checkInvoicedBU ? 
            invoiceHeader.getInvoiceBusinessUnit().getID() : -1L,sizesAlreadyInvoiced,firstWeekMonthlyInvoice, useReferenceSQItems, invoiceHeader.getStartDate(),invoiceHeader.getEndDate());

        // Without a baseline no variance can be computed, so no correction lines are made.
        if (prevSQItemInCirculation==null) return;

        // Each quantity is the variance current minus previous. For example, 12 rented now and 9
        // before gives +3, and 9 now and 12 before gives -3.
        long qtyRentedPerPiece = sqItemInCirculation.getQtyRentedPerPiece() -
                prevSQItemInCirculation.getQtyRentedPerPiece();
        long qtyBeyondLifeTime = sqItemInCirculation.getBeyondLifeTimeCirc() -
                prevSQItemInCirculation.getBeyondLifeTimeCirc();

        long qtyTotalCircInv = sqItemInCirculation.getTotalCircInv() -
                prevSQItemInCirculation.getTotalCircInv();
        // These raw variances are kept before the folding and clamping below, so the debug line
        // shows the real change.
        long qtyRentPerPieceSaved = qtyRentedPerPiece;
        long beyondLifeTimeSaved = qtyBeyondLifeTime;
        long qtyMaxItem = sqItemInCirculation.getMaxInv() -
                prevSQItemInCirculation.getMaxInv();

        if (!fromMaxInv) {
            // At 100 percent after depreciation, beyond-lifetime items are charged like rented
            // items. For example, rented +2 and beyond +1 become rented +3 and beyond 0.
            if (plpc.getPercentageAfterDepreciation() == 100){
                qtyRentedPerPiece += qtyBeyondLifeTime;
                qtyBeyondLifeTime = 0;
            }


            // With a rent period of 1, negative variances are dropped. A negative rented variance
            // is still kept when beyond is positive and the percentage is not 0.
            if (invoiceHeader.getCustomer().getRentPeriod() == 1){
                if ((qtyRentedPerPiece < 0) && (qtyBeyondLifeTime <= 0 || plpc.getPercentageAfterDepreciation() == 0)){
                    qtyRentedPerPiece = 0;
                }
                if (qtyBeyondLifeTime < 0){
                    qtyBeyondLifeTime = 0;
                }
                if (qtyTotalCircInv < 0){
                    qtyTotalCircInv = 0;
                }
            }
        }

        // seqCorrections must hold four Integer counters: rented plus, beyond plus, rented minus
        // and beyond minus, in that order. A null entry would fail when it is unboxed below.
        Integer qtyRentedPerPieceSeq_PLUS = (Integer) seqCorrections.get(0);
        Integer qtyBeyondLifeTimeSeq_PLUS = (Integer) seqCorrections.get(1);
        Integer qtyRentedPerPieceSeq_MINUS = (Integer) seqCorrections.get(2);
        Integer qtyBeyondLifeTimeSeq_MINUS = (Integer) seqCorrections.get(3);

        // Only for BNL customers does each nonzero variance move its counter to a new sequence, so
        // every correction gets its own key. For other customers all corrections add up under the
        // unchanged keys.
        if(isCustomerBNL){
            if (qtyRentedPerPiece > 0){
                qtyRentedPerPieceSeq_PLUS++;
                seqCorrections.set(0,qtyRentedPerPieceSeq_PLUS);
            }
            if (qtyBeyondLifeTime > 0){
                qtyBeyondLifeTimeSeq_PLUS++;
                seqCorrections.set(1,qtyBeyondLifeTimeSeq_PLUS);
            }
            if (qtyRentedPerPiece < 0){
                qtyRentedPerPieceSeq_MINUS++;
                seqCorrections.set(2,qtyRentedPerPieceSeq_MINUS);
            }
            if (qtyBeyondLifeTime < 0){
                qtyBeyondLifeTimeSeq_MINUS++;
                seqCorrections.set(3,qtyBeyondLifeTimeSeq_MINUS);
            }
        }

        // The layout of sums: indexes 0 and 1 hold the plus maps for rented and beyond, 3 and 4
        // hold the matching minus maps, and 2 and 5 are read as plus and minus totals. The maps
        // are keyed by sequence number and keep their contents across calls.
        HashMap qtyRentedPerPiecePerSEQ_PLUS = (HashMap) sums.get(0);
        HashMap qtyBeyondLifeTimePerSEQ_PLUS = (HashMap) sums.get(1);


        HashMap qtyRentedPerPiecePerSEQ_MINUS = (HashMap) sums.get(3);
        HashMap qtyBeyondLifeTimePerSEQ_MINUS = (HashMap) sums.get(4);

        Long sumQtyRentedPerPiecePerSEQ_PLUS = (Long) qtyRentedPerPiecePerSEQ_PLUS.get(qtyRentedPerPieceSeq_PLUS);
        Long sumQtyBeyondLifeTimePerSEQ_PLUS = (Long) qtyBeyondLifeTimePerSEQ_PLUS.get(qtyBeyondLifeTimeSeq_PLUS);

        Long sumQtyRentedPerPiecePerSEQ_MINUS = (Long) qtyRentedPerPiecePerSEQ_MINUS.get(qtyRentedPerPieceSeq_MINUS);
        Long sumQtyBeyondLifeTimePerSEQ_MINUS = (Long) qtyBeyondLifeTimePerSEQ_MINUS.get(qtyBeyondLifeTimeSeq_MINUS);
        // A positive variance is added to the plus map and a negative one to the minus map. A zero
        // variance touches neither.
        if (!fromMaxInv) {
            if (qtyRentedPerPiece > 0){
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) sumQtyRentedPerPiecePerSEQ_PLUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS,sumQtyRentedPerPiecePerSEQ_PLUS);
            }
            if (qtyBeyondLifeTime > 0){
                if (sumQtyBeyondLifeTimePerSEQ_PLUS == null) sumQtyBeyondLifeTimePerSEQ_PLUS = Long.valueOf(0);
                sumQtyBeyondLifeTimePerSEQ_PLUS = sumQtyBeyondLifeTimePerSEQ_PLUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_PLUS.put(qtyBeyondLifeTimeSeq_PLUS,sumQtyBeyondLifeTimePerSEQ_PLUS);
            }
            if (qtyRentedPerPiece < 0){
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) sumQtyRentedPerPiecePerSEQ_MINUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS,sumQtyRentedPerPiecePerSEQ_MINUS);
            }
            if (qtyBeyondLifeTime < 0){
                if (sumQtyBeyondLifeTimePerSEQ_MINUS == null) sumQtyBeyondLifeTimePerSEQ_MINUS = Long.valueOf(0);
                sumQtyBeyondLifeTimePerSEQ_MINUS = sumQtyBeyondLifeTimePerSEQ_MINUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_MINUS.put(qtyBeyondLifeTimeSeq_MINUS,sumQtyBeyondLifeTimePerSEQ_MINUS);
            }
        } else {
            // For max inventory only the max-item variance is used, and it is always booked as
            // rented per piece. The beyond maps are left unchanged.
            if (qtyMaxItem > 0){
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) sumQtyRentedPerPiecePerSEQ_PLUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS,sumQtyRentedPerPiecePerSEQ_PLUS);
            }
            if (qtyMaxItem < 0){
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) sumQtyRentedPerPiecePerSEQ_MINUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS,sumQtyRentedPerPiecePerSEQ_MINUS);
            }
        }
        if (qtyTotalCircInv > 0){
            Long totalQTY = (Long) sums.get(2);
            if (totalQTY == null) totalQTY = Long.valueOf(0);
            totalQTY = totalQTY + qtyTotalCircInv;
        }
        if (qtyTotalCircInv < 0){
            Long totalQTY = (Long) sums.get(5);
            if (totalQTY == null) totalQTY = Long.valueOf(0);
            totalQTY = totalQTY + qtyTotalCircInv;
        }

        // All four sums are still null only when no map held or received a value at the current
        // sequences, so there is nothing to log or book.
        if (sumQtyRentedPerPiecePerSEQ_PLUS == null &&
                sumQtyBeyondLifeTimePerSEQ_PLUS == null &&
                sumQtyRentedPerPiecePerSEQ_MINUS == null &&
                sumQtyBeyondLifeTimePerSEQ_MINUS == null) return;
        showDebugMessage(proxyPL,logProcessing,4,"Corrections: dip="+dip.getID()+", wEmp="+wemp.getID()+
            (isCustomerBNL?
            ", seqRENTED="+(qtyRentPerPieceSaved>0? qtyRentedPerPieceSeq_PLUS:qtyRentedPerPieceSeq_MINUS)+
            ", seqBEYOND="+(beyondLifeTimeSaved>0? qtyBeyondLifeTimeSeq_PLUS:qtyBeyondLifeTimeSeq_MINUS):"")+
            ", VARRENTED("+(qtyRentPerPieceSaved>0?"+":(qtyRentPerPieceSaved<0?"-":""))+")="+qtyRentPerPieceSaved+", VARBEYOND("+(beyondLifeTimeSaved>0?"+":(beyondLifeTimeSaved<0?"-":""))+")="+beyondLifeTimeSaved+", YEAR="+year+", WEEK="+week);

        // The totals run over every sequence in the maps. They include amounts added by earlier
        // calls, not just this call's variance.
        long qtyRentPerPieceForAllSeqs_PLUS = 0;
        long beyondLifeTimeForAllSeqs_PLUS = 0;
        long qtyRentPerPieceForAllSeqs_MINUS = 0;
        long beyondLifeTimeForAllSeqs_MINUS = 0;
        // A wearer ID of -1 means no wearer, so the line additions below get null.
        if (wemp.getID() == -1) wemp = null;
        if (qtyRentedPerPiecePerSEQ_PLUS.values()!=null && qtyRentedPerPiecePerSEQ_PLUS.values().size() > 0){
            for (Iterator it = qtyRentedPerPiecePerSEQ_PLUS.values().iterator(); it.hasNext(); )
            {
                qtyRentPerPieceForAllSeqs_PLUS = qtyRentPerPieceForAllSeqs_PLUS + ((Long) it.next()).longValue();
            }
        }
        if (qtyBeyondLifeTimePerSEQ_PLUS.values()!=null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() > 0){
            for (Iterator it = qtyBeyondLifeTimePerSEQ_PLUS.values().iterator(); it.hasNext(); )
            {
                beyondLifeTimeForAllSeqs_PLUS = beyondLifeTimeForAllSeqs_PLUS + ((Long) it.next()).longValue();
            }
        }

        if (qtyRentedPerPiecePerSEQ_MINUS.values()!=null && qtyRentedPerPiecePerSEQ_MINUS.values().size() > 0){
            for (Iterator it = qtyRentedPerPiecePerSEQ_MINUS.values().iterator(); it.hasNext(); )
            {
                qtyRentPerPieceForAllSeqs_MINUS = qtyRentPerPieceForAllSeqs_MINUS + ((Long) it.next()).longValue();
            }
        }
        if (qtyBeyondLifeTimePerSEQ_MINUS.values()!=null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() > 0){
            for (Iterator it = qtyBeyondLifeTimePerSEQ_MINUS.values().iterator(); it.hasNext(); )
            {
                beyondLifeTimeForAllSeqs_MINUS = beyondLifeTimeForAllSeqs_MINUS + ((Long) it.next()).longValue();
            }
        }
        // When all four maps are empty, no cost center lines are made.
        if ((qtyRentedPerPiecePerSEQ_PLUS.values()==null || qtyRentedPerPiecePerSEQ_PLUS.values().size()==0) && (qtyBeyondLifeTimePerSEQ_PLUS.values()==null || qtyBeyondLifeTimePerSEQ_PLUS.values().size()==0)
                && (qtyRentedPerPiecePerSEQ_MINUS.values()==null || qtyRentedPerPiecePerSEQ_MINUS.values().size()==0) && (qtyBeyondLifeTimePerSEQ_MINUS.values()==null || qtyBeyondLifeTimePerSEQ_MINUS.values().size()==0)) return;
        // Plus and minus are booked separately, each into its own set of lists. A correction with
        // both signs therefore produces lines on both sides.
        if ((qtyRentedPerPiecePerSEQ_PLUS.values()!=null&&qtyRentedPerPiecePerSEQ_PLUS.values().size()>0)||(qtyBeyondLifeTimePerSEQ_PLUS.values()!=null&&qtyBeyondLifeTimePerSEQ_PLUS.values().size()>0)){

            // For max inventory the depreciation percentage is passed as 0, so the amounts are
            // booked without the percentage.
            createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_PLUS,
                    beyondLifeTimeForAllSeqs_PLUS,
                    dip.getCostCenter(),
                    costCenterReportLines_PLUS,
                    costCenterInvoiceLines_PLUS,
                    costCenterReportBeyondLines_PLUS,
                    costCenterInvoiceBeyondLines_PLUS,
                    year,week,!fromMaxInv?plpc.getPercentageAfterDepreciation():0);
            // At 100 or 0 percent only the rented map produces additions, because beyond was
            // folded in or is not charged. Between those values the beyond map gets its own
            // additions list.
            if (plpc.getPercentageAfterDepreciation() == 100) {
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp,year,week,qtyRentedPerPiecePerSEQ_PLUS);
            } else if (plpc.getPercentageAfterDepreciation() == 0){
                if(qtyRentedPerPiecePerSEQ_PLUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp,year,week,qtyRentedPerPiecePerSEQ_PLUS);                
                }
            } else {
                if(qtyRentedPerPiecePerSEQ_PLUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp,year,week,qtyRentedPerPiecePerSEQ_PLUS);
                }
                if(qtyBeyondLifeTimePerSEQ_PLUS!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_PLUS, wemp,year,week,qtyBeyondLifeTimePerSEQ_PLUS);
                }
            }
        }
        // The minus side follows the same rules as the plus side.
        if ((qtyRentedPerPiecePerSEQ_MINUS.values()!=null&&qtyRentedPerPiecePerSEQ_MINUS.values().size()>0)||(qtyBeyondLifeTimePerSEQ_MINUS.values()!=null&&qtyBeyondLifeTimePerSEQ_MINUS.values().size()>0)){

            createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_MINUS,
                    beyondLifeTimeForAllSeqs_MINUS,
                    dip.getCostCenter(),
                    costCenterReportLines_MINUS,
                    costCenterInvoiceLines_MINUS,
                    costCenterReportBeyondLines_MINUS,
                    costCenterInvoiceBeyondLines_MINUS,
                    year,week,!fromMaxInv?plpc.getPercentageAfterDepreciation():0);
            if (plpc.getPercentageAfterDepreciation() == 100) {
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp,year,week,qtyRentedPerPiecePerSEQ_MINUS);
            } else if (plpc.getPercentageAfterDepreciation() == 0){
                if(qtyRentedPerPiecePerSEQ_MINUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp,year,week,qtyRentedPerPiecePerSEQ_MINUS);                
                }
            } else {
                if(qtyRentedPerPiecePerSEQ_MINUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp,year,week,qtyRentedPerPiecePerSEQ_MINUS);
                }
                if(qtyBeyondLifeTimePerSEQ_MINUS!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_MINUS, wemp,year,week,qtyBeyondLifeTimePerSEQ_MINUS);
                }
            }
        }
    }
}
