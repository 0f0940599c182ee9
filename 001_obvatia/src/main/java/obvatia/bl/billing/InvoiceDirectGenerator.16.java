package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

    private ScheduledProcessLogFile logProcessing = null;

    /**
     * Returns the last line number used. Each added line increments it by one.
     */
    protected int createInsuranceLines_PricePerProduct(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList insuranceLinesPerPSFM, Customer customer, InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
        showDebugMessage(proxyPL, logProcessing, 2, "Create insurance lines defined on product level");
        Hashtable insuranceInfoPerPrice = new Hashtable();
        Iterator it = insuranceLinesPerPSFM.iterator();
        ArrayList currentList = null;
        while (it.hasNext()) {
            CustomerProdSizeFM custProdSizeFM = (CustomerProdSizeFM)it.next();
            GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice(trans, 9, custProdSizeFM, invoiceHeader.getInvoiceDate());
            if (generalInsurancePrice != null) {
                // Insurance quantities are grouped by the price object found, so
                // product/size/finishing combinations that resolve to the same
                // GeneralInsurancePrice produce one summed line. The grouping depends on the price
                // class's equals and hashCode.
                currentList = (ArrayList)insuranceInfoPerPrice.get(generalInsurancePrice);
                if (currentList == null) {
                    currentList = new ArrayList();
                }
                insuranceInfoPerPrice.put(generalInsurancePrice, currentList);
                currentList.add(Integer.valueOf(custProdSizeFM.getQty()));
                continue;
            }
            // When no insurance price is found, a line is still attempted with the -999.0 price
            // marker. The data check inside createInsuranceLine_PricePerProduct decides whether it
            // is billed or skipped.
            lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader, custProdSizeFM.getProduct(), custProdSizeFM.getSizeDefinition(), custProdSizeFM.getFinishingMethod(), custProdSizeFM.getQty(), -999.0, specialCharges, custSpecChargeAmounts, lastLineNumber);
        }
        // Hashtable key order is unspecified, so the line numbers of the grouped insurance lines
        // do not follow the input order.
        Enumeration enumIter = insuranceInfoPerPrice.keys();
        while (enumIter.hasMoreElements()) {
            GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice)enumIter.nextElement();
            currentList = (ArrayList)insuranceInfoPerPrice.get(generalInsurancePrice);
            int quantity = 0;
            Iterator itQty = currentList.iterator();
            while (itQty.hasNext()) {
                quantity += ((Integer)itQty.next()).intValue();
            }
            // The same data is checked again inside createInsuranceLine_PricePerProduct, after the
            // product, size and finishing method have been loaded.
            if (! checkInvoiceLineData(proxyPL, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), generalInsurancePrice.getPrice(), quantity, "Insurance", customer.getNumber())) {
                continue;
            }
            lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), quantity, generalInsurancePrice.getPrice(), specialCharges, custSpecChargeAmounts, lastLineNumber);
        }
        return lastLineNumber;
    }

    protected int createInsuranceLine_PricePerProduct(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, int quantity, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
        loadProductFromList(trans, product);
        loadSizeDefinitionFromList(trans, sizeDefinition);
        loadFinishingMethodFromList(trans, finishingMethod);

        showDebugMessage(proxyPL, logProcessing, 3, "Create Insurance Line Per Product " + product.getCode() + ", " + sizeDefinition.getCode() + ", " + finishingMethod.getCode());
        if (!checkInvoiceLineData(proxyPL, product, sizeDefinition, finishingMethod, price, quantity, "Insurance Price", customer.getNumber())) {
            return lastLineNumber;
        }
        TaxGroup taxGroup = getTaxGroup(trans, customer, 2, product.getID());
        updateStrDescription(product, customer.getLanguage());
        updateStrDescription(sizeDefinition, customer.getLanguage());
        updateStrDescription(finishingMethod, customer.getLanguage());
        fillPGDescription(trans, customer, product.getProductGroup());
        String code = product.getCode();
        String description = product.getStrDescription();

        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), customer.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());
        if (plpc != null) {
            // Custom code and description from the customer product list are used only when they
            // are non-blank after trimming. Otherwise the product's own code and translated
            // description are kept.
            if (plpc.getCustomCode() != null && ! plpc.getCustomCode().trim().equals("")) {
                code = plpc.getCustomCode();
            }
            if (plpc.getCustomDescription() != null && ! plpc.getCustomDescription().trim().equals("")) {
                description = plpc.getCustomDescription();
            }
        }

        // The price factor is forced to 1 on the shared finishing-method object before the line is
        // built. Any later user of that object sees the changed factor.
        finishingMethod.setPriceFactor(1);
        
        long processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), product.getID());
        
        InvoiceLineProduct invoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[11], invoiceHeader, product, sizeDefinition, finishingMethod,
        		code, description, plpc != null ? plpc.getBillingMethod() : 0, 0,
        		price, 0.0d, 0, quantity, 0, true, taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0D, processBU_ID);
        // Line numbers increase by one only for lines actually added to the header. Early returns
        // leave lastLineNumber unchanged, so numbering stays gap-free.
        lastLineNumber++;
        invoiceLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(invoiceLine);
        return lastLineNumber;
    }

    /**
     * The price and discount lists are loaded once per invoice, as of its end date, and reused for
     * every extra product combination found in the delivery notes. A size of -1 in the debug
     * output means the list came back null.
     */
    private int processDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ArrayList deliveryNotes, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException {
        ArrayList wPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), true);
        ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), false);
        ArrayList sPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 4, invoiceHeader.getEndDate(), true);
        showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Price Lists=" + (wPriceLists == null ? -1 : wPriceLists.size()));
        showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Discount Lists=" + (wDiscountLists == null ? -1 : wDiscountLists.size()));
        showDebugMessage(proxyPL, logProcessing, 3, "Number of Sales Price Lists=" + (sPriceLists == null ? -1 : sPriceLists.size()));
        ProductListPerCustomer plpc = getDummyPLPC(trans, deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, sPriceLists, false);
        // Each pass bills one combination and consumes its delivery lines. The next getDummyPLPC
        // call sees fewer lines, and the loop ends when it returns null. If processDummyPLPC
        // returns early, for example after a failed data check or an undefined line type, the
        // lines are still consumed, so that combination is not offered again.
        while (plpc != null) {
            showDebugMessage(proxyPL, logProcessing, 3, "PROCESS EXTRA " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
            lastLineNumber = processDummyPLPC(proxyPL, trans, customer, invoiceHeader, lastLineNumber, plpc, deliveryNotes, custSpecChargeAmounts, invLineTypeCustSpecCharges);
            plpc = getDummyPLPC(trans, deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, sPriceLists, false);
        }
        return lastLineNumber;
    }

    private int processDummyPLPC(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc, ArrayList deliveryNotes, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException {
        int deliveredAmount = 0;
        // Calculate deliveredamount
        if (deliveryNotes != null) {
            Iterator it = deliveryNotes.iterator();
            while (it.hasNext()) {
                PackingNote deliveryNote = (PackingNote)it.next();
                ArrayList deliveryNoteLines = deliveryNote.getAllPackingNoteLines();
                if (deliveryNoteLines != null) {
                    Iterator itDelNoteLines = deliveryNoteLines.iterator();
                    while (itDelNoteLines.hasNext()) {
                        PackingNoteLine delNoteLine = (PackingNoteLine)itDelNoteLines.next();
                        if (lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(), delNoteLine.getFinishingMethod())) {
                            // The billed quantity is the delivered quantity minus the free first
                            // issue, the free active-season quantity and the COG quantity. For
                            // example, 100 delivered with 10, 5 and 3 deducted adds 82. Nothing
                            // clamps the running total, so it can become negative.
                            deliveredAmount = deliveredAmount + delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue() - delNoteLine.getNoChargeActiveSeason() - delNoteLine.getDeliveredCogQty();
                            showDebugMessage(proxyPL, logProcessing, 5, "Delivery Note=" + deliveryNote.getNoteNumber() + ", DeliveredAmount=" + deliveredAmount);
                            // Removing the matched line from the packing note's own list means
                            // each delivered line is counted for one extra product combination at
                            // most. getDummyPLPC is called again on the same delivery notes
                            // afterwards, so this mutation is what lets the loop in
                            // processDeliveryNoteLines run out of combinations.
                            itDelNoteLines.remove();
                        }
                    }
                }
            }
        }
        showDebugMessage(proxyPL, logProcessing, 4, "DeliveredAmount=" + deliveredAmount);
        // Merchandise type 3 takes price type 4 and the sales line type (5). All other types take
        // price type 1, line type 2 and the current discount. Type 3 lines get no discount.
        GenericPrice gp = plpc.getCurrentPrice(plpc.getProduct().getTypeOfMerchandise() != 3 ? 1 : 4);
        GenericDiscount gd = null;
        if (plpc.getProduct().getTypeOfMerchandise () != 3) {
            gd = plpc.getCurrentDiscount(1);
        }
        if (! checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), gp == null ? -999.0D : gp.getPrice(), deliveredAmount, 
                (plpc.getProduct().getTypeOfMerchandise() != 3 ? "Wash" : "Sales"), customer.getNumber())) {
            return lastLineNumber;
        }
        if (plpc.getProduct().getTypeOfMerchandise() == 3) {
            if (! isInvoiceLineTypeDefined(5)) {
                return lastLineNumber;
            }
        } else {
            if (! isInvoiceLineTypeDefined(2)) {
                return lastLineNumber;
            }
        }
        TaxGroup taxGroup = getTaxGroup(trans, customer, 2, plpc.getProduct().getID());
        ArrayList specialCharges = getApplicableCharges(customer, pdProductFinishingMethod.loadRelatedSpecialCharges(trans, plpc.getProduct().getID(), plpc.getFinishingMethod().getID(), 0));
        InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[(plpc.getProduct().getTypeOfMerchandise() != 3 ? 2 : 5)], 
            invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, 0, 0, 
            gp == null ? 0.0D : gp.getPrice(), gd == null ? 0.0D : gd.getDiscount(), deliveredAmount, deliveredAmount, 0, deliveryDaysUS ? true : customer.getPaymentMethod() == 1, taxGroup, null, 
            PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, -999.0D, plpc.getProcessBU_ID(), plpc);
        lastLineNumber++;
        washInvoiceLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(washInvoiceLine);
        return lastLineNumber;
    }

    private int processWeighingCategoryPerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, WeighingCategoryPerCustomer wcpc, ArrayList deliveryNotes, ArrayList soilTickets, ArrayList cleanTickets, Hashtable custSpecChargeAmounts) throws ServerArchipelException {
        // Invoice method 1 never produces a weighing line. Method 2 bills net soil-ticket weight
        // on line type 3, and method 3 bills clean-ticket weight plus delivered container weight
        // on line type 4.
        if (wcpc.getInvoiceMethod() == 1) {
            return lastLineNumber;
        }
        double billedQty = 0.0D;
        InvoiceLineType invoiceLineType = null;
        // Calculate billed quantity
        if (wcpc.getInvoiceMethod() == 2) {
            billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), soilTickets);
            if (! isInvoiceLineTypeDefined(3)) {
                return lastLineNumber;
            }
        }
        if (wcpc.getInvoiceMethod() == 3) {
            billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), cleanTickets);
            if (! isInvoiceLineTypeDefined(4)) {
                return lastLineNumber;
            }
            if (deliveryNotes != null && deliveryNotes.size() != 0) {
                Iterator it = deliveryNotes.iterator();
                while (it.hasNext()) {
                    PackingNote pn = (PackingNote)it.next();
                    if (pn.getAllPNContainers() != null && pn.getAllPNContainers().size() != 0) {
                        Iterator itPNC = pn.getAllPNContainers().iterator();
                        while (itPNC.hasNext()) {
                            PackingNoteContainer pnc = (PackingNoteContainer)itPNC.next();
                            if (pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID()) {
                                // For the clean-ticket method, the net container weight on the
                                // delivery notes is added on top of the clean-ticket total. For
                                // example, gross 120 minus tare 20 adds 100.
                                billedQty += pnc.getGrossWeight() - pnc.getTareWeight();
                                // Removing matched containers from the packing note keeps the next
                                // weighing category from counting their net weight again. The
                                // deliveryNotes list passed in is modified by this.
                                itPNC.remove();
                            }
                        }
                    }
                }
            }
        }

        if (! checkInvoiceLineData(proxyPL, wcpc.getWeighingCategory(), wcpc.getCurrentPriceValue(0), billedQty)) {
            return lastLineNumber;
        }
        TaxGroup taxGroup = getTaxGroup(trans, customer, 3, wcpc.getWeighingCategory().getID());
        InvoiceLineProduct weighingInvLine = createWeighingInvoiceLine(proxyPL, trans, wcpc.getInvoiceMethod() == 2, 
            invoiceHeader, wcpc, billedQty, deliveryDaysUS ? 
						customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()) : 
						customer.getPaymentMethod() == 1, taxGroup, 
            getApplicableCharges(customer, pdSpecialCharge.loadRelatedChildren(trans, "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?", wcpc.getWeighingCategory().getID(), "obvatia.bl.billing.SpecialCharge")), 
						custSpecChargeAmounts, customer.getLanguage(), pdCustomerActivities.getProcessBUForWeighingCategory(trans, customer.getID(), wcpc.getWeighingCategory().getID()));
        lastLineNumber++;
        weighingInvLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(weighingInvLine);
        return lastLineNumber;
    }

	/**
	 * Passes true for adding special charges to the line and null as the last argument.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceLineType invoiceLineType, 
        InvoiceHeader invoiceHeader, Product product,
        SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod,
        double price, double discount, int deliveredQty, int billedQty, int inventoryQty, 
        boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup, ArrayList specialCharges, 
        Hashtable custSpecChargeAmounts, double replacePrice, long processBU_ID) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod,
        		price, discount, deliveredQty, billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, 
        		replacePrice, true, processBU_ID, null);
	}

    /**
     * Passes null as the last argument of the full overload.
     */
    private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceLineType invoiceLineType, 
        InvoiceHeader invoiceHeader, Product product,
        SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod,
        double price, double discount, int deliveredQty, int billedQty, int inventoryQty, 
        boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup, ArrayList specialCharges, 
        Hashtable custSpecChargeAmounts, double replacePrice, boolean addSpecialChargesToLine, long processBU_ID) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod,
            price, discount, deliveredQty, billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, addSpecialChargesToLine, processBU_ID, null);
    }

}
