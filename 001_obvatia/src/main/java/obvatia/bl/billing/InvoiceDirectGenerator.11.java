package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

    private ScheduledProcessLogFile logProcessing = null;

    private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
    private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;

    private int createSalesLines(ProxyCallbackProgressListener proxyPL, Transaction trans,
                                 Customer customer, InvoiceHeader invoiceHeader,
                                 ArrayList salesHistoryLines,
                                 ArrayList specialCharges,
                                 Hashtable custSpecChargeAmounts,
                                 int lastLineNumber) throws ServerArchipelException {

        // Sales price lists (billing method 4) are fetched once per call and reused for every
        // history line; they are valid at the invoice end date.
        ArrayList salesPriceLists = pdPrices.getAllActivePriceLists(trans,
                invoiceHeader.getCustomer(), 4,
                invoiceHeader.getEndDate(), true);
        showDebugMessage(proxyPL, logProcessing, 1, "Create SALES lines based on garment sales history");
        showDebugMessage(proxyPL, logProcessing, 2, "Number of Sales Price Lists " +
                (salesPriceLists == null ? -1 : salesPriceLists.size()));
        // With US delivery days, extension depends on garment delivery on the invoice date;
        // otherwise it depends on payment method 1.
        boolean extend = deliveryDaysUS ? customer.isDeliveredGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1;
        double price = 0;
        int billQty = 0;
        double amount = 0;
        Product product = null;
        BusinessUnit processBU = null;
        WearerEmployment wEmp = null;
        String remark = "";
        TaxGroup taxGroup = null;
        // Specifications 1, 2 and 3 bill per wearer employment, so a change of wearer also closes
        // the current group.
        boolean wEmpLevel = (customer.getGarmentRentSpecification() == 1) ||
                (customer.getGarmentRentSpecification() == 2) ||
                (customer.getGarmentRentSpecification() == 3);
        showDebugMessage(proxyPL, logProcessing, 3, "Customer's garment rent specification: " + customer.getGarmentRentSpecification());
        // Consecutive history lines are grouped by product, processing business unit and, at
        // wearer level, wearer employment. Only adjacent lines merge, so the list must be ordered
        // on those keys or one key yields several lines.
        Iterator it = salesHistoryLines.iterator();
        while (it.hasNext()) {
            GarmentSalesHistory gsh = (GarmentSalesHistory) it.next();
            showDebugMessage(proxyPL, logProcessing, 3, "PROCESS Product " + gsh.getProduct().getCode() +
                    ", gsh.ID = " + gsh.getID() +
                    ", quantity= " + gsh.getQuantity() + ", status = " + gsh.getStatus());
            // A wearer break also fires when only one side is null. Two null wearers count as the
            // same group.
            boolean breakWEmp = wEmpLevel;
            if (breakWEmp) {
                breakWEmp = (wEmp != null && gsh.getWearerEmployment() == null) ||
                        (wEmp == null && gsh.getWearerEmployment() != null) ||
                        (wEmp != null && gsh.getWearerEmployment() != null && (wEmp.getID() != gsh.getWearerEmployment().getID()));
            }
            // Product and processBU are null only on the first pass; that branch opens the first
            // group without emitting anything.
            if (product != null && processBU != null) {
                if (product.getID() != gsh.getProduct().getID() ||
                        breakWEmp || processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                    // A group whose counted quantity nets to zero emits no line, but its totals
                    // are still reset below.
                    if (billQty != 0) {
                        loadProductFromList(trans, product);
                        updateStrDescription(product, customer.getLanguage());
                        fillPGDescription(trans, customer, product.getProductGroup());
                        taxGroup = getTaxGroup(trans, customer, 2, product.getID());
                        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans,
                                invoiceLineTypes[5], invoiceHeader,
                                product, null, null, null,
                                null, 0, 0,
                                price, 0.0, billQty, billQty, 0, extend, taxGroup, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
                        invLine.setAmount(amount);
                        addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
                        lastLineNumber++;
                        invLine.setLineNumber(lastLineNumber);
                        if (wEmp != null) {
                            pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
                        }
                        invLine.setWearerEmployment(wEmp);
                        if (wEmpLevel) {
                            invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
                        }
                        invoiceHeader.getInvoiceLines().add(invLine);
                    }
                    remark = "";
                    price = 0;
                    billQty = 0;
                    amount = 0;
                    if (wEmpLevel) {
                        wEmp = gsh.getWearerEmployment();
                    }
                    // On a break caused only by the wearer, product, business unit and tax group
                    // are kept.
                    if (product.getID() != gsh.getProduct().getID() ||
                            processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                        product = gsh.getProduct();
                        processBU = gsh.getProcessBusinessUnit();
                        taxGroup = getTaxGroup(trans, customer, 2, product.getID());
                    }
                }
            } else {
                product = gsh.getProduct();
                processBU = gsh.getProcessBusinessUnit();
                if (wEmpLevel) {
                    wEmp = gsh.getWearerEmployment();
                }
            }
            // Find price
            // Check if product/size combination has a price
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(4);
            plpc.setCustomerID(invoiceHeader.getCustomer().getID());
            plpc.setProduct(gsh.getProduct());
            plpc.setSizeDefinition(gsh.getSizeDefinition());
            GenericPrice currentPrice = pdPrices.findPrice(trans,
                    4,
                    salesPriceLists,
                    plpc,
                    invoiceHeader.getEndDate());
            if (currentPrice == null) {
                loadProductFromList(trans, gsh.getProduct());
                loadSizeDefinitionFromList(trans, gsh.getSizeDefinition());
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                        "Sales price not found for : " +
                        "Product " + gsh.getProduct().getCode() +
                        ", Size " + gsh.getSizeDefinition().getCode());
            }
            // -999 marks a history line with no stored price yet. It is filled from the price
            // list, or stays -999 when none is found, and its amount is then 0.
            if (gsh.getSalesPrice() == -999) {
                if (currentPrice == null) {
                    gsh.setSalesPrice(-999);
                } else {
                    gsh.setSalesPrice(currentPrice.getPrice());
                }
                // A -999 discount means none. Example: price 12.50, quantity 4 and discount 10
                // give 12.50*4*90/100 = 45.00, rounded to the currency's invoice decimals.
                double discount = gsh.getDiscountPercentage() == -999 ? 0 : gsh.getDiscountPercentage();
                gsh.setAmount(currentPrice == null ? 0 : ABSUtil.round((gsh.getSalesPrice() *
                        gsh.getQuantity() * (100 - discount)) / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            // Only status 0 lines add to the billed quantity and amount. A counted line without a
            // price marks the group price as -999. The line's amount comes from the summed history
            // amounts, not from price times quantity.
            if (gsh.getStatus() == 0) {
                if (currentPrice == null) {
                    price = -999;
                }
                amount += gsh.getAmount();
                billQty += gsh.getQuantity();
            }
        }
        // The last group is never closed inside the loop, so it is flushed here. The tax group is
        // refreshed only when line type 18 is defined and the customer is taxable; otherwise the
        // value from the previous group is kept.
        if (billQty != 0) {
            loadProductFromList(trans, product);
            updateStrDescription(product, customer.getLanguage());
            fillPGDescription(trans, customer, product.getProductGroup());
            if (isInvoiceLineTypeDefined(18) &&
                    customer.isTaxable()) {
                taxGroup = getTaxGroup(trans, customer, 2, product.getID());
            }
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans,
                    invoiceLineTypes[5], invoiceHeader,
                    product, null, null, null,
                    null, 0, 0,
                    price, 0.0, billQty, billQty, 0, extend, taxGroup, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setAmount(amount);
            if (wEmp != null) {
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
            }
            invLine.setWearerEmployment(wEmp);
            if (wEmpLevel) {
                invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
            }
            addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            invoiceHeader.getInvoiceLines().add(invLine);
        }
        // Returns the highest line number used. The next caller continues from it.
        return lastLineNumber;
    }

    /**
     * Select and process sales and credit notes for a given customer
     *
     * @param proxyPL                    ProxyCallbackProgressListener
     * @param trans                 Transaction
     * @param customer              Customer
     * @param invoiceHeader         Invoice
     * @param salesAndCreditNotesLines   ArrayList
     * @param specialCharges        ArrayList
     * @param custSpecChargeAmounts Hashtable
     * @param lastLineNumber        int
     * @param salesAndCreditNotesInvoiced     ArrayList
     * @param fromRSC               boolean
     * @return int
     * @throws ServerArchipelException
     */
    private int createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL,
                                              Transaction trans, Customer customer,
                                              InvoiceHeader invoiceHeader,
                                              ArrayList salesAndCreditNotesLines,
                                              ArrayList specialCharges,
                                              Hashtable custSpecChargeAmounts,
                                              int lastLineNumber,
                                              ArrayList salesAndCreditNotesInvoiced,
                                              boolean fromRSC
    ) throws ServerArchipelException {
        // The progress bar is sized from the already invoiced list, not from the lines processed
        // below.
        proxyPL.setNoOfSubunitsBar(salesAndCreditNotesInvoiced.size());

        boolean extend = true;
        // hashTable to group wol emblems together in the same Invoice Line
        Hashtable wolEmblemsPerProductSizePriceHT = new Hashtable();
        double billQty = 0;
        double amount = 0;
        long invoiceLineSubType = 0;
        WorkOrderLine wol;
        Date salesDate = null;
        int prevWorkOrderNumber = -1;
        TaxGroup taxGroup = null;

        Iterator it = salesAndCreditNotesLines.iterator();

        // From RSC, when both linen and garment lines are suppressed, nothing can be billed, so
        // the method returns before touching any line.
        if (fromRSC) {
            if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm) {
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                        " has no billing day. No SALES lines will be created!");
                return lastLineNumber;
            }
        }

        boolean createLines = false;

        // A first pass checks whether at least one line survives the merchandise-type filter. It
        // stops at the first one, so only the warning path scans the whole list.
        while (!createLines && it.hasNext()) {
            wol = (WorkOrderLine) it.next();
            loadProductFromList(trans, wol.getProduct());

            // Merchandise type 1 is filtered by the linen flag and type 2 by the garment flag.
            // Other types are never skipped.
            if (fromRSC &&
                    ((wol.getProduct().getTypeOfMerchandise() == 1 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) ||
                            (wol.getProduct().getTypeOfMerchandise() == 2 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))) {
                continue; // Skip lines according to setting
            }
            createLines = true;

        }

        if (!createLines) {
            showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
                    " has no billing day. No SALES lines will be created!");
            return lastLineNumber;
        }

        // A fresh iterator restarts the list, because the first pass has already advanced the old
        // one.
        it = salesAndCreditNotesLines.iterator();
        while (it.hasNext()) {
            proxyPL.incrementSubUnitsBar();

            wol = (WorkOrderLine) it.next();

            salesDate = wol.getWorkOrder().getCompletionDate();

            loadProductFromList(trans, wol.getProduct());
            if (fromRSC &&
                    ((wol.getProduct().getTypeOfMerchandise() == 1 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) ||
                            (wol.getProduct().getTypeOfMerchandise() == 2 && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))) {
                continue; // Skip lines according to setting
            }
            loadSizeDefinitionFromList(trans, wol.getSizeDefinition());
            loadFinishingMethodFromList(trans, wol.getFinishingMethod());
            String supplMsg = "";
            // Origin 6 is a sales note, billed for the quantity filled. Origin 7 is a credit note,
            // billed for the negated quantity returned. For any other origin the quantity and sub
            // type from the previous line are kept.
            if (wol.getWorkOrder().getOrigin() == 6) {
                invoiceLineSubType = 17L;
                supplMsg = " SALES NOTE=";
                billQty = wol.getQuantityFilled();
            } else
            if (wol.getWorkOrder().getOrigin() == 7) {
                invoiceLineSubType = 18L;
                supplMsg = " CREDIT NOTE=";
                billQty = -wol.getQuantityReturned();
            }

            // The debug header is printed once for each run of lines from the same work order, so
            // it assumes those lines are adjacent.
            if (prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()) {
                showDebugMessage(proxyPL, logProcessing, 3, "PROCESS " +
                        supplMsg +
                        wol.getWorkOrder().getWorkOrderNumber() + ", Sales Date=" + salesDate);
            }

            ProductListPerCustomer plpc = null;
            // Any failure while loading descriptions or the customer product list leaves plpc
            // null. The line is still created, without a custom code or description.
            try {

                updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage());
                updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
                updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());

                // PG description
                fillPGDescription(trans, invoiceHeader.getCustomer(), wol.getProduct().getProductGroup());
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                        invoiceHeader.getInvoiceDate(),
                        invoiceHeader.getCustomer().getID(),
                        wol.getProduct().getID(),
                        wol.getSizeDefinition().getID(),
                        wol.getFinishingMethod().getID());
            } catch (Exception e) {
            }

            taxGroup = getTaxGroup(trans, customer, 2, wol.getProduct().getID());

            prevWorkOrderNumber = (int) wol.getWorkOrder().getWorkOrderNumber();

            // Only sales notes are discounted. Example: 20.00 at 15 percent gives a net price of
            // 17.00 and, for 3 units, an amount of 51.00. A credit note of 2 units at 20.00 gives
            // -40.00 at the gross price.
            double netSalesPrice = -999.0;
            if (wol.getWorkOrder().getOrigin() == 6) {
                netSalesPrice = ABSUtil.round(wol.getSalesPrice() * ((100.0 - wol.getDiscount()) / 100.0), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Product=" + wol.getProduct().getCode() +
                    ", SizeDef=" + wol.getSizeDefinition().getCode() +
                    ", FinMeth=" + wol.getFinishingMethod().getCode() +
                    ", BilledQty=" + billQty + ", SalesPrice=" + (wol.getWorkOrder().getOrigin() ==
                    6 ?
                    netSalesPrice : wol.getSalesPrice()));
            if (wol.getWorkOrder().getOrigin() == 6) {
                amount = billQty * netSalesPrice;
            } else {
                amount = billQty * wol.getSalesPrice();
            }

            // The finishing method's price factor is forced to 1 before the line is built.
            wol.getFinishingMethod().setPriceFactor(1);

            // For company WMU, the custom code and description are the work order number and
            // remark. Otherwise they come from the customer product list when one was found. The
            // quantity is truncated to int.
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[5],
                    invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(),
                    forCompanyWMU ? String.valueOf(wol.getWorkOrder().getWorkOrderNumber()) : plpc != null ? plpc.getCustomCode() : null,
                    forCompanyWMU ? wol.getWorkOrder().getRemark() : plpc != null ? plpc.getCustomDescription() : null,
                    0,
                    0, wol.getWorkOrder().getOrigin() == 6 ?
                    netSalesPrice : wol.getSalesPrice(), 0.0, (int) billQty, (int) billQty, 0, extend,
                    taxGroup, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, false,
                    wol.getWorkOrder().getBusinessUnit().getID(), plpc);

            // The line amount is rounded separately from the net price, so the line total is
            // billQty times an already rounded price.
            invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            invoiceHeader.getInvoiceLines().add(invLine);

            // Each work order is recorded once, however many of its lines were billed.
            if (!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder())) {
                salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
            }

            // Emblems are collected only with setting 1, and only when both product and size are
            // known. They are billed later as grouped lines rather than per work order line.
            if (settingEmblemsOnSalesNote == 1 && wol.getAllEmblems() != null && wol.getAllEmblems().size() > 0) {
                Iterator itEmblems = wol.getAllEmblems().iterator();
                while (itEmblems.hasNext()) {
                    WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
                    if (wole.getProduct() != null && wole.getSizeDefinition() != null) {
                        ProductSizePrice psp = new ProductSizePrice(wole.getProduct().getID(),
                                wole.getSizeDefinition().getID(),
                                wole.getSalesPrice());
                        // Emblems with equal product, size and price share one list. This relies
                        // on ProductSizePrice keys being equal under Hashtable's equals and
                        // hashCode.
                        ArrayList wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);
                        if (wolEmblems == null) {
                            wolEmblems = new ArrayList();
                        }
                        wolEmblems.add(wole);
                        wolEmblemsPerProductSizePriceHT.put(psp, wolEmblems);
                    }
                }
            }
        } // WOL

        // Emblem lines come after all work order lines. They use the tax group and sub type left
        // over from the last processed work order line.
        if (settingEmblemsOnSalesNote == 1) {
            //WO line emblems
            if (wolEmblemsPerProductSizePriceHT.size() > 0) {
                // The map is cleared after use, so a second flush cannot bill the same emblems
                // twice.
                lastLineNumber = createSALESInvoiceLineForWOLE(proxyPL, logProcessing, trans, invoiceHeader, wolEmblemsPerProductSizePriceHT, extend, taxGroup, invoiceLineSubType, lastLineNumber, specialCharges, custSpecChargeAmounts);
                wolEmblemsPerProductSizePriceHT.clear();
            }
        }

        return lastLineNumber;
    }

    /**
     * create a product invoice line for each product/size/price group of wol emblems
     * @param proxyPL
     * @param logProcessing
     * @param trans
     * @param invoiceHeader
     * @param wolEmblemsPerProductSizePriceHT
     * @param extend
     * @param taxGroup
     * @param invoiceLineSubType
     * @param lastLineNumber
     * @param specialCharges
     * @param custSpecChargeAmounts
     * @return the last line number used
     * @throws ServerArchipelException
     */
    private int createSALESInvoiceLineForWOLE(ProxyCallbackProgressListener proxyPL,
                                              ScheduledProcessLogFile logProcessing,
                                              Transaction trans,
                                              InvoiceHeader invoiceHeader,
                                              Hashtable wolEmblemsPerProductSizePriceHT,
                                              boolean extend,
                                              TaxGroup taxGroup,
                                              long invoiceLineSubType,
                                              int lastLineNumber,
                                              ArrayList specialCharges,
                                              Hashtable custSpecChargeAmounts) throws ServerArchipelException {
        showDebugMessage(proxyPL, logProcessing, 3, "create SALES Invoice Line For WOL Emblem ");

        double amount;
        int billQty;
        // Hashtable key order is unspecified, so emblem line numbers follow no particular product
        // or size order.
        Iterator it = wolEmblemsPerProductSizePriceHT.keySet().iterator();
        while (it.hasNext()) {
            ProductSizePrice psp = (ProductSizePrice) it.next();
            // The group price is taken from the key, so all emblems in a group are billed at the
            // same price.
            double price = psp.getPrice();
            // Product and size are rebuilt from IDs and then loaded, because the key holds only
            // IDs.
            Product product = new Product(psp.getProduct_ID());
            SizeDefinition size = new SizeDefinition(psp.getSizeDefinition_ID());
            loadProductFromList(trans, product);
            loadSizeDefinitionFromList(trans, size);
            updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
            updateStrDescription(size, invoiceHeader.getCustomer().getLanguage());
            ArrayList wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);
            billQty = 0;
            amount = 0;
            Iterator itEmblems = wolEmblems.iterator();
            while (itEmblems.hasNext()) {
                WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
                // The billed quantity is the sum of quantities issued. Example: 2 and 3 emblems at
                // 4.50 give 5 units and an amount of 22.50.
                billQty += wole.getQtyIssued();
            }
            amount = billQty * price;

            InvoiceLine invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[5],
                    invoiceHeader, product, size, null,
                    null,
                    null, 0, 0, price, 0.0, billQty, billQty, 0, extend,
                    taxGroup, (TurnoverGroup) null, specialCharges,
                    custSpecChargeAmounts, 0.0, false,
                    session.getCurrentBusinessUnit().getID());
            invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            addSpecialChargesToInvLine(invLine,
                    specialCharges,
                    custSpecChargeAmounts);
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            invoiceHeader.getInvoiceLines().add(invLine);
        }
        return lastLineNumber;
    }

}
