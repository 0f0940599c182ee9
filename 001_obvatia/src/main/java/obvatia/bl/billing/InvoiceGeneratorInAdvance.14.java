package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

    /**
     * Create the invoice line details for recurring INVOICE.
     * Next to the case when PLPC MinimumQuantity is given as number (possibly unequal to 0) on the
     * other hand the MinimumTurnAround can be unequal to 0, and the MinimumQuantity is always equal to 0.
     *
     * @param proxyPL,           to report progress
     * @param logProcessing,     to write log file
     * @param trans,             the database connection
     * @param invoiceHeader,     the invoice header Object
     * @param plpc,              the plpc where this command line source is originated from
     * @param defaultCostCenter, to get default cost center
     * @param rentStopFactor,    the factor to calculate the rest of the month when there is a rent stop
     * @param nonBusinessDaysInfo,       list of for non business days in the calending year
     * @param priceLists,        list of pricelists used in the deliveries
     * @throws ServerArchipelException
     */
    protected void createRENTInAdvanceInvoiceLinesFromRQA_BM2(ProxyCallbackProgressListener proxyPL,
                                                              ScheduledProcessLogFile logProcessing, Transaction trans,
                                                              InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
                                                              CostCenter defaultCostCenter, double rentStopFactor,
                                                              ArrayList nonBusinessDaysInfo, ArrayList priceLists)
            throws ServerArchipelException
    {
        int quantity;
        double rentPrice;
        double discount;
        double notRoundAmount = 0;
        InvoiceLineProduct invLineAdvance;
        ArrayList costCenterReportLines;
        ArrayList costCenterInvoiceLines;
        Date firstDayOfCorrectionPeriod;
        Date lastDayOfCorrectionPeriod;
        ArrayList rqaForCorrection;
        ProductListPerCustomer oldPLPC;
        GenericPrice gPrice;


        showDebugMessage(proxyPL, logProcessing, 3, "Create BM2 Rent in Advance line From RQA");

        //PLPC is inactive in the in advance period, therefore we will skip the in advance part of this PLPC
        //and we will use it for correction
        if (ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getNextPeriodStartDate()) < 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it for correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateInactive = " + plpc.getDateInactive()
                        + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());

            return;
        }

        //PLPC becomes active after the start of the in advance period,
        //therefore we will skip the in advance part of this PLPC
        //and we will use it for correction on the next month invoice
        if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getNextPeriodStartDate()) > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it on next month\u0092s invoice as a correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateActive = " + plpc.getDateActive()
                        + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());


            return;
        }

        //rent in advance
        boolean inAdvancePeriodIsRentStop = ((invoiceHeader.getRentStopStartDate() != null)
                                              && (invoiceHeader.getRentStopEndDate() != null)
                    && (ABSUtil.compareSQLDates(invoiceHeader.getRentStopStartDate(),
                        invoiceHeader.getNextPeriodStartDate()) == 0)
                    && (ABSUtil.compareSQLDates(invoiceHeader.getRentStopEndDate(),
                        invoiceHeader.getNextPeriodEndDate()) == 0));

        quantity = plpc.getMinimumQuantity();

        //if MinimumQuantity = 0, use (MinimumTurnAround % * RqaQty) as quantity to charge
        if (quantity == 0) {
            int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans,
                    invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition()
                                                                                        .getID(),
                                                                                        plpc.getFinishingMethod()
                                                                                            .getID(),
                                                                                            invoiceHeader
                                                                                                .getEndDate(), -1L,
                                                                                                -1, true);

            // For example, a turnaround of 25 and an RQA quantity of 37 give 925 / 100 = 9.25,
            // which rounds to 9.
            quantity = (int) Math.round((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);

            showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround=" + plpc.getMinimumTurnAround()
                        + ", rqaQuantity=" + rqaQuantity + ", Min quantity= "
                        + quantity);
        }
        // -999 marks "no price found". It is tested before the PLPC fallback and before each
        // amount is computed.
        rentPrice = -999;

        // The price is looked up at the start of the next period, because this line bills that
        // period in advance.
        gPrice = pdPrices.findPrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate());

        if (gPrice != null) {
            rentPrice = gPrice.getPrice();

            if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                //Convert the price to a monthly price (weekly price * 4.33) when needed
                rentPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(
                            rentPrice, invoiceHeader, 4.33);

            }
        }

        //if after all we don't have price, get it from the plpc
        if (rentPrice == -999) {
            rentPrice = plpc.getCurrentPriceValue(2);
        }

        discount = plpc.getCurrentDiscountValue(2);

        // Under a full rent stop, no advance line is created, but the correction lines below are
        // still created.
        if (!inAdvancePeriodIsRentStop) {
            if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                if (rentPrice != -999) {
                    // For example, quantity 10, price 2.0, rentStopFactor 1 and discount 10 give
                    // 10 * 2.0 * 4.333 * 1 * 90 / 100 = 77.994. For any other frequency,
                    // notRoundAmount keeps its initial 0.
                    notRoundAmount = quantity * rentPrice * 4.333 * rentStopFactor * (100
                                - discount) / 100.0;
                }
            }

            //create the cost center report linef for this invoice line
            costCenterReportLines = new ArrayList();
            costCenterInvoiceLines = new ArrayList();

            insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter,
                invoiceHeader.getNextPeriodStartDate(), quantity);

            //The CostCenterInvoice.TurnoverAmount is rounded to Invoice amount decimals
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, quantity,
                ABSUtil.round(notRoundAmount,
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            //Create invoiceline advance
            invLineAdvance = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
                invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                plpc.getCustomCode(),
                plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount,
                quantity, 0, 0L,
                notRoundAmount, plpc.getProcessBU_ID(), 0, plpc);

            invLineAdvance.setInvoiceLineSubType(7L);

            invLineAdvance.setAllCostCenterReportLines(costCenterReportLines);
            invLineAdvance.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        }
        //create correction rent rqa because rent is in advance

        firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();
        lastDayOfCorrectionPeriod = invoiceHeader.getEndDate();
        // The corrections cover the current invoice period, which was billed in advance on the
        // previous invoice.
        rqaForCorrection = pdRentalQuantityAdjustment.getRQAPerPLPC(trans,
                invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                firstDayOfCorrectionPeriod, lastDayOfCorrectionPeriod);

        //Create a correction line for each adjustment in the correction period
        if ((rqaForCorrection != null) && (rqaForCorrection.size() > 0)) {
            showDebugMessage(proxyPL, logProcessing, 3,
                    "Create Corrections for the previous RENT in Advance " + "between "
                    + firstDayOfCorrectionPeriod + " and " + lastDayOfCorrectionPeriod);

            int numberOfWeeks = 0;
            int minimumQuantity = plpc.getMinimumQuantity();
            double minimumTurnAround = plpc.getMinimumTurnAround();
             int oldPLPC_dateInactive_DayOfMonth = 0;

            //Check if the minimum quantity or turnaround changed during the correction period
            oldPLPC = pdProductListPerCustomer.getProductListPerCustomer(trans,
                    firstDayOfCorrectionPeriod,
                    invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                    plpc.getBillingMethod(), true, false, false, false);

            // A lookup that returns the current PLPC itself, or one with the same minimums, keeps
            // the current PLPC's values and looks up the price at the invoice start date.
            if ((oldPLPC != null) && (oldPLPC.getID() != plpc.getID())
                    && ((oldPLPC.getMinimumQuantity() != plpc.getMinimumQuantity())
                        || (oldPLPC.getMinimumTurnAround() != plpc.getMinimumTurnAround()))) {
                minimumQuantity = oldPLPC.getMinimumQuantity();
                // When no older PLPC applies, this day stays 0. Every adjustment day is then
                // greater than it, so the weeks run to day 30.
                oldPLPC_dateInactive_DayOfMonth = ABSUtil.getDayOfMonth(oldPLPC.getDateInactive());

                //if MinimumQuantity = 0, use (MinimumTurnAround % * RqaQty) as quantity to charge
                if (minimumQuantity == 0) {
                    minimumTurnAround = oldPLPC.getMinimumTurnAround();

                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround for Correction="
                                + minimumTurnAround);
                } else {
                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumQuantity for Correction="
                                + minimumQuantity);
                }

                // Only the price is taken from the older PLPC. The discount stays the current
                // PLPC's value.
                rentPrice = oldPLPC.getCurrentPriceValue(2);
            } else {
                gPrice = pdPrices.findPrice(trans, 2, priceLists, plpc, invoiceHeader.getStartDate());

                if (gPrice != null) {
                    rentPrice = gPrice.getPrice();
                }
            }


            Iterator itRQA = rqaForCorrection.iterator();
            // The quantity is recomputed for each adjustment. It does not accumulate across
            // adjustments.
            quantity = 0;

            while (itRQA.hasNext()) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itRQA.next();

                int closedDaysNumber = 0;

                // The passed list is replaced for each adjustment by the closed days from that
                // adjustment date up to the invoice end date.
                nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(trans,
                        invoiceHeader.getCustomer().getID(), rqa.getAdjustmentDate(),
                        invoiceHeader.getEndDate(), 4);

                if (nonBusinessDaysInfo.size() > 0) {
                    // The closed-day count is read from element 2, and only when the list is not
                    // empty. Otherwise it stays 0.
                    closedDaysNumber = ((Integer) nonBusinessDaysInfo.get(2)).intValue();
                }

                int rqa_DayOfMonth = ABSUtil.getDayOfMonth(rqa.getAdjustmentDate());

                // numbers of weeks
                if (rqa_DayOfMonth > oldPLPC_dateInactive_DayOfMonth) {
                        // Adding 6 before the integer division rounds up. For example, day 10 with
                        // 2 closed days gives (30 - 10 - 2 + 6) / 7 = 24 / 7 = 3 weeks.
                        numberOfWeeks = (30 - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                } else {
                     numberOfWeeks = (oldPLPC_dateInactive_DayOfMonth - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                }

                //if MinimumQuantity = 0, use (MinimumTurnAround % * RqaQty) as quantity to charge
                if (minimumQuantity == 0) {
                     // For example, an RQA quantity of 20, a turnaround of 25 and 3 weeks give
                     // 1500 / 100 = 15.
                     quantity = (int) Math.round((rqa.getQuantity() * minimumTurnAround * numberOfWeeks) / 100.0);
                    } else {
                         quantity = minimumQuantity * numberOfWeeks;
                      }

                showDebugMessage(proxyPL, logProcessing, 4, "numberOfWeeks=" + numberOfWeeks + ",rqa AdjustmentDate=" + rqa.getAdjustmentDate());

                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();

                // The amount is set only for this frequency and a known price. Otherwise
                // notRoundAmount keeps the value from the line before.
                if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                    if (rentPrice != -999) {
                        notRoundAmount = quantity * rentPrice;
                    }
                }

                // The report line is dated on the adjustment date, so each correction lands in its
                // own period.
                insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter,
                    rqa.getAdjustmentDate(), quantity);

                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, quantity,
                    ABSUtil.round(notRoundAmount,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                        invoiceLineTypes[1], invoiceHeader,
                        plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                        plpc.getCustomCode(), plpc.getCustomDescription(),
                        plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount,
                        quantity, 0, 0, plpc.getProcessBU_ID(), 0, plpc);

                invLine.setInvoiceLineSubType(8L);

                // The inventory quantity, percentage and weeks are stored on the line so the
                // correction can be shown in detail.
                invLine.setInventoryQty(rqa.getQuantity());
                invLine.setMinPercentage(minimumTurnAround);
                invLine.setNumberOfWeeks(numberOfWeeks);
                invLine.setStartdate(rqa.getAdjustmentDate());
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }
        }
    }

    /**
     * Create the invoice lines for a down payment.
     * When down payments are given, a charge line is created for each of them and linked to it;
     * otherwise a credit line is created for each given down payment invoice line.
     *
     * @param customerDownPayments, the down payments to charge
     * @param customerDownPaymentInvLines, receives the charged lines, or holds the lines to credit
     * @throws ServerArchipelException
     */
    protected void createDownPaymentInvoiceLine(ProxyCallbackProgressListener proxyPL,
                ScheduledProcessLogFile logProcessing, Transaction trans,
                InvoiceHeader invoiceHeader, ArrayList<CustomerDownPayment> customerDownPayments,
                ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines)
                throws ServerArchipelException
    {
        InvoiceLineVarious invLine;
        ArrayList costCenterReportLines;
        ArrayList costCenterInvoiceLines;
        // The year is the week-based year of the end date. It is paired with the week number, so
        // the last days of December can fall in the next year's week 1.
        int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
        int week = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());

        // When down payments are given, they are always charged and the credit branch is skipped.
        // The credit branch runs only when customerDownPayments is null.
        if (customerDownPayments != null) {
            //charge
            for(CustomerDownPayment cdp : customerDownPayments) {
                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();

                showDebugMessage(proxyPL, logProcessing, 2, "CustomerDownPayment " + cdp.getAmount() + ", startDate=" + cdp.getStartDate());
                //CostCenterReport for the down payment
                insertOrUpdateCostCenterReport(costCenterReportLines, cdp.getCostCenter(), year, week, 1.0, cdp.getAmount());

                //store the invoice line amount in the cost center invoice line
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, cdp.getCostCenter(), 1.0, cdp.getAmount());

                // The line amount is rounded to the currency's invoice decimals, but the cost
                // center lines above keep the unrounded amount.
                invLine = createVariousInvoiceLine(proxyPL, logProcessing,
                        invoiceLineTypes[32], invoiceHeader, "-",
                        getInvLineDescription(invoiceLineTypes[32],
                            invoiceHeader.getCustomer().getLanguage()), 1.0, 0.0, 0.0,
                        ABSUtil.round(cdp.getAmount(),
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                        session.getCurrentBusinessUnit().getID());

                invLine.setInvoiceLineSubType(0L);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                // Down payment lines cannot be adjusted afterwards.
                invLine.setAdjustmentPermitted(false);

                CustomerDownPaymentInvLine cdpil = new CustomerDownPaymentInvLine();
                cdpil.setCustomerDownPayment(cdp);
                cdpil.setInvoiceLine(invLine);
                // In the charge branch, the passed list must be non-null. It collects the link
                // between each down payment and its new line.
                customerDownPaymentInvLines.add(cdpil);
                invLine.setCostCenter(cdp.getCostCenter());
            }
        } else if (customerDownPaymentInvLines != null) {
            //credit
            for(CustomerDownPaymentInvLine cdpil : customerDownPaymentInvLines) {
                showDebugMessage(proxyPL, logProcessing, 2, "CustomerDownPaymentInvLine " + cdpil.getInvoiceLine().getAmount() + ", invoiceNumber=" + cdpil.getInvoiceLine().getRemark());
                // The credit line mirrors the charged line with the quantity and amount negated.
                // It reuses that line's remark.
                InvoiceLineVarious creditInvoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,
                        invoiceLineTypes[32], invoiceHeader, "-",
                        getInvLineDescription(invoiceLineTypes[32
                        ], invoiceHeader.getCustomer().getLanguage()),
                        -cdpil.getInvoiceLine().getBilledQty(), 0.0, 0.0,
                        -cdpil.getInvoiceLine().getAmount(),
                        session.getCurrentBusinessUnit().getID());

                creditInvoiceLine.setInvoiceLineSubType(1L);
                // The credit line gets the charged line's own cost center lists, not copies of
                // them.
                creditInvoiceLine.setAllCostCenterInvoiceLines(cdpil.getInvoiceLine().getAllCostCenterInvoiceLines());
                creditInvoiceLine.setAllCostCenterReportLines(cdpil.getInvoiceLine().getAllCostCenterReportLines());
                creditInvoiceLine.setRemark(cdpil.getInvoiceLine().getRemark());
                creditInvoiceLine.setAdjustmentPermitted(false);
                // Linking the credit line to the existing record lets the down payment be matched
                // to both its charge and its credit.
                cdpil.setCreditInvoiceLine(creditInvoiceLine);
                creditInvoiceLine.setCostCenter(cdpil.getCustomerDownPayment().getCostCenter());
            }
        }
    }
}
