package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {
	protected void createWASHorWASHNODELIVERYInvoiceLines(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			Transaction trans,
			InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc,
			ArrayList deliveryNotes,
			ArrayList cdnLines,
			ArrayList processedCDNLines,
			boolean checkDeliveryDate,
			boolean checkFreeOfCharge,
			Hashtable allActiveWASHPricesPerDate,
			Hashtable allActiveSALESPricesPerDate,
			boolean invoiceLineCreated,
			ArrayList distinctCostCenters,
			boolean createWashNoDelivery,
			boolean createWashCOGLine,
			boolean createWashLOGLine,
			boolean wash,
			boolean invoiceLineBasedOnSoil,
			GenericWashPrice gwp,
			GenericWashPrice gwpCOG,
			Hashtable costCenterReportLinesPerPricePerSize,
			Hashtable costCenterInvoiceLinesPerPricePerSize,
			Hashtable costCenterReportLinesCOGPerPrice,
			Hashtable costCenterInvoiceLinesCOGPerPrice,
			Hashtable costCenterReportLinesHeavySoilPerPrice,
			Hashtable costCenterInvoiceLinesHeavySoilPerPrice,
			ArrayList onSiteInventoryForUpdate,
			Hashtable invoicelineActivitiesPerProcBU_COGPerPrice,
			Hashtable invoicelineActivitiesPerProcBU_HeavySoilPerPrice,
			Hashtable invoicelineActivitiesPerProcBU_PerPricePerSize,
			Hashtable costCenterReportLinesSoldPerPrice,
			Hashtable costCenterInvoiceLinesSoldPerPrice,
			Hashtable invoicelineActivitiesPerProcBU_SoldPerPrice,
			Hashtable costCenterReportLinesFreeCleanChangePerPrice,
			Hashtable costCenterInvoiceLinesFreeCleanChangePerPrice,
			Hashtable invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice)
			throws ServerArchipelException 
	{
		// Per-week activity records per processing business unit are kept only when this plant
		// setting is 1 or week statistics are on. Every later
		// insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget call is guarded by this same pair
		// of flags.
		boolean checkInternalBusinessUnit = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;
		
		// Sales from packing note lines apply only to wash invoicing with billing method 4 and
		// sales allowed. When this is true, QtySold is taken out of the wash quantity and billed
		// on its own sales line instead.
		boolean allowSales = wash && plpc.getBillingMethod() == 4 && plpc.getAllowSales() == 1;
		
		Iterator itLines = null;
		// With zeroLines or document types 4 and 5, heavy soil and free clean change lines are
		// created even when their quantity nets to zero. COG and sold lines are still created only
		// for a non-zero quantity.
		boolean zeroLinesOrRevenue = this.zeroLines || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;
		
		// The discount type passed is 1 for wash and 4 for sales. The same discount value is used
		// for every price group below.
		double discount = plpc.getCurrentDiscountValue(wash ? 1 : 4); 
				
		int deliveredQty = 0;
		boolean delNoteAllowNegative=false;
		try{
			// If this setting cannot be read, the error is handled and negatives stay disallowed.
			// Negative delivered quantities are then dropped, except for packing notes of origin
			// 3.
			delNoteAllowNegative = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"DELNOTEALLOWNEGATIVE");
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
			
		// check if budget must be used for invoicing
		boolean useBudget = false;
		// The budget is used only if it is of usage 2, is flagged for invoicing, and its start and
		// end dates enclose the invoice end date. Otherwise every budgetCode stays "".
		if(hasTextileControlling){
			if(plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null){
				CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
				if( (ABSUtil.compareSQLDates(budget.getStartDate(),invoiceHeader.getEndDate()) <= 0) && (ABSUtil.compareSQLDates(budget.getEndDate(),invoiceHeader.getEndDate()) >= 0) && budget.isUsedForInvoicing()){
					useBudget = true;
				}
			}
		}
		
		// Holds the sum of on-site inventory adjustment quantities. It is passed on to the line
		// creation as the soiled quantity.
		int qtySoiled = 0;
		DistributionPoint distributionPointBasis = null;
		// Records every distribution point used as a key into the per-size/per-point tables, in
		// insertion order. The per-invoice free-of-charge branch scans this list to find the first
		// key that exists.
		ArrayList arrayKeyValueForSDL = new ArrayList();
		
		// -1 means not set yet. It takes the processing business unit of the first packing note
		// that has one, and that value is then stamped on every product invoice line created here.
		long processBU_ID = -1;
		// Packing notes are skipped entirely when a line was already created or when wash is
		// invoiced on soil. Client delivery note lines are handled further down regardless.
		if((!invoiceLineCreated) && (deliveryNotes != null) && (plpc.isInvWashBasedOnSoil() == false)){
			Iterator it = deliveryNotes.iterator();
			// On-site adjustments count only for soil-counted products outside the no-delivery
			// run. Each adjustment is queued for update once per call.
			if(plpc.getSoilCountMethod() > 0  && !createWashNoDelivery && recOnSiteInventory){
				ArrayList onSiteInventory = plpc.getOnSiteInventoryAdjustmentLines();
				if(onSiteInventory != null && onSiteInventory.size() > 0){
					Iterator onSiteInventoryIt = onSiteInventory.iterator();
					while(onSiteInventoryIt.hasNext()){
						OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment)onSiteInventoryIt.next();
						qtySoiled += onSite.getQuantity();
						onSiteInventoryForUpdate.add(onSite);
					}
				}
			}

			while(it.hasNext()){
				PackingNote pn = (PackingNote)it.next();
					
				// Clearing the lines makes every later pass treat this note as empty, not just
				// this loop.
				if(pn.getFreeOfChargeReason() != null)
				{ 
					// no invoice line should be created for free of charge packing notes
					pn.setAllPackingNoteLines(null);
					continue ; 
				}
					
				if(checkDeliveryDate && !plpc.isActive(pn.getDeliveryDate()))
					continue;
				if(pn.getAllPackingNoteLines()==null)
					continue;
				// For LLG, a note delivered before the invoice start belongs to the previous
				// period when a next period exists. Its lines are cleared so no pass invoices them
				// again.
				if( (invoiceHeader.getNextPeriodStartDate()!=null) && forCompanyLLG && ((ABSUtil.compareSQLDates(invoiceHeader.getStartDate(),pn.getDeliveryDate()))>0) ) {
					pn.setAllPackingNoteLines(null);
					continue;
				}
				
				if( !(distinctCostCenters.contains(pn.getDistributionPoint().getCostCenter())) ){
					distinctCostCenters.add(pn.getDistributionPoint().getCostCenter());
				}
				
				// 0 is treated like unset, so a note whose business unit has ID 0 does not block a
				// later real one.
				if( (processBU_ID==-1) || (processBU_ID == 0)){
					processBU_ID = pn.getProcessBU().getID();
				}
					
				itLines = pn.getAllPackingNoteLines().iterator();
				while(itLines.hasNext()){
					PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
					// A line matches on product or substitute product, and on size, substitute
					// size or the "*" size. It must also match the finishing method exactly.
					if( 
							(	
							(plpc.getProduct().getID() == pnLine.getProduct().getID())
							||
							(plpc.getProduct().getID() == pnLine.getSubstituteProductID())
							)
						&&
							(	(plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID())
							|| plpc.getSizeDefinition().getCode().equals("*")
							||
							(plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID())
							)
						&&
							(plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
						)//end if
					{
							//
							// OK, the packing note line matches the product list per customer
							//
							if((plpc.getProduct().getID() == pnLine.getSubstituteProductID())
								|| (plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID())){ 
								
								showDebugMessage(proxyPL, logProcessing, 3, "Product_id " + plpc.getProduct().getID() + " is substituted by product_id " + pnLine.getSubstituteProductID() + " having packingnoteline_id " + pnLine.getID());
							}
							
							int deliveredAmt = 0;
							int noDeliveredAmtCOG = 0;
							if(!createWashNoDelivery){
								// Chargeable quantity is delivered minus every no-charge part,
								// sold quantity (only when allowSales) and free clean change.
								// Example: delivered 20, first issue 2, prev rejected 1, sold 3
								// gives 14.
								deliveredAmt = pnLine.getDeliveredAmount() - pnLine.getNoChargeFirstIssue() - pnLine.getNoChargeActiveSeason() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected() - pnLine.getNoChargePrevShortage()-(allowSales == true ? pnLine.getQtySold() : 0)-(pnLine.getQtyFreeCleanChange());
								if (createWashCOGLine || plpc.getChargeWashesOnlyForCOG() == 2) {
									// COG quantity is billed on its own line.
									// NoChargeFirstIssueCog is added back because it was already
									// subtracted above and is part of the COG quantity. Example:
									// 14 - 5 COG + 1 = 10.
									deliveredAmt = deliveredAmt - pnLine.getDeliveredCogQty() + pnLine.getNoChargeFirstIssueCog();
								}
								// For billing method 1 with a COG line, the whole delivery goes
								// through COG and no wash quantity is left.
								if (createWashCOGLine && plpc.getBillingMethod() == 1) {
									deliveredAmt = 0;
								}	
								
							}else{
								// In the no-delivery run, the quantities come from the no-delivery
								// amounts. Any COG no-delivery amount switches on COG handling for
								// this and all later lines of the call.
								deliveredAmt = pnLine.getNoDeliveryAmount();
								noDeliveredAmtCOG = pnLine.getNoDeliveryAmountCOG();
								if(noDeliveredAmtCOG > 0)
									createWashCOGLine = true;
							}

							double price = 0;
							double priceSold = 0;
							// Prices are looked up by the last day of the delivery week. The maps
							// passed in are keyed by that date, and -999 marks a missing price.
							java.sql.Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
							
							// For LLG the lookup date is one day earlier than the last day of the
							// week, which must match how its price maps are keyed.
							if (forCompanyLLG)
								endOfWeek = ABSUtil.getDatePlusDays(endOfWeek,-1);
							if(!wash){
								Double dPrice = (Double)allActiveSALESPricesPerDate.get(endOfWeek);
								price = dPrice != null ?  dPrice.doubleValue() : -999;
							}else{
								if(plpc.isCOGEnabled(ssCogEnabled)){
									// With price determination method 1 the wash price is fetched
									// per week. COG modes 1 and 3 use a separate COG price, while
									// mode 0 reuses the wash price for COG.
									if(invoicePriceDeterminationMethod == 1)
										gwp = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:1,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, false, plpc.getID());
									if(plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3){
										gwpCOG = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:2,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, false, plpc.getID());
									}
									if(plpc.getChargeWashesOnlyForCOG() == 0){
										gwpCOG = gwp;
									}
									price = gwp == null ? -999 : gwp.getPrice();
								}else{
									Double dPrice =  (Double)allActiveWASHPricesPerDate.get(endOfWeek);
									price = dPrice != null ?  dPrice.doubleValue() : -999;
								}
								if(allowSales){
									Double dPrice = (Double)allActiveSALESPricesPerDate.get(endOfWeek);
									priceSold = dPrice != null ?  dPrice.doubleValue() : -999;
								}
							}

							showDebugMessage(proxyPL, logProcessing, 3, 
									"NOTE="
									+ pn.getNoteNumber()
									+ ", DelivDate="+pn.getDeliveryDate()
									+ ", DistrPointID=" + pn.getDistributionPoint().getID()
									+ ", CostCenterID=" + pn.getDistributionPoint().getCostCenter().getID()
									+ ", SizeDefID=" + pnLine.getSizeDefinition().getID()
									+ ", processBUID=" + pn.getProcessBU().getID()
									+ (createWashNoDelivery ? ", Qty no charge=":", QTY=")+ (deliveredAmt)
									+ ", QTY COG="+(pnLine.getDeliveredCogQty())
									+ ", QTY HeavySoil="+(pnLine.getHeavySoilQty())
									+ ", pnLineID="+ (pnLine.getID())
									);		
							String budgetCode = "";
							
							if(hasTextileControlling && useBudget){
								if(pnLine.isNoDepartmentBudget()){
									budgetCode = "";
								}else{
									budgetCode = plpc.getCustomerBudegetDef().getCode();
								}
								if(!budgetCode.equals("")){
									// distribution points without budget
									ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
									if(list != null){
										// Distribution points listed as having no budget also drop
										// the budget code. The first match is enough.
										for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
											if(pn.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())){
												budgetCode = "";
												break;
											}
										}
									}
								}
							}
							
						SizeDefinition sizeDefBasis = plpc.getSizeDefinition();
						distributionPointBasis = pn.getDistributionPoint();
							
						// With split invoices 2 and a "*" list entry, lines are grouped by their
						// actual size instead of "*".
						if(invoiceHeader.getCustomer().getSplitInvoices() ==2 && plpc.getSizeDefinition().getCode().equals("*")){
							sizeDefBasis = pnLine.getSizeDefinition();
						}
						if(invoiceHeader.getCustomer().getSplitInvoices() ==2){
							distributionPointBasis = pn.getDistributionPoint();
						}
							
						ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
							
						Hashtable costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
						if(costCenterReportLinesPerPrice == null)
							costCenterReportLinesPerPrice = new Hashtable();

						Hashtable costCenterInvoiceLinesPerPrice = (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
						if(costCenterInvoiceLinesPerPrice == null)
							costCenterInvoiceLinesPerPrice = new Hashtable();

						Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
						if(invoicelineActivitiesPerProcBU_PerPrice == null)
							invoicelineActivitiesPerProcBU_PerPrice = new Hashtable();
						
						// Lines are collected for positive quantities, or negatives when allowed
						// or the note has origin 3. A zero quantity also counts when rejected or
						// shortage items were given free, so those still show on the invoice.
						if(createWashLOGLine && (  (deliveredAmt > 0) || ((deliveredAmt < 0) && delNoteAllowNegative) || ((deliveredAmt < 0) && pn.getOrigin()== 3)  || ((deliveredAmt == 0) && ((pnLine.getNoChargePrevRejected() > 0) || (pnLine.getNoChargePrevShortage() > 0)))   )){	
			
								insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), deliveredAmt, price,budgetCode);
								// The fifth argument adds the free rejected and shortage
								// quantities back to the chargeable quantity.
								insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice,pn.getDistributionPoint().getCostCenter(), deliveredAmt, price, deliveredAmt + pnLine.getNoChargePrevRejected()+ pnLine.getNoChargePrevShortage(), true, false,0, budgetCode);

								costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
								arrayKeyValueForSDL.add(distributionPointBasis);
								
								costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);
							   
							    if(checkInternalBusinessUnit || hasWeekStatistics)
							    {
									if(invoiceHeader.getCustomer().getSplitInvoices() ==2){
										insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,pn.getProcessBU(),pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), deliveredAmt, price,budgetCode);
									}else{
										insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,pn.getProcessBU(),pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), deliveredAmt, price,budgetCode);
									}
									invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
							    }
								
						}
						
						if (createWashCOGLine || noDeliveredAmtCOG > 0) {
							// The COG price is looked up here only when none was found earlier for
							// this week. The last argument true differs from the earlier lookup.
							if(invoicePriceDeterminationMethod == 1 && gwpCOG == null){
								if(plpc.getChargeWashesOnlyForCOG() == 0){
									gwpCOG = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:1,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, true, plpc.getID());
								}
								if(plpc.getChargeWashesOnlyForCOG()==1 ){
									gwpCOG = pdPrices.findWashPrice(trans,plpc.getPriceUsage() == 1 ? 4:2,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, true, plpc.getID());
								}
							}
							
							double priceCOG = gwpCOG == null ? -999 : gwpCOG.getPrice();

							showDebugMessage(proxyPL, logProcessing, 3,
									"NOTE="+ pn.getNoteNumber()
									+ ", DelivDate="+ pn.getDeliveryDate()
									+ ", SizeDefID=" + pnLine.getSizeDefinition().getID()
									+ ", QTY COG="+(pnLine.getDeliveredCogQty())
									+ ", NoChargeFirstIssueCog="+pnLine.getNoChargeFirstIssueCog()
									);
											
							if (!createWashNoDelivery) {
								int deliveredAmtCog = 0;
								// Without negative permission or origin 3, a COG quantity that
								// goes below zero is clamped to 0, so nothing is recorded.
								// Example: 2 COG - 1 first issue - 3 rejected gives -2, which
								// becomes 0.
								if(delNoteAllowNegative || pn.getOrigin() == 3){
									deliveredAmtCog = pnLine.getDeliveredCogQty() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected()- pnLine.getNoChargePrevShortage();
								}else{
									deliveredAmtCog = Math.max(0, pnLine.getDeliveredCogQty() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected()- pnLine.getNoChargePrevShortage());
								
								}
								
								if( (deliveredAmtCog > 0) || ((deliveredAmtCog < 0) && delNoteAllowNegative)  || ((deliveredAmtCog < 0) && pn.getOrigin()== 3)  ){
									insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesCOGPerPrice,	pn.getDistributionPoint().getCostCenter(),pn.getDeliveryDate(), deliveredAmtCog, priceCOG,budgetCode);
									insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesCOGPerPrice, pn.getDistributionPoint().getCostCenter(),deliveredAmtCog, priceCOG,  deliveredAmtCog, true, false,0, budgetCode);

									costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
									
									costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);
									
									if(checkInternalBusinessUnit || hasWeekStatistics)
									{
										insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_COGPerPrice,	pn.getProcessBU(),null, pn.getDeliveryDate(), deliveredAmtCog, priceCOG,budgetCode);
										// The COG activities go into the COG table. The per-size
										// activity table is re-put only so that its key exists.
										invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
									}
								}
								
							}
							
							if(noDeliveredAmtCOG > 0){
								insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesCOGPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), noDeliveredAmtCOG, priceCOG,budgetCode);
								// No-delivery COG quantities are recorded with 0 as the chargeable
								// quantity.
								insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesCOGPerPrice,pn.getDistributionPoint().getCostCenter(), noDeliveredAmtCOG, priceCOG, 0, true, false,0,budgetCode);
								
								costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
								
								costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);

								if(checkInternalBusinessUnit || hasWeekStatistics){
									insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_COGPerPrice,	pn.getProcessBU(),null, pn.getDeliveryDate(), noDeliveredAmtCOG, priceCOG, budgetCode);
									invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
								}
							}
						}
							
						if(hasHeavySoil && pnLine.getHeavySoilQty() > 0){
							// check prices for Heavy Soil
							gwp = pdPrices.findWashPrice(trans,5,invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), endOfWeek, plpc.getID());
							double priceHeavySoil = gwp == null ? -999 : gwp.getPrice();
								
							insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesHeavySoilPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), pnLine.getHeavySoilQty(), priceHeavySoil,budgetCode);
							insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesHeavySoilPerPrice,pn.getDistributionPoint().getCostCenter(), pnLine.getHeavySoilQty(), priceHeavySoil,pnLine.getHeavySoilQty(), true, false,0,budgetCode);
							if(checkInternalBusinessUnit || hasWeekStatistics)
							{
								insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_HeavySoilPerPrice, pn.getProcessBU(), null, pn.getDeliveryDate(), pnLine.getHeavySoilQty(), priceHeavySoil,budgetCode);
							}
						}
							
						//free Clean change
						if(hasFreeCleanChange && pnLine.getQtyFreeCleanChange() > 0){
							// Free clean change is always recorded at price 0.
							insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesFreeCleanChangePerPrice, pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), pnLine.getQtyFreeCleanChange(), 0,budgetCode);
							insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesFreeCleanChangePerPrice,pn.getDistributionPoint().getCostCenter(), pnLine.getQtyFreeCleanChange(), 0,pnLine.getQtyFreeCleanChange(), true, false,0,budgetCode);
							if(checkInternalBusinessUnit || hasWeekStatistics)
							{
								insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice, pn.getProcessBU(),null, pn.getDeliveryDate(), pnLine.getQtyFreeCleanChange(), 0,budgetCode);
							}
						}
						//sales. Only for cleaning
						if(allowSales && pnLine.getQtySold() > 0){
							insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesSoldPerPrice,pn.getDistributionPoint().getCostCenter(), pn.getDeliveryDate(), pnLine.getQtySold(), priceSold,budgetCode);
							insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesSoldPerPrice,pn.getDistributionPoint().getCostCenter(), pnLine.getQtySold(), priceSold,pnLine.getQtySold(), true, false,0,budgetCode);
							
							
							if(checkInternalBusinessUnit || hasWeekStatistics)
							{
								insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_SoldPerPrice, pn.getProcessBU(),null, pn.getDeliveryDate(), pnLine.getQtySold(), priceSold,budgetCode);
							}
						}
							
						// In these out-scan/EUT cases, a line with a no-delivery amount is left on
						// the note. The no-delivery run can then invoice it too.
						if(!createWashNoDelivery && (hasModuleOutScanNoDelivery || this.isCustomerEUT) && (plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4) && plpc.getProduct().getTypeOfMerchandise() != 3
								&& (( ( pnLine.getNoDeliveryAmount() != 0 ) && ( createWashLOGLine || this.isCustomerEUT )) || ( (pnLine.getNoDeliveryAmountCOG() != 0) && createWashCOGLine && this.isCustomerEUT)))
							continue;
						
						// Removes the matched line from the packing note so that other product
						// list entries and later passes do not invoice it again.
						itLines.remove();
					}// end if plpc.getProduct
				}// end while pn Lines
			}// end while packing notes
		}
		
		// Sales price date for client notes is the invoice end date if that date ends a week;
		// otherwise it is the end of the previous week. Example: if the end date is mid-week, the
		// week end that follows it is moved back 7 days.
		Date endOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
		if (ABSUtil.compareSQLDates(endOfWeek, invoiceHeader.getEndDate()) != 0) {
			endOfWeek = ABSUtil.getDatePlusDays(endOfWeek,-7); 
		}
		
		Double cdnSalesPrice =  (Double)allActiveSALESPricesPerDate.get(endOfWeek);
		double sprice = cdnSalesPrice == null ? -999:cdnSalesPrice.doubleValue();
		ArrayList cProcessedCDNLines = new ArrayList();

		/* only sales */
		if(cdnLines != null && (!wash)){
			Iterator it = cdnLines.iterator();
			while(it.hasNext()){
				ClientDeliveryNoteLine cdnLine = (ClientDeliveryNoteLine)it.next();
				
				String budgetCode = "";
				if(hasTextileControlling && useBudget){
					if(cdnLine.isNoDepartmentBudget()){
						budgetCode = "";
					}else{
						budgetCode = plpc.getCustomerBudegetDef().getCode();
					}
				}
				// The activity date is the delivery date or the batch date, depending on
				// clientInvoicedBasedOn.
				if(checkDeliveryDate && !plpc.isActive(clientInvoicedBasedOn == 0 ? cdnLine.getClientDeliveryNote().getDeliveryDate() : cdnLine.getClientDeliveryNote().getBatch().getBatchDate()))
					continue;
				
				if(!lineBelongToPLPC(plpc, cdnLine.getProduct(), cdnLine.getSizeDefinition(), cdnLine.getFinishingMethod())){
					continue;
				}
				
				DistributionPoint dip = pdClient.getDipAndCC(trans, cdnLine.getClientDeliveryNote().getClient().getID());
				
				if( !(distinctCostCenters.contains(dip.getCostCenter())) ){
					distinctCostCenters.add(dip.getCostCenter());
				}
				
				int deliveredAmt = cdnLine.getQtyCountedOut()+cdnLine.getQtyScannedOut();
				
				showDebugMessage(proxyPL, logProcessing, 3, 
						"CLIENT NOTE="+ cdnLine.getClientDeliveryNote().getNoteNumber()
						+", DelivDate="+ (clientInvoicedBasedOn == 0 ? cdnLine.getClientDeliveryNote().getDeliveryDate() : cdnLine.getClientDeliveryNote().getBatch().getBatchDate())
						+", CostCenterID=" + dip.getCostCenter().getID()
						+", SizeDefID=" + cdnLine.getSizeDefinition().getID()
						+", QTY="+ (deliveredAmt)
					);			
				
				SizeDefinition sizeDefBasis = plpc.getSizeDefinition();
				distributionPointBasis = null;
				
				if(invoiceHeader.getCustomer().getSplitInvoices() == 2 && (plpc.getSizeDefinition().getCode().equals("*"))){
					sizeDefBasis = cdnLine.getSizeDefinition();
				}			
				distributionPointBasis = dip;
				
				ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
					
				Hashtable costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
				if(costCenterReportLinesPerPrice == null)
					costCenterReportLinesPerPrice = new Hashtable();

				Hashtable costCenterInvoiceLinesPerPrice= (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
				if(costCenterInvoiceLinesPerPrice == null)
					costCenterInvoiceLinesPerPrice = new Hashtable();

				Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)((invoicelineActivitiesPerProcBU_PerPricePerSize!= null) ? invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL) : null);
				if(invoicelineActivitiesPerProcBU_PerPrice == null)
					invoicelineActivitiesPerProcBU_PerPrice = new Hashtable();
					
				insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice,dip.getCostCenter(), cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice,budgetCode);
				// This call takes a different argument list from the wash calls: the amount is
				// quantity times sales price, with no per-unit free quantity.
				insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice,dip.getCostCenter(), deliveredAmt, deliveredAmt*sprice, sprice, deliveredAmt*sprice, false,budgetCode);
					
				if(checkInternalBusinessUnit || hasWeekStatistics)
				{
					if(invoiceHeader.getCustomer().getSplitInvoices() ==2){
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,cdnLine.getClientDeliveryNote().getProcessBU(),dip.getCostCenter(), cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice,budgetCode);
					}else{
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice,cdnLine.getClientDeliveryNote().getProcessBU(),null, cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice,budgetCode);
					}
					invoicelineActivitiesPerProcBU_PerPricePerSize.put(objectKeyValueForSDL,invoicelineActivitiesPerProcBU_PerPrice);
				}
					
				costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterReportLinesPerPrice);
				arrayKeyValueForSDL.add(distributionPointBasis);
				
				costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL,costCenterInvoiceLinesPerPrice);
				
				// The line is removed and gets the cost center of its client's distribution point
				// before being handed on as processed.
				it.remove();
				cdnLine.setCostCenter(dip.getCostCenter());
				cProcessedCDNLines.add(cdnLine);
			}
		}
		
		// check if free of charge may be deducted
		if(costCenterReportLinesPerPricePerSize != null && costCenterReportLinesPerPricePerSize.size() > 0){
			// Free-of-charge quantities are deducted only for invoice type 1 outside the
			// no-delivery run.
			if(checkFreeOfCharge && invoiceHeader.getInvoiceType() == 1 && !createWashNoDelivery){
				// Without split invoices and per-date free of charge, one list-level free quantity
				// is taken from the first recorded distribution point key with the list's size.
				if( (invoiceHeader.getCustomer().getSplitInvoices() != 2 && !freeOfChargeInCplPerDate) ){
					Hashtable costCenterReportLinesPerPrice = new Hashtable();
					costCenterReportLinesPerPrice = null;
					ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(plpc.getSizeDefinition(), null);
					Iterator itSDL = arrayKeyValueForSDL.iterator();
					// The loop stops at the first key found. The key is then also used for the
					// invoice and activity tables.
					while(itSDL.hasNext() && costCenterReportLinesPerPrice == null){
						objectKeyValueForSDL = new ObjectKeyValueForSDL(plpc.getSizeDefinition(),(DistributionPoint)itSDL.next());
						costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
					}
					
					Hashtable costCenterInvoiceLinesPerPrice = (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
					Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)((invoicelineActivitiesPerProcBU_PerPricePerSize!= null) ? invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL) : null);
					
					if(costCenterReportLinesPerPrice != null){
						if(plpc.getQtyFreeOfCharge() > 0){
							// Frequency 0 deducts the free quantity per week; any other value
							// deducts it once per invoice.
							if(plpc.getFreeQtyFrequency() == 0){ // PerRange
								removeQuantityPerWeek(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, invoicelineActivitiesPerProcBU_PerPrice, plpc.getQtyFreeOfCharge());
							}else{ // PerInvoice
								removeQuantityPerInvoice(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, invoicelineActivitiesPerProcBU_PerPrice, plpc.getQtyFreeOfCharge());
							}													
						}
					}
				}else{
					// Otherwise, the free quantities come from the standard delivery lines for
					// every key and every cost center seen.
					if(distinctCostCenters.size() >=1){
						Iterator itSIZEandDIP = costCenterReportLinesPerPricePerSize.keySet().iterator();
						while(itSIZEandDIP.hasNext()){
							ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL)itSIZEandDIP.next();

							Hashtable costCenterReportLinesPerPrice = (Hashtable)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
							Hashtable costCenterInvoiceLinesPerPrice = (Hashtable)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
							Hashtable invoicelineActivitiesPerProcBU_PerPrice = (Hashtable)((invoicelineActivitiesPerProcBU_PerPricePerSize!= null) ? invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL) : null);
									
							Iterator itCC = distinctCostCenters.iterator();
							while(itCC.hasNext()){
								CostCenter costCenter = (CostCenter)itCC.next();
								
								SizeDefinition sizeDef = objectKeyValueForSDL.getSizeDefinition();
								DistributionPoint distributionPoint = objectKeyValueForSDL.getDistributionPoint();
								
								ArrayList stDelivLines = null;
								if(freeOfChargeInCplPerDate){
									if(distributionPoint.getCostCenter() != null && distributionPoint.getCostCenter().getID() == costCenter.getID()){
										stDelivLines = pdStandardDeliveryLine.getSDLinesWithFreeOfChargeInCplPerDate(trans, plpc.getProduct().getID(), sizeDef.getID(), plpc.getFinishingMethod().getID(), costCenter.getID(), distributionPoint.getID(), invoiceHeader.getStartDate(),invoiceHeader.getEndDate(),(int) invoiceHeader.getInvoiceFrequency().getID());
									}
								}else{
									stDelivLines = pdStandardDeliveryLine.getSDLinesWithFreeOfCharge(trans, plpc.getProduct().getID(), sizeDef.getID(), plpc.getFinishingMethod().getID(), costCenter.getID(), distributionPoint.getID(),invoiceHeader.getEndDate(),(int) invoiceHeader.getInvoiceFrequency().getID());
								}
								
								// With per-date free of charge, only the cost center of the key's
								// distribution point is processed. Without it, every cost center
								// is.
								if(freeOfChargeInCplPerDate && (!freeOfChargeInCplPerDate || distributionPoint.getCostCenter() == null || distributionPoint.getCostCenter().getID() != costCenter.getID()) ) {
									continue ;
								} 
								
								showDebugMessage(proxyPL, logProcessing, 4,"Determine QtyFreeOfCharge from SDL for SizeID=" + sizeDef.getID() + ", distrPointID=" + distributionPoint.getID() + ", costCenterID=" + costCenter.getID() + ":");
								
								if(stDelivLines != null && stDelivLines.size() >= 1) {
									
									Iterator itSDL = stDelivLines.iterator();
									while(itSDL.hasNext()){
										StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
										showDebugMessage(proxyPL, logProcessing, 4, "    SDL_ID=" + sdl.getID() + ", Active: "+ sdl.getDateActive() + "..." + sdl.getDateInactive() + ", delSch=" + sdl.getDeliveryScheme().getCode() + (sdl.getFreeQtyFrequency() == 0 ? "free of charge is determined: PerRange" : "free of charge is determined: PerInvoice") + ", range of frequency=" + sdl.getProductListPerDistrPoint().getFreeQtyFrequencyDescriptionFromCustomerActivities() + (freeOfChargeInCplPerDate? " " : ", freeOfChargeQty= " + String.valueOf(sdl.getQtyFreeOfCharge())));
										
										if(sdl.getFreeQtyFrequency() == 0){ // PerRange
											// The customer activity frequency selects the
											// deduction: 10 is weekly, 40 is 4-weekly by the
											// invoice end year/week, and anything else is monthly
											// within the invoice dates.
											if(sdl.getProductListPerDistrPoint().getFreeQtyFrequencyFromCustomerActivities() == 10){
												removeQuantityPerWeekAndCostCenter(proxyPL, logProcessing,costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl);
												if(invoicelineActivitiesPerProcBU_PerPrice != null)
													removeQuantityPerWeekAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl);
											}else if(sdl.getProductListPerDistrPoint().getFreeQtyFrequencyFromCustomerActivities() == 40){
												removeQuantityPer4WeeklyAndCostCenter(proxyPL, logProcessing,costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl, invoiceHeader.getEndYear(), invoiceHeader.getEndWeek());
												if(invoicelineActivitiesPerProcBU_PerPrice != null)
													removeQuantityPer4WeeklyAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getEndYear(), invoiceHeader.getEndWeek());
											}else{
												removeQuantityPerMonthlyAndCostCenter(proxyPL, logProcessing, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
												if(invoicelineActivitiesPerProcBU_PerPrice != null)
													removeQuantityPerMonthlyAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
											}
											
										}else if(sdl.getFreeQtyFrequency() == 1){//PerInvoice
											removeQuantityPerInvoiceAndCostCenter(proxyPL, logProcessing,costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, sdl, invoiceHeader.getEndDate());
											if(invoicelineActivitiesPerProcBU_PerPrice != null)
												removeQuantityPerInvoiceAndCostCenter_fromILA(proxyPL, logProcessing,invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getEndDate());
										}
									}
								} else
									showDebugMessage(proxyPL, logProcessing, 4, " 0, because it is no SDL defined for this period, or SDL has no free of charge defined. ");
							}
						}
					}
				}
			}
			// merge the lines of all sizes and distribution points per price
			Hashtable costCenterReportLinesPerPriceCummulated = mergeCostCenterReportLines(costCenterReportLinesPerPricePerSize);
			Hashtable costCenterInvoiceLinesPerPriceCummulated = mergeCostCenterInvoiceLines(costCenterInvoiceLinesPerPricePerSize);
			Hashtable invoicelineActivitiesPerProcBU_PerPriceCummulated = mergeInvoiceLineActivitiesLines(invoicelineActivitiesPerProcBU_PerPricePerSize);
			
			Iterator itx = costCenterReportLinesPerPriceCummulated.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPriceCummulated.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPriceCummulated.get(key);
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList)((invoicelineActivitiesPerProcBU_PerPriceCummulated!= null) ? invoicelineActivitiesPerProcBU_PerPriceCummulated.get(key) : null);
				
				if(costCenterReportLines == null || costCenterInvoiceLines == null)
					continue;
					
				double price = key.getPrice();
				// net price on the invoice
				double discount1 = discount;
				if(isNETPRICEONINVOICE && wash && price!=-999 ){
					price = getNETPrice(price, discount,  invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}
				
				// Receives the client note sales price and the processed client lines, alongside
				// the wash quantities.
				createWASHorSALESInvoiceLines(proxyPL, logProcessing, costCenterInvoiceLines, costCenterReportLines, invoiceHeader, price, discount1, plpc,invoiceLineBasedOnSoil, createWashNoDelivery, wash, qtySoiled, deliveredQty, sprice, cdnSalesPrice, processedCDNLines, cProcessedCDNLines, invoicelineActivitiesPerProcBU,key.getBudget());
			}
			
			costCenterReportLinesPerPriceCummulated.clear();
			costCenterReportLinesPerPriceCummulated = null;
			costCenterInvoiceLinesPerPriceCummulated.clear();
			costCenterInvoiceLinesPerPriceCummulated = null;
				
			if(createWashCOGLine &&  costCenterReportLinesCOGPerPrice != null && costCenterReportLinesCOGPerPrice.size() > 0){
				Iterator ity = costCenterReportLinesCOGPerPrice.keySet().iterator();
				while(ity.hasNext()){
					KeyStructure key = (KeyStructure)ity.next();
					ArrayList costCenterReportLinesCOG = (ArrayList)costCenterReportLinesCOGPerPrice.get(key);
					ArrayList costCenterInvoiceLinesCOG = (ArrayList)costCenterInvoiceLinesCOGPerPrice.get(key);
					ArrayList invoicelineActivitiesPerProcBU_COG = invoicelineActivitiesPerProcBU_COGPerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_COGPerPrice.get(key) : null;
					
					double price = key.getPrice();
					// net price on the invoice
					double discount1 = discount;
					if( isNETPRICEONINVOICE && wash && (price!=-999) ){
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount1 = 0;
					}

					// Report lines are rounded with two more decimals than the invoice amounts.
					double quantityCOG = processCostCenterReport(costCenterReportLinesCOG, price, discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
					processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_COG,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					
					if(quantityCOG!=0){
						double notRoundedAmount = 0;
						// For a missing price (-999) the unrounded amount stays 0.
						if (price != -999)
							notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesCOG, price, discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
						InvoiceLine invLineCOG = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[2], invoiceHeader,plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
  											plpc.getCustomCode(),
  											plpc.getCustomDescription(),
  											plpc.getBillingMethod(),
  											plpc.getSoilCountMethod(),
  											price, discount1, quantityCOG,(int) quantityCOG,0L,
  											notRoundedAmount,
  											processBU_ID,
  											0,
  											key.getBudget(),
  											plpc);
						// Subtype 15 is a normal COG line; no-delivery COG uses 41, or 46 for EUT
						// customers.
						if (createWashNoDelivery) {
							// EUT customers get their own subtype
							if (isCustomerEUT) invLineCOG.setInvoiceLineSubType(46L);
							else invLineCOG.setInvoiceLineSubType(41L);
						}
						else
							invLineCOG.setInvoiceLineSubType(15L);
						invLineCOG.setAllCostCenterReportLines(costCenterReportLinesCOG);
						invLineCOG.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCOG);
						
						// The line takes the business unit of its first activity. Separate
						// activities are created only when more than one business unit
						// contributed.
						if(invoicelineActivitiesPerProcBU_COG != null && !(invoicelineActivitiesPerProcBU_COG.isEmpty())){
							invLineCOG.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_COG.get(0)).getProcessingBusinessUnit());
						}						
						
						boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_COG);
						if(hasMoreBU){						
	  					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_COG, invLineCOG);
						}	
					}
				}
			}
			// The shared tables are emptied after use, so the caller's maps are empty on return.
			costCenterReportLinesPerPricePerSize.clear();
			costCenterReportLinesPerPricePerSize = null;
			costCenterInvoiceLinesPerPricePerSize.clear();
				
			if(costCenterReportLinesCOGPerPrice != null)
				costCenterReportLinesCOGPerPrice.clear();
			costCenterReportLinesCOGPerPrice = null;
			if(costCenterInvoiceLinesCOGPerPrice != null)
				costCenterInvoiceLinesCOGPerPrice.clear();
			costCenterInvoiceLinesCOGPerPrice = null;
		}
			
		// Heavy soil lines use subtype 43 and no discount.
		if (hasHeavySoil) { 
			showDebugMessage(proxyPL, logProcessing, 3,"create HeavySoil Line");
			Iterator ity = costCenterReportLinesHeavySoilPerPrice.keySet().iterator();
			while(ity.hasNext()){
				KeyStructure key = (KeyStructure)ity.next();
					
				ArrayList costCenterReportLinesHeavySoil = (ArrayList)costCenterReportLinesHeavySoilPerPrice.get(key);
				ArrayList costCenterInvoiceLinesHeavySoil = (ArrayList)costCenterInvoiceLinesHeavySoilPerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU_HeavySoil = invoicelineActivitiesPerProcBU_HeavySoilPerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_HeavySoilPerPrice.get(key) : null;
					
				double price = key.getPrice();
				double quantity = processCostCenterReport(costCenterReportLinesHeavySoil, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_HeavySoil,price,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					
				if(quantity!=0 || zeroLinesOrRevenue){
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesHeavySoil, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					InvoiceLine invLineCOG = createProductInvoiceLine(proxyPL, 
																		logProcessing, 
																		invoiceLineTypes[2],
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
																		quantity, 
																		(int) quantity,
																		0L,
																		notRoundedAmount,
																		processBU_ID,
																		0,
																		key.getBudget(),
																		plpc);
					
					invLineCOG.setInvoiceLineSubType(43L);
					invLineCOG.setAllCostCenterReportLines(costCenterReportLinesHeavySoil);
 		 			invLineCOG.setAllCostCenterInvoiceLines(costCenterInvoiceLinesHeavySoil);
 		 			if(invoicelineActivitiesPerProcBU_HeavySoil != null && !(invoicelineActivitiesPerProcBU_HeavySoil.isEmpty())){
 		 				invLineCOG.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_HeavySoil.get(0)).getProcessingBusinessUnit());
 		 			}
 		 			
 		 			boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_HeavySoil);
 		 			if(hasMoreBU){
 		 				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_HeavySoil, invLineCOG);
 		 			}
				}
			}
		}
		
		// Free clean change lines use subtype 44 at price 0.
		if (hasFreeCleanChange) {
			showDebugMessage(proxyPL, logProcessing, 3,"create FreeCleanChange Line");
			Iterator ity = costCenterReportLinesFreeCleanChangePerPrice.keySet().iterator();
			while(ity.hasNext()){
				KeyStructure key = (KeyStructure)ity.next();
					
				ArrayList costCenterReportLinesFreeCleanChange = (ArrayList)costCenterReportLinesFreeCleanChangePerPrice.get(key);
				ArrayList costCenterInvoiceLinesFreeCleanChange = (ArrayList)costCenterInvoiceLinesFreeCleanChangePerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU_FreeCleanChange = invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_FreeCleanChangePerPrice.get(key) : null;
					
				double price = key.getPrice();
				double quantity = processCostCenterReport(costCenterReportLinesFreeCleanChange, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_FreeCleanChange,price,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					
				if(quantity!=0 || zeroLinesOrRevenue){
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesFreeCleanChange, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					InvoiceLine invLine = createProductInvoiceLine(proxyPL,logProcessing,invoiceLineTypes[2],invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, quantity, (int) quantity,0L,notRoundedAmount,processBU_ID,0,key.getBudget(),plpc);
					
					invLine.setInvoiceLineSubType(44L);
					invLine.setAllCostCenterReportLines(costCenterReportLinesFreeCleanChange);
 		 			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesFreeCleanChange);
 		 			if(invoicelineActivitiesPerProcBU_FreeCleanChange != null && !(invoicelineActivitiesPerProcBU_FreeCleanChange.isEmpty())){
 		 				invLine.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_FreeCleanChange.get(0)).getProcessingBusinessUnit());
 		 			}
 		 			
 		 			boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_FreeCleanChange);
 		 			if(hasMoreBU){
 		 				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_FreeCleanChange, invLine);
 		 			}
				}
			}
		}
		
		// Sold quantities from packing notes become sales-type lines with subtype 1.
		if (allowSales && costCenterReportLinesSoldPerPrice.size() > 0) {
			showDebugMessage(proxyPL, logProcessing, 3,"create Sales Line based on PNL.QtySold");
			Iterator ity = costCenterReportLinesSoldPerPrice.keySet().iterator();
			while(ity.hasNext()){
				KeyStructure key = (KeyStructure)ity.next();
				
				ArrayList costCenterReportLinesSold = (ArrayList)costCenterReportLinesSoldPerPrice.get(key);
				ArrayList costCenterInvoiceLinesSold = (ArrayList)costCenterInvoiceLinesSoldPerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU_Sold = invoicelineActivitiesPerProcBU_SoldPerPrice != null ? (ArrayList)invoicelineActivitiesPerProcBU_SoldPerPrice.get(key) : null;

				double price = key.getPrice();
				double quantity = processCostCenterReport(costCenterReportLinesSold, price, 0,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,plpc.getFinishingMethod().getPriceFactor());
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_Sold,price,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
				
				if(quantity!=0){
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesSold, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),plpc.getFinishingMethod().getPriceFactor());
					InvoiceLine invLineSold = createProductInvoiceLine( proxyPL, 
																		logProcessing, 
																		invoiceLineTypes[5],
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
																		quantity, (int) quantity,
																		0L,
																		notRoundedAmount,
																		processBU_ID,
																		0,
																		key.getBudget(),
																		plpc);
					
					invLineSold.setInvoiceLineSubType(1L);
					invLineSold.setAllCostCenterReportLines(costCenterReportLinesSold);
					invLineSold.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSold);
					
					// This guard checks the whole per-price table, not this key's list.
					if(invoicelineActivitiesPerProcBU_SoldPerPrice != null && invoicelineActivitiesPerProcBU_SoldPerPrice.size() > 0){
						invLineSold.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_Sold.get(0)).getProcessingBusinessUnit());

						boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_Sold);
	 		 			if(hasMoreBU){
	 		 				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_Sold, invLineSold);
	 		 			}
					}
				}
			}
		}
		
		if(costCenterReportLinesHeavySoilPerPrice != null)
			costCenterReportLinesHeavySoilPerPrice.clear();
		costCenterReportLinesHeavySoilPerPrice = null;
		if(costCenterInvoiceLinesHeavySoilPerPrice != null)
			costCenterInvoiceLinesHeavySoilPerPrice.clear();
		costCenterInvoiceLinesHeavySoilPerPrice = null;
		if(invoicelineActivitiesPerProcBU_HeavySoilPerPrice != null)
			invoicelineActivitiesPerProcBU_HeavySoilPerPrice.clear();
		invoicelineActivitiesPerProcBU_HeavySoilPerPrice = null;
		
		// Unlike the heavy soil maps, the sold maps are cleared without a null check, so callers
		// must pass them non-null.
		costCenterReportLinesSoldPerPrice.clear();
		costCenterInvoiceLinesSoldPerPrice.clear();
		invoicelineActivitiesPerProcBU_SoldPerPrice.clear();
	}
}
