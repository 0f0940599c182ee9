package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Builds invoice lines directly from wearer inventories and product list entries; per-column line
 * positions and descriptions are kept per instance so grouped lines of one column share a line
 * number.
 */
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator
{

  /**
   * Indexed by the product's invoice column; read when grouping lines per wearer under garment
   * rent specification 2.
   */
  private int lineNoForColumn[]; // Line position per invoice column
  private String descColumn[]; // Description per invoice column
  
  private ScheduledProcessLogFile logProcessing=null;
  
  private boolean isAUS, chargeReplacedProduct;
  private int changesPerWeekPricing;

  
  
  // Creates the garment rent invoice lines of one product list entry and returns the last used line number
  private int createGarmentRentInvLinesPerPLPC( ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList wearerInventories, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber, ArrayList processedWearerInventories, ArrayList deliveryNotes, boolean isDeliveredQtyPerInventory, ArrayList processedWearerInventoriesForDeliveredQty, ArrayList notInvoicedReplacingWI ) throws ServerArchipelException
  {
  	// Nothing to bill: the line number is returned unchanged so the caller keeps numbering from
  	// where it was.
  	if (wearerInventories==null || wearerInventories.size()==0) return lastLineNumber;
		
    // Specifications 3 and 5 produce no lines here; only 4 (one summed line per entry) and 1 or 2
    // (per wearer inventory) are handled below.
    if (customer.getGarmentRentSpecification()==3 || customer.getGarmentRentSpecification()==5) return lastLineNumber;
      
    showDebugMessage( proxyPL, logProcessing, 5, "GRSPEC="+customer.getGarmentRentSpecification()+" Product="+plpc.getProduct().getID()+", Size="+plpc.getSizeDefinition().getID()+", FinMethod="+plpc.getFinishingMethod().getID());
      
    Date tempStartDate = null, tempEndDate=null;
    boolean hasInvoicedSwingSuit=false;
      
        // Specification 4: all matching wearer inventories are summed into one invoice line for
        // the product list entry, so quantities accumulate across the loop.
        if ( customer.getGarmentRentSpecification()==4 ) {
          int billedQty=0, inventory=0, deliveredQty=0;
          Iterator it=wearerInventories.iterator();
          boolean haveWInvSameTempRentStop=true, hasTempRentStop=false, existWInvWithoutTempRentStop=true;
          // For the WMU company this flag starts false and is set only when some matching
          // inventory has no active rent stop on the invoice date.
          if (forCompanyWMU) existWInvWithoutTempRentStop=false;
          Date prevTempStartDate=null, prevTempEndDate=null;
          while ( it.hasNext() ) {
            WearerInventory wInventory=( WearerInventory )it.next();
            showDebugMessage( proxyPL, logProcessing, 6, "WInventory= Product="+wInventory.getProduct().getID()+", Size="+wInventory.getSizeDefinition().getID()+", FinMethod="+wInventory.getFinishingMethod().getID());

            // An inventory counts when it belongs to this entry and either has circulating stock
            // or is billed regardless of stock; with replaced-product charging on, only
            // inventories whose replacement flag is null or "Y" qualify.
            if ( lineBelongToPLPC( plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod() ) && ( wInventory.getCircInventory()!=0 || ( isAUS && plpc.getBillingMethod()==3 && plpc.getInventoryBillingType()==2 ) || plpc.getBillingMethod()==1 ) && (!chargeReplacedProduct || ( chargeReplacedProduct && (wInventory.getReplStillToBeCharged()==null || wInventory.getReplStillToBeCharged().equals("Y") ) ) ) ) {
              // Reset per inventory so one inventory's rent stop does not suppress billing of the
              // next.
              hasTempRentStop=false;
              
              // Check the temporary delivery stop
              boolean tempDelStopDefined=false;
              if (plpc.getBillingMethod()==3) tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate() );
              
              boolean considerLine=true;
              
				      // Check if the replaced inventory is being charged, If I'm processing the replacement ignore it
              if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
                // When the replaced inventory is still billed and its replacement already has
                // invoicable items in circulation, the replaced one is dropped and its flag is
                // cleared (null) if max inventory or changes per week differ, otherwise set to
                // "N".
                long replWiID=pdWearerInventory.getReplacementWearerInventoryID(trans, wInventory.getID(), false);
                if (replWiID>0) {
                  considerLine=!pdWearerInventory.hasInvoicableItemsInCirculation( trans, replWiID, invoiceHeader.getInvoiceDate() );
                  if (!considerLine) {
                    if ((wInventory.getMaxInventory()>0 && wInventory.getOldMaxInventory()>0 && wInventory.getOldMaxInventory()!=wInventory.getMaxInventory()) || (wInventory.getChangesPerWeek()>0 && wInventory.getOldChangesPerWeek()>0 && wInventory.getChangesPerWeek()!=wInventory.getOldChangesPerWeek()) )
                      wInventory.setReplStillToBeCharged(null);
                    else
                      wInventory.setReplStillToBeCharged("N");
                  }
                }
              }
              
              // For changes-per-week rent of merchandise type 2, an inventory whose circulating
              // stock minus loss-charged quantity is zero or less is skipped, e.g. 3 circulating
              // with 3 loss-charged gives 0 and is not billed.
              if ( plpc.getProduct().getTypeOfMerchandise()==2 && plpc.getBillingMethod()==1 &&  plpc.isChangesPerWeek() && considerLine ) {
                considerLine=(wInventory.getCircInventory()-wInventory.getLossChargedQty())>0;
                if (!considerLine)
                  showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
                else {
                  considerLine=pdWearerInventory.hasInvoicableItemsInCirculation( trans, wInventory.getID(), invoiceHeader.getInvoiceDate() );
                  if (!considerLine)
                    showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                }
              }

              if (forCompanyWMU) {
                tempStartDate=wInventory.getTemporaryRentStopStartDate();
                tempEndDate=wInventory.getTemporaryRentStopEndDate();
                // Any change in rent stop dates between consecutive inventories marks the set as
                // not sharing one rent stop; the combined line may then not carry the rent stop
                // text.
                if (prevTempStartDate!=null && tempStartDate!=null && ABSUtil.compareSQLDates( tempStartDate, prevTempStartDate )!=0 || prevTempEndDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( tempEndDate, prevTempEndDate )!=0) haveWInvSameTempRentStop=false;
                // A rent stop applies only when both dates exist and the invoice date lies within
                // them, inclusive on both ends.
                if (tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate() )<=0 && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate() )>=0 ) hasTempRentStop=true;
                else existWInvWithoutTempRentStop=true;
                
                prevTempStartDate=tempStartDate;
                prevTempEndDate=tempEndDate;
              }
              
              if (considerLine && !hasTempRentStop && !tempDelStopDefined) {
                int deliveredQtyA=0;
                // Delivered quantity comes either from the inventory itself or from delivery scans
                // against the given delivery notes.
                if (isDeliveredQtyPerInventory) deliveredQtyA=wInventory.getDeliveredQtyPerInventory();
                else                            deliveredQtyA=pdDeliveryScan.getRealDeliveredQty( trans, wInventory.getWearerEmployment().getID(),invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(),wInventory.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), false, deliveryNotes   );
                showDebugMessage( proxyPL, logProcessing, 6, "Delqty="+deliveredQtyA);
                if ((plpc.getBillingMethod()==1) && plpc.isChangesPerWeek()) {
                  // With replaced-product charging and the flag "Y", the old changes per week are
                  // billed instead of the current ones.
                  billedQty+=(chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek()); 
                  // Over-use adds the excess deliveries, e.g. 2 changes per week and 5 delivered
                  // bill 2+3=5.
                  if ( plpc.isChargeOverUse() && wInventory.getChangesPerWeek()<deliveredQtyA ) billedQty+=deliveredQtyA-wInventory.getChangesPerWeek();
                } else
                  if (plpc.getInventoryBillingType()==1) billedQty+=wInventory.getCircInventory()-wInventory.getLossChargedQty();
                  else
                  if (plpc.getInventoryBillingType()==2) billedQty+=(chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory());             
                inventory+=wInventory.getCircInventory()-wInventory.getLossChargedQty();
                deliveredQty+=deliveredQtyA;
              }
              // Removing the inventory from the input list keeps later product list entries from
              // billing it again; it is recorded as processed even when it was not billed.
              it.remove();
              processedWearerInventories.add( wInventory );
              // The whole remaining input list is added here, not just the current inventory.
              if ( isDeliveredQtyPerInventory )
                processedWearerInventoriesForDeliveredQty.addAll( wearerInventories );
            }
          }

          // Billing method 3 without inventory billing type 1 or 2 bills the entry's own
          // circulating inventory, overriding the summed quantity.
          if (plpc.getBillingMethod()==3 && plpc.getInventoryBillingType()!=1 && plpc.getInventoryBillingType()!=2) billedQty=plpc.getInventoryInCirc();
                  
          // Check the temporary delivery stop, only for customers following the new US rules
          boolean tempDelStopDefined=false;
          // Under the US delivery-day rules a delivery stop on the whole entry (any distribution
          // point, passed as -1) zeroes the billed quantity while the line is still created.
          if (bm2TemporaryStopRentSetting==1 && deliveryDaysUS) { 
              tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate() );
              if (tempDelStopDefined)
                billedQty=0;
          }

          // -999 marks a price that was not found; rent types other than 1, 2 and 5 keep it.
          double price=-999, discount;
                // Retrieve the price to be charged for this piece of merchandise
                switch( plpc.getRentType(hasUnderUse) ) {
                  case 1: case 5:
                    price=plpc.getCurrentPriceValue(2);
                    break;
                  case 2:
                    GenericRentPrice grp=pdPrices.findChangesPerWeekPrice( trans, 2, 1, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false, setPricePerChange );
                    if (grp!=null) price=grp.getPrice();
                    break;
                }
          discount=plpc.getCurrentDiscountValue(2);

          // The line is dropped when the data check fails, or when every inventory had a rent stop
          // but their dates differed.
          boolean dataOk=checkInvoiceLineData( proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber() ) && (existWInvWithoutTempRentStop || haveWInvSameTempRentStop);
          if (dataOk ) {
            // Uses the dates of the last inventory seen in the loop.
            if (tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( tempStartDate, invoiceHeader.getInvoiceDate() )<=0 && ABSUtil.compareSQLDates( tempEndDate, invoiceHeader.getInvoiceDate() )>=0 ) hasTempRentStop=true;

            InvoiceLineProduct prodInvLine=createProductInvoiceLine( proxyPL, trans, this.invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop ? "RENT STOP SINCE "+ABSUtil.getABSDateFormatted( session.getLocale(), tempStartDate ) : plpc.getCustomDescription()), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty, inventory, deliveryDaysUS ? plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) : (customer.getPaymentMethod()==1), taxGroup, null, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc);
            // Line numbers are assigned only after a line is created, so skipped entries leave no
            // gaps.
            lastLineNumber++;
            prodInvLine.setLineNumber( lastLineNumber );
            invoiceHeader.getInvoiceLines().add( prodInvLine );
            prodInvLine.setInvoiceLineSubType( customer.getGarmentRentSpecification() );
            // A summed line spans many wearers, so it is linked to none.
            prodInvLine.setWearerEmployment( null );
            prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
            if (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop)
              prodInvLine.setExtend( false );
          }

        } else
        if ( customer.getGarmentRentSpecification()==1 || customer.getGarmentRentSpecification()==2 ) {
          Iterator it=wearerInventories.iterator();
          while ( it.hasNext() ) {
            WearerInventory wInventory=( WearerInventory )it.next();

            // Load the field lossChargedQty of the current Wearer Inventory
            wInventory.setLossChargedQty( pdWearerInventory.loadLossChargedQty( trans, wInventory.getID() ) );
            
            // Check if the PLPC's product is the same as the WInventory's product
            if ( lineBelongToPLPC( plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod() ) && ( wInventory.getCircInventory()!=0 || ( isAUS && ( (plpc.getBillingMethod()==3 && plpc.getInventoryBillingType()==2 ) || plpc.getBillingMethod()==1 ) ) ) && (!chargeReplacedProduct || ( chargeReplacedProduct && (wInventory.getReplStillToBeCharged()==null || wInventory.getReplStillToBeCharged().equals("Y") ) ) ) ) {
              showDebugMessage( proxyPL, logProcessing, 6, "WInventory="+wInventory.getID()+" Product="+wInventory.getProduct().getID()+", Size="+wInventory.getSizeDefinition().getID()+", FinMethod="+wInventory.getFinishingMethod().getID()+", winv.circ="+wInventory.getCircInventory()+", winv.loss="+wInventory.getLossChargedQty()+", winv.changes="+wInventory.getChangesPerWeek());
              boolean considerLine=true, hasTempRentStop=false;
              // Inventories listed as not-invoiced replacements are skipped and stay in the input
              // list, since the continue bypasses the removal at the end.
              if (notInvoicedReplacingWI.size()>0 && notInvoicedReplacingWI.contains(wInventory.getID())) {
            	        showDebugMessage( proxyPL, logProcessing, 6, "Not invoiced processed WI"+wInventory.getID());
              	      continue;
              }
              
				      // Check if the replaced inventory is being charged, If I'm processing the replacement ignore it
              if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
                long replWiID=pdWearerInventory.getReplacementWearerInventoryID(trans, wInventory.getID(), false);
                if (replWiID>0) {
    				      // The replaced inventory is billed only while its replacement is itself
    				      // not invoiced; if dropped, a changed max inventory or changes per week
    				      // still bills it with the flag cleared, and the new flag is marked to be
    				      // stored.
    				      considerLine=(notInvoicedReplacingWI.contains(replWiID));
                  if (!considerLine) {
                    if ((plpc.getBillingMethod()==3 && wInventory.getMaxInventory()>0 && wInventory.getOldMaxInventory()>0 && wInventory.getOldMaxInventory()!=wInventory.getMaxInventory()) || (plpc.getBillingMethod()==1 && wInventory.getChangesPerWeek()>0 && wInventory.getOldChangesPerWeek()>0 && wInventory.getChangesPerWeek()!=wInventory.getOldChangesPerWeek()) ) {
                      wInventory.setReplStillToBeCharged(null);
                      considerLine=true;
                    } else
                      wInventory.setReplStillToBeCharged("N");
                    wInventory.setStore_replStillToBeCharged(true);
                  }
                }
              } else
              if (!chargeReplacedProduct) {
              long replWiID=pdWearerInventory.getReplacementWearerInventoryID(trans, wInventory.getID(), true);
              showDebugMessage( proxyPL, logProcessing, 6, "    Found workorder for replacement "+replWiID+")");
              // Without replaced-product charging, a replaced inventory with negative net stock is
              // skipped and also left in the input list.
              if (replWiID>0 && (wInventory.getCircInventory()-wInventory.getLossChargedQty())<0) {
                    showDebugMessage( proxyPL, logProcessing, 6, "Not invoiced replaced"+wInventory.getID());
                    continue;
              }

              considerLine=pdWearerInventory.hasInvoicableItemsInCirculation( trans, wInventory.getID(), invoiceHeader.getInvoiceDate() );
              if (!considerLine)
                showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because there is no unique or non unique item in circulation issued based on it");
              }

              if ( plpc.getProduct().getTypeOfMerchandise()==2 && plpc.getBillingMethod()==1 &&  plpc.isChangesPerWeek() && considerLine && chargeReplacedProduct) {
                // Unlike specification 4, a net stock of exactly zero is still considered here.
                considerLine=(wInventory.getCircInventory()-wInventory.getLossChargedQty())>=0;
                if (!considerLine)
                  showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
                else {
                  considerLine=pdWearerInventory.hasInvoicableItemsInCirculation( trans, wInventory.getID(), invoiceHeader.getInvoiceDate() );
                  if (!considerLine)
                    showDebugMessage( proxyPL, logProcessing, 6, "    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                }
              }

              if (forCompanyWMU) {
                tempStartDate=wInventory.getTemporaryRentStopStartDate();
                tempEndDate=wInventory.getTemporaryRentStopEndDate();
                if (tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate() )<=0 && ABSUtil.compareSQLDates( wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate() )>=0 ) hasTempRentStop=true;
              }

              // Check the temporary delivery stop
              boolean tempDelStopDefined=false;
              if (plpc.getBillingMethod()==3) tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate() );
              if (considerLine && !tempDelStopDefined) {
                int billedQty=0;
                int deliveredQty=0;
                if (isDeliveredQtyPerInventory)
                	deliveredQty=wInventory.getDeliveredQtyPerInventory();
                else
                	deliveredQty=pdDeliveryScan.getRealDeliveredQty( trans, wInventory.getWearerEmployment().getID(),invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(),wInventory.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), false, deliveryNotes   );
                showDebugMessage( proxyPL, logProcessing, 6, "Delqty="+deliveredQty);
                if ((plpc.getBillingMethod()==1) && plpc.isChangesPerWeek()) {
                  // A "Y" inventory bills old changes per week when replaced products are charged,
                  // otherwise nothing; a swing suit adds one change.
                  billedQty=("Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldChangesPerWeek() : 0) : wInventory.getChangesPerWeek()); 
                  if (wInventory.getSwingSuitStatus()==1) {
                    billedQty++;
                    hasInvoicedSwingSuit=true;
                  }
                  // Over-use raises the billed quantity to the delivered quantity, e.g. 3 billed
                  // and 5 delivered bill 5.
                  if ( plpc.isChargeOverUse() && billedQty<deliveredQty ) billedQty=deliveredQty;
                } else {
                  if (plpc.getInventoryBillingType()==1) billedQty=wInventory.getCircInventory()-wInventory.getLossChargedQty();
                  else
                  if (plpc.getInventoryBillingType()==2) billedQty=("Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldMaxInventory() : 0) : wInventory.getMaxInventory());	            
                  // For non changes-per-week billing, the swing suit adds one only under billing
                  // method 1.
                  if (wInventory.getSwingSuitStatus()==1 && plpc.getBillingMethod()==1) {
                    billedQty++;
                    hasInvoicedSwingSuit=true;
                  }                  
                }
                        
                // Check the temporary delivery stop, only for customers following the new US rules
                tempDelStopDefined=false;
                if (bm2TemporaryStopRentSetting==1 && deliveryDaysUS) {
                    tempDelStopDefined=pdTemporaryDeliveryStop.hasTempDelStopForRent( trans, customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate() );
                    if (tempDelStopDefined)
                      billedQty=0;
                }

                // The inventory's own actual price wins; the list or changes-per-week price is
                // looked up only without it.
                double price=(wInventory.getActualPrice()!=null ? wInventory.getActualPrice().getPrice() : -999);
                if (price==-999) {  // The price is only looked up when the wearer inventory has no actual price
                  switch( plpc.getRentType(hasUnderUse) ) {
                    case 1: case 5:
                      price=plpc.getCurrentPriceValue(2);
                      break;
                    case 2:
                      GenericRentPrice grp=pdPrices.findChangesPerWeekPrice( trans, 2, chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek(), customer.getID(), plpc.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), changesPerWeekPricing==0, true );
                      if (grp!=null) price=grp.getPrice();
                      break;
                  }
                }

                double discount;
                discount=plpc.getCurrentDiscountValue(2);

                boolean dataOk=true;
                // Only specification 1 validates the line data; specification 2 lines are accepted
                // unless the rent stop overlap check below rejects them.
                if (customer.getGarmentRentSpecification()==1)
                  dataOk=checkInvoiceLineData( proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber() );
                    
                // Check if there is another line for the same wearer but overlaping the temp rent stop dates
                if (forCompanyWMU && customer.getGarmentRentSpecification()==2 && hasTempRentStop && pdWearerInventory.existsOtherWearerInvEmployment( trans, wInventory.getWearerEmployment().getID(), invoiceHeader.getInvoiceDate(), tempStartDate, tempEndDate ))
                  dataOk=false;
                
                if (dataOk) {
                  loadSizeDefinitionFromList( trans, wInventory.getSizeDefinition() );
                  updateStrDescription( wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage() );
                  
                  if ( isDeliveredQtyPerInventory )
                    processedWearerInventoriesForDeliveredQty.add( wInventory );
                  
                  // The inventory quantity shown is net circulating stock, except for database
                  // code "PCO" with billing method 1, where max inventory (old max when billing a
                  // replaced "Y" product) is used.
                  InvoiceLineProduct prodInvLine=createProductInvoiceLine( proxyPL, trans, this.invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), wInventory.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), (forCompanyWMU && hasTempRentStop ? "RENT STOP SINCE "+ABSUtil.getABSDateFormatted( session.getLocale(), tempStartDate ) : plpc.getCustomDescription()), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty, (plpc.getBillingMethod()==1 && "PCO".equals(AppServer.getInstance().getDatabaseCode()) ? (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory()) : wInventory.getCircInventory()-wInventory.getLossChargedQty()), deliveryDaysUS ? plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) : (customer.getPaymentMethod()==1), taxGroup, null, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, hasInvoicedSwingSuit);

                  if (forCompanyWMU && hasTempRentStop)
                    prodInvLine.setExtend( false );
                  
                  if ( customer.getGarmentRentSpecification() == 1 ) {  // One line per wearer inventory
                    lastLineNumber++;
                    prodInvLine.setLineNumber( lastLineNumber );
                    invoiceHeader.getInvoiceLines().add( prodInvLine );
                  }
                  else {
                    // Looks for an existing line of the same wearer in this invoice column; -1
                    // means none.
                    int matchLine=findMatchingLineNumber( wInventory.getWearerEmployment(), invoiceHeader.getInvoiceLines(), lineNoForColumn[plpc.getProduct().getInvoiceColumn()], plpc.getProduct().getID() );
                    if ( matchLine!=-1 ) {
                      InvoiceLineProduct prodInvLineParent=( InvoiceLineProduct )invoiceHeader.getInvoiceLines().get( matchLine );
                      prodInvLine.setLineNumber( prodInvLineParent.getLineNumber() );
                      // Same code: the new line is folded into the parent, whose size is cleared
                      // because the quantities now span sizes, and the new line is not added
                      // itself.
                      if (prodInvLine.getCode().equals(prodInvLineParent.getCode())) {
                        prodInvLineParent.setSizeDefinition( null );
                        prodInvLineParent.setBilledQty( prodInvLineParent.getBilledQty()+prodInvLine.getBilledQty() );
                        prodInvLineParent.setAmount( prodInvLineParent.getAmount()+prodInvLine.getAmount() );
                        prodInvLineParent.setDeliveredQty( prodInvLineParent.getDeliveredQty()+prodInvLine.getDeliveredQty() );
                        prodInvLineParent.setInventoryQty( prodInvLineParent.getInventoryQty()+prodInvLine.getInventoryQty() );
                        if (prodInvLineParent.getPrice()==0)
                          prodInvLineParent.setPrice( prodInvLine.getPrice() );  // The price is only taken over while the parent line has none
                      } else
                        invoiceHeader.getInvoiceLines().add( matchLine, prodInvLine );
                    } else {
                      lastLineNumber++;
                      prodInvLine.setLineNumber( lastLineNumber );
                      invoiceHeader.getInvoiceLines().add( prodInvLine );
                    }
                    // Overwrites the product's short description with the column description,
                    // which also affects the shared product object.
                    prodInvLine.getProduct().setShortDescription( this.descColumn[plpc.getProduct().getInvoiceColumn()] );     // Reload the correct description for the column
                  }
                  prodInvLine.setInvoiceLineSubType( customer.getGarmentRentSpecification() );
                  // Extra wearer data is loaded only when an employment exists.
                  if ( null != wInventory.getWearerEmployment() )
                    pdWearerEmploymentLink.loadRelatedInfoForInvoice( trans, wInventory.getWearerEmployment() );
                  prodInvLine.setWearerEmployment( wInventory.getWearerEmployment() );
                  if (hasContractPO) {
                    prodInvLine.setContractPOLine( wInventory.getContractPurchaseOrderLine() );
                    prodInvLine.setContractPO( wInventory.getContractPurchaseOrder() );
                  }

                  prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
                }
              }
              it.remove();
              processedWearerInventories.add( wInventory );
            }
          }
        }  
        return lastLineNumber;
  }  
}
