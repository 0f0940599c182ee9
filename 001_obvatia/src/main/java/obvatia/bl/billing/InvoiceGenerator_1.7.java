package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
	protected long crtTemporarDummyID = 1;	
	protected ClientDeliveryNote latestClientDeliveryNote;
        protected boolean customerIsCappedClientInvoice;
        protected Hashtable allInventoryCategory;
        
        
        /**
         * Pentru client: factureaza produsele activate din PLC
         */
	protected void createRESIDENTIAL_WASH_Client_InvoiceLine(ProxyCallbackProgressListener proxyPL, 
																ScheduledProcessLogFile logProcessing,
																Transaction trans,
																InvoiceHeader invoiceHeader,
																ProductListPerCustomer plpc,
																ArrayList cdnLines,
																ArrayList processedCDNLines,
																long clientCategoryID,
																boolean dummyPLPC) throws ServerArchipelException
	{
		if (cdnLines==null || cdnLines.size()==0)
			return;

		//un client poate fi in mai multe PLC si poate avea linii de CDN produse aflate in mai multe PLC
		//tratez fiecare client de tip RESIDENTIAL_WASH pe sine
		double quantity = 0;
                HashMap cprocessedHash = new HashMap();
                ArrayList allProcessedCDN = new ArrayList();
                
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
                ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();                
                Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
                Hashtable costCenterReportLinesPerBudget = new Hashtable();
                InventoryCategory ic = null;
                boolean useBudget = false;
                //se verifica daca in perioada facturarii
                
                
                 //se verifica daca inventarul contine controlul pe buget
                if (hasTextileControlling && plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef()!=null)
                {
                   CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
                   
                   // The budget is applied only when its period contains the invoice end date:
                   // start on or before it and end on or after it.
                   if(ABSUtil.compareSQLDates(budget.getStartDate(),invoiceHeader.getEndDate())<=0 && ABSUtil.compareSQLDates(budget.getEndDate(),invoiceHeader.getEndDate())>=0 )
                     {
                             useBudget = true;
			       
			}                                      
                    }                 
		
		long processBU_ID = -1;
		InvoiceLine invLine = null;
			
		double price = -999;
		double discount = 0;
		
		Iterator it = cdnLines.iterator();
		while(it.hasNext()) //initial iteram toate liniile pentru clientul curent
		{
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
                        
                        // The budget code keys every per-budget table below; the empty string
                        // stands for "no budget", so one invoice line is built for each distinct
                        // code.
                        String budgetCode = "";
			// A line is taken when it matches this PLPC's product, size and finishing method, and
			// the PLPC is active on the delivery date; for a dummy PLPC the active check is
			// skipped.
			if (lineBelongToPLPC(plpc,cdnl.getProduct(),cdnl.getSizeDefinition(),cdnl.getFinishingMethod()) && 
                                (plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()) || dummyPLPC)) //daca linia CDN este produs din ProductList
			{
				// The first nonzero process BU ID seen is kept for the whole invoice line, even if
				// later lines come from other business units.
				if (processBU_ID==-1 || processBU_ID==0)
                     processBU_ID = cdnl.getClientDeliveryNote().getProcessBU().getID();

				if (hasWeekStatistics)
				{
					//pentru clientii care nu returneaza 0 la speciale cantitatea se factureaza pe luna respectiva, dar in centru de cost se trece saptamana din CDN
                                       DistributionPoint dp = pdClient.getDipAndCC(trans,cdnl.getClientDeliveryNote().getClient().getID());
                                       if(hasTextileControlling == true && useBudget == true)
                                        {                            
                                          if(cdnl.isNoDepartmentBudget() == true)
                                          {
                                              budgetCode = "";
                                          }
                                          else
                                          {
                                            budgetCode = plpc.getCustomerBudegetDef().getCode();  
                                          }
                                         // Distribution points listed in the PLPC's no-budget list
                                         // lose the budget code, so their quantities are grouped
                                         // under the empty key with the unbudgeted lines.
                                         if(budgetCode.equals("") == false)
                                         {
                                           ArrayList<PLPCDistribPointNoBudget> list =  plpc.getAllPLPCDistribPointNoBudget();
                                           if(list != null)
                                           {
                                            for(PLPCDistribPointNoBudget plpcDistribPointNoBudget:list)
                                            {
                                                if(dp.equals(plpcDistribPointNoBudget.getDistributionPoint()))
                                                {
                                                 budgetCode = "";
                                                 break;
                                                }
                                            }
                                           }
                                         }

                                        }

					// Year of the week, not the calendar year, so that a week spanning New Year
					// gets a consistent year/week pair.
					int year = ABSUtil.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
					int week = ABSUtil.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());
										
					CostCenter cc = dp.getCostCenter();
					
					showDebugMessage(proxyPL, 
									 logProcessing, 
									 3,
									 "ClientDeliveryNoteLineID="+cdnl.getID()+
								     ", countedAndScannedOut="+(cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut())+
								     ", countedAndScannedIn="+(cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn())+
								     ", CostCenterID="+cc.getID());
									
					
					// clientInvoicedBasedOn 0 bills counted plus scanned out quantities, keyed by
					// the week of the delivery date; any other value bills counted plus scanned in
					// quantities, keyed by the batch year and week.
					if(clientInvoicedBasedOn==0) //facturare pe baza iesirilor
					{
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,cc,year,week,cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut(),budgetCode);
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,cc,cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut(),false,budgetCode);
					}
					else //facturare pe baza intrarilor
					{
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,cc,cdnl.getClientDeliveryNote().getBatch().getYear(),cdnl.getClientDeliveryNote().getBatch().getWeek(),cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn(),budgetCode);
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,cc,cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn(),false,budgetCode);
					}
                    
                    insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, cdnl.getClientDeliveryNote().getProcessBU(), cdnl.getClientDeliveryNote().getDeliveryDate(), (clientInvoicedBasedOn==0?cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut():cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn()));                                         
				}
				else
				{
					quantity += (clientInvoicedBasedOn==0?(cdnl.getQtyCountedOut()+cdnl.getQtyScannedOut()):(cdnl.getQtyCountedIn()+cdnl.getQtyScannedIn()));
				}
			
				// Keeps the latest delivery note across all calls, since the field lives on the
				// generator instance and is not reset here.
				if (latestClientDeliveryNote==null || ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(),cdnl.getClientDeliveryNote().getDeliveryDate())<0)
					latestClientDeliveryNote = cdnl.getClientDeliveryNote();

				//se scoate linia de CDN pentru a nu fi procesata de alte PLC-uri					
				it.remove();
				
				//se retine linia de CDN pentru a fi asociata ulterior cu factura generata
				allProcessedCDN.add(cdnl);
                                // Processed lines are grouped by budget code so each budget's
                                // invoice line is linked only to the delivery-note lines that fed
                                // it.
                                ArrayList cprocessed = (ArrayList)cprocessedHash.get(budgetCode);
                                
                                if(cprocessed != null)
                                {
                                  cprocessed.add(cdnl);
                                }  
                                else
                                {
                                     cprocessed = new ArrayList();
                                     cprocessed.add(cdnl);
                                     cprocessedHash.put(budgetCode,cprocessed);
                                 }
			}
		}		
		// With week statistics the quantity summed in the loop is not used; the quantity is
		// recomputed from the cost center report lines of each budget.
		if (hasWeekStatistics && costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size()!=0)
		{
		       Iterator itCostCenterReportLinesPerBudget= costCenterReportLinesPerBudget.keySet().iterator();         
               while(itCostCenterReportLinesPerBudget.hasNext()) { //iteram toate bugetele unui PLC
                 String budget = (String) itCostCenterReportLinesPerBudget.next();
                 costCenterReportLines =  (ArrayList) costCenterReportLinesPerBudget.get(budget);
                 costCenterInvoiceLines =  (ArrayList) costCenterInvoiceLinesPerBudget.get(budget);
                 //dupa calculul cantitatilor pe weekstatistics, se determina cantitatile si valorile pe linie de factura
                 price = plpc.getCurrentPriceValue(1);
                 discount = plpc.getCurrentDiscountValue(1);

                 if (hasWeekStatistics)
                 {
                     // The activity list holds every budget's lines together, so it is processed
                     // again on each pass of the budget loop.
                     processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
                 }
                 // Report lines are rounded with two more decimals than the invoice currency uses,
                 // while the invoice amount uses the currency's own decimals.
                 quantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());//o valoare si o cantitate pentru fiecare CC din factura curenta

                 double notRoundedAmount = 0;
                 if (price!=-999.0)
                         notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());

                 invLine = createProductInvoiceLine(proxyPL, 
                                                                  logProcessing, 
                                                                  invoiceLineTypes[26], 
                                                                  invoiceHeader,
                                                                  plpc.getProduct(),
                                                                  plpc.getSizeDefinition(),
                                                                  plpc.getFinishingMethod(),
                                                                  plpc.getCustomCode(),
                                                                  plpc.getCustomDescription(),
                                                                  plpc.getBillingMethod(),
                                                                  plpc.getSoilCountMethod(),
                                                                  price,
                                                                  discount,
                                                                  quantity,
                                                                  0,
                                                                  0,
                                                                  notRoundedAmount,
                                                                  processBU_ID,
                                                                  0,
                                                                  budget,
                                                                  plpc); //se construieste linia de factura in baza datelor actuale (si cu allCostCenterOutLines si allCostCenterInLines)
                 // Each created line gets the next temporary ID, so IDs stay unique across all
                 // lines this generator builds.
                 invLine.setTemporarDummyID(crtTemporarDummyID++);
                 invLine.setAllCostCenterReportLines(costCenterReportLines);
                 invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                 if (hasWeekStatistics)
                 {                                                           
                     // Per-BU activities are attached only when the lines came from more than one
                     // processing business unit.
                     boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
                     if (hasMoreBU)
                         createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);

                 }
	        // For document type 3 on a capped client invoice, the inventory category is looked up
	        // by the key "clientCategory*0*productID"; ic is never reset, so a category found
	        // earlier stays in use.
	        if(invoiceHeader.getDocumentType() ==3 && customerIsCappedClientInvoice == true)
                {
                    if(this.allInventoryCategory != null && allInventoryCategory.size() > 0)
                    {
                       if(clientCategoryID > 0)
                       { 
                        ic = (InventoryCategory)allInventoryCategory.get(clientCategoryID+ "*" + 0+ "*"+plpc.getProduct().getID());
                       }
                     
                    }         

                  }
                  if(ic != null)
                  {
                   invLine.setInventoryCategoryID(ic.getID());
                   invLine.setInventoryCategoryCode(ic.getCategoryCode());     
                  }
                   ArrayList cprocessed = (ArrayList)cprocessedHash.get(budget);                
	           if (cprocessed != null && cprocessed.size() > 0 )
		  {
		     it = cprocessed.iterator();
                     while(it.hasNext())
                     {
                        ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
                        cdnl.setInvoiceLine(invLine); //la salvarea liniei, se identifica liniile de CDN care au devenit parte a liniei de factura incluzandu-le
                        //si se actualizeaza pretul
                        cdnl.setPrice(price==-999.0?null:Double.valueOf(price));
                        processedCDNLines.add(cdnl);
                     }
		  }
          }
		}
		else
                {
                  // Without week statistics an invoice line is built only for a positive summed
                  // quantity; zero or negative totals create nothing and leave the delivery-note
                  // lines unlinked.
                  if(quantity > 0)
                  {
                    price = plpc.getCurrentPriceValue(1);
                    discount = plpc.getCurrentDiscountValue(1);
                    double notRoundedAmount=0;
            	
                    if (costCenterReportLines!=null && costCenterReportLines.size()>0) //daca avem la baza ReportLines inseamna ca nu e week statistics, dar facturarea se face pe baza liniilor de CC live
                    {
                            quantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());
                            if (price!=-999.0)
                                    notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
                    }
                    else
                    { //in absence of cost center report lines
                            // Amount = price / priceFactor * quantity * (100 - discount) / 100,
                            // rounded to the currency decimals; with price 10, factor 1, quantity
                            // 5 and discount 20, that is 40.
                            notRoundedAmount = ABSUtil.round((price/plpc.getFinishingMethod().getPriceFactor())*quantity*((100.0-discount)/100.0),invoiceHeader.getCurrency().getInvoiceAmountDecimals());                                
                    }                                          
                    invLine = createProductInvoiceLine(proxyPL, 
                                                                    logProcessing, 
                                                                    invoiceLineTypes[26], 
                                                                    invoiceHeader,
                                                                    plpc.getProduct(),
                                                                    plpc.getSizeDefinition(),
                                                                    plpc.getFinishingMethod(),
                                                                    plpc.getCustomCode(),
                                                                    plpc.getCustomDescription(),
                                                                    plpc.getBillingMethod(),
                                                                    plpc.getSoilCountMethod(),
                                                                    price,
                                                                    discount,
                                                                    quantity,
                                                                    0,
                                                                    0,
                                                                    notRoundedAmount,
                                                                    processBU_ID,
                                                                    0,
                                                                    "",
                                                                    plpc); //se construieste linia de factura in baza datelor actuale (si cu allCostCenterOutLines si allCostCenterInLines)
                    invLine.setTemporarDummyID(crtTemporarDummyID++);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                    if(invoiceHeader.getDocumentType() ==3 && customerIsCappedClientInvoice == true)
                    {
                      if(this.allInventoryCategory != null && allInventoryCategory.size() > 0)
                      {
                       if(clientCategoryID > 0)
                       { 
                        ic = (InventoryCategory)allInventoryCategory.get(clientCategoryID+ "*" + 0+ "*"+plpc.getProduct().getID());
                       }
                      }  

                    }                    
                 if(ic != null)
                  {
                   invLine.setInventoryCategoryID(ic.getID());
                   invLine.setInventoryCategoryCode(ic.getCategoryCode());     
                  }
                    //se adauga in linia de factura toate liniile de CDN corespunzatoare
                   it = allProcessedCDN.iterator();
                  while(it.hasNext())
                  {
                        ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
                        cdnl.setInvoiceLine(invLine); //la salvarea liniei, se identifica liniile de CDN care au devenit parte a liniei de factura incluzandu-le
                        //si se actualizeaza pretul
                        cdnl.setPrice(price==-999.0?null:Double.valueOf(price));
                        processedCDNLines.add(cdnl);
                  }
                }               
	      }		
		
		costCenterReportLines = null;
		costCenterInvoiceLines = null;
	}	
        
        
	/**
	 * Pentru client: factureaza produsele activate din PLC
	 */
	protected void createSALES_Client_InvoiceLines(ProxyCallbackProgressListener proxyPL, 
													   ScheduledProcessLogFile logProcessing,
													   Transaction trans,
													   InvoiceHeader invoiceHeader,
													   ArrayList plpcLines,
													   ArrayList cdnLines,
													   ArrayList processedCDNLines,
													   ArrayList wPriceLists,
													   ArrayList wDiscountLists,
													   ArrayList custActivities,
                                                                                                           long clientCategoryID) throws ServerArchipelException
	{
		if (plpcLines==null || plpcLines.size()==0)
			return;
		if (cdnLines==null || cdnLines.size()==0)
			return;
		
                InventoryCategory ic = null;
                 if(invoiceHeader.getDocumentType() == 3 && customerIsCappedClientInvoice == true)
                 {
                    if(this.allInventoryCategory != null && allInventoryCategory.size() > 0)
                    {
                      if(clientCategoryID > 0)
                      { 
                       // Sales lines use the category key "clientCategory*3*-1", which does not
                       // depend on the product, so one lookup serves every PLPC.
                       ic = (InventoryCategory)allInventoryCategory.get(clientCategoryID+ "*" + 3+ "*-1");
                      }
                    }  

                 }                 
		//pentru fiecare element din PLC se face determinarea cantitatii in facturare si a pretului
		Iterator it = plpcLines.iterator();
		while(it.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
		
			// PLPCs that shouldInvoice rejects for type 5 are skipped completely, including the
			// wildcard-size expansion.
			if (!plpc.shouldInvoice(5, 0))				
			{
				continue;
			}
			
	
			
			showDebugMessage(proxyPL,
								 logProcessing,  
								 2,
								 "PROCESS PLPC "+plpc.getProduct().getCode()+", "+plpc.getSizeDefinition().getCode()+", "+plpc.getFinishingMethod().getCode());
					
			// A size code of "*" first bills one dummy PLPC per product size found in the delivery
			// notes; after that the PLPC itself is still priced and billed for any lines left.
			if(plpc.getSizeDefinition().getCode().equals("*")) //daca trebuie facturat si cu pret cu mai mare - pret de baza pentru articolele din clasa produsului
			{
			    //se determina dummy plpc-urile, una pentru fiecare marime de produs din CDN. Nu se iau in calcul si celelate atribute numai cele din produs
				ArrayList dummyPLPCs = getDummyPLPCLinesFromCDNLines(proxyPL,
						 logProcessing,  
						 trans,
						 invoiceHeader,
						 plpc,
						 cdnLines,
						 wPriceLists,
						 wDiscountLists);
				if (dummyPLPCs!=null)
				{
					Iterator itDummy = dummyPLPCs.iterator(); //pentru fiecare dummy plpc
					while(itDummy.hasNext())
					{
						ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
						
						
						createSALES_Client_InvoiceLine(proxyPL,
								 					   logProcessing,
								 					   trans,
								 					   invoiceHeader, 
								 					   dummyPLPC,
								 					   cdnLines,
								 					   processedCDNLines,ic,false);
					}
				}
				
			}

			//valorile de pret si discount sunt initial cele regasite in plpc
			//se cauta valoare din liniile de price lists
			plpc.setCurrentPrice(4,pdPrices.findSalesPrice(trans, 
											   													 invoiceHeader.getCustomer().getID(), 
											   													 plpc, 
											   													 invoiceHeader.getStartDate(),
											   													 invoiceHeader.getEndDate()));
			
			
			
			//se cauta valoare din liniile de discount lists
						
			plpc.setCurrentDiscount(4, 
									pdPrices.findDiscount(trans, 
										 						       4, 
										 							   wDiscountLists, 											 							   
										 							   plpc,
										 							   invoiceHeader.getEndDate(),
										 							   plpc.getProduct()!=null && plpc.getProduct().getTypeOfMerchandise()!=1));
             
              createSALES_Client_InvoiceLine(proxyPL,
								 					   logProcessing,
								 					   trans,
								 					   invoiceHeader, 
								 					   plpc,
								 					   cdnLines,
								 					   processedCDNLines,ic,false);

		}		

		//trebuie trecute acum si liniile de CDN care nu se gasesc in CLC	
		ProductListPerCustomer plpc = getDummyPLPCfromCDN(trans,cdnLines,invoiceHeader.getCustomer(),invoiceHeader.getEndDate(),wPriceLists,wDiscountLists,5,custActivities);
		while(plpc!=null)
		{
		    // A customer ID of -1 marks products whose activity has a different frequency; they
		    // are only logged and not invoiced.
		    if(plpc.getCustomerID()==-1)
		    {
		    	showDebugMessage(proxyPL,
						 logProcessing,  
						 2,
						 "PRODUCT "+plpc.getProduct().getCode()+", "+plpc.getSizeDefinition().getCode()+", "+plpc.getFinishingMethod().getCode()+" "+"will not be invoiced: Activity with different frequency");
		    }
		    else
            {
		    	showDebugMessage(proxyPL,
								 logProcessing,  
								 2,
								 "PROCESS PRODUCTS NOT IN PLPC "+plpc.getProduct().getCode()+", "+plpc.getSizeDefinition().getCode()+", "+plpc.getFinishingMethod().getCode());
		    
		    
		    	createSALES_Client_InvoiceLine(proxyPL,
		    								   logProcessing,
		    								   trans,
		    								   invoiceHeader, 
		    								   plpc,
		    								   cdnLines,
		    								   processedCDNLines,ic,true);
             	
            }
           
			
			plpc = getDummyPLPCfromCDN(trans,cdnLines,invoiceHeader.getCustomer(),invoiceHeader.getEndDate(),wPriceLists,wDiscountLists,5,custActivities);	
		}
	}
        
        
        
         /**
          * Returns true when the activities span more than one processing business unit. An
          * activity with no unit is first given the session's current unit, which changes the list
          * passed in.
          */
         protected boolean hasMoreBU(ArrayList invoiceLineActivitiesPerProcBU)
    {
        if (invoiceLineActivitiesPerProcBU == null)
            return false;

        
        Iterator it = invoiceLineActivitiesPerProcBU.iterator();
        InvoiceLineActivity ilA = null;
        BusinessUnit procBU =  null;
        boolean hasMore = false;

        while (it.hasNext())
        {
            ilA = (InvoiceLineActivity)it.next();

            if (ilA.getProcessingBusinessUnit() == null)
                ilA.setProcessingBusinessUnit(session.getCurrentBusinessUnit());

            if (procBU == null)
            {
                procBU = ilA.getProcessingBusinessUnit();
            }
            else if (procBU.getID() != ilA.getProcessingBusinessUnit().getID())
            {
                hasMore = true;
            }
        }
        
        return hasMore;       
    }

     /**
      * Returns the unit of the first activity only; the list must not be empty, or next() throws.
      */
     protected BusinessUnit getUniqueProcessBU(ArrayList invoiceLineActivitiesPerProcBU)
    {
        Iterator it = invoiceLineActivitiesPerProcBU.iterator();
        InvoiceLineActivity ilA = (InvoiceLineActivity)it.next();
        BusinessUnit procBU = ilA.getProcessingBusinessUnit();
        return procBU;
    }
}
