package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

    private int useBillToAddress;
    private ScheduledProcessLogFile logProcessing = null;

    private int testCount = 0;

  private InvoiceHeader createSalesNoteInvoice(ProxyCallbackProgressListener proxyPL, Transaction trans,Customer customer,ArrayList workOrders,Date myDate,BusinessUnit bu) throws ServerArchipelException {
        java.sql.Date invoiceDate = myDate;
        testCount++;
        pdCustomer.loadInfo(trans,customer);
        pdCustomer.loadCustomerInfoForInvoice(trans,customer);
        if (customer.getDebtor().getCustomerBillingInfo() != null)
            pdPaymentTerms.loadInfo(trans,customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
        actionsAfterSwitchingCustomer(proxyPL,logProcessing,customer);
        customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, customer.getID(),false,false,false,true));
        customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(trans, customer.getID()));
        customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 2));
        customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 1));
        showDebugMessage(proxyPL,logProcessing,6,"Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
        showDebugMessage(proxyPL,logProcessing,6,"Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays());
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the frequency whose invoiceFrequencyNumber is 0. Only the first match is used.
        // With no match, no invoice is made.
        sc.addCondition("invoiceFrequencyNumber", 1, Integer.valueOf(0), 9);
        ArrayList invFreq = pdInvoiceFrequency.getCollection(trans, sc);
        if (invFreq == null || invFreq.size() == 0) {
            showErrorMessage(proxyPL, logProcessing, "Direct invoice frequency not found !");
            return null;
        }
        InvoiceFrequency directInvoiceFrequency = (InvoiceFrequency)invFreq.get(0);
        // Locks the customer row for the rest of the transaction before the header is built, so
        // concurrent runs cannot invoice the same customer at once.
        pdCustomer.lockAndGetUpdateInfo(trans, customer);
        if (customer.getStates() != null)
            pdStates.loadInfo(trans, customer.getStates());
        if (customer.getCityTaxAuthority() != null)
            pdCityCounty.load(trans,customer.getCityTaxAuthority());
        if (customer.getCountyTaxAuthority() != null)
            pdCityCounty.load(trans,customer.getCountyTaxAuthority());
        // A useBillToAddress value of 1 invoices to the visit address. Any other value uses the
        // debtor's invoice address.
        InvoiceHeader invoiceHeader = createInvoiceHeader(trans, customer, useBillToAddress == 1? customer.getVisitAddress():customer.getDebtor().getInvoiceAddress(), directInvoiceFrequency, null, null,null, bu, 4,invoiceDate, invoiceDate, invoiceDate, null, null, null);

        boolean existsAnotherInvoice = false;
        long existingIHNr = -1;
        if (!deliveryDaysUS) {
            // Only one direct invoice per customer and business unit per calendar week. The check
            // uses the week around the invoice date. When deliveryDaysUS is set, the check is
            // skipped and several invoices per week are allowed.
            existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(trans,customer.getID(), bu.getID(),ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
            existsAnotherInvoice = existingIHNr > -1;
        }
        if (existsAnotherInvoice) {
            showDebugMessage(proxyPL, logProcessing, 2, "Another invoice ( " + existingIHNr + ") found this week for customer " + customer.getNumber());
            return null;
        }
        // Special charges are reloaded only when line type 16 is configured. Otherwise they are
        // cleared, so no special charge amounts are built for this invoice.
        if (isInvoiceLineTypeDefined(16))
            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, customer.getID(),false,false,false,true));
        else
            customer.setAllSpecialCharges(null);
        java.util.Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());
        // The array is indexed by invoice line type. Index 5 feeds the sales lines below.
        java.util.ArrayList[] invLineTypeCustSpecCharges = new java.util.ArrayList[33];
        initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges,customer);

        // Get Sales and Credit Note lines
        ArrayList salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(trans, bu, customer, workOrders,settingEmblemsOnSalesNote == 1);
        if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size()<=0) {
            showErrorMessage(proxyPL, logProcessing, "No invoice generated for customer " + customer.getNumber() + "; no proper sales/credit note line found among selected notes");
            return null;
        }
        int lastLineNumber = 0;
        invoiceHeader.setInvoiceLines(new ArrayList());
        ArrayList salesAndCreditNotesInvoiced = new ArrayList();
        lastLineNumber = createSALESInvoiceLinesFromWO(proxyPL, trans, customer, invoiceHeader, salesAndCreditNotesLines,invLineTypeCustSpecCharges[5],custSpecChargeAmounts,lastLineNumber, salesAndCreditNotesInvoiced,false);

        // Relink the invoiced work order lines with the original sales/credit note lines
        relinkWorkOrderLines(salesAndCreditNotesInvoiced, salesAndCreditNotesLines);
        // create stock transactions for sales notes
        createStockTransactionsForSalesNotes(trans, salesAndCreditNotesInvoiced, myDate);
        lastLineNumber = addTaxGroupLines(trans, customer, invoiceHeader, lastLineNumber);
        if (invoiceHeader.getInvoiceLines().size() > 0) {
            // Header and lines are only persisted when at least one line exists. With no lines,
            // nothing is written and the header is still returned.
            createInvoiceHeaderAndLines(trans, invoiceHeader,null, proxyPL);
            // update all WorkOrderLinen objects in salesAndCreditNotesInvoiced to be set as invoiced
            pdWorkOrder.setLinesToInvoiced(trans,salesAndCreditNotesInvoiced, invoiceHeader);
            // The invoice number is assigned after the header is stored, using the consignment
            // sequence prefix. The progress messages and addProcessedObject read it afterwards.
            pdInvoiceHeader.updateInvoiceNumber(trans, invoiceHeader,"SEQ_CONSIGNMENT_");
            showMessage(proxyPL, logProcessing, "Generated invoice: " + invoiceHeader.getInvoiceNumber() + " Customer " + customer.getNumber());
            for (java.util.Iterator it = workOrders.iterator(); it.hasNext();) {
                WorkOrder wo = (WorkOrder)it.next();
                showMessage(proxyPL, logProcessing, (wo.getOrigin() == 6? "Sales note: " : "Credit note: ") + wo.getWorkOrderNumber());
            }
            // The lines are released once saved, so the returned header carries no line list.
            invoiceHeader.setInvoiceLines(null);
            proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
        }
        else  {
            showWarningMessage(proxyPL, logProcessing,"\tNothing found to invoice");
        }
        // The commit covers the customer lock, header and lines, stock transactions and invoiced
        // flags together. The early returns above exit without committing.
        trans.commit();
        return invoiceHeader;

    }

    // Only for WMU: the replacement price is reduced when the garment was inactivated more than 90 days after activation
    protected boolean reduceReplacementPrice(WearerInventory wInv) {
        if (!forCompanyWMU)
            return false;
        // The garment must be inactive strictly after activation plus 90 days. For example,
        // activation on day 0 and inactivation on day 90 gives false, while day 91 gives true.
        if (ABSUtil.compareSQLDates(wInv.getDateInActive(), ABSUtil.getDatePlusDays(wInv.getDateActive(),90)) <= 0)
            return false;
        return true;
    }

    /**
     * Null or empty lists are ignored. Every entry is set to the same status.
     */
    private void setStatusForLastRHLines(ArrayList lastRHs, int status) {
        if (lastRHs != null && lastRHs.size() > 0) {
            Iterator it = lastRHs.iterator();
            while (it.hasNext()) {
                RepairHistory lastRH = (RepairHistory) it.next();
                lastRH.setStatus(status);
            }
        }
    }

    /**
     * Sort order puts "Y" first, then "N", then null. Any other value, or an equal pair, compares
     * as 0. This is not a full total order, for example "N" against another unknown value also
     * gives 0.
     */
    static protected class MyWearerInventoryComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            WearerInventory wi1 = (WearerInventory)o1;
            WearerInventory wi2 = (WearerInventory)o2;
            if ("Y".equals(wi1.getReplStillToBeCharged())  && !"Y".equals(wi2.getReplStillToBeCharged()))
                return -1;
            if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null)
                return -1;
           if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null)
                return 1;
            if ("N".equals(wi1.getReplStillToBeCharged())  && "Y".equals(wi2.getReplStillToBeCharged()))
                return 1;
            return 0;
        }
    }

    private int createEasyCareLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer,ProductListPerCustomer plpc,InvoiceHeader invoiceHeader,int lastLineNumber,ArrayList specialCharges,Hashtable custSpecChargeAmounts) throws ServerArchipelException {
        // A breakdown of 0 gives one line per product, size and finishing method with the total
        // circulating quantity. Otherwise there is one line per wearer employment.
        if (customer.getInvWearerBreakdown()== 0)  {
            int invInCirc = 0;
            // Only merchandise type 2 is counted. For other types, no easycare line is created.
            if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                // Insurance method 1 passes false for the flag. Every other method passes true.
                // The same rule applies in the per-wearer branch.
                if (invoiceInsuranceMethod == 1)
                    invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),  plpc.getFinishingMethod().getID(),invoiceHeader.getInvoiceDate(), false,false);
                else
                    invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),  plpc.getFinishingMethod().getID(),invoiceHeader.getInvoiceDate(), true,false);
            }
            // A zero quantity creates no line, and lastLineNumber is returned unchanged.
            if (invInCirc != 0) {
                showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + invInCirc);
                lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer, invoiceHeader,specialCharges, custSpecChargeAmounts, lastLineNumber, plpc);
            }
        }
        else {

            ArrayList arResult = null;
            if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                if (invoiceInsuranceMethod == 1)
                      arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false);
                else
                    arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true);

            }
            if (arResult != null && arResult.size() > 0) {
                for (int i = 0; i <arResult.size();i++) {
                    WearerInventory winv = (WearerInventory)arResult.get(i);
                    if (winv.getCircInventory() != 0) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + winv.getCircInventory());
                        lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, winv.getCircInventory(), customer, invoiceHeader,specialCharges, custSpecChargeAmounts, lastLineNumber, plpc,winv.getWearerEmployment());
                    }
                }
            }
        }
        return lastLineNumber;
    }

    /**
     * Sums the billed quantity of lines marked extend only. Other lines are ignored, and an empty
     * line list gives 0.
     */
    private double calculateQtyInvoiced (InvoiceHeader invoiceHeader) {
        double qty = invoiceHeader.getInvoiceLines().stream().filter(t->((InvoiceLine)t).isExtend()).mapToDouble(t->((InvoiceLine)t).getBilledQty()).sum();
        return qty;
    }
  
}
