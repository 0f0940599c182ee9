package obvatia.bl.billing;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Generates tax and finance-charge lines for directly billed invoices; each add method takes the
 * last used line number and returns the last one it assigned, so calls can be chained on one
 * header.
 */
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {
    /*
     * Add tax group lines in case the invoiced customer is located in US.
     */
    public int addTaxGroupLinesUS(Transaction trans, Customer customer,
            InvoiceHeader invoiceHeader, int lastLineNumber)
            throws ServerArchipelException {
        if (invoiceHeader.getInvoiceLines() == null
                || invoiceHeader.getInvoiceLines().size() == 0
                || customer.getStates() == null) {
            return lastLineNumber;
        }
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(
                AppServer.getInstance().getCompanyShortName());
        // Indexed by invoice line type ID 1..32, and slot 0 is left null. A line type ID above 32
        // would overflow the array in the lookups below.
        ArrayList[] allowedTaxGroups = new ArrayList[33];
        allowedTaxGroups[0] = null;
        // Build allowed tax groups based on the mapping
        for (int ilt = 1; ilt <= 32; ilt++) {
            allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,
                    customer.getStates().getID(), ilt);
        }
        TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans,
                allowedTaxGroups, -1L, customer.getCountry().getID());
        Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup
                .getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry()
                        .getID());
        double[] amount = null; // Total amount per tax type
        double[] amountForState = null; // Total amount per tax type but
        // excluding tax groups suppressed for the state
        boolean[] createTaxLine = null;
        boolean[] existsTaxGroupNotSuppressed = null;
        amount = new double[4];
        amountForState = new double[4];
        createTaxLine = new boolean[4];
        existsTaxGroupNotSuppressed = new boolean[4];
        // Initialize tax per type
        for (int i = 0; i < 4; i++) {
            amount[i] = 0.0;
            amountForState[i] = 0.0;
            createTaxLine[i] = false;
            existsTaxGroupNotSuppressed[i] = false;
        }
        // Load the tax groups suppressed for state tax for this state
        loadStatesTaxGroup(trans, invoiceHeader.getCustomer().getStates());
        ArrayList suppressPerTaxGroup = (ArrayList) suppressTaxesPerStatePerTaxGroup
                .get(invoiceHeader.getCustomer().getStates());
        Iterator it = invoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            // Get Default tax group in case it is not already defined
            if (invoiceLine.getTaxGroup() == null) {
                // Get tax from subtype if available
                if (taxGroupPerInvoiceLineSubtype != null
                        && taxGroupPerInvoiceLineSubtype.size() > 0) {
                    // The key has the form "<line type>*<subtype>", for example "1*3";
                    // addTaxGroupLinesEU uses the same format.
                    String key = invoiceLine.getInvoiceLineType().getType()
                            + "*" + invoiceLine.getInvoiceLineSubType();
                    TaxGroup taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype
                            .get(key);
                    if (taxGroup != null) {
                        // A subtype tax group is taken only if the state's allowed list for the
                        // line type contains it. When the list is null, the subtype group is
                        // skipped and the per-type default is used.
                        if (allowedTaxGroups[(int) invoiceLine
                                .getInvoiceLineType().getID()] != null
                                && allowedTaxGroups[(int) invoiceLine
                                        .getInvoiceLineType().getID()]
                                        .contains(taxGroup)) {
                            invoiceLine.setTaxGroup(taxGroup);
                        }
                    }
                }
                if (invoiceLine.getTaxGroup() == null) {
                    invoiceLine.setTaxGroup(taxGroups[invoiceLine
                            .getInvoiceLineType().getType()]);
                }
            } else {
                // Verify that the assigned tax group is available for
                // the lines
                if (allowedTaxGroups[(int) invoiceLine.getInvoiceLineType()
                        .getID()] != null
                        && !allowedTaxGroups[(int) invoiceLine
                                .getInvoiceLineType().getID()].contains(invoiceLine
                                    .getTaxGroup())) {
                    invoiceLine.setTaxGroup(null);
                }
            }
            invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());
            // AMM applies only when the server's company short name matches the AMM customer code,
            // ignoring case; the Alabama override below then depends on the customer's state code.
            if (isAMM
                    && invoiceLine.getInvoiceHeader().getCustomer() != null
                    && invoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
                String stateCode = invoiceLine.getInvoiceHeader()
                        .getCustomer().getStates().getCode();
                // For customers located in Alabama,
                // the tax type to use for tax groups 05,09,11 is 3
                if (stateCode.startsWith("AL")
                        && invoiceLine.getTaxGroup() != null
                        && (invoiceLine.getTaxGroup().getCode().equals("05")
                                || invoiceLine.getTaxGroup().getCode()
                                        .equals("09") || invoiceLine
                                .getTaxGroup().getCode().equals("11"))
                        && invoiceLine.getInvoiceLineType().getID() == 1L
                        && (invoiceLine.getInvoiceLineSubType() == 0L
                                || invoiceLine.getInvoiceLineSubType() == 1L
                                || invoiceLine.getInvoiceLineSubType() == 2L
                                || invoiceLine.getInvoiceLineSubType() == 3L
                                || invoiceLine.getInvoiceLineSubType() == 4L || invoiceLine
                                .getInvoiceLineSubType() == 5L)) {
                    invoiceLine.setTaxType(3);
                }
            }
            // Take into account that a tax group with rate 0 could exist
            // if a valid tax group
            if (invoiceLine.isExtend() && invoiceLine.getTaxGroup() != null
                    && pdCountry.getTaxableCountry(trans, invoiceHeader
                            .getCustomer().getCountry().getID(), false) != null) {
                // amount and amountForState are indexed by tax type and sized 4, so a line type
                // whose tax type falls outside 0..3 throws ArrayIndexOutOfBoundsException. Type 0
                // is summed but never turned into a tax line, since the loop below starts at 1.
                amount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
                // suppressPerTaxGroup comes from the map filled by loadStatesTaxGroup and is not
                // null-checked here; a state with no entry throws here as soon as one extended,
                // taxed line reaches this test.
                if (!suppressPerTaxGroup.contains(invoiceLine.getTaxGroup())) {
                    amountForState[invoiceLine.getTaxType()] += invoiceLine
                            .getAmount();
                    existsTaxGroupNotSuppressed[invoiceLine.getTaxType()] = true;
                }
                createTaxLine[invoiceLine.getTaxType()] = true;
            }
        }
        // Generate state and local tax lines
        for (int taxType = 1; taxType <= 3; taxType++) {
            if (createTaxLine[taxType]) {
                String taxText = "";
                switch (taxType) {
                case 1:
                    taxText = "Tax";
                    break;
                case 2:
                    taxText = "Tax";
                    break;
                case 3:
                    taxText = "Tax";
                    break;
                default:
                    break;
                }
                // No state tax line is needed when the state amount is 0 and
                // zero lines are not wanted; if local taxes are not split,
                // the line number they share is still reserved
                if (amountForState[taxType] == 0.0 && !zeroLines) {
                    // When state tax lines are not split, the city and county lines reuse the
                    // state line's number, so the number is reserved even though no state line is
                    // written.
                    if (!customer.getStates().isSplitTaxOnInvoice()) {
                        lastLineNumber++;
                    }
                } else {
                    InvoiceLineVarious invoiceLine;
                    invoiceLine = createVariousInvoiceLine(
                            trans,
                            invoiceLineTypes[18],
                            invoiceHeader,
                            customer.getStates().getCode(),
                            customer.getStates().getCode() + " " + taxText,
                            ABSUtil.round( amountForState[taxType]
                                            * customer.getStates()
                                                    .getActiveTaxRateValue(
                                                            taxType,
                                                            invoiceHeader
                                                                    .getInvoiceDate())
                                            / 100,
                                    invoiceHeader.getCurrency()
                                            .getInvoiceAmountDecimals()),
                            !existsTaxGroupNotSuppressed[taxType] ? 0 : customer
                                    .getStates().getActiveTaxRateValue(taxType,
                                            invoiceHeader.getInvoiceDate()),
                            deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
                            null, null, null, 0, null, null,
                            invoiceHeader.getInvoiceBusinessUnit().getID());
                    invoiceLine.setOverAmount(ABSUtil.round(
                            amountForState[taxType], invoiceHeader
                                    .getCurrency().getInvoiceAmountDecimals()));
                    lastLineNumber++;
                    invoiceLine.setLineNumber(lastLineNumber);
                    invoiceLine.setTaxType(taxType);
                    invoiceHeader.getInvoiceLines().add(invoiceLine);
                }
                // Generate City tax lines
                if (customer.getCityTaxAuthority() != null) {
                    double localPerc = customer.getCityTaxAuthority()
                            .getActiveTaxRateValue(taxType,
                                    invoiceHeader.getInvoiceDate());
                    if (localPerc != 0) {
                        // The local amount is based on amount[taxType], which includes tax groups
                        // suppressed for the state, and it is not rounded here, unlike the state
                        // amount. For example, 200.00 at 1.5 gives 3.0.
                        InvoiceLineVarious invoiceLine1 = createVariousInvoiceLine(
                                trans,
                                invoiceLineTypes[18],
                                invoiceHeader,
                                customer.getCityTaxAuthority()
                                        .getTaxAuthorityCode(),
                                customer.getCityTaxAuthority().getName() + " "
                                        + taxText, amount[taxType]
                                        * localPerc / 100, localPerc,
                                deliveryDaysUS ? true : customer
                                        .getPaymentMethod() == 1, null, null,
                                null, 0, null, null, session
                                        .getCurrentBusinessUnit().getID());
                        invoiceLine1.setOverAmount(ABSUtil.round(amount[taxType],
                                invoiceHeader.getCurrency()
                                        .getInvoiceAmountDecimals()));
                        // With split tax each local line gets its own number; otherwise it shares
                        // the number of the state line written (or reserved) just before it for
                        // the same tax type.
                        if (customer.getStates().isSplitTaxOnInvoice())
                            lastLineNumber++;
                        invoiceLine1.setLineNumber(lastLineNumber);
                        invoiceLine1.setTaxType(taxType);
                        invoiceHeader.getInvoiceLines().add(invoiceLine1);
                        if (invoiceLine1.getCode() == null) {
                            String sName = customer.getCityTaxAuthority()
                                    .getName();
                            if (sName != null && sName.length() > 0)
                                // name is limited to 11 positions
                                invoiceLine1.setCode(sName.substring(0,
                                        Math.min(sName.length(), 11)));
                        }
                    }
                }
                // Generate County tax lines
                if (customer.getCountyTaxAuthority() != null) {
                    double localPerc = customer.getCountyTaxAuthority()
                            .getActiveTaxRateValue(taxType,
                                    invoiceHeader.getInvoiceDate());
                    if (localPerc != 0) {
                        InvoiceLineVarious invoiceLine1 = createVariousInvoiceLine(
                                trans,
                                invoiceLineTypes[18],
                                invoiceHeader,
                                customer.getCountyTaxAuthority()
                                        .getTaxAuthorityCode(),
                                customer.getCountyTaxAuthority().getName()
                                        + " " + taxText, amount[taxType]
                                        * localPerc / 100, localPerc,
                                deliveryDaysUS ? true : customer
                                        .getPaymentMethod() == 1,
                                null, null, null, 0, null, null, session
                                        .getCurrentBusinessUnit().getID());
                        invoiceLine1.setOverAmount(ABSUtil.round(amount[taxType],
                                invoiceHeader.getCurrency()
                                        .getInvoiceAmountDecimals()));
                        if (customer.getStates().isSplitTaxOnInvoice())
                            lastLineNumber++;
                        invoiceLine1.setLineNumber(lastLineNumber);
                        invoiceLine1.setTaxType(taxType);
                        invoiceHeader.getInvoiceLines().add(invoiceLine1);
                        if (invoiceLine1.getCode() == null) {
                            String sName = customer.getCountyTaxAuthority()
                                    .getName();
                            if (sName != null && sName.length() > 0)
                                // name is limited to 11 positions
                                invoiceLine1.setCode(sName.substring(0,
                                        Math.min(sName.length(), 11)));
                        }
                    }
                }
            }
        }
        return lastLineNumber;
    }

    /** Create tax group lines for EU countries */
    public int addTaxGroupLinesEU(Transaction trans, Customer customer,
            InvoiceHeader invoiceHeader, int lastLineNumber)
            throws ServerArchipelException {
        if (invoiceHeader.getInvoiceLines() == null
                || invoiceHeader.getInvoiceLines().size() == 0) {
            return lastLineNumber;
        }
        TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null,
                customer.getID(), customer.getCountry().getID());
        Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup
                .getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry()
                        .getID());
        // Maps each tax group to the extended lines it taxes, so one tax line is written per
        // group. Hashtable key order is not defined, so the order of the generated lines, and thus
        // their line numbers, can vary.
        Hashtable invLinesTaxed = new Hashtable();
        // First build hashTable containing group to be taxed and its invoice
        // lines
        Iterator it = invoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            TaxGroup taxGroup = invoiceLine.getTaxGroup();
            if (taxGroup == null) {
                if (taxGroupPerInvoiceLineSubtype != null
                        && taxGroupPerInvoiceLineSubtype.size() > 0) {
                    String key = invoiceLine.getInvoiceLineType().getType()
                            + "*" + invoiceLine.getInvoiceLineSubType();
                    taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype
                            .get(key);
                }
                if (taxGroup == null) {
                    taxGroup = taxGroups[invoiceLine.getInvoiceLineType()
                            .getType()];
                }
            }
            // This writes back the group that was resolved; a preset group is never checked
            // against any allowed list here.
            invoiceLine.setTaxGroup(taxGroup);
            if (taxGroup != null && invoiceLine.isExtend()) {
                ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
                if (invLines == null) {
                    invLines = new ArrayList();
                    invLines.add(invoiceLine);
                    invLinesTaxed.put(taxGroup, invLines);
                } else {
                    invLines.add(invoiceLine);
                }
            }
        }
        for (Enumeration enumIter = invLinesTaxed.keys(); enumIter
                .hasMoreElements();) {
            TaxGroup taxGroup = (TaxGroup) enumIter.nextElement();
            ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
            double overAmount = 0;
            if (invLines != null) {
                Iterator itl = invLines.iterator();
                while (itl.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine) itl.next();
                    overAmount += invLine.getAmount();
                }
            }
            // Refresh the tax group rate
            TaxGroup foundTaxGroup = pdTaxGroup
                    .getTaxGroupForCode(trans, taxGroup.getCode(), invoiceHeader
                            .getCustomer().getCountry().getID());
            if (foundTaxGroup == null) {
                throw new ServerArchipelException("Tax group "
                        + taxGroup.getCode() + " " + "not defined", "Tax group "
                        + taxGroup.getCode() + " " + "not defined");
            }
            double factor = foundTaxGroup.getActiveTaxRate(invoiceHeader
                    .getEndDate());
            // Groups whose rate is 0 produce no line and use no line number.
            if (factor != 0) {
                InvoiceLineVarious invoiceLine = createVariousInvoiceLine(
                        trans, invoiceLineTypes[18],
                        invoiceHeader, taxGroup.getCode(),
                        taxGroup.getDescription(), ABSUtil.round(overAmount
                                * factor / 100, invoiceHeader.getCurrency()
                                .getInvoiceAmountDecimals()), factor,
                        deliveryDaysUS ? true : customer.getPaymentMethod() == 1, null,
                        null, null, 0, null, null, invoiceHeader
                                .getInvoiceBusinessUnit().getID());
                invoiceLine.setOverAmount(ABSUtil.round(overAmount, invoiceHeader
                        .getCurrency().getInvoiceAmountDecimals()));
                lastLineNumber++;
                invoiceLine.setLineNumber(lastLineNumber);
                invoiceHeader.getInvoiceLines().add(invoiceLine);
            }
        }
        taxGroups = null;
        return lastLineNumber;
    }

    public int addFinanceChargeLines(Transaction trans, Customer customer,
            InvoiceHeader invoiceHeader, int lastLineNumber)
            throws ServerArchipelException {
        // Finance charges need invoice line type 13 to be defined; otherwise nothing happens.
        if (!isInvoiceLineTypeDefined(13)) {
            return lastLineNumber;
        }
        if (invoiceHeader.getInvoiceLines() == null
                || invoiceHeader.getInvoiceLines().size() == 0) {
            return lastLineNumber;
        }
        // get a fully loaded cbi
        if (customer.getDebtor().getCustomerBillingInfo() == null) {
            pdCustomer.loadDebtorInfoForInvoice(trans, customer.getDebtor());
        }
        CustomerBillingInfo cbi = customer.getDebtor()
                .getCustomerBillingInfo();
        // Only customers with put-on flag 1 and a positive number of finance-charge days get these
        // lines.
        if (cbi.getFinanceChargePutOn() != 1) {
            return lastLineNumber;
        }
        if (cbi.getFinanceChargeDays() <= 0) {
            return lastLineNumber;
        }
        // get all outstanding finance charges
        ArrayList financeCharges = pdFinanceCharge
                .getOutstandingFinanceChargesForCustomer(trans, customer
                        .getID(), false);
        if (financeCharges == null || financeCharges.size() <= 0) {
            return lastLineNumber;
        }
        Iterator it = financeCharges.iterator();
        Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup
                .getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry()
                        .getID());
        TaxGroup taxGroup = null;
        if (taxGroupPerInvoiceLineSubtype != null
                && taxGroupPerInvoiceLineSubtype.size() > 0) {
            // Looks up the tax group for line type 13, subtype 0 first, then falls back to
            // getTaxGroup.
            String key = "13*0";
            taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
        }
        if (taxGroup == null) {
            taxGroup = getTaxGroup(trans, customer, 4, 13L);
        }
        while (it.hasNext()) {
            FinanceCharge fc = (FinanceCharge) it.next();
            // The charge is the amount due times the percentage / 100. For example, 500.00 at 1.5
            // gives 7.5.
            double amount = fc.getAmountDue() * fc.getPercentage() / 100;
            InvoiceLineVarious invoiceLine = createVariousInvoiceLine(
                    trans,
                    invoiceLineTypes[13],
                    invoiceHeader,
                    null,
                    getInvLineDescription(
                            invoiceLineTypes[13],
                            invoiceHeader.getCustomer().getLanguage()),
                    ABSUtil.round(amount, invoiceHeader.getCurrency()
                            .getInvoiceAmountDecimals()), fc.getPercentage(),
                    true, taxGroup, fc.getCutOffDate(), null, 0, null, null,
                    session.getCurrentBusinessUnit().getID());
            invoiceLine.setOverAmount(fc.getAmountDue());
            // A line is added only when its rounded amount is positive, but every charge is still
            // marked processed and stored below, so a zero charge is consumed without being
            // billed.
            if (invoiceLine.getAmount() > 0) {
                lastLineNumber++;
                invoiceLine.setLineNumber(lastLineNumber);
                invoiceHeader.getInvoiceLines().add(invoiceLine);
            }
            // This marks the charge processed on the invoice date and persists it inside the same
            // transaction as the invoice.
            fc.setDateProcessed(invoiceHeader.getInvoiceDate());
            pdFinanceCharge.store(trans, fc);
        }
        return lastLineNumber;
    }
}
