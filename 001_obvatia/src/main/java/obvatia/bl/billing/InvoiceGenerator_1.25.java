package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Invoice generator that adds the insurance and finance charge lines to an invoice. It reuses the
 * cost center and invoice line helpers of InvoiceGeneratorInAdvance.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{

/**
 * Create the Insurance lines. They are based on the general insurance price defined on customer level.
 * @param proxyPL
 * @param logProcessing
 * @param invoiceHeader
 * @param sqItemLines
 * @exception ServerArchipelException
 */    
protected void createINSURANCEInvoiceLines_PricePerCustomer(  ProxyCallbackProgressListener proxyPL, 
                                                              ScheduledProcessLogFile logProcessing,
                                                              Transaction trans,
                                                              InvoiceHeader invoiceHeader,         
                                                              ArrayList sqItemLines)
                                                            throws ServerArchipelException
{                                                                          
    // With no items in circulation there is nothing to insure, so no line is created.
    if (sqItemLines == null || sqItemLines.size() == 0){
        return;
    }
    showDebugMessage(proxyPL, logProcessing, 2, "Create insurance lines defined on customer level");
    
    IPOPrice poPrice = 
        pdCustomerInsurancePrice.getActualPrice( trans,
                                                 invoiceHeader.getCustomer().getID(),
                                                 invoiceHeader.getEndDate() );
    
    // -999 marks "no price found". Later steps test for it and keep the amount at 0 rather than
    // multiplying by it.
    double price = (poPrice == null)?-999:poPrice.getPrice();
            
    double crtBilledQty,
           billQty = 0;
           
    showDebugMessage( proxyPL, logProcessing, 2, "InvoiceInsuranceMethod=" + invoiceInsuranceMethod + ", Price=" + price);
    
    ArrayList costCenterReportLines = new ArrayList();                    
    ArrayList costCenterInvoiceLines = new ArrayList();

    Iterator it = sqItemLines.iterator();
    while (it.hasNext()){
        SQItemInCirculation sqic = (SQItemInCirculation)it.next();

        // The billed quantity is the circulating stock minus the COG stock. Method 1 uses the
        // total circulating inventory, and any other value uses the maximum inventory. For
        // example, a total of 120 with 20 on COG bills 100. The result can be zero or negative if
        // the COG count is higher.
        crtBilledQty = ((invoiceInsuranceMethod == 1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();
        
        showDebugMessage( proxyPL, logProcessing, 
                      5, 
                          "ProductID" + sqic.getProduct().getID() + 
                          ", sizeDefID=" + sqic.getSizeDefinition().getID() + 
                          ", finMethID=" + sqic.getFinishingMethod().getID() + 
                          ", QTY=" + crtBilledQty +
                          ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" + sqic.getStatusQuoHeader().getWeek() );
        insertOrUpdateCostCenterReport( costCenterReportLines, 
                                        sqic.getDistributionPoint().getCostCenter(),
                                        sqic.getStatusQuoHeader().getYear(),
                                        sqic.getStatusQuoHeader().getWeek(),
                                        crtBilledQty);

        insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                         sqic.getDistributionPoint().getCostCenter(), 
                                         crtBilledQty);
                                       
        billQty += crtBilledQty;
    }

    // A line is written only when the summed quantity is non-zero. Positive and negative items
    // that cancel out therefore produce no insurance line.
    if (billQty != 0){
        String description = getInvLineDescription( invoiceLineTypes[11], 
                                                    invoiceHeader.getCustomer().getLanguage() );
                                                    
        ArrayList infoForInsuranceLine = getInfoForInsurance( trans,
                                                              invoiceHeader.getCustomer().getLanguage(),
                                                              invoiceHeader.getCustomer().getGarmentInsurance(),
                                                              0 /*Insurance is not driven by finishingmethod*/);                                                                            
        int invLineSubType = ((Integer)infoForInsuranceLine.get(0)).intValue();
        description += (String)infoForInsuranceLine.get(1);
        // A subtype of 0 means no insurance info was found for the customer. The description is
        // then overwritten so the line stands out on the invoice.
        if (invLineSubType == 0){
            description = "Insurance unknown !!!";
        }
        
        double notRoundAmount = 0;
        // notRoundAmount is only used in the debug output. The amount that is stored comes from
        // processCostCenterInvoice below.
        if (price != -999){
            notRoundAmount = billQty * price;
        }
        
        showDebugMessage( proxyPL, logProcessing, 5, "notRoundAmount=" + notRoundAmount);
        // billQty is replaced by the total that processCostCenterReport returns over the cost
        // center lines. The report side works with two more decimals than the invoice amount. For
        // example, a currency with 2 invoice decimals gives 4 here.
        billQty = processCostCenterReport( costCenterReportLines, price, 0, 
                                           invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                           1);
        double notRoundedAmount = 0;
        if (price != -999){
            // The amount is rounded to the currency's invoice decimals. The last argument 1 is the
            // price factor, so the customer-level insurance is not scaled by a finishing method.
            notRoundedAmount = processCostCenterInvoice( costCenterInvoiceLines, price, 0,
                                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                                                         1);
        }
                                                                                                               
        // A customer-level line has no product, size, finishing method or custom code. It is
        // booked on the customer's default BU.
        InvoiceLine invLine = createProductInvoiceLine( proxyPL, logProcessing,
                                               invoiceLineTypes[11],
                                               invoiceHeader, 
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                               description,
                                                   0,
                                                   0,
                                                 price, 
                                               0, 
                                               billQty,
                                               0, 
                                               0L,
                                               notRoundedAmount, 
                                               invoiceHeader.getCustomer().getDefaultBU().getID(),
                                               0,
                                               "");//ActivityPlanID
        // Price is set again after creation so that the line keeps the raw price, including -999
        // when none was found.
        invLine.setInvoiceLineSubType(invLineSubType);
        invLine.setPrice(price);
        
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);                 
       }
}

/**
 * Create the Insurance lines. They are based on the insurance price defined on product level.
 * @param proxyPL
 * @param logProcessing
 * @param invoiceHeader
 * @param sqItemLines
 * @exception ServerArchipelException
 */    
protected void createINSURANCEInvoiceLines_PricePerProduct(  ProxyCallbackProgressListener proxyPL, 
                                                             ScheduledProcessLogFile logProcessing,
                                                             Transaction trans, 
                                                             InvoiceHeader invoiceHeader,         
                                                             ArrayList sqItemLines)
                                                           throws ServerArchipelException
{                                                                          
    showDebugMessage( proxyPL, logProcessing, 2, "Create insurance lines defined on product level");
    // Nothing to bill without items. This check comes after the debug message, so the attempt is
    // still logged.
    if (sqItemLines == null || sqItemLines.size() == 0){
        return;
    }
    
    ProductListPerCustomer plpc;
    CustomerProdSizeFM custProdSizeFM;
    GenericPrice generalInsurancePrice;
    double billQuantity,
           notRoundedAmount,
           price;
    SQItemInCirculation sqic; 
    double crtBilledQty;

    // Get the PLPCs for insurance
    ArrayList dummyPLPCs = getDummyPLPCsForInsurance( trans, 
                                                      invoiceHeader.getCustomer(),
                                                      sqItemLines,
                                                      invoiceHeader.getEndDate());
                    
    Iterator it = dummyPLPCs.iterator();
    
    // First pass: PLPCs with a specific size definition
    while (it.hasNext() ){
        plpc = (ProductListPerCustomer)it.next();
        if (plpc.getSizeDefinition().getCode().equals( "*" )){
            continue;
        }

        // This can be null when no processing BU is registered for the activity. It is checked
        // before use.
        ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get( plpc.getProduct().getProductGroup().getActivity());
        
        ArrayList costCenterReportLines = new ArrayList();                    
        ArrayList costCenterInvoiceLines = new ArrayList();       
        ArrayList invoicelineActivitiesPerProcBU  = new ArrayList();
            
        // The temporary lookup key is built from this PLPC's product, size and finishing method.
        // Price type 9 is the insurance price.
        custProdSizeFM = new CustomerProdSizeFM( invoiceHeader.getCustomer(),
                                                 plpc.getProduct(),
                                                 plpc.getSizeDefinition(),
                                                 plpc.getFinishingMethod(),
                                                 0 /*Temp product*/ );

        generalInsurancePrice = 
            pdPrices.findPrice( trans, 
                                9, 
                                custProdSizeFM, 
                                invoiceHeader.getEndDate() );

        // -999 marks a missing product-level insurance price. The amount then stays 0 below, but
        // the line is still created with its quantity.
        price = (generalInsurancePrice == null)?-999:generalInsurancePrice.getPrice();
        
        Iterator itLines = sqItemLines.iterator();
        
        while (itLines.hasNext() ){
            sqic = (SQItemInCirculation)itLines.next();
            if ((plpc.getProduct().getID() == sqic.getProduct().getID()) &&
                (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID()) &&
                (plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID())){

                // Same quantity rule as the per-customer method: (total circulating inventory when
                // the method is 1, otherwise the maximum inventory) minus the COG inventory.
                crtBilledQty = ((invoiceInsuranceMethod == 1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();
        
                showDebugMessage( proxyPL, logProcessing, 
                                  5, 
                                  "ProductID" + plpc.getProduct().getID() + 
                                  ", sizeDefID=" + plpc.getSizeDefinition().getID() + 
                                  ", finMethID=" + plpc.getFinishingMethod().getID() + 
                                  ", Price=" + price +
                                  ", QTY=" + crtBilledQty +
                                  ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                                  ", WEEK=" + sqic.getStatusQuoHeader().getWeek() );
                insertOrUpdateCostCenterReport( costCenterReportLines, 
                                                sqic.getDistributionPoint().getCostCenter(),
                                                sqic.getStatusQuoHeader().getYear(),
                                                sqic.getStatusQuoHeader().getWeek(),
                                                crtBilledQty);
                                        
                insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                                 sqic.getDistributionPoint().getCostCenter(), 
                                                 crtBilledQty);                                           
           
                
                // Activities are tracked per processing BU only when the product's activity is
                // handled by more than one BU. A null or single-entry list skips this step.
                if (allProcessingBU != null && allProcessingBU.size() > 1) {
                  insertOrUpdateInvoiceLineActivitiesPerProcBU( invoicelineActivitiesPerProcBU, 
                                                                sqic.getStatusQuoHeader().getProcessBusinessUnit(),
                                                                sqic.getDistributionPoint().getCostCenter(),
                                                                sqic.getStatusQuoHeader().getYear(),
                                                                sqic.getStatusQuoHeader().getWeek(),
                                                                crtBilledQty,
                                                                0);
                }                                                 
                                               
                // Removing the matched item here lets the second pass, which ignores size, see
                // only the items that no size-specific PLPC has already billed. Without this,
                // those items would be insured twice.
                itLines.remove();
           }
        }
    
        // The report lines carry two extra decimals, and the finishing method's price factor
        // scales the price. The discount is always 0 for insurance.
        billQuantity = processCostCenterReport( costCenterReportLines, price, 0,               //Discount % == 0
                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                                plpc.getFinishingMethod().getPriceFactor() );
 
        notRoundedAmount = 0;
        if (price != -999){
            notRoundedAmount = processCostCenterInvoice( costCenterInvoiceLines, price, 0,               //Discount % == 0
                                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                                                plpc.getFinishingMethod().getPriceFactor() );
        }
        // The per-processing-BU split only gets priced when more than one BU entry was collected
        // for this line.
        if (invoicelineActivitiesPerProcBU.size() > 1) {
          processInvoiceLineActivitiesPerProc( invoicelineActivitiesPerProcBU, price, 0, 
                                               invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                               plpc.getFinishingMethod().getPriceFactor() );
        }

        InvoiceLineProduct invLine = createProductInvoiceLine( proxyPL, logProcessing,
                                                            invoiceLineTypes[11],
                                                            invoiceHeader,
                                                            plpc.getProduct(),
                                                            plpc.getSizeDefinition(),
                                                            plpc.getFinishingMethod(),
                                                            plpc.getCustomCode(),
                                                            plpc.getCustomDescription(),
                                                            plpc.getBillingMethod(),
                                                            plpc.getSoilCountMethod(),
                                                          price, 
                                                          0, 
                                                          billQuantity,
                                                          0, 
                                                          0L,
                                                          notRoundedAmount, 
                                                          plpc.getProcessBU_ID(),
                                                          0,
                                                          "",//ActivityPlanID
                                                          plpc);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    
        // The BU activity rows are attached only when the collected entries span more than one BU.
        boolean hasMoreBU = hasMoreBU( invoicelineActivitiesPerProcBU );   
        if (hasMoreBU) {             
          createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);         
        }              
       // The PLPC just billed is dropped from dummyPLPCs. The second pass then walks only what
       // remains.
       it.remove();                        
    }

    // Second pass: PLPCs defined for all sizes ("*")
    it = dummyPLPCs.iterator();
    
    while (it.hasNext() ){
        plpc = (ProductListPerCustomer)it.next();
        if (plpc.getSizeDefinition().getCode().equals( "*" ) == false){
            continue;
        }

        ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get( plpc.getProduct().getProductGroup().getActivity());
        
        ArrayList costCenterReportLines = new ArrayList();                    
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoicelineActivitiesPerProcBU  = new ArrayList();
        
        custProdSizeFM = new CustomerProdSizeFM( invoiceHeader.getCustomer(),
                                                 plpc.getProduct(),
                                                 plpc.getSizeDefinition(),
                                                 plpc.getFinishingMethod(),
                                                 0 /*Temp product*/ );

        generalInsurancePrice = 
            (GeneralInsurancePrice)pdPrices.findPrice( trans, 
                                                       9, 
                                                       custProdSizeFM, 
                                                       invoiceHeader.getEndDate() );

        // -999 marks a missing price, as in the first pass.
        price = (generalInsurancePrice == null)?-999:generalInsurancePrice.getPrice();
        
        Iterator itLines = sqItemLines.iterator();
        
        while (itLines.hasNext() ){
            sqic = (SQItemInCirculation)itLines.next();
            
            // A "*" PLPC matches on product and finishing method only, so any size that is still
            // unclaimed falls under it.
            if ((plpc.getProduct().getID() == sqic.getProduct().getID()) &&
                (plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID())){

                // Same quantity rule as the first pass: (total circulating inventory when the
                // method is 1, otherwise the maximum inventory) minus the COG inventory.
                crtBilledQty = ((invoiceInsuranceMethod == 1)?sqic.getTotalCircInv():sqic.getMaxInv()) - sqic.getCogCircInv();
   
                showDebugMessage( proxyPL, logProcessing, 
                                  5, 
                                      "ProductID" + plpc.getProduct().getID() + 
                                      ", sizeDef=" + "*" + 
                                      ", finMethID=" + plpc.getFinishingMethod().getID() + 
                                      ", Price=" + price +
                                      ", QTY=" + crtBilledQty +
                                      ", YEAR=" + sqic.getStatusQuoHeader().getYear() +
                                      ", WEEK=" + sqic.getStatusQuoHeader().getWeek() );
                                      
                insertOrUpdateCostCenterReport( costCenterReportLines, 
                                                sqic.getDistributionPoint().getCostCenter(),
                                                sqic.getStatusQuoHeader().getYear(),
                                                sqic.getStatusQuoHeader().getWeek(),
                                                crtBilledQty);                                  
                                                
                insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                                 sqic.getDistributionPoint().getCostCenter(), 
                                                 crtBilledQty);
                             
                // Activities are tracked per processing BU only when the activity has more than
                // one BU.
                if (allProcessingBU != null && allProcessingBU.size() > 1) {                  
                  insertOrUpdateInvoiceLineActivitiesPerProcBU( invoicelineActivitiesPerProcBU, 
                                                                sqic.getStatusQuoHeader().getProcessBusinessUnit(),
                                                                sqic.getDistributionPoint().getCostCenter(),
                                                                sqic.getStatusQuoHeader().getYear(),
                                                                sqic.getStatusQuoHeader().getWeek(),
                                                                crtBilledQty,
                                                                0);
                }               
                itLines.remove();      
           }
        }
        
        billQuantity = processCostCenterReport( costCenterReportLines, price, 0,               //Discount % == 0
                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                                                plpc.getFinishingMethod().getPriceFactor() );
 
        notRoundedAmount = 0;
        if (price != -999){
            notRoundedAmount = processCostCenterInvoice( costCenterInvoiceLines, price, 0,               //Discount % == 0
                                                                invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                                                plpc.getFinishingMethod().getPriceFactor() );
        }
                              
        if (invoicelineActivitiesPerProcBU.size() > 1) {
            processInvoiceLineActivitiesPerProc( invoicelineActivitiesPerProcBU, price, 0, 
                                                 invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
                                                 plpc.getFinishingMethod().getPriceFactor() );
        }
        InvoiceLineProduct invLine = createProductInvoiceLine( proxyPL, logProcessing,
                                                            invoiceLineTypes[11],
                                                            invoiceHeader,
                                                            plpc.getProduct(),
                                                            plpc.getSizeDefinition(),
                                                            plpc.getFinishingMethod(),
                                                            plpc.getCustomCode(),
                                                            plpc.getCustomDescription(),
                                                            plpc.getBillingMethod(),
                                                            plpc.getSoilCountMethod(),
                                                          price, 
                                                          0, 
                                                          billQuantity,
                                                          0,
                                                          0L,
                                                          notRoundedAmount, 
                                                          plpc.getProcessBU_ID(),
                                                          0,
                                                          "",//ActivityPlanID
                                                          plpc);
        
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);              
        
        boolean hasMoreBU = hasMoreBU( invoicelineActivitiesPerProcBU );
        if (hasMoreBU) {       
         createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);                 
        }              
    }        

}



