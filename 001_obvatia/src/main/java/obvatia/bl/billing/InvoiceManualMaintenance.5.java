package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceManualMaintenance extends MethodObject {

    private IPDInvoiceLine pdInvoiceLine;
    private Session session;
    protected boolean hasContractPO;

    private int roundTotalAmntInvoice;

    /**
     * Fill special charge invoice line.
     *
     * @throws ServerArchipelException
     */
    public void fillManualSpecialChargeInvoiceLineInfo(Transaction trans, InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine, Double adjAmountFromInvoiceLine,
                                                       ReasonCode adjReasonCode, GenericSpecialChargePrice generalSpecialChargePrice) throws ServerArchipelException {
        Customer customer = invoiceHeader.getCustomer();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        String description = null;
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();

        // The customer's language takes precedence and the plant language is the fallback; the
        // description stays null if neither has text.
        if (specialCharge.getDescription(customer.getLanguage()) != null) {
            description = specialCharge.getDescription(customer.getLanguage()).getDescription();
        } else if (specialCharge.getDescription(plantLanguage) != null) {
            description = specialCharge.getDescription(plantLanguage).getDescription();
        }

        double percentage = 0;
        double amountForSpecialChargeLine = 0;
        double adjAmountForSpecialChargeLine = 0;
        double overAmount = 0;

        if (!specialCharge.isFixedAmount()) {

            percentage = generalSpecialChargePrice != null ? generalSpecialChargePrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());

            // -999 means no limit. A generic price limit wins when set; otherwise the special
            // charge's own limit is used only if its flag says it has one.
            double spcMinAmount = generalSpecialChargePrice != null && generalSpecialChargePrice.getMinimumAmount() != -999 ? generalSpecialChargePrice.getMinimumAmount() :
                    specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999;

            double spcMaxAmount = generalSpecialChargePrice != null && generalSpecialChargePrice.getMaximumAmount() != -999 ? generalSpecialChargePrice.getMaximumAmount() :
                    specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999;

            if (amountFromInvoiceLine != null && amountFromInvoiceLine != 0) {
                overAmount = amountFromInvoiceLine;
                // With roundTotalAmntInvoice equal to 3 the percentage amount is rounded to whole
                // units, otherwise to the currency's invoice decimals. Example: 1234.56 at 2.5
                // percent gives 30.864, so 31 in that mode or 30.86 with 2 decimals.
                amountForSpecialChargeLine = roundTotalAmntInvoice == 3 ? ABSUtil.round((overAmount * percentage) / 100, 0) : ABSUtil.round((overAmount * percentage) / 100, decimals);
                // Minimum and maximum are only enforced when the base amount is positive, so
                // credits keep their plain percentage. The maximum is ignored unless it is above
                // the minimum, which keeps the minimum from being undercut.
                if (amountForSpecialChargeLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999)
                    amountForSpecialChargeLine = spcMinAmount;
                if (amountForSpecialChargeLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999)
                    amountForSpecialChargeLine = spcMaxAmount;
                // In this rounding mode the capped amount goes through round5 and is then rounded
                // again to whole units, so limits taken from configuration also end up as whole
                // numbers.
                if (roundTotalAmntInvoice == 3) amountForSpecialChargeLine = ABSUtil.round5(amountForSpecialChargeLine);
                if (roundTotalAmntInvoice == 3) amountForSpecialChargeLine = ABSUtil.round(amountForSpecialChargeLine, 0);
            }

            // overAmount is overwritten here, so when both a main and an adjustment amount are
            // given the line records the adjustment as its base.
            if (adjReasonCode != null && adjAmountFromInvoiceLine != null && adjAmountFromInvoiceLine != 0) {
                overAmount = adjAmountFromInvoiceLine;
                // The adjustment always uses the currency decimals, even in rounding mode 3, and
                // it gets the same min/max limits as the main amount.
                adjAmountForSpecialChargeLine = ABSUtil.round((adjAmountFromInvoiceLine * percentage) / 100, decimals);
                if (adjAmountForSpecialChargeLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999)
                    adjAmountForSpecialChargeLine = spcMinAmount;
                if (adjAmountForSpecialChargeLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999)
                    adjAmountForSpecialChargeLine = spcMaxAmount;
            }

        } else {
            // A fixed-amount charge has no base and no percentage; its amount is the generic price
            // when one is given, otherwise the charge's amount active on the invoice date.
            overAmount = 0;
            percentage = 0;
            amountForSpecialChargeLine = generalSpecialChargePrice == null ? specialCharge.getActiveAmount(invoiceHeader.getInvoiceDate()) : generalSpecialChargePrice.getPrice();
            amountForSpecialChargeLine = ABSUtil.round(amountForSpecialChargeLine, decimals);
        }
        invoiceLineSpecialCharge.fillDefaultValuesSpecialCharges();
        invoiceLineSpecialCharge.setInvoiceLineType(getInvoiceLineTypeSC(trans));
        invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
        invoiceLineSpecialCharge.setCode(specialCharge.getCode());
        invoiceLineSpecialCharge.setDescription(description);
        invoiceLineSpecialCharge.setAmount(amountForSpecialChargeLine);
        invoiceLineSpecialCharge.setOverAmount(overAmount);

        // The adjustment is written whenever a reason and an amount are present, including a zero
        // amount, which then stores an adjustment of 0.
        if (adjReasonCode != null && adjAmountFromInvoiceLine != null) {
            invoiceLineSpecialCharge.setAdjustmentAmount(adjAmountForSpecialChargeLine);
            invoiceLineSpecialCharge.setAdjustmentReason(adjReasonCode);
        }
        invoiceLineSpecialCharge.setSubjectToMinimum(getInvoiceLineTypeSC(trans).isIncludeInMinimumCalc() && specialCharge.isIncludeInInvoiceMinimum());
        invoiceLineSpecialCharge.setTurnoverGroup(null);
        invoiceLineSpecialCharge.setPercentage(percentage);

        invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
    }


    /**
     * see updateMinimumInvoiceAmountLines( Transaction trans,  InvoiceHeader invoiceHeader,
     * boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate )
     *
     * @throws ServerArchipelException
     */
    public void updateMinimumInvoiceAmountLines(Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines) throws ServerArchipelException {
        updateMinimumInvoiceAmountLines(trans, invoiceHeader, alsoCreate, updateTaxLines, false);
    }

    /**
     * see updateMinimumInvoiceAmountLines( Transaction trans,  InvoiceHeader invoiceHeader,
     * boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate, boolean newManualInvoice )
     *
     * @throws ServerArchipelException
     */
    public void updateMinimumInvoiceAmountLines(Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate) throws ServerArchipelException {
        updateMinimumInvoiceAmountLines(trans, invoiceHeader, alsoCreate, updateTaxLines, calledFromPDAonlyTOCreate, false);
    }

    /**
     * Update or create if needed the minimum amount line.
     *
     * @throws ServerArchipelException
     */
    public void updateMinimumInvoiceAmountLines(Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate, boolean newManualInvoice) throws ServerArchipelException {

        InvoiceLine invoiceLine = null;
        long invoiceHeaderID = invoiceHeader.getID();
        double minInvoiceAmountPerCustomer = 0;

        if (invoiceHeader.getInvoiceHeaderClient() == null) {
            minInvoiceAmountPerCustomer = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
        } else {
            Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
            minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
        }

        // A minimum of zero means no minimum applies, so lines of type 17 are left untouched.
        if (minInvoiceAmountPerCustomer == 0) return;

        double invoiceAmountsSubjectToMinimum = 0;

        SelectionCriteria sc = new SelectionCriteria();
        // Sums the extended lines that are subject to the minimum, excluding line types 14, 18 and
        // 13; condition code 2 is used here as the exclusion form of the type match.
        sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
        sc.addCondition("subjectToMinimum", 1, "Y", 9);
        sc.addCondition("extend", 1, "Y", 9);
        sc.addCondition("invoiceLineType_id", 2, 14, 9);
        sc.addCondition("invoiceLineType_id", 2, 18, 9);
        sc.addCondition("invoiceLineType_id", 2, 13, 9);
        invoiceAmountsSubjectToMinimum = pdInvoiceLine.getSumOfAmountsOrAdjustments(trans, sc);

        sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
        sc.addCondition("invoiceLineType", 1, 17, 9);
        ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(trans, sc);

        double roundedAmt = ABSUtil.round(minInvoiceAmountPerCustomer - invoiceAmountsSubjectToMinimum, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
        // The minimum line never carries a negative amount; once the other lines exceed the
        // minimum it is clamped to 0.
        if (roundedAmt < 0) roundedAmt = 0.0;

        //exist already a min. invoice amount line
        if ((oneInvoiceLineVarious != null && !oneInvoiceLineVarious.isEmpty()) || (invoiceHeader.getInvoiceType() == 2 && !newManualInvoice)) {

            // This branch is also entered for an invoice of type 2 that is not a new manual
            // invoice, even when the lookup found no type-17 line; get(0) then assumes at least
            // one such line is present.
            invoiceLine = (InvoiceLine) oneInvoiceLineVarious.get(0);
            invoiceLine.setInvoiceHeader(invoiceHeader);

            // Compared with exact double equality, so a shortfall that differs only by rounding
            // noise still counts as a mismatch and goes on to adjust or remove the existing line.
            if (invoiceLine.getAmount() + invoiceAmountsSubjectToMinimum != minInvoiceAmountPerCustomer) {
                if (invoiceLine.isSubjectToMinimum() && invoiceAmountsSubjectToMinimum - minInvoiceAmountPerCustomer < invoiceLine.getAmount()) {
                    // Adds the shortfall to the stored amount, while the copy held in the header's
                    // line list is set to the shortfall alone, so the two can differ after this
                    // step. Example: stored 10, subject sum 80, minimum 100 gives 30 in the
                    // database and 20 in memory.
                    invoiceLine.setAmount(invoiceLine.getAmount() + roundedAmt);
                    pdInvoiceLine.updateAmount(trans, invoiceLine.getID(), invoiceLine.getAmount());

                    if (invoiceHeader.getInvoiceLines().contains(invoiceLine))
                        ((InvoiceLine) invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine))).setAmount(roundedAmt);
                } else {
                    // The minimum line is deleted only when the other lines already reach the
                    // minimum, or when there are none, and never for invoice type 2 or for a
                    // create-only call.
                    if ((invoiceAmountsSubjectToMinimum >= minInvoiceAmountPerCustomer || invoiceAmountsSubjectToMinimum == 0) && (invoiceHeader.getInvoiceType() != 2) && (!calledFromPDAonlyTOCreate)) {
                        pdInvoiceLine.remove(trans, invoiceLine.getID());
                        invoiceLine = null;
                    } else {
                        invoiceLine.setAmount(roundedAmt);
                        pdInvoiceLine.updateAmount(trans, invoiceLine.getID(), invoiceLine.getAmount());

                        if (invoiceHeader.getInvoiceLines().contains(invoiceLine))
                            ((InvoiceLine) invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine))).setAmount(roundedAmt);
                    }
                }
                //else there is no need to modify anything in this case
            }

        } else if ((invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer || newManualInvoice) && alsoCreate) {

            invoiceLine = new InvoiceLineVarious();
            invoiceLine.fillDefaultValuesMinInvoiceAmount();
            invoiceLine.setCode("Min");

            int nextInvoiceLineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 17);
            invoiceLine.setLineNumber(nextInvoiceLineNumber);
            invoiceLine.setInvoiceHeader(invoiceHeader);
            invoiceLine.setAmount(roundedAmt);
            fillManualMinimumInvoiceAmountInvoiceLineInfo(trans, invoiceLine, invoiceHeader.getInvoiceBusinessUnit());
            Iterator it = invoiceHeader.getInvoiceLines().iterator();
            ReasonCode reasonCode = null;
            // Takes the adjustment reason of the last line in the list that has one, so that the
            // minimum line carries it too.
            while (it.hasNext()) {
                InvoiceLine il = (InvoiceLine) it.next();
                if (il.getAdjustmentReason() != null)
                    reasonCode = il.getAdjustmentReason();
            }
            invoiceLine.setAdjustmentReason(reasonCode);

            if (hasContractPO)
                getPurchaseOrder(trans, invoiceLine);
            // The generated ID is copied back so that the tax line update below can refer to the
            // stored row.
            long id = pdInvoiceLine.createInfo(trans, invoiceLine);
            invoiceLine.setID(id);
            // The in-memory list is extended only for create-only calls; other callers are
            // expected to reload the lines.
            if (calledFromPDAonlyTOCreate) {
                invoiceHeader.getInvoiceLines().add(invoiceLine);
            }
        }

        // Tax lines are recalculated only when a minimum line survives and this is not a
        // create-only call.
        if (updateTaxLines && invoiceLine != null && !calledFromPDAonlyTOCreate) {
            updateTaxGroupLines(trans, invoiceLine, alsoCreate, true);
        }
    }

    private long updateTaxInvoiceLine(Transaction trans, InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType) throws ServerArchipelException {
        return updateTaxInvoiceLine(trans, taxInvoiceLine, taxGroupCode, taxType, 0);
    }

    private long updateTaxInvoiceLine(Transaction trans, InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType, int roundTotalAmntInvoice) throws ServerArchipelException {
        return pdInvoiceLine.updateAmountForTaxInvoiceLine(trans, taxInvoiceLine, taxType, taxGroupCode, roundTotalAmntInvoice);
    }

    private InvoiceLineVarious getTaxInvoiceLine(Transaction trans, String taxGroupCode, int taxType, long invoiceHeaderID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
        sc.addCondition("invoiceLineType", 1, 18, 9);

        // Only a US tax definition separates tax lines by tax type; elsewhere the group code alone
        // identifies the line.
        if (isTaxDefinitionUS()) {
            sc.addCondition("taxType", 1, taxType, 9);
        }

        sc.addCondition("code", 1, taxGroupCode, 9);

        ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(trans, sc);
        if (oneInvoiceLineVarious == null || oneInvoiceLineVarious.size() == 0) return null;

        return (InvoiceLineVarious) oneInvoiceLineVarious.get(0);
    }

    private String getUSTaxLineDescription(int taxType) {
        return " Tax";
    }

    /**
     * see updateTaxGroupLines( Transaction trans, InvoiceLine invoiceLine,
     * boolean alsoCreate, boolean alsoUpdate )
     *
     * @throws ServerArchipelException
     */
    public void updateTaxGroupLines(Transaction trans, InvoiceLine invoiceLine) throws ServerArchipelException {
        updateTaxGroupLines(trans, invoiceLine, true, true);
    }

    protected void updateCityCountyInvoiceLine(Transaction trans, CityCounty cityCounty, Customer customer, int taxType, TaxGroup taxGroup, InvoiceHeader invoiceHeader, boolean alsoUpdate, boolean alsoCreate, boolean splitOnInvoice, int lineNumber, double invoiceLineAmount, CostCenter costCenter, CostCenter oldCostCenter) throws ServerArchipelException {
        if (cityCounty == null) return;

        InvoiceLineVarious taxGroupInvoiceLineLocal = getTaxInvoiceLine(trans, cityCounty.getTaxAuthorityCodeOrName(), taxType, invoiceHeader.getID());

        if (taxGroupInvoiceLineLocal != null) {
            taxGroupInvoiceLineLocal.setInvoiceHeader(invoiceHeader);
            lineNumber = taxGroupInvoiceLineLocal.getLineNumber();

            if (alsoUpdate) {
                long updatedTaxInvLineID = updateTaxInvoiceLine(trans, taxGroupInvoiceLineLocal, taxGroup.getCode(), taxType);

                // Cost-center data is refreshed only when the tax update reports success, meaning
                // a result other than -1, and settlement is inactive.
                if (!isSettlementActive() && costCenter != null && updatedTaxInvLineID != -1)
                    createOrUpdateCostCenterInfoForTaxLines(trans, costCenter, taxGroupInvoiceLineLocal, false, oldCostCenter);
            }

        } else if (alsoCreate) {
            // A group with ID -1 has not been loaded yet, so it is resolved by code within the
            // customer's country before use.
            if (taxGroup.getID() == -1) {
                taxGroup = getTaxGroupForCode(trans, taxGroup.getCode(), customer.getCountry().getID());
            }

            /// get the active percentage for the taxType and the Active Date !
            double localPercentage = cityCounty.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
            // No line is created for a zero rate or a zero base, so that empty tax rows are
            // avoided.
            if (localPercentage == 0 || invoiceLineAmount == 0) { // skip this tax group ! it has nothing todo !
                return;
            }
            InvoiceLineVarious invoiceLineCityCountyTaxGroup = new InvoiceLineVarious();
            invoiceLineCityCountyTaxGroup.fillDefaultValuesTaxGroup();
            invoiceLineCityCountyTaxGroup.setInvoiceHeader(invoiceHeader);
            invoiceLineCityCountyTaxGroup.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
            invoiceLineCityCountyTaxGroup.setCode(cityCounty.getTaxAuthorityCodeOrName());
            invoiceLineCityCountyTaxGroup.setDescription(cityCounty.getName() + " " + getUSTaxLineDescription(taxType));

            // Example: a base of 200.00 at 8.25 percent gives 16.50 after rounding to 2 decimals.
            double notRoundedAmt = (invoiceLineAmount * localPercentage) / 100;
            invoiceLineCityCountyTaxGroup.setAmount(ABSUtil.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            invoiceLineCityCountyTaxGroup.setTurnoverGroup(null);
            invoiceLineCityCountyTaxGroup.setPercentage(localPercentage);

            // When the tax is split on the invoice, each tax line takes its own next number of
            // type 18; otherwise it shares the number passed in.
            if (splitOnInvoice) {
                lineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 18);
            }
            invoiceLineCityCountyTaxGroup.setLineNumber(lineNumber);
            invoiceLineCityCountyTaxGroup.setTaxType(taxType);
            invoiceLineCityCountyTaxGroup.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
            invoiceLineCityCountyTaxGroup.setOverAmount(invoiceLineAmount);
            pdInvoiceLine.createInfo(trans, invoiceLineCityCountyTaxGroup);

            if (!isSettlementActive() && costCenter != null)
                createOrUpdateCostCenterInfoForTaxLines(trans, costCenter, invoiceLineCityCountyTaxGroup, true, oldCostCenter);
        }
    }

    protected void createCostCenterRecordsForTaxLines(Transaction trans, CostCenter costCenter, InvoiceLineVarious taxInvoiceLine) throws ServerArchipelException {
        ArrayList sumAmtAndQty = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(trans, taxInvoiceLine.getInvoiceHeader().getID(), taxInvoiceLine.getCode(), costCenter.getID());
        if (sumAmtAndQty != null) {

            CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();

            // The cost-center amount is the summed base times the tax line's percentage, rounded
            // to the currency decimals, and the quantity stores that same base.
            double amount = ABSUtil.round(((Double) sumAmtAndQty.get(0)) * taxInvoiceLine.getPercentage() / 100, taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
            ccil.setAmount(amount);
            ccil.setQuantity(((Double) sumAmtAndQty.get(0)));
            ccil.setCostCenter(costCenter);

            ArrayList allCCILines = new ArrayList();
            allCCILines.add(ccil);

            pdInvoiceLine.createCostCenterInvoiceLines(trans, taxInvoiceLine.getID(), allCCILines);
        }

        // fill the report as well

        java.sql.Date endDate = taxInvoiceLine.getInvoiceHeader().getEndDate();
        // The week bucket for the report falls back to the invoice date when the header has no end
        // date.
        if (endDate == null) {
            endDate = taxInvoiceLine.getInvoiceHeader().getInvoiceDate();
        }

        ArrayList sumAmtAndQtyPerWeek = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(trans, taxInvoiceLine.getInvoiceHeader().getID(), taxInvoiceLine.getCode(), costCenter.getID(), ABSUtil.getYearNumberOfWeek(endDate), ABSUtil.getWeekNumber(endDate));
        if (sumAmtAndQtyPerWeek != null) {
            CostCenterReport ccr = new CostCenterReport();
            double amount = ABSUtil.round(((Double) sumAmtAndQtyPerWeek.get(0)) * taxInvoiceLine.getPercentage() / 100, taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
            ccr.setAmount(amount);
            ccr.setQuantity(((Double) sumAmtAndQtyPerWeek.get(0)));
            ccr.setCostCenter(costCenter);
            ccr.setYear(ABSUtil.getYearNumberOfWeek(endDate));
            ccr.setWeek(ABSUtil.getWeekNumber(endDate));

            ArrayList allCCRLines = new ArrayList();
            allCCRLines.add(ccr);
            pdInvoiceLine.createCostCenterReport(trans, taxInvoiceLine.getID(), allCCRLines);
        }
    }


}
