package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

    protected int lastYearSQMats = 0;
    protected int lastWeekSQMats = 0;
    protected int lastYearSQSets = 0;
    protected int lastWeekSQSets = 0;
    protected int lastYearSQItemsInCirculation = 0;
    protected int lastWeekSQItemsInCirculation = 0;
    protected InvoiceHeader previousIH;

    boolean useReferenceSQMats = false;
    boolean useReferenceSQItems = false;

    /**
     * Determines year/week of the last Status Quo for mats, sets and pieces in circulation
     * within the given period. If none is found and usePrevSQ is set, the last one before
     * the period is used instead.
     */
    protected void determineLastRunSQDates(ProxyCallbackProgressListener proxyPL,
                                           ScheduledProcessLogFile logProcessing,
                                           Transaction trans, BusinessUnit invoiceBU,
                                           Date startDate, Date endDate,
                                           boolean detMats, boolean detSets, boolean detItems,
                                           boolean usePrevSQ) throws ServerArchipelException {
        // SQ sub types: reference (1) or combined (2)
        ArrayList sqSubTypesReferenceOrCombined = new ArrayList<>();
        sqSubTypesReferenceOrCombined.add(Integer.valueOf(1));
        sqSubTypesReferenceOrCombined.add(Integer.valueOf(2));
        // SQ sub types: regular (0) or combined (2)
        ArrayList sqSubTypesRegularOrCombined = new ArrayList<>();
        sqSubTypesRegularOrCombined.add(Integer.valueOf(0));
        sqSubTypesRegularOrCombined.add(Integer.valueOf(2));
        // All six year/week fields are reset to 0 first, so a kind that is not requested or has no
        // Status Quo found reports 0/0 instead of a value left over from an earlier call.
        lastYearSQMats = 0;
        lastWeekSQMats = 0;
        lastYearSQSets = 0;
        lastWeekSQSets = 0;
        lastYearSQItemsInCirculation = 0;
        lastWeekSQItemsInCirculation = 0;
        if (detMats) {
            // Mats use SQ type 7; whether reference or regular sub types are accepted is decided
            // by useReferenceSQMats, and combined (2) is accepted either way.
            StatusQuoHeader lastStatusQuoHeaderMats = pdStatusQuoHeader.getLastSQForSQType(trans, 7,
                    (checkInvoicedBU ? invoiceBU.getID() : -1L), startDate, endDate,
                    (useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
            if (lastStatusQuoHeaderMats != null) {
                lastYearSQMats = lastStatusQuoHeaderMats.getYear();
                lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
                showDebugMessage(proxyPL, logProcessing, 2,
                        "Last " + (useReferenceSQMats ? "Reference" : "Regular") + "/Combined SQ Mats in period "
                        + startDate + "..." + endDate + " was found on year/week " + lastYearSQMats + "/"
                        + lastWeekSQMats);
            } else {
                showDebugMessage(proxyPL, logProcessing, 2,
                        "No " + (useReferenceSQMats ? "Reference" : "Regular") + "/Combined SQ Mats found in period "
                        + startDate + "..." + endDate + " !");
                // The fallback searches from the ABS minimum date up to the period start, so the
                // latest Status Quo before the period is used; if that also fails the fields stay
                // 0.
                if (usePrevSQ) {
                    lastStatusQuoHeaderMats = pdStatusQuoHeader.getLastSQForSQType(trans, 7,
                            (checkInvoicedBU ? invoiceBU.getID() : -1L), ABSUtil.getABSMinDate(), startDate,
                            (useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
                    if (lastStatusQuoHeaderMats != null) {
                        lastYearSQMats = lastStatusQuoHeaderMats.getYear();
                        lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
                        showDebugMessage(proxyPL, logProcessing, 2, "Use previous SQ Mats ");
                        showDebugMessage(proxyPL, logProcessing, 2,
                                "Last " + (useReferenceSQMats ? "Reference" : "Regular")
                                + "/Combined SQ Mats was found on year/week " + lastYearSQMats + "/" + lastWeekSQMats);
                    }
                }
            }
        }
        if (detSets) {
            // Sets use SQ type 2 with no sub type filter, so the reference/regular switches do not
            // apply to them.
            StatusQuoHeader lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(trans, 2,
                    (checkInvoicedBU ? invoiceBU.getID() : -1L), startDate, endDate, null);
            if (lastStatusQuoHeaderSets != null) {
                lastYearSQSets = lastStatusQuoHeaderSets.getYear();
                lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
                showDebugMessage(proxyPL, logProcessing, 2,
                        "Last SQ Sets in period " + startDate + "..." + endDate + " was found on year/week "
                        + lastYearSQSets + "/" + lastWeekSQSets);
            } else {
                showDebugMessage(proxyPL, logProcessing, 2,
                        "No SQ Sets found in period " + startDate + "..." + endDate + " !");
                if (usePrevSQ) {
                    lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(trans, 2,
                            (checkInvoicedBU ? invoiceBU.getID() : -1L), ABSUtil.getABSMinDate(), startDate, null);
                    if (lastStatusQuoHeaderSets != null) {
                        lastYearSQSets = lastStatusQuoHeaderSets.getYear();
                        lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
                        showDebugMessage(proxyPL, logProcessing, 2, "Use previous SQ Sets ");
                        showDebugMessage(proxyPL, logProcessing, 2,
                                "Last SQ Sets was found on year/week " + lastYearSQSets + "/" + lastWeekSQSets);
                    }
                }
            }
        }
        if (detItems) {
            // Pieces in circulation use SQ type 1 and follow useReferenceSQItems in the same way
            // mats follow useReferenceSQMats.
            StatusQuoHeader lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(trans, 1,
                    (checkInvoicedBU ? invoiceBU.getID() : -1L), startDate, endDate,
                    (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
            if (lastStatusQuoHeaderItemsInCirc != null) {
                lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
                lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
                showDebugMessage(proxyPL, logProcessing, 2,
                        "Last " + (useReferenceSQItems ? "Reference" : "Regular")
                        + "/Combined SQ Pieces In Circulation in period " + startDate + "..." + endDate
                        + " was found on year/week " + lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
            } else {
                showDebugMessage(proxyPL, logProcessing, 2,
                        "No " + (useReferenceSQItems ? "Reference" : "Regular")
                        + "/Combined SQ Pieces In Circulation found in period " + startDate + "..." + endDate + " !");
                if (usePrevSQ) {
                    lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(trans, 1,
                            (checkInvoicedBU ? invoiceBU.getID() : -1L), ABSUtil.getABSMinDate(), startDate,
                            (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
                    if (lastStatusQuoHeaderItemsInCirc != null) {
                        lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
                        lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
                        showDebugMessage(proxyPL, logProcessing, 2, "Use previous SQ Pieces In Circulation ");
                        showDebugMessage(proxyPL, logProcessing, 2,
                                "Last " + (useReferenceSQItems ? "Reference" : "Regular")
                                + "/Combined SQ Pieces In Circulation was found on year/week "
                                + lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
                    }
                }
            }
        }
    }

    /**
     * @param trans транзакция
     * @param invoiceHeader заголовок счета
     * @param custActivities actividades del cliente a facturar
     * @exception ServerArchipelException если возникнет
     */
    protected void addCorrectionRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
                                                 ScheduledProcessLogFile logProcessing,
                                                 Transaction trans,
                                                 InvoiceHeader invoiceHeader, ArrayList custActivities) throws ServerArchipelException {

        ArrayList invoiceHeaders;
        // A null or empty activity list means the whole customer is invoiced, so null is passed on
        // instead of the list in both lookups.
        boolean isInvoicedPerActivity = ((custActivities != null) && (custActivities.size() > 0));
        previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(trans, invoiceHeader.getCustomer().getID(), -1L,
                null, false,
                (checkInvoicedBU ? session.getCurrentBusinessUnit().getID() : -1L),
                (isInvoicedPerActivity ? custActivities : null));
        // Only invoices generated in advance for the period that follows the previous invoice are
        // credited; previousIH is dereferenced here without a null check, so a customer with no
        // earlier invoice cannot reach the empty-list return below.
        invoiceHeaders = pdInvoiceHeader.getGeneratedInvoicesInAdvance(trans, invoiceHeader.getCustomer().getID(),
                session.getCurrentBusinessUnit().getID(),
                previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(),
                (isInvoicedPerActivity ? custActivities : null));
        // No invoices in advance means there is nothing to correct, and the current invoice is
        // left untouched.
        if ((invoiceHeaders == null) || (invoiceHeaders.size() == 0)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        String strInvMsg = "Correcting invoices: ";
        ABSUtil.concatenateStringsToStringBuilder(builder,
                new String[]{strInvMsg});

        InvoiceHeader invoiceHeaderToCredit;
        // This first pass only builds the log message, e.g. "Correcting invoices: /A/B" for
        // invoice numbers A and B; the second pass below does the crediting.
        for (Iterator itHeader = invoiceHeaders.iterator(); itHeader.hasNext(); ) {
            invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
            ABSUtil.concatenateStringsToStringBuilder(builder,
                    new String[]{"/" + invoiceHeaderToCredit.getInvoiceNumber()});
        }
        strInvMsg = builder.toString();
        showDebugMessage(proxyPL, logProcessing, 6, strInvMsg);
        for (Iterator itHeader = invoiceHeaders.iterator(); itHeader.hasNext(); ) {
            invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderToCredit.getID()), 9);
            sc1.addCondition("invoiceLineType_id", 1, Long.valueOf(1L), 9);
            // Invoices of type 6 have their rent lines under sub type 8 rather than 7, so the
            // filter switches with the invoice type to pick up the lines to credit.
            if (invoiceHeaderToCredit.getInvoiceType() != 6) {
                sc1.addCondition("invoiceLineSubType", 1, Long.valueOf(7L), 9);
            } else {
                sc1.addCondition("invoiceLineSubType", 1, Long.valueOf(8L), 9);
            }
            ArrayList invoiceLines = this.pdInvoiceLine.getCollectionSimple(trans, sc1);
            if (invoiceLines != null && invoiceLines.size() != 0) {
                InvoiceLine invLine;
                for (Iterator itInvLines = invoiceLines.iterator(); itInvLines.hasNext(); ) {
                    invLine = (InvoiceLine) itInvLines.next();
                    // The type info, cost center lines, report lines and additions are loaded onto
                    // each line before it is copied, because getCollectionSimple is the plain
                    // fetch and the credit lines need the full line data.
                    pdInvoiceLine.loadInfo(trans, invLine);
                    pdInvoiceLineType.loadInfo(trans, invLine.getInvoiceLineType());
                    invLine.setAllCostCenterInvoiceLines(this.pdInvoiceLine.getCostCenterInvoiceLines(trans, invLine.getID()));
                    invLine.setAllCostCenterReportLines(this.pdInvoiceLine.getCostCenterReportLines(trans, invLine.getID()));
                    invLine.setAllInvoiceLineAdditions(this.pdInvoiceLine.getInvoiceLinesAddition(trans, invLine.getID()));
                    // Every copied line is marked with sub type 8 whether it was selected as 7 or
                    // as 8, so all correction lines on the new invoice share one sub type.
                    invLine.setInvoiceLineSubType(8L);
                    invLine.setInvoiceHeader(invoiceHeader);
                }
                // Applied only when hasBDE is set, the previous invoice carried a next period but
                // the current one does not, the previous invoice ended on or after the day that
                // ABSUtil maps from Java day 5, and the current invoice starts in the same week
                // number as the previous one ended; every condition must hold, or no week is
                // skipped.
                boolean extraCheckForBDE = hasBDE && previousIH != null
                        && previousIH.getNextPeriodStartDate() != null
                        && invoiceHeader.getNextPeriodStartDate() == null
                        && ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)
                        && ABSUtil.getWeekNumber(invoiceHeader.getStartDate()) == ABSUtil.getWeekNumber(previousIH.getEndDate());
                int weekToSkip = 0;
                if (extraCheckForBDE) {
                    // The week to skip is the week number of the previous invoice's next-period
                    // start, passed on so the credit lines can leave that week out; it stays 0
                    // whenever the extra check is false.
                    weekToSkip = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
                }

                // Credit lines are built from the loaded lines only after each line has been
                // re-pointed to the current header, so the corrections land on the invoice being
                // generated rather than on the invoice they credit.
                ArrayList correctedInvoiceLines = InvoiceHeader.makeCreditInvoiceLines(invoiceLines, true, extraCheckForBDE, weekToSkip);
                // Corrections are appended to any lines already on the header; a new list is set
                // only when the header has none yet.
                if (invoiceHeader.getInvoiceLines() != null) {
                    invoiceHeader.getInvoiceLines().addAll(correctedInvoiceLines);
                } else {
                    invoiceHeader.setInvoiceLines(correctedInvoiceLines);
                }

            }
        }
    }

}
