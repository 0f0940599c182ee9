package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the service-cost invoice lines for one invoice from the product-list-per-customer lines
 * and the items in circulation. The methods it calls on itself come from
 * InvoiceGeneratorInAdvance.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{

 // ************************** CREATE SERVICE COST INVOICE LINE *************************************   
 protected void createSERVICE_COSTS_InvoiceLines(ProxyCallbackProgressListener proxyPL, 
                                         ScheduledProcessLogFile logProcessing, Transaction trans,
                                         InvoiceHeader invoiceHeader, 
                                         ArrayList plpcLines, ArrayList sqItemLines) throws ServerArchipelException {

  //if there are no product list lines, nothing to process
  if (plpcLines == null || plpcLines.size() == 0)
   return;

  //if there are no items in circulation, nothing to process
  if (sqItemLines == null || sqItemLines.size() == 0)
   return;

  //get the product specific, max quantity customer specific and real quantity customer specific lists
  ArrayList allArrays = getPLPClistsToProcess(plpcLines);
  // Index 0 holds the product specific lines, 1 the max quantity customer specific lines and 2 the
  // real quantity customer specific lines, as the names used below show.
  ArrayList plpcSpecificLines = (ArrayList) allArrays.get(0);
  ArrayList plpcMaxQtyCustSpecificLines = (ArrayList) allArrays.get(1);
  ArrayList plpcRealQtyCustSpecificLines = (ArrayList) allArrays.get(2);

  //check if we have product specific lines to process
  if (plpcSpecificLines != null && plpcSpecificLines.size() > 0) {

   // Each product specific line gets its own prices and its own set of accumulators, so every line
   // can produce up to three invoice lines.
   Iterator it = plpcSpecificLines.iterator();

   while (it.hasNext()) {

    // The report, invoice and activity lists below are new for each product list line, so totals
    // are never mixed between lines.
    ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
    //create arraylist to contain the cost center report lines
    ArrayList costCenterReportLines_MAX = new ArrayList();

    //create arraylist to contain the cost center invoice lines
    ArrayList costCenterInvoiceLines_MAX = new ArrayList();

    //create arraylist to contain the cost center report lines
    ArrayList costCenterReportLines_LOG = new ArrayList();

    //create arraylist to contain the cost center invoice lines
    ArrayList costCenterInvoiceLines_LOG = new ArrayList();

    //create arraylist to contain the cost center report lines
    ArrayList costCenterReportLines_COG = new ArrayList();

    //create arraylist to contain the cost center invoice lines
    ArrayList costCenterInvoiceLines_COG = new ArrayList();

    ArrayList invoicelineActivitiesPerProcBU_LOG = new ArrayList();
    ArrayList invoicelineActivitiesPerProcBU_COG = new ArrayList();

    ArrayList invoicelineActivitiesPerProcBU_MAX = new ArrayList();

    //get price for product - customer - servicecost and get the price
    PlpcServiceCostsPrice plplcServiceCostsPrice_LOG = (PlpcServiceCostsPrice) pdPLPCServiceCostsPrice.getActualPrice(trans, plpc.getID(),
                                                                           invoiceHeader.getEndDate(), 0);
    // Price type 0 is used for the LOG and MAX quantities and type 1 for COG. When no price is
    // found, -999 is used as a marker. The checks further down compare against it and leave the
    // amount at 0 instead of multiplying by it.
    double price_LOG = plplcServiceCostsPrice_LOG == null ? -999 : plplcServiceCostsPrice_LOG.getPrice();

    //get price for product - customer - servicecost and get the price
    PlpcServiceCostsPrice plplcServiceCostsPrice_COG = (PlpcServiceCostsPrice) pdPLPCServiceCostsPrice.getActualPrice(trans, plpc.getID(),
                                                                           invoiceHeader.getEndDate(), 1);
    double price_COG = plplcServiceCostsPrice_COG == null ? -999 : plplcServiceCostsPrice_COG.getPrice();


    Iterator itLines = sqItemLines.iterator();

    while (itLines.hasNext()) {
     SQItemInCirculation sqic = (SQItemInCirculation)itLines.next();

     // An item matches when product, size and finishing method are the same. A size definition
     // with code "*" on the product list line matches every size.
     if (plpc.getProduct().getID() == sqic.getProduct().getID() &&
         (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*"))&&
         plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID()) {

     // MAX quantity
     boolean isMaxQty = plpc.getChargeServiceCostsFor()==1;  
     // When the line charges service costs for value 1, only the MAX quantity is billed. Any other
     // value bills both the LOG and the COG quantity for the same item.
     if (isMaxQty) {
      double crtMaxBilledQty = sqic.getMaxInv();

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_LOG +
                          ", QTY=" + crtMaxBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      // Report lines are kept per cost center, year and week, so several items for the same cost
      // center and week are added together.
      insertOrUpdateCostCenterReport(costCenterReportLines_MAX, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtMaxBilledQty, true);
      // Invoice lines are kept per cost center only, so every week of one cost center ends up in a
      // single total.
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_MAX, sqic.getDistributionPoint().getCostCenter(),
                                      crtMaxBilledQty, crtMaxBilledQty, false, true);

      // Quantities are also added per processing business unit. These are only turned into
      // activities when more than one unit occurs.
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_MAX, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, 0.0);
     }
     // LOG quantity
     else {
 
      // The LOG quantity is the quantity rented per piece. The COG quantity from the same item is
      // added to separate lists below.
      double crtLOGBilledQty =  sqic.getQtyRentedPerPiece();    

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_LOG +
                          ", LOG QTY=" + crtLOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      insertOrUpdateCostCenterReport(costCenterReportLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtLOGBilledQty, true);
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                      crtLOGBilledQty, crtLOGBilledQty, false, true);

      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, 0.0);
      // COG quantity
      double crtCOGBilledQty =  sqic.getCogCircInv();              

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_COG +
                          ", COG QTY=" + crtCOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      insertOrUpdateCostCenterReport(costCenterReportLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtCOGBilledQty, true);
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                      crtCOGBilledQty, crtCOGBilledQty, false, true);

      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, 0.0);
     }

     //remove line
     itLines.remove();
     }
    }


     // process lines (MAX) 
    if (costCenterReportLines_MAX != null && costCenterInvoiceLines_MAX.size() > 0) {
    // process cost center report lines
    double billQuantity = processCostCenterReport(costCenterReportLines_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                  plpc.getFinishingMethod().getPriceFactor());
    //process cost center invoice lines
    double notRoundedAmount = 0;
    // The amount is only computed when a price was found. Otherwise it stays 0 while the quantity
    // is still billed.
    if (price_LOG != -999)
    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_MAX, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());



     // All service cost lines use invoice line type 28. The subtype tells them apart: 5 is MAX, 3
     // is LOG and 4 is COG for product specific lines; 0 is LOG, 1 is COG and 2 is MAX for
     // customer specific lines.
     InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                           invoiceLineTypes[28], invoiceHeader,
                                                           plpc.getProduct(), plpc.getSizeDefinition(),
                                                           plpc.getFinishingMethod(),
                                                           plpc.getCustomCode(),
                                                           plpc.getCustomDescription(),
                                                           plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                           price_LOG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
     // Subtype 5 marks the MAX quantity line of a product specific entry.
     invLine.setInvoiceLineSubType(5L);
     invLine.setAllCostCenterReportLines(costCenterReportLines_MAX);
     invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MAX);

    //check if the lines are linked to more than one processing BU
    boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_MAX);
    
    //create the invoice line activities per processing BU
    if (hasMoreBU)
     createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_MAX, invLine);

    }

    // process lines (LOG) 
    if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
    // process cost center report lines
    double billQuantity = processCostCenterReport(costCenterReportLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                  plpc.getFinishingMethod().getPriceFactor());
    //process cost center invoice lines
    double notRoundedAmount = 0;
    if (price_LOG != -999)
    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());



     InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                           invoiceLineTypes[28], invoiceHeader,
                                                           plpc.getProduct(), plpc.getSizeDefinition(),
                                                           plpc.getFinishingMethod(),
                                                           plpc.getCustomCode(),
                                                           plpc.getCustomDescription(),
                                                           plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                           price_LOG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
     // Subtype 3 marks the LOG quantity line of a product specific entry.
     invLine.setInvoiceLineSubType(3L);
     invLine.setAllCostCenterReportLines(costCenterReportLines_LOG);
     invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_LOG);

    //check if the lines are linked to more than one processing BU
    boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_LOG);
    
    //create the invoice line activities per processing BU
    if (hasMoreBU)
     createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, invLine);

    }

    // process lines (COG) 
    if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
    // process cost center report lines
    double billQuantity = processCostCenterReport(costCenterReportLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                  plpc.getFinishingMethod().getPriceFactor());
    //process cost center invoice lines
    double notRoundedAmount = 0;
    if (price_COG != -999)
    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());



     InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                           invoiceLineTypes[28], invoiceHeader,
                                                           plpc.getProduct(), plpc.getSizeDefinition(),
                                                           plpc.getFinishingMethod(),
                                                           plpc.getCustomCode(),
                                                           plpc.getCustomDescription(),
                                                           plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                           price_COG, 0, billQuantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
     // Subtype 4 marks the COG quantity line of a product specific entry.
     invLine.setInvoiceLineSubType(4L);
     invLine.setAllCostCenterReportLines(costCenterReportLines_COG);
     invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_COG);

    //check if the lines are linked to more than one processing BU
    boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_COG);
    
    //create the invoice line activities per processing BU
    if (hasMoreBU)
     createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, invLine);

    }

    // *** remove line *** 
    it.remove();
   }
  }

  //check if we have real quantity customer specific lines to process
  if (plpcRealQtyCustSpecificLines != null && plpcRealQtyCustSpecificLines.size() > 0) {
   // Customer specific prices depend only on the customer and the invoice end date, so they are
   // fetched once for the whole pass rather than once per line.
   Iterator it = plpcRealQtyCustSpecificLines.iterator();

   //get the service costs price for the customer
   CustomerServiceCostsPrice customerServiceCostsPrice_LOG = (CustomerServiceCostsPrice) pdCustomerServiceCostsPrice.getActualPrice(
     trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);
   double price_LOG = customerServiceCostsPrice_LOG == null ? -999 : customerServiceCostsPrice_LOG.getPrice();

   //get the service costs price for the customer
   CustomerServiceCostsPrice customerServiceCostsPrice_COG = (CustomerServiceCostsPrice) pdCustomerServiceCostsPrice.getActualPrice(
     trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 1);
   double price_COG = customerServiceCostsPrice_COG == null ? -999 : customerServiceCostsPrice_COG.getPrice();
   
   //create arraylist to contain the cost center report lines
   ArrayList costCenterReportLines_LOG = new ArrayList();

   //create arraylist to contain the cost center invoice lines
   ArrayList costCenterInvoiceLines_LOG = new ArrayList();

   ArrayList invoicelineActivitiesPerProcBU_LOG = new ArrayList();
   
   //create arraylist to contain the cost center report lines
   ArrayList costCenterReportLines_COG = new ArrayList();

   //create arraylist to contain the cost center invoice lines
   ArrayList costCenterInvoiceLines_COG = new ArrayList();

   ArrayList invoicelineActivitiesPerProcBU_COG = new ArrayList();

   
  // These quantities are set inside the loop and read after it, when the single LOG and COG lines
  // for the customer are built.
  double billQuantity_LOG = 0;
  double billQuantity_COG = 0;  
  while (it.hasNext()) {
    ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();

    Iterator itLines = sqItemLines.iterator();
    while (itLines.hasNext()) {
     SQItemInCirculation sqic = (SQItemInCirculation)itLines.next();

     if (plpc.getProduct().getID() == sqic.getProduct().getID() &&
         (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
         plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID()) {
      // Looks up the processing business units for the product's activity. Quantities per unit are
      // only collected when more than one unit is listed, so with a single unit or no entry the
      // activity lists stay empty.
      ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());
      
     // LOG quantity
     double crtLOGBilledQty =  sqic.getQtyRentedPerPiece();              

     showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_LOG +
                          ", LOG QTY=" + crtLOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
     insertOrUpdateCostCenterReport(costCenterReportLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                    sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                    crtLOGBilledQty, true);
     insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_LOG, sqic.getDistributionPoint().getCostCenter(),
                                     crtLOGBilledQty, crtLOGBilledQty, false, true);

     // The same condition as for the LOG quantity protects the COG activity list further down.
     if (allProcessingBU != null && allProcessingBU.size() > 1)
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtLOGBilledQty, 0.0);

     // COG quantity
     double crtCOGBilledQty =  sqic.getCogCircInv();              

     showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price_COG +
                          ", COG QTY=" + crtCOGBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
     insertOrUpdateCostCenterReport(costCenterReportLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                    sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                    crtCOGBilledQty, true);
     insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COG, sqic.getDistributionPoint().getCostCenter(),
                                     crtCOGBilledQty, crtCOGBilledQty, false, true);
    if (allProcessingBU != null && allProcessingBU.size() > 1)
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtCOGBilledQty, 0.0);



     // *** remove line *** 
     itLines.remove();
    }
   }

   // process lines (LOG) 
  if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
  // process cost center report lines
  billQuantity_LOG = processCostCenterReport(costCenterReportLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                             plpc.getFinishingMethod().getPriceFactor());
  //process cost center invoice lines
   processCostCenterInvoice(costCenterInvoiceLines_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());
   //process invoice line activities per processing BU
   if (invoicelineActivitiesPerProcBU_LOG.size() > 1) 
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_LOG, price_LOG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

  }
   // process lines (COG) 
  if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
  // process cost center report lines
  billQuantity_COG = processCostCenterReport(costCenterReportLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                             plpc.getFinishingMethod().getPriceFactor());
  //process cost center invoice lines
   processCostCenterInvoice(costCenterInvoiceLines_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());
   //process invoice line activities per processing BU
   if (invoicelineActivitiesPerProcBU_COG.size() > 1)
    processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG, price_COG, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

  }

  // The real quantity line has been handled and is removed from the caller's list.
  it.remove();
  }
    // *** process lines (LOG) ***
  if (costCenterReportLines_LOG != null && costCenterInvoiceLines_LOG.size() > 0) {
  double amount = 0;
  // The amount is the quantity times the price, rounded to the currency's invoice decimals. For
  // example, 12.5 × 1.234 = 15.425, which is then rounded to 2 decimals for such a currency. It
  // stays 0 when no price was found.
  if (price_LOG != -999)
   amount = ABSUtil.round(billQuantity_LOG * price_LOG, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

  // Customer specific lines are booked on the customer's default business unit with the fixed code
  // "SERVICE COSTS", not on a product.
  InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28],
                                                 invoiceHeader, "SERVICE COSTS",
                                                 getInvLineDescription(invoiceLineTypes[28], invoiceHeader.getCustomer().getLanguage()),
                                                 billQuantity_LOG, 0, 0, amount, invoiceHeader.getCustomer().getDefaultBU().getID());
  // Subtype 0 marks the customer LOG line. The price is set separately because this line is not
  // created from a product.
  invLine.setInvoiceLineSubType(0L);
  invLine.setPrice(price_LOG);
  invLine.setAllCostCenterReportLines(costCenterReportLines_LOG);
  invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_LOG); 

  //check if the lines are linked to more than one processing BU
  boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_LOG);
 
  //create the invoice line activities per processing BU
  if (hasMoreBU)
   createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_LOG, invLine);
  

  }
    // *** process lines (COG) ***
  if (costCenterReportLines_COG != null && costCenterInvoiceLines_COG.size() > 0) {
  double amount = 0;
  if (price_COG != -999)
   amount = ABSUtil.round(billQuantity_COG * price_COG, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

  InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28],
                                                 invoiceHeader, "SERVICE COSTS",
                                                 getInvLineDescription(invoiceLineTypes[28], invoiceHeader.getCustomer().getLanguage()),
                                                 billQuantity_COG, 0, 0, amount, invoiceHeader.getCustomer().getDefaultBU().getID());
  // Subtype 1 marks the customer COG line.
  invLine.setInvoiceLineSubType(1L);
  invLine.setPrice(price_COG);
  invLine.setAllCostCenterReportLines(costCenterReportLines_COG);
  invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_COG); 

  //check if the lines are linked to more than one processing BU
  boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_COG);
 
  //create the invoice line activities per processing BU
  if (hasMoreBU)
   createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, invLine);


  }
  }

  //check if we have max quantity customer specific lines to process
  if (plpcMaxQtyCustSpecificLines != null && plpcMaxQtyCustSpecificLines.size() > 0) {
   // All max quantity customer lines add into one shared set of report, invoice and activity
   // lists, which leads to a single invoice line.
   Iterator it = plpcMaxQtyCustSpecificLines.iterator();

   ArrayList costCenterReportLines = new ArrayList();
   ArrayList costCenterInvoiceLines = new ArrayList();
   ArrayList invoicelineActivitiesPerProcBU = new ArrayList();
   

   //get the service costs price for the customer
   CustomerServiceCostsPrice customerServiceCostsPrice = (CustomerServiceCostsPrice) pdCustomerServiceCostsPrice.getActualPrice(
     trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);
   // Only price type 0 is read for this pass. It covers the MAX quantity.
   double price = customerServiceCostsPrice == null ? -999 : customerServiceCostsPrice.getPrice();
  
   double billQuantity = 0;
   while (it.hasNext()) {
    ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();

    Iterator itLines = sqItemLines.iterator();
    while (itLines.hasNext()) {
     SQItemInCirculation sqic = (SQItemInCirculation)itLines.next();

     if (plpc.getProduct().getID() == sqic.getProduct().getID() &&
         (plpc.getSizeDefinition().getID() == sqic.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&  
          plpc.getFinishingMethod().getID() == sqic.getFinishingMethod().getID()) {
      ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());

      // The max inventory of the item is the quantity billed in this pass.
      double crtMaxBilledQty = sqic.getMaxInv();

      showDebugMessage(proxyPL, logProcessing, 5, "ProductID" + plpc.getProduct().getCode() +
                          ", sizeDefID=" + plpc.getSizeDefinition().getCode() +
                          ", finMethID=" + plpc.getFinishingMethod().getCode() +
                          ", Price=" + price +
                          ", QTY=" + crtMaxBilledQty +
                          ", YEAR="+sqic.getStatusQuoHeader().getYear() +
                          ", WEEK=" +sqic.getStatusQuoHeader().getWeek());
      insertOrUpdateCostCenterReport(costCenterReportLines, sqic.getDistributionPoint().getCostCenter(),
                                     sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(),
                                     crtMaxBilledQty, true);
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, sqic.getDistributionPoint().getCostCenter(),
                                      crtMaxBilledQty, crtMaxBilledQty, false, true);

      if (allProcessingBU != null && allProcessingBU.size() > 1)
      insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, sqic.getStatusQuoHeader().getProcessBusinessUnit(), 
                                                   null, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtMaxBilledQty, 0.0);

     // The matched item is removed, so one item is counted for only one product list line.
     itLines.remove();
     }
    }

    // billQuantity is assigned each time the lists are not empty, and the value from the latest
    // assignment is used for the invoice line below.
    if (costCenterReportLines != null && costCenterInvoiceLines.size() > 0) {
    // process cost center report lines
    billQuantity = processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                           plpc.getFinishingMethod().getPriceFactor());

    //process cost center invoice lines
    processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());

    //process invoice line activities per processing BU
    if (invoicelineActivitiesPerProcBU.size() > 1)
     processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),  plpc.getFinishingMethod().getPriceFactor());
    }
    // *** remove line ***
    it.remove();
  }

   // The line below is created whenever this pass has product list lines, even if no item matched.
   // In that case the quantity and amount are 0.
   double amount = 0;
   if (price != -999)
    amount = ABSUtil.round(billQuantity * price, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

   InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28],
                                                  invoiceHeader, "SERVICE COSTS",
                                                  getInvLineDescription(invoiceLineTypes[28], invoiceHeader.getCustomer().getLanguage()),
                                                  billQuantity, 0, 0, amount, invoiceHeader.getCustomer().getDefaultBU().getID());
   // Subtype 2 marks the customer MAX quantity line.
   invLine.setInvoiceLineSubType(2L);
   invLine.setPrice(price);
   invLine.setAllCostCenterReportLines(costCenterReportLines);
   invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines); 
 
   //check if the lines are linked to more than one processing BU
   boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);

   //create the invoice line activities per processing BU
   if (hasMoreBU)
   createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);
 
  }
 }

}
