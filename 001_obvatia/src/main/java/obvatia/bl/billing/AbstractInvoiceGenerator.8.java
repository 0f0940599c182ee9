package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class AbstractInvoiceGenerator extends MethodObject {
    // objects
    protected IPDCustomerActivities pdCustomerActivities;
    protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    protected IPDTaxGroup pdTaxGroup;
    protected IPricesPDHelper pdPrices;

    protected String taxDefinition;

    protected boolean forCompanyLLG;
    protected boolean isNETPRICEONINVOICE;
    protected Hashtable productGroupsPerCustomer = new Hashtable(); //cache that will be usefull for calculating prices for each line. key:PG, value:PGPC

    protected boolean hasImageCare = false;

    protected Hashtable invoiceLineSubtypeDescriptionHS = null;

    protected boolean hasBM2Excess;

    protected int ssSpcChargePerDelNot;
    protected boolean hasEasyCare = false;

    protected boolean hasCustomerInsurancePriceProduct;
    
    protected int coefficientCalculationSS = 0;


    /**
     * Builds a map from process business unit to a map from cost center id to a set of delivery
     * entries. Only notes with lines or containers, no free-of-charge reason, an origin other than
     * 3, a process BU and a positive cost center id are counted. The result is null, not empty,
     * when no note qualifies.
     */
    protected HashMap getDistinctDeliveryDatesNoCorrTickets(ArrayList deliveryNotes) {
        HashMap deliveryDatesPerBu = null;
        HashMap deliveryDatesPerCostCenter = null;
        HashSet deliveryDates = null;
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                // only packing notes that have lines or containers
                ArrayList pnContainer = pn.getAllPNContainers();
                if ((pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() != 0) || (pnContainer != null && pnContainer.size() != 0)) {
                    BusinessUnit processBU = pn.getProcessBU();
                    long ccID = -1;
                    if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getCostCenter() != null) {
                        ccID = pn.getDistributionPoint().getCostCenter().getID();
                    }
                    if (pn.getFreeOfChargeReason() == null && pn.getOrigin() != 3 && processBU != null && ccID > 0) {
                        if (deliveryDatesPerBu == null) {
                            deliveryDatesPerBu = new HashMap();
                        }
                        deliveryDatesPerCostCenter = (HashMap) deliveryDatesPerBu.get(processBU);
                        if (deliveryDatesPerCostCenter == null) {
                            deliveryDatesPerCostCenter = new HashMap();
                        }
                        deliveryDates = (HashSet) deliveryDatesPerCostCenter.get(ccID);
                        if (deliveryDates == null) {
                            deliveryDates = new HashSet();
                        }

                        // When ssSpcChargePerDelNot is 0, each note adds its own DTO, so several
                        // notes on the same date stay separate entries. Otherwise only the date is
                        // added, so notes on the same date collapse into one entry.
                        if (ssSpcChargePerDelNot == 0) {
                            DTOPackingNote dtopn = new DTOPackingNote(pn.getID());
                            dtopn.setDeliveryDate(pn.getDeliveryDate());
                            deliveryDates.add(dtopn);
                        } else {
                            deliveryDates.add(pn.getDeliveryDate());
                        }
                        // The inner map and set are written back every time because they may have
                        // just been created above.
                        deliveryDatesPerCostCenter.put(ccID, deliveryDates);
                        deliveryDatesPerBu.put(processBU, deliveryDatesPerCostCenter);
                    }
                }
            }
        }
        return deliveryDatesPerBu;
    }

    /**
     * Collects the distinct week-end dates of the charged packing notes and of the client delivery
     * note lines, in first-seen order. For company LLG, the packing note week end is moved one day
     * earlier. Client lines do not get that shift and are not filtered on free of charge.
     */
    protected ArrayList getDistinctEndOfWeeksDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines) {
        ArrayList deliveryDates = new ArrayList();
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
                    if (forCompanyLLG) endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
                    if (!deliveryDates.contains(endOfWeek)) deliveryDates.add(endOfWeek);
                }
            }
        }
        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            Iterator itCDNotes = cDeliveryNoteLines.iterator();
            while (itCDNotes.hasNext()) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getClientDeliveryNote().getDeliveryDate());
                if (!deliveryDates.contains(endOfWeek)) deliveryDates.add(endOfWeek);
            }
        }
        return deliveryDates;
    }

    /**
     * A bound of -999 is not checked. With both bounds at -999 the line is always created.
     * Otherwise the total must be strictly above the minimum and strictly below the maximum. For
     * example, min 100 and total 100 gives no line.
     */
    protected boolean shouldCreateSpChargeInvoiceLine(SpecialCharge specialCharge, ArrayList invoiceLines) {
        // check if a special charge invoice line should be created
        if (specialCharge.getMinInvoiceAmount() == -999 && specialCharge.getMaxInvoiceAmount() == -999) {
            return true;
        }

        //iterate through invoiceLines and get the total amount
        double overAmount = 0;
        if (invoiceLines != null && invoiceLines.size() > 0) {
            Iterator it = invoiceLines.iterator();
            while (it.hasNext()) {
                InvoiceLine il = (InvoiceLine) it.next();
                // Only extended lines with a type are summed, and lines of type 16 are left out of
                // the total.
                if (il.getInvoiceLineType() != null && il.isExtend() && il.getInvoiceLineType().getType() != 16) {
                    overAmount += il.getAmount();
                }
            }
        }
        boolean create = true;
        if (specialCharge.getMinInvoiceAmount() != -999) {
            if (overAmount <= specialCharge.getMinInvoiceAmount()) {
                create = false;
            }
        }
        if (specialCharge.getMaxInvoiceAmount() != -999) {
            if (specialCharge.getMaxInvoiceAmount() <= overAmount) {
                create = false;
            }
        }
        return create;
    }

    /**
     * Looks up the customer's product group settings and caches a successful load. When the
     * customer has a custom code, it replaces the group's code and adds a description tagged 'X'.
     * Otherwise the standard group data and a language description are loaded.
     */
    protected void fillPGDescription(Transaction trans, Customer c, ProductGroup pg) throws ServerArchipelException {
        ProductGroupPerCustomer pgpc = null;
        if (productGroupsPerCustomer.contains(pg)) {
            pgpc = (ProductGroupPerCustomer) productGroupsPerCustomer.get(pg);
        } else {
            pgpc = new ProductGroupPerCustomer();
            pgpc.setCustomer(c);
            pgpc.setProductGroup(pg);
            try {
                pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
                productGroupsPerCustomer.put(pg, pgpc);
            } catch (NoDataFoundException ndfe) {
                pgpc = null;
            }
        }

        if (pgpc != null && pgpc.getCustomCode() != null) {
            pg.setCode(pgpc.getCustomCode());
            pg.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription())); // X custom code
        } else {
            getProductGroupFromList(trans, pg);
            updateStrDescription(pg, c.getLanguage());
        }
    }

    /* taxable country will be ignored if the following code will return a taxgroup */
    public TaxGroup getApplicableTaxGroup(
            int type,
            Transaction trans,
            long parentID,
            long taxableCountryID,
            long customerID,
            int taxType,
            Date endDate) throws ServerArchipelException {
        return getApplicableTaxGroup(type,
                trans,
                parentID,
                taxableCountryID,
                customerID,
                taxType,
                endDate,
                false);
    }

    /**
     * Customer-specific tax groups are consulted only when the tax definition is not "US" and a
     * customer id is given. A customer group found there takes precedence over the country group.
     * With onlyCustomerTax, the customer result is returned even when it is null, and the country
     * is never used.
     */
    public TaxGroup getApplicableTaxGroup(
            int type,
            Transaction trans,
            long parentID,
            long taxableCountryID,
            long customerID,
            int taxType,
            Date endDate,
            boolean onlyCustomerTax) throws ServerArchipelException {

        if (!taxDefinition.equals("US") && customerID > 0) {
            TaxGroup custTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type,
                    trans,
                    parentID,
                    customerID,
                    taxType,
                    endDate);
            if (custTaxGroup != null || onlyCustomerTax)
                return custTaxGroup;
        }

        // This returns null when neither a customer group applies nor a taxable country id is
        // positive.
        if (taxableCountryID > 0) {
            return pdTaxGroup.getRelatedTaxGroup(type,
                    trans,
                    parentID,
                    taxableCountryID);
        }
        return null;
    }

    // maps an invoice line type (and subtype) to the tax type used for customer specific taxes
    public static int getTaxTypeForCustomerSpecificTax(long invoiceLineTypeID,
                                                       long invoiceLineSubtype) {

        if (invoiceLineTypeID == 1L
                || invoiceLineTypeID == 22L
                || invoiceLineTypeID == 11L
                || invoiceLineTypeID == 30L) {
            return 1;
        }
        else if (invoiceLineTypeID == 2L) {
            if (invoiceLineSubtype == 15L)
                return 5;
            else
                return 2;
        }

        else if (invoiceLineTypeID == 7L
                || invoiceLineTypeID == 8L
                || invoiceLineTypeID == 9L) {
            return 3;
        }

        else if (invoiceLineTypeID == 5L) {
            return 4;
        }
        //default tax type if invoiceLineType is not mentioned
        return 0;
    }


    protected int calculateDeliveredAmountSkipDate(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, true);
    }

    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, false);
    }

    /**
     * With skipDate set, each line read is followed by one line that is consumed and not counted,
     * so only the 1st, 3rd, 5th... lines add to the total. For example, five lines with scheme
     * amounts 4, 9, 4, 9, 4 give 12, not 30. An odd last line is still counted because the skip
     * only happens while another line exists.
     */
    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if(sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return 0;
        int amount = 0;
        Iterator it = sdlLines.iterator();
        while(it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            // when skipping, the following line is passed over
            if (skipDate && it.hasNext()) {
                it.next();
            }

            if(sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());
                if(val != null)
                    amount += val.intValue();
            }
        }
        return amount;
    }

    /**
     * Same traversal as calculateDeliveredAmount, including the alternate-line skip, but the
     * amounts are summed per cost center of the line's distribution point. It returns null, not an
     * empty table, when there are no lines or no scheme amounts, and getCCAmount treats that null
     * as zero. A line whose scheme has no amount adds no cost center entry.
     */
    protected Hashtable calculateCCDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if(sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return null;
        Hashtable ccamount = new Hashtable();
        Iterator it = sdlLines.iterator();
        while(it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            // when skipping, the following line is passed over
            if (skipDate && it.hasNext()) {
                it.next();
            }

            if(sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());
                if(val != null) {
                    Integer amount = (Integer) ccamount.get(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    int amt = (amount == null) ? 0 : ((Integer)amount).intValue();
                    amt += val.intValue();
                    ccamount.put(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), amt);
                }
            }
        }
        return ccamount;
    }

    /**
     * A missing table or a cost center with no entry counts as 0.
     */
    protected int getCCAmount(CostCenter cc, Hashtable ccAmounts) {
        if(ccAmounts == null) return 0;
        Integer amount = (Integer) ccAmounts.get(cc);
        return (amount == null) ? 0 : ((Integer)amount).intValue();
    }

    /**
     * A PLPC with size code "*" matches any size for its product and finishing method.
     */
    protected boolean lineBelongToPLPC(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDef, FinishingMethod finMeth) {
        return plpc.getProduct().equals(product)
                        && (plpc.getSizeDefinition().equals(sizeDef) || plpc.getSizeDefinition().getCode().equals("*"))
                        && plpc.getFinishingMethod().equals(finMeth);
    }

    /**
     * Returns a two-element list: the subtype as an Integer, then the description. With image care
     * or easy care, the product-list value chooses the subtype; otherwise the customer's garment
     * insurance does. Values 1 to 7 map to subtypes 19 to 25. Any other value, or a missing
     * description table, keeps subtype 0 and a fixed "unknown" text.
     */
    protected ArrayList getInfoForInsurance(Transaction trans, Language customerLanguage, int customerGarmentInsurance, int plpcImageCare) throws ServerArchipelException {
        int invLineSubType = 0;
        String description = "";

        ArrayList infoForInsuranceLine;

        if (invoiceLineSubtypeDescriptionHS != null) {
            if (hasImageCare || hasEasyCare) {
                switch (plpcImageCare) {
                    case 1:
                        invLineSubType = 19;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 2:
                        invLineSubType = 20;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 3:
                        invLineSubType = 21;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 4:
                        invLineSubType = 22;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 5:
                        invLineSubType = 23;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 6:
                        invLineSubType = 24;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 7:
                        invLineSubType = 25;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    default:
                        description = "Insurance unknown !!!";
                        break;
                }
            } else {
                switch (customerGarmentInsurance) {
                    case 1:
                        invLineSubType = 19;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 2:
                        invLineSubType = 20;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 3:
                        invLineSubType = 21;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 4:
                        invLineSubType = 22;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 5:
                        invLineSubType = 23;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 6:
                        invLineSubType = 24;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    case 7:
                        invLineSubType = 25;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) invoiceLineSubtypeDescriptionHS.get(String.valueOf(invLineSubType)), customerLanguage);
                        break;
                    default:
                        description = "Insurance unknown !!!";
                        break;
                }
            }
        } else {
            description = "Insurance unknown !!!";
        }

        infoForInsuranceLine = new ArrayList();
        infoForInsuranceLine.add(Integer.valueOf(invLineSubType));
        infoForInsuranceLine.add(description);
        return infoForInsuranceLine;
    }


    /**
     * @param trans
     * @param customer
     * @param sqItemLines
     * @param endDate
     * @return ArrayList of dummy PLPC, the price of insurance is also filled in (using the endDate)
     * @throws ServerArchipelException
     */
    protected ArrayList getDummyPLPCsForInsurance(Transaction trans, Customer customer, ArrayList sqItemLines, Date endDate) throws ServerArchipelException {
        ArrayList allDummyPLPCs = new ArrayList();

        Iterator it = sqItemLines.iterator();
        while ( it.hasNext() ) {
            SQItemInCirculation sqic = (SQItemInCirculation) it.next();

            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomerID(customer.getID());
            plpc.setProduct(sqic.getProduct());
            plpc.setSizeDefinition(sqic.getSizeDefinition());
            plpc.setFinishingMethod(sqic.getFinishingMethod());

            loadProductFromList(trans, sqic.getProduct());
            loadSizeDefinitionFromList(trans, sqic.getSizeDefinition());
            loadFinishingMethodFromList(trans, sqic.getFinishingMethod());

            CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(customer,
                    sqic.getProduct(),
                    sqic.getSizeDefinition(),
                    sqic.getFinishingMethod(), 0);
            GenericPrice price = null;
            GeneralInsurancePrice generalInsurancePrice = null;
            if (hasCustomerInsurancePriceProduct) {
                price = pdPrices.findPrice(trans,
                        9,
                        custProdSizeFM,
                        endDate);
                // The size is taken back from the lookup object, since the size the price was
                // found for may differ from the item's size.
                plpc.setSizeDefinition(custProdSizeFM.getSizeDefinition());
                plpc.setCurrentPrice(9, price);
            } else {
                generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice(trans,
                        9,
                        custProdSizeFM,
                        endDate);
                if (generalInsurancePrice != null) {
                     // With a general insurance price, the size the price was defined for replaces
                     // the item's size, so the duplicate check below uses that size.
                     if(!generalInsurancePrice.getSizeDefinition().equals(sqic.getSizeDefinition()))
                    plpc.setSizeDefinition(generalInsurancePrice.getSizeDefinition());
                }
                plpc.setCurrentPrice(9, (GenericPrice) generalInsurancePrice);
            }

            // The duplicate check runs after the size may have been replaced, so items of
            // different sizes priced on the same size merge into one entry.
            boolean alreadyPutInArray = belongToArray(plpc, allDummyPLPCs);

            if (alreadyPutInArray) continue;

            // The size is loaded again because it may now be a different object from the one
            // loaded above.
            loadSizeDefinitionFromList(trans, plpc.getSizeDefinition());
            updateStrDescription(plpc.getProduct(), customer.getLanguage());
            updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
            updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

            boolean found = false;
            try {
                ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                pgpc.setCustomer(customer);
                pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                pdProductGroupPerCustomer.loadInfo(trans,
                        pgpc,
                        false);
                // The process BU is set only when the customer's group settings load. When the
                // load fails, processBU_ID is left unset.
                plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans,
                        customer.getID(),
                        plpc.getProduct().getID()));
                if (pgpc.getCustomCode() != null) {
                    plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                    plpc.getProduct().getProductGroup().addDescription(
                            new DescriptionObject('X', null, pgpc.getCustomDescription())); // X custom term code
                    found = true;
                }
            } catch (NoDataFoundException e) {
            }

            if (!found) {
                getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
                updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
            }

            allDummyPLPCs.add(plpc);
        }

        return allDummyPLPCs;
    }

    /**
     * Two PLPCs match when the customer id, product, size and finishing method are all equal.
     * Price and BU are ignored.
     */
    protected boolean belongToArray(ProductListPerCustomer plpc, ArrayList plpcs) {
        Iterator it = plpcs.iterator();

        while (it.hasNext()) {
            ProductListPerCustomer crtPlpc = (ProductListPerCustomer) it.next();
            if (crtPlpc.getCustomerID() == plpc.getCustomerID()) {
                if (crtPlpc.getProduct().equals(plpc.getProduct())) {
                    if (crtPlpc.getSizeDefinition().equals(plpc.getSizeDefinition())) {
                        if (crtPlpc.getFinishingMethod().equals(plpc.getFinishingMethod())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Discounts are folded into the shown price only when the net price flag is on, and only for
     * line types 1 to 4.
     */
    protected boolean includeDiscountInPrice (int invoiceLineType) {
        if(!isNETPRICEONINVOICE) {
            return false;
        } else {
            if (invoiceLineType != 1
                && invoiceLineType != 2
                && invoiceLineType != 3
                && invoiceLineType != 4) {
                    return false;
            }
            return true;
        }
    }

    /**
     * The price is reduced by a discount percent, then rounded. For example, price 12.50 with
     * discount 20 and 2 decimals gives 10.00.
     */
    protected double getNETPrice(double price, double discount, int priceDecimals) {
        return ABSUtil.round((price * (100 - discount) / 100), priceDecimals);
    }

    /**
     * Returns the weekly price unchanged when it is -999, when hasBM2Excess is set, or when
     * coefficientCalculationSS is non-zero. The coefficient is applied only when
     * coefficientCalculationSS is 0, and the result is then rounded to the currency decimals. For
     * example, weekly 2.5 with coefficient 4.33 and 2 decimals gives 10.83.
     */
    protected double transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(double weeklyPrice, InvoiceHeader ih, double coefficient) {
        if(weeklyPrice != -999 && !hasBM2Excess){ 
            double monthlyPrice = weeklyPrice * coefficient;
            if(coefficientCalculationSS == 0) {
                monthlyPrice = ABSUtil.round(monthlyPrice, ih.getCurrency().getDecimals());
            } else {
                return  weeklyPrice;
            }
            return monthlyPrice;
        } else {
            return weeklyPrice;
        }
        
    }
}
