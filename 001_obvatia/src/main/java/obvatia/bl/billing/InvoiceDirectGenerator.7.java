package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A generator class for processing Invoice Headers and Invoice Lines
 */
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator
{
  private ScheduledProcessLogFile logProcessing = null;

  private int directInvoiceHandlingCharges;
  
  private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;

  /**
   * Adds the fixed rent quantity of every standard delivery line that should be billed on this
   * date. A null or empty list gives 0.
   */
  private int calculateRentQtyFromSDL(Date date, ArrayList sdlines)
  {
    if (sdlines == null || sdlines.size() == 0)
      return 0;

    Iterator it = sdlines.iterator();

    int qty = 0;

    while (it.hasNext())
    {
      StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
      if (shouldBillRentFromSDL(sdl, date, true))
        qty += sdl.getFixedRentQuantity();
    }

    return qty;
  }

  /**
   * Returns the scheme code of the first line active on the date that has a scheme. If there is
   * none, or the list is empty, it returns null.
   */
  private String calculateDelSchemeFromSDL(Date date, ArrayList sdlines)
  {
    // code for the delivery scheme
    if (sdlines == null || sdlines.size() == 0)
      return null;

    Iterator it = sdlines.iterator();

    while (it.hasNext())
    {
      StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
      if (sdl.isActive(date) && sdl.getDeliveryScheme() != null)
        return sdl.getDeliveryScheme().getCode();
    }

    return null;
  }

  /**
   * A line counts as delivered if it is active on the date and either has no scheme or has a
   * scheme that is itself active on that date.
   */
  private boolean isDelivered(Date date, ArrayList sdlines)
  {
    if (sdlines == null || sdlines.size() == 0)
      return false;

    Iterator it = sdlines.iterator();

    while (it.hasNext())
    {
      StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
      if (sdl.isActive(date) && sdl.getDeliveryScheme() != null && DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date))
        return true;
      if (sdl.isActive(date) && sdl.getDeliveryScheme() == null)
        return true;
    }

    return false;
  }

  /**
   * Adds one loss charge line per unrelated loan that has a price and a finishing method. Returns
   * the updated last line number.
   */
  private int processUnrelatedLoans(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException
  {
    ArrayList unrelatedLoans = pdUnrelatedLoan.getCollectionForLossCharges(trans, customer.getID(), invoiceHeader.getInvoiceDate());

    if (unrelatedLoans == null || unrelatedLoans.size() == 0)
      return lastLineNumber;

    ArrayList priceLists = pdPrices.getAllActivePriceLists(trans, customer, 3, invoiceHeader.getInvoiceDate(), true);

    Iterator it = unrelatedLoans.iterator();

    while (it.hasNext())
    {
      UnrelatedLoan ul = (UnrelatedLoan) it.next();

      loadProductFromList(trans, ul.getProduct());
      updateStrDescription(ul.getProduct(), customer.getLanguage());
      fillPGDescription(trans, customer, ul.getProduct().getProductGroup());

      loadSizeDefinitionFromList(trans, ul.getSizeDefinition());
      updateStrDescription(ul.getSizeDefinition(), customer.getLanguage());

      ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, ul.getProduct().getID());

      if (prodFinMeths == null || prodFinMeths.size() == 0)
      {
        showErrorMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": " + "Product " + ul.getProduct().getCode() + " without finishing methods");

        continue;
      }

      showDebugMessage(proxyPL, logProcessing, 3, "Process loan " + ul.getProduct().getCode() + ", " + ul.getSizeDefinition().getCode());

      TaxGroup taxGroup = getTaxGroup(trans, customer, 2, ul.getProduct().getID());

      int replaceLineNumber = 0;
      ArrayList specialCharges = null;

      InvoiceLineProduct lossInvoiceLine = null;

      // Only the first finishing method is priced. A product with none is logged and gets no line.
      FinishingMethod fm = (FinishingMethod) prodFinMeths.get(0);
      loadFinishingMethodFromList(trans, fm);
      updateStrDescription(fm, customer.getLanguage());

      ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();

      dummyPlpc.setCustomer(customer);
      dummyPlpc.setProduct(ul.getProduct());
      dummyPlpc.setSizeDefinition(ul.getSizeDefinition());
      dummyPlpc.setFinishingMethod(fm);
      dummyPlpc.setBillingMethod(1);
      GenericPrice gPrice = pdPrices.findPrice(trans, 3, priceLists, dummyPlpc, invoiceHeader.getInvoiceDate());

      // Whole weeks since the loan started, with integer division dropping the rest. For example
      // 20 days gives 2 weeks.
      int noOfWeeks = ABSUtil.getNoDaysInBetween(ul.getStartDate(), invoiceHeader.getInvoiceDate()) / 7;

      // Once the loan reaches the warning threshold the line is marked extended and says the goods
      // were not returned. Before that it says how many weeks are left.
      boolean extend = (noOfWeeks >= weeksWarnLossCharge);

      // A missing price is passed on as -999, so the data check and line creation see it instead
      // of a null.
      if (checkInvoiceLineData(proxyPL, dummyPlpc.getProduct(), dummyPlpc.getSizeDefinition(), dummyPlpc.getFinishingMethod(), gPrice == null ? -999 : gPrice.getPrice(), ul.getDeliveredQty(), "Loss charges", customer.getNumber()))
      {
        lossInvoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[9], invoiceHeader, dummyPlpc.getProduct(), dummyPlpc.getSizeDefinition(), dummyPlpc.getFinishingMethod(), null, null, 9, 0, gPrice == null ? -999 : gPrice
            .getPrice(), 0, 0, ul.getDeliveredQty(), ul.getDeliveredQty(), extend, taxGroup, null, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[9]), custSpecChargeAmounts, gPrice == null ? -999 : gPrice.getPrice(), dummyPlpc.getProcessBU_ID());

        if (noOfWeeks >= weeksWarnLossCharge)
          lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
        else
          lossInvoiceLine.setRemark(res.getString("msgLossChargesBilledIn") + " " + (weeksWarnLossCharge - noOfWeeks) + " " + res.getString("msgWeeks"));

        lossInvoiceLine.setInvoiceLineSubType(ul.getProduct().getTypeOfMerchandise() == 1 ? 0L : 1L);
        // Weeks still to go is clamped at zero, so a loan past the threshold never shows a
        // negative count.
        lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
        lossInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
        lossInvoiceLine.setDelayedEvenExchange(0);
        lossInvoiceLine.setRelatedProduct(2);

        // Line numbers go up by one per added line, and the last number is returned so the caller
        // can keep numbering.
        lastLineNumber++;
        lossInvoiceLine.setLineNumber(lastLineNumber);
        invoiceHeader.getInvoiceLines().add(lossInvoiceLine);
      }
    }

    return lastLineNumber;
  }

  /**
   * Builds loss charge lines for an old product list entry and updates the passed lists of wearer
   * inventories as they are handled.
   */
  private int processOldProductListPerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, ArrayList wearerInventoriesToCheckForLoss, ArrayList oldWearerInv, ArrayList processedLossWearerInventories, ArrayList processedLossWearerInventoriesR)
      throws ServerArchipelException
  {

    showDebugMessage(proxyPL, logProcessing, 2, "CREATE LOSS CHARGE LINES ");
    showDebugMessage(proxyPL, logProcessing, 3, "Process old " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + ", " + "Billing method " + plpc.getBillingMethod());

    // billing method 5 produces no loss charge lines
    if (plpc.getBillingMethod() == 5)
      return lastLineNumber;

    TaxGroup taxGroup = getTaxGroup(trans, customer, 2, plpc.getProduct().getID());

    int oldlastLineNumber = lastLineNumber;

    if (plpc.getProduct().getTypeOfMerchandise() != 2)
    {
      // Non-type-2 merchandise is billed on list totals: what is in circulation less what came
      // back. For example 12 - 9 = 3 units, and zero or negative adds no line.
      if (plpc.getInventoryInCirc() - plpc.getQuantityReturned() > 0)
        lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, null, plpc.getInventoryInCirc() - plpc.getQuantityReturned(), plpc.getDateInactive(), invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, 0L);
    }
    else if (customer.isChargeLossCharge())
    {
      ArrayList wInvLinesDepreciation = wearerInventoriesToCheckForLoss;

      if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null)
      {
        // Inventories taken on by the depreciation scheme leave the shared list, so the same list
        // no longer offers them for a later loss pass.
        wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(trans, wearerInventoriesToCheckForLoss, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
        wearerInventoriesToCheckForLoss.removeAll(wInvLinesDepreciation);
      }

      if (wInvLinesDepreciation != null)
      {
        Iterator it = wInvLinesDepreciation.iterator();

        while (it.hasNext())
        {
          WearerInventory wInv = (WearerInventory) it.next();

          wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(trans, wInv.getID()));

          // Open loss quantity is circulation minus what was already loss-charged minus the
          // circulation COG quantity. For example 10 - 3 - 2 = 5 is billed, while zero or less
          // bills nothing.
          if (lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod()) && wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG() > 0)
          {
            long invoiceLineSubType = 33L;

            // end date is the earliest of the wearer, wearer inventory and product list end dates
            Date endDate = wInv.getWearerEmployment().getWearer().getDateInactive();
            Date endDateWearerInv = wInv.getDateInActive();
            
            // If the wearer end date is earlier than the product list end date, the result is the
            // earlier of wearer and inventory dates. Otherwise it is the earlier of inventory and
            // product list dates.
            if (ABSUtil.compareSQLDates(endDate, plpc.getDateInactive()) < 0)
            {
              if (ABSUtil.compareSQLDates(endDateWearerInv, endDate) < 0)
                endDate = endDateWearerInv;
            }
            else
            {
              if (ABSUtil.compareSQLDates(endDateWearerInv, plpc.getDateInactive()) < 0)
                endDate = endDateWearerInv;
              else
                endDate = plpc.getDateInactive();
            }

            // Quantities split by percentage make one loss line per percentage, first from the
            // inactive-wearer table, else from the inactive-product-list table. Only when both
            // tables are empty is the whole open quantity billed as one line.
            if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0)
            {
              Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
              double percentage = 0d;
              int qty = 0;
              while(itHash.hasNext())
              {
                percentage = (Double) itHash.next();
                qty = (Integer) wInv.getHashLossInactiveWearer().get(percentage);
                
                lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, wInv, qty, endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
              }
            }
            else if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0)
            {
              Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
              double percentage = 0d;
              int qty = 0;
              while(itHash.hasNext())
              {
                percentage = (Double) itHash.next();
                qty = (Integer) wInv.getHashLossInactivePLPC().get(percentage);
                lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, wInv, qty, endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
              }
            }
            else
              lastLineNumber = addLossChargeInvoiceLine(proxyPL, trans, customer, plpc, wInv, wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG(), endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType);

            // The line counter moves only when at least one loss line was added, so just those
            // inventories leave the depreciation list. Once one line has been added in this call,
            // every later inventory is also removed, because the comparison is against the count
            // on entry and not the count before this inventory.
            if (oldlastLineNumber != lastLineNumber)
            {
              it.remove();
            }

            if (invoiceLineSubType == 33L 
                || invoiceLineSubType == 34L 
                || invoiceLineSubType == 35L)
            {
              processedLossWearerInventories.add(wInv);
            }
            if(invoiceLineSubType == 36L)
              processedLossWearerInventoriesR.add(wInv);

           // Only a product list already inactive before the invoice date, for an inventory and a
           // wearer both still active after it, takes this inventory out of the old wearer
           // inventory list. Either date on or before the invoice date keeps it there.
           if (ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getInvoiceDate()) < 0 && 
                ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) > 0 &&
                ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) > 0)
            {
              if (oldWearerInv != null && oldWearerInv.contains(wInv))
                oldWearerInv.remove(wInv);
            }
          }
        }
      }

    }
    
    return lastLineNumber;
  }

  /**
   * Adds one credit line for all open loss credits of a wearer inventory unless the billing day
   * rule skips it. The used credits are added to processedCredits.
   */
  private int addLossCreditInvLine(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, WearerInventory wInventory, int lastLineNumber, ArrayList processedCredits) throws ServerArchipelException
  {
    ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID());
    
    // This flag is reset on every call so a skip from the previous inventory does not carry over.
    skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    
    // With US delivery days and handling-charge mode 2, credits are held back on a non-billing
    // day. The product list's billing day decides when a list exists, otherwise the customer's
    // garment billing day.
    if((deliveryDaysUS) && directInvoiceHandlingCharges == 2)
    {
      if(plpc != null)
      {
        if (!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
        {
          showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Product list per customer has no billing day: " + "Product " + wInventory.getProduct().getCode() + ", " + "Size " + wInventory.getSizeDefinition().getCode());
          skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
      }
      else
      {
        if(!customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))
        {
          skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
      }
    }
    
    if(!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
    {
      ArrayList creditLines = pdWearerInventory.loadAllOpenCredits(trans, wInventory.getID());
    
      InvoiceLineProduct lossCreditInvoiceLine = null;
      
      loadProductFromList(trans, wInventory.getProduct());
      updateStrDescription(wInventory.getProduct(), customer.getLanguage());
      
      loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
      updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage());
      
      loadFinishingMethodFromList(trans, wInventory.getFinishingMethod());
      updateStrDescription(wInventory.getFinishingMethod(), customer.getLanguage());
      
      fillPGDescription(trans, customer, wInventory.getProduct().getProductGroup());
      
      // The price factor is forced to 1 before the line is built, so the finishing method does not
      // scale the credit.
      wInventory.getFinishingMethod().setPriceFactor(1);
      
      int billQuantity = 0;
      double amount = 0;
      
      Iterator it = creditLines.iterator();
      WearerInventoryCredit wic;
      
      while(it.hasNext())
      {
        wic = (WearerInventoryCredit)it.next();
        
        // Every open credit on the inventory is summed into one line. For example credits of 2 and
        // 1 give a quantity of 3, billed as -3.
        billQuantity += wic.getQuantity();
        amount += wic.getAmount();
      }
      
      // The summed amount is rounded to 6 places to remove floating error before the amount and
      // unit price are derived from it.
      amount = ABSUtil.round(amount, 6);
      
      long processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), wInventory.getProduct().getID());
      
      // A return of -1 means the customer has no process unit for this product, so the session's
      // current business unit is used.
      if (processBU_ID == -1)
        processBU_ID = session.getCurrentBusinessUnit().getID();
      
      TaxGroup taxGroup = getTaxGroup(trans, customer, 2, wInventory.getProduct().getID());
      
      lossCreditInvoiceLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[9], invoiceHeader, wInventory.getProduct(), 
                                                       wInventory.getSizeDefinition(), wInventory.getFinishingMethod(), 
                                                       plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, 
                                                       plpc != null ? plpc.getBillingMethod() : 9, 
                                                       plpc != null ? plpc.getSoilCountMethod() : 0, 0d, 0d, -billQuantity, billQuantity, wInventory.getCircInventory(), true, taxGroup, null, null, null, 0d, processBU_ID, plpc);
     
      double price = 0d;
      
      // The credit reuses the price of the original loss charge line when it is known. Otherwise
      // it is the absolute average amount per unit, rounded to currency decimals, for example
      // 30.00 / 3 = 10.00. With a zero quantity the price stays 0.
      if(wInventory.getLossChargeInvoiceLine() != null)
        price = wInventory.getLossChargeInvoiceLine().getPrice();
      else
      {
        if(billQuantity != 0d)
          price = ABSUtil.round(Math.abs(amount / billQuantity), customer.getCurrency().getDecimals());
      }
      
      lossCreditInvoiceLine.setPrice(price);
      // The amount is negated so the line credits the customer.
      lossCreditInvoiceLine.setAmount(-amount);
      
      if(plpc != null)
        lossCreditInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
      
      lastLineNumber++;
      
      lossCreditInvoiceLine.setLineNumber(lastLineNumber);
      
      if(wInventory.getWearerEmployment() != null)
        pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInventory.getWearerEmployment());
      
      lossCreditInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
      lossCreditInvoiceLine.setInvoiceLineSubType(16L);
      
      if (invoiceHeader.getInvoiceLines() == null)
        invoiceHeader.setInvoiceLines(new ArrayList());
      
      invoiceHeader.getInvoiceLines().add(lossCreditInvoiceLine);
      
      // The credits are recorded only after their line is added, so skipped inventories leave
      // their credits open for a later run.
      processedCredits.addAll(creditLines);
    }
    
    return lastLineNumber;
  }

}
