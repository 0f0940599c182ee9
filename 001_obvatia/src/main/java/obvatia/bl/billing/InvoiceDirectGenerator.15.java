package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator 
{

  // log file of the invoicing process
  private ScheduledProcessLogFile logProcessing = null;

  /**
   * Setting of the DIRECTINVHANDLINGCHARGES parameter
   */
  private int directInvoiceHandlingCharges;

  /**
   * Set when residual value lines are skipped because there is no billing day on the invoice date
   */
  private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;

  /**
   * Create a residual value line for a product/size of a wearer employment
   */
  protected void createRemainValueProductInvoiceLine(Transaction trans, ProxyCallbackProgressListener proxyPL,
    ScheduledProcessLogFile logProcessing,
    InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDef, WearerEmployment wEmp, double billQtyWE,
    double amountWE, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
    int lastLineNumber, long processBU_ID) throws ServerArchipelException
  {
    // Stays null if the lookup below fails or finds nothing; the line is then built without custom
    // code, description or billing method.
    ProductListPerCustomer plpc = null;
    
    // Any exception while loading product, size, descriptions, plpc or business unit is swallowed,
    // so processing goes on with whatever was loaded before the failure, and processBU_ID may
    // still be -1.
    try
    {
      loadProductFromList(trans, product);
      loadSizeDefinitionFromList(trans, sizeDef);
      updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
      updateStrDescription(sizeDef, invoiceHeader.getCustomer().getLanguage());
      fillPGDescription(trans, invoiceHeader.getCustomer(), product.getProductGroup());
      
      // get data from plpc for remain value line
      plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), 
          invoiceHeader.getCustomer().getID(), product.getID(), 
          sizeDef.getID(), -1L);

      // Initialize business unit
      if(processBU_ID == -1)
      {
        // -1 means the caller gave no business unit, so the product's process business unit for
        // this customer is used.
        processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(),
            product.getID());
      }
    }
    catch (Exception e)
    {
    }

    // skip residual value lines if there is no billing day on the invoice date
    skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false; 
    // The billing-day check applies only with US delivery days and DIRECTINVHANDLINGCHARGES set to
    // 2; in every other setup a residual value line is always created.
    if (deliveryDaysUS && directInvoiceHandlingCharges == 2)
    {
      // A product-specific billing day takes precedence; the customer's linen billing days are
      // checked only when no product list entry exists.
      if (plpc != null)
      {
        // if plpc found, product list method has to have a billing day on Invoice date
        if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
        {
          showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber()
              + ": " + "Product list per customer has no billing day: " + "Product " + product.getCode()
              + ", Size " + sizeDef.getCode());
          skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
      }
      else
      {
        // if plpc could not be found, customer has to have a linen billing day on Invoice date 
        if(!invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
        {
          showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber()
              + ": " + " has no linen billing day: " );
          skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
        
      }
    }
    
    // The flag is reset at the start of each call, so the outcome for one product/size never
    // carries over to the next.
    if(!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
    {
      // wEmp's fields are needed to create the remark used in the remain value line
      pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
      
      showDebugMessage(proxyPL, logProcessing, 3, "Create line for product " + product.getCode() + ", size "
               + sizeDef.getCode() + ", wearer " + wEmp.getWearer().getWearerNumber()
               + ", billQty=" + billQtyWE + ", amount=" + amountWE);
  
      //Get the tax group
      TaxGroup taxGroup = getTaxGroup(trans, invoiceHeader.getCustomer(), 
                                      2,
                                      product.getID());
      // Create an invoice line
      InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[10],
                                                       invoiceHeader, product, sizeDef, null,
                                                       plpc != null ? plpc.getCustomCode() : null,
                                                       plpc != null ? plpc.getCustomDescription() : null,
                                                       plpc != null ? plpc.getBillingMethod() : 0,
                                                       plpc != null ? plpc.getSoilCountMethod() : 0,
                                                       price, 0, 
                                                       (int)billQtyWE, (int)billQtyWE, 
                                                       0, true, taxGroup, null, specialCharges, 
                                                       custSpecChargeAmounts, price, processBU_ID, plpc);  
  
      // set the parent lineType 
      invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
      // The residual value goes into the amount and is not recomputed from price times quantity.
      invLine.setWearerEmployment(wEmp);
      // residual value stored as amount
      invLine.setAmount(amountWE);
      invLine.setPrice(price);
      // The line number is incremented before use, so a line created after line 4 gets number 5.
      lastLineNumber++;
      invLine.setLineNumber(lastLineNumber);
      //Add the line to the invoice
      invoiceHeader.getInvoiceLines().add(invLine);
      //add to the hashtable all special charges for this customer
      addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
    }
  }

  /**
   * Create the SQ lease invoice lines and return the next line number
   */                                
  private int createSQLeaseLines(ProxyCallbackProgressListener proxyPL, Transaction trans,
                                 Customer customer, 
                                 InvoiceHeader invoiceHeader, ArrayList sqLeaseLines,
                                 ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber)
                                 throws ServerArchipelException
  {
                                         
    // Replacement price lists (type 3) are loaded once for the whole customer and reused for every
    // lease line.
    ArrayList replacementPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 3, invoiceHeader.getInvoiceDate(), true);

    showDebugMessage(proxyPL, logProcessing, 2, "Create sq lease lines");
  
    // With no lease lines the given line number is returned unchanged.
    if ((sqLeaseLines == null) || (sqLeaseLines.size() == 0))
    {
      return lastLineNumber;
    }
         
    Product product = null;
    SizeDefinition sizeDef = null;
    String remark = "";
    TaxGroup taxGroup = null;
    double price = 0.0;
    int billQty = 0;
    WearerEmployment wEmp = null;
  
    // Lines are removed through the iterator when no usable product list entry exists, so
    // afterwards the caller's list holds only leases that were invoiced or had zero quantity.
    Iterator it = sqLeaseLines.iterator();
  
    while(it.hasNext())
    {
      SQLease sqLease = (SQLease)it.next();
      
      showDebugMessage(proxyPL, logProcessing, 3, "Price="+sqLease.getPrice()+", QTY="+sqLease.getQuantity());
      
      // use the price and quantity of the lease line
      billQty = (int)sqLease.getQuantity();
      // The fractional part of the lease quantity is dropped, so 0.5 counts as 0 and is skipped
      // below.
      price = sqLease.getPrice();
      // skip quantity = 0
      if (billQty == 0)
      {
        continue;
      }
         
      wEmp = sqLease.getWearerEmployment();

      // reload only when the product changes
      if ((product == null) || (product.getID() != sqLease.getProduct().getID()))
      {
        product = sqLease.getProduct();
        //retrieve from the server, the defined product
        loadProductFromList(trans, product);
        updateStrDescription(product, customer.getLanguage());

        // fill product group description
        fillPGDescription(trans, customer, product.getProductGroup());
        
        //get tax group
        taxGroup = getTaxGroup(trans, customer, 2, product.getID());
      }
      // Product and size are reloaded only when they differ from the previous lease line, so
      // sorting leases by product and size saves reloads; the tax group follows the product.
      if ((sizeDef == null) || (sizeDef.getID() != sqLease.getSizeDefinition().getID()))
      {
        sizeDef = sqLease.getSizeDefinition();
        loadSizeDefinitionFromList(trans, sizeDef);
        updateStrDescription(sizeDef, customer.getLanguage());
      }
      
      GenericPrice currentPrice = null;
      double replacementPrice = 0;
      
      // retrieve product list per customer with lease billing method (5)
      ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), 
          invoiceHeader.getCustomer().getID(), 
          product.getID(),
          sizeDef.getID(), -1L, 5);

      
      if(plpc == null)
      {
        // The message uses the customer object itself, not its number.
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Product list per customer not found for : " + "Product " + product.getCode()
            + ", Size " + sizeDef.getCode() + ", billing method LEASE");

        // do not create invoice line if no product list method is found for lease
        it.remove();
        continue;
      }
      else if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
      {
        // if day not linked with product list per customer, skip product 
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Product list per customer has no billing day: " + "Product " + product.getCode()
            + ", Size " + sizeDef.getCode() + ", billing method LEASE");

        // do not create invoice line if the product list method has no billing day
        it.remove();
        continue;
      }
      // fill plpc custom code if not specified
      if(plpc.getCustomCode() == null || plpc.getCustomCode().trim().equals(""))
      {
        plpc.setCustomCode(product.getCode());
      }
      if((plpc.getCustomDescription() == null || plpc.getCustomDescription().trim().equals(""))
          && product.getStrDescription() != null)
      {
        plpc.setCustomDescription(product.getStrDescription());
      }
      
      currentPrice = pdPrices.findPrice(trans, 3, replacementPriceLists, plpc, invoiceHeader.getInvoiceDate());

      // In US delivery-day mode this is always true, because leases without a billing day on the
      // invoice date were removed above; otherwise it depends on payment method 1.
      boolean extend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                                      : invoiceHeader.getCustomer().getPaymentMethod() == 1;
      
      // With no replacement price found, the line is still created with a replacement price of 0.
      if(currentPrice == null)
      {
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Replacement price not found for : " + "Product " + product.getCode()
            + ", Size " + sizeDef.getCode());
      }
      else
      {
        replacementPrice = currentPrice.getPrice();
      }
      
      // Initialize business unit
      plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(),
                      product.getID()));
      
      //create an invoice line for this quantity, price and sizeDef
      InvoiceLineProduct invLine = this.createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[22],
          invoiceHeader, product, sizeDef, null,  plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0,
          price, 0, billQty, billQty, 0, extend,
          taxGroup, 
          (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, replacementPrice, false, plpc.getProcessBU_ID());
      
      addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);

      // Unlike the residual and insurance lines, this line takes the current number and the
      // counter is incremented afterwards; the returned value is the next free number.
      invLine.setLineNumber(lastLineNumber);
      if(wEmp != null)
      {
        // wEmp's fields are needed to fill the remark printed on the invoice
        pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
      }
      
      invLine.setWearerEmployment(wEmp);
      // subtype: 1 with wearer, 0 without
      invLine.setInvoiceLineSubType(wEmp != null ? 1L : 0L);
      lastLineNumber++;
      invoiceHeader.getInvoiceLines().add(invLine);
    }// while  

    return lastLineNumber;
  }

  /**
   * Create one sq stock charge invoice line per process business unit
   */
  private int createSQStockChargeLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
      Customer customer, 
      InvoiceHeader invoiceHeader, Hashtable sqStockChargeQuantityPerBU,
      ArrayList specialCharges, Hashtable custSpecChargeAmounts,
                                      int lastLineNumber)
  throws ServerArchipelException
  {
    InvoiceLine invLine = null;
    TaxGroup taxGroup = null;
    IPOPrice poPrice = null;
    double billQty = 0;
    long processBU_ID = 0;
    double amount = 0;
    Iterator it = sqStockChargeQuantityPerBU.keySet().iterator();
    // get tax group
    Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, customer.getCountry().getID());
    // The key combines invoice line type 23 with subtype 0; only if no subtype-specific tax group
    // exists is the general one for type 23 used.
    if(taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0)
    {//retrieve invline subtype specific tax group        
      String key = "23*0";
      taxGroup = (TaxGroup)taxGroupPerInvoiceLineSubtype.get(key);
    }
    if(taxGroup == null)
    {
      taxGroup = getTaxGroup(trans, customer, 4, 23L);
    }
    double price = 0;
    // The stock charge price is looked up once per customer and invoice date and applies to every
    // business unit.
    poPrice = pdCustomerStockChargePrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
    // If no price is found, price stays 0 and each business unit still gets a line with amount 0.
    price=0;
    while (it.hasNext()) 
    {
      // Keys are Long business unit IDs and values the Double quantities; a missing or differently
      // typed entry would throw here.
      processBU_ID = ((Long)it.next()).longValue();
      billQty = ((Double)sqStockChargeQuantityPerBU.get(new Long(processBU_ID))).doubleValue();
        
      showDebugMessage(proxyPL, logProcessing, 2, "Create sq stock charge line, quantity = "+billQty);

      if(poPrice == null)
      {
        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": "
            + "Customer stock charge price not found. ");
      }
      else
      {
        price = poPrice.getPrice();
        showDebugMessage(proxyPL, logProcessing, 3, "Price="+price+", QTY=" + billQty);
      }
      // Rounded to the currency's invoice decimals, e.g. price 1.25 times quantity 3 with 2
      // decimals gives 3.75.
      amount = ABSUtil.round(price * billQty,invoiceHeader.getCurrency().getInvoiceAmountDecimals());

      invLine = createVariousInvoiceLine(trans, invoiceLineTypes[23],
          invoiceHeader, "",
          getInvLineDescription(invoiceLineTypes[23], invoiceHeader.getCustomer().getLanguage()),
          amount, 0, true, taxGroup, 
          null,
          null, price,
          null, null, processBU_ID); 
        
      invLine.setBilledQty(billQty);
      // the user may change the price of this line
      invLine.setAdjustmentPermitted(true);
      // Numbered like the lease lines: current number first, then incremented.
      invLine.setLineNumber(lastLineNumber);
      lastLineNumber++;
        
      //Add the line to the invoice
      invoiceHeader.getInvoiceLines().add(invLine);
    }
       
    return lastLineNumber;
  }

  /**
   * Create an insurance line from the insurance price per customer
   */
  protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans,
                                                     int invInCirc, Customer customer,
                                                     InvoiceHeader invoiceHeader, ArrayList specialCharges,
                                                     Hashtable custSpecChargeAmounts, int lastLineNumber)
                                                     throws ServerArchipelException
  {
    // Without a product list entry the customer-level insurance price is used.
    return createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer,
                                                invoiceHeader, specialCharges,
                                                custSpecChargeAmounts, lastLineNumber, null);
                                                 
  }                                                 

  /**
   * Create an insurance line, optionally for a product list per customer
   */
  protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans,
      int invInCirc, Customer customer,
      InvoiceHeader invoiceHeader, ArrayList specialCharges,
      Hashtable custSpecChargeAmounts, int lastLineNumber, ProductListPerCustomer plpc)
  throws ServerArchipelException
  {
    // Delegates with no wearer, so no wearer info is attached to the line.
    return createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer,
        invoiceHeader, specialCharges,
        custSpecChargeAmounts, lastLineNumber, plpc, null);
  }                                                 

  /**
   * Create an insurance line, optionally for a product list per customer and a wearer
   */
  protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, Transaction trans,
      int invInCirc, Customer customer,
      InvoiceHeader invoiceHeader, ArrayList specialCharges,
      Hashtable custSpecChargeAmounts, int lastLineNumber, ProductListPerCustomer plpc, WearerEmployment wEmp)
  throws ServerArchipelException
  {
    Double price = null;
    if(plpc != null)
    {
      GenericPrice gwp = pdPrices.findInsurancePrice(trans, customer.getID(),
          plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
          invoiceHeader.getInvoiceDate(), hasImageCare);
      // -999 marks a missing insurance price and is passed on to the line data check instead of
      // null.
      price = gwp == null ? new Double(-999) : new Double(gwp.getPrice());
    }
    else
    {
      IPOPrice priceI = pdCustomerInsurancePrice.getActualPrice(trans, customer.getID(), invoiceHeader.getInvoiceDate());
      price = priceI == null ? new Double(-999) : new Double(priceI.getPrice());
    }

    // get the line subtype and the description in the customer's language
    ArrayList infoForInsuranceLine = getInfoForInsurance(trans, invoiceHeader.getCustomer().getLanguage(), 
        invoiceHeader.getCustomer().getGarmentInsurance(),
        plpc != null ? plpc.getImageCare() : 0);
    int invLineSubType = ((Integer)infoForInsuranceLine.get(0)).intValue();
    String description = (String)infoForInsuranceLine.get(1);
    
    // Subtype 0 means the customer's garment insurance could not be resolved, so a fixed
    // description replaces the looked-up one.
    if(invLineSubType == 0)
    {
      description = "Insurance unknown !!!";
    }
    
    InvoiceLineProduct invLineProduct = null;
    if(plpc == null)
    {
      // The customer-level line is booked on the customer's default business unit, not a process
      // business unit.
      if (checkInvoiceLineData(proxyPL, null, null, null, price.doubleValue(), invInCirc, "Insurance", customer.getNumber()))
      {
        invLineProduct = createEmptyPInvoiceLine(proxyPL, trans, invoiceLineTypes[11],
            null, description,
            invoiceHeader, invInCirc, price, 0, 
            true, null, specialCharges, custSpecChargeAmounts, 
            invoiceHeader.getCustomer().getDefaultBU().getID());
      }
    }
    else
    {
      // check temp rental stop (quantity then equal 0)
      boolean tempDelStopDefined = false;
      // A temporary rental stop is checked only for image care or easy care products with BM2 stop
      // setting 1 in US delivery-day mode.
      if((hasImageCare || hasEasyCare) && 
          plpc.getImageCare() != 0 && bm2TemporaryStopRentSetting == 1 && deliveryDaysUS)
      {
        tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(trans, customer.getID(), 
          plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
        if(tempDelStopDefined)
        {
          // With an active stop the insured quantity becomes 0 while the line is still checked and
          // created.
          invInCirc = 0;
        }
      }
      
      if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
          price.doubleValue(), invInCirc, "Insurance", customer.getNumber()))
      {
        //Get the tax group
        TaxGroup taxGroup = getTaxGroup(trans, customer, 2,
            plpc.getProduct().getID());
        
        // The product code is always used as custom code here, ignoring any custom code on the
        // plpc.
        invLineProduct = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[11],
            invoiceHeader, plpc.getProduct(), 
            plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
            plpc.getProduct().getCode(), // custom code is the product code
            description, 
            plpc.getBillingMethod(), 0, price.doubleValue(), 0,
            0, invInCirc, invInCirc, true, taxGroup, null, specialCharges, 
            custSpecChargeAmounts, 0, plpc.getProcessBU_ID(), plpc);
        
        if(wEmp != null)
        {
          // load the wearer info used for the remark on the invoice
          pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
          invLineProduct.setWearerEmployment(wEmp);
        }
        
      }
    }
    
    if(invLineProduct != null)
    {
      // The number is incremented before use, so the returned value is the number of the line just
      // added; when no line is created it is returned unchanged.
      lastLineNumber++;
      invLineProduct.setLineNumber(lastLineNumber);
      invoiceHeader.getInvoiceLines().add(invLineProduct);
  
      // store the insurance subtype
      invLineProduct.setInvoiceLineSubType(invLineSubType);
    }
    
    return lastLineNumber;
  }
}