/**
 * Create the Finance Charge lines.
 * @param proxyPL
 * @param logProcessing
 * @param invoiceHeader
 * @param financeCharges
 * @param defaultCostCenter
 * @exception ServerArchipelException
 */    
protected void createFINANCEInvoiceLines( ProxyCallbackProgressListener proxyPL,
                                          ScheduledProcessLogFile logProcessing,
                                          InvoiceHeader invoiceHeader, 
                                          ArrayList financeCharges,
                                          CostCenter defaultCostCenter )
                                        throws ServerArchipelException

{            
    // A finance charge is only added to an invoice that already has lines.
    if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0){
        return;
    }
    CustomerBillingInfo cbi = invoiceHeader.getDebtor().getCustomerBillingInfo();
    // Finance charges apply only when they are switched on (1) and a positive number of days is
    // configured.
    if (cbi.getFinanceChargePutOn() != 1 || cbi.getFinanceChargeDays() <= 0){
        return;
    }

    Iterator it = financeCharges.iterator();
    while (it.hasNext()){
        FinanceCharge fc = (FinanceCharge)it.next();
        // amount to be invoiced = fc.amountDue*percentage/100  remark percentage is like 10.00
        double amount = fc.getAmountDue() * fc.getPercentage() / 100.0 ;

        ArrayList costCenterReportLines = new ArrayList();                    
        ArrayList costCenterInvoiceLines = new ArrayList();

        // The whole amount due is booked on the default cost center, dated at the invoice end
        // date. This charge has no item-based split.
        insertOrUpdateCostCenterReport( costCenterReportLines, 
                                        defaultCostCenter,
                                        invoiceHeader.getEndDate(),
                                        fc.getAmountDue());                                             
        insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, 
                                         defaultCostCenter, 
                                         fc.getAmountDue());
        // The percentage is passed as a fraction, so 10.00 becomes 0.10 and acts as the "price"
        // applied to the amount due.
        processCostCenterReport( costCenterReportLines, 
                                 fc.getPercentage() / 100.0,  
                                 0, 
                                 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);
        processCostCenterInvoice( costCenterInvoiceLines, fc.getPercentage() / 100.0, 0,
                                                          invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                                              
        // The price is 0 because the line is driven by the amount due, the percentage and the
        // precomputed amount. It is booked on the invoice business unit.
        InvoiceLineVarious invoiceLine = 
            createVariousInvoiceLine( proxyPL, logProcessing,
                                      invoiceLineTypes[13],
                                      invoiceHeader,
                                      "",                   //orderCode
                                      getInvLineDescription(invoiceLineTypes[13], invoiceHeader.getCustomer().getLanguage()),
                                      0,//price 
                                      fc.getAmountDue(), 
                                      fc.getPercentage(), //percentage
                                      amount, //totalAmountFinanceCharge  
                                      invoiceHeader.getInvoiceBusinessUnit().getID() );         //businessUnitID
        
        //Add reportlines
        invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
        // Both cost center lists have to be attached before the charge is marked as processed. The
        // processed date is what keeps the same charge from being billed again.
        invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                   
        //mark this finance charge as processed.
        fc.setDateProcessed( invoiceHeader.getInvoiceDate() );                                                                                                                    
    }
}

}
