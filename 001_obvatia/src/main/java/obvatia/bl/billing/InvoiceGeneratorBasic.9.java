package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator{
	/**
	 * no of missing prices
	 */
	protected int noOfMissingPrices = 0;

	/**
	 * Collapse invoice lines from models to products
	 */
	protected void collapseInvoiceLinesFromModelsToProducts(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			Transaction trans, 
			InvoiceHeader invoiceHeader) throws ServerArchipelException{
		if ( (invoiceHeader.getInvoiceLines()==null) || (invoiceHeader.getInvoiceLines().size()==0) ) return;

		loadSizeDefinitionFromList(trans, specialSizeDefinition);
		updateStrDescription(specialSizeDefinition, invoiceHeader.getCustomer().getLanguage());

		// collapsedInvLines will contain the collapsed invoice lines
		ArrayList collapsedInvLines = new ArrayList();
		
		// Each pass takes the head line out of the header list and merges later matching lines
		// into it, removing them too, so every line ends up in collapsedInvLines at most once and
		// the loop ends when the header list is empty.
		while (invoiceHeader.getInvoiceLines().size()>0){
			InvoiceLine crtInvoiceLine = (InvoiceLine) invoiceHeader.getInvoiceLines().get(0);
			// Each analysed invoice line is taken out of the invoice header list
			invoiceHeader.getInvoiceLines().remove(0);

			// Check if collapsable
			if (!isCollapsableInvoiceLine(crtInvoiceLine)){
				collapsedInvLines.add(crtInvoiceLine);
				continue;
			}

			Product parentProduct = ((InvoiceLineProduct) crtInvoiceLine).getProduct(); 
			SizeDefinition commonSizeDef = ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition();
			// Parent product in case of MODEL
			if ((((InvoiceLineProduct)crtInvoiceLine).getProduct()!=null) && ((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()){
				parentProduct = ((InvoiceLineProduct)crtInvoiceLine).getProduct().getParentProduct();
				// load parent product from list
				loadProductFromList(trans, parentProduct);
				updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
			}
			
			ProductListPerCustomer plpc1 = null;
			try{
				plpc1 = pdProductListPerCustomer.getProductListPerCustomer(trans, 
						crtInvoiceLine.getInvoiceHeader().getInvoiceDate(),
						crtInvoiceLine.getInvoiceHeader().getCustomer().getID(),
						((InvoiceLineProduct)crtInvoiceLine).getProduct().getID(),
						pdProductListPerCustomer.getSpecialSizeID(),
						((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
			}catch (Exception e){
				plpc1 = null;				
			}
			// Whether the current line's product has a customer price list entry for the special
			// size; getCommonSizeDefinition needs this to allow merging lines of different sizes.
			boolean existsPLPCForSpecialSize_crt = (plpc1!=null);
			
			boolean oneMoreCollapsableLineFound = false;
			for (Iterator it=invoiceHeader.getInvoiceLines().iterator(); it.hasNext();){
				InvoiceLine invoiceLineCollapsable = (InvoiceLine) it.next();

				if (!isCollapsableInvoiceLine(invoiceLineCollapsable))continue;

				Product parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct) invoiceLineCollapsable).getProduct();
				// Parent product in case of MODEL
				if ((((InvoiceLineProduct) invoiceLineCollapsable).getProduct()!=null) && ((InvoiceLineProduct) invoiceLineCollapsable).getProduct().isModel()){
					parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct) invoiceLineCollapsable).getProduct().getParentProduct();
				}
				
				if (
						(parentProductOfInvoiceLineCollapsable!=null) &&
						(parentProductOfInvoiceLineCollapsable.equals(parentProduct)) &&
						(areLinesCollapsable((InvoiceLineProduct)invoiceLineCollapsable, (InvoiceLineProduct)crtInvoiceLine))
						){
					
					// commonSizeDef is reassigned for every matching line, so the size set on the
					// collapsed line comes from the last line merged.
					commonSizeDef = getCommonSizeDefinition(trans, 
							(InvoiceLineProduct)invoiceLineCollapsable, 
							(InvoiceLineProduct)crtInvoiceLine, 
							existsPLPCForSpecialSize_crt);
					// A null common size means the two sizes cannot be merged; the line stays in
					// the header list and is handled by a later outer pass.
					if(commonSizeDef == null)
						continue;

					// The parent product is loaded and the current line is logged only once, on
					// the first merge, not for every line merged into it.
					if (!oneMoreCollapsableLineFound){
						// load parent product from list
						loadProductFromList(trans, parentProduct);
						updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
						
						if (((InvoiceLineProduct)crtInvoiceLine).getProduct()!=null){
							if (((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()){
								String msg = "";
								if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
								else msg = msg+"WASH";
								msg = msg + " "; 
								msg = msg+"invoice line for MODEL="+((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode();
								msg = msg+", size="+(((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode());
								msg = msg+", finMeth="+(((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode());
								msg = msg+", billedQty="+(crtInvoiceLine.getBilledQty());
								msg = msg+" is collapsed to";
								msg = msg+" PRODUCT="+parentProduct.getCode();
								msg = msg+", size="+(commonSizeDef).getCode();
								showDebugMessage(proxyPL, logProcessing, 2, msg);
							}else{
								String msg = "";
								if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
								else msg = msg+"WASH";
								msg = msg + " "; 
								msg = msg+"invoice line for PRODUCT="+((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode();
								msg = msg+", size="+(((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode());
								msg = msg+", finMeth="+(((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode());
								msg = msg+", billedQty="+(crtInvoiceLine.getBilledQty());
								msg = msg+" is collapsed to";
								msg = msg+" PRODUCT="+parentProduct.getCode();
								msg = msg+", size="+(commonSizeDef).getCode();
								showDebugMessage(proxyPL, logProcessing, 2, msg);
							}
						}
					}
					// Collapse this invoice line and  remove it from the begin list
					oneMoreCollapsableLineFound = true;
					// Removal goes through the iterator so the header list can shrink while it is
					// being walked.
					it.remove();
					
					if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct()!=null){
						if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct().isModel()){
							String msg = "";
							if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
							else msg = msg+"WASH";
							msg = msg + " "; 
							msg = msg+"invoice line for MODEL="+((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode();
							msg = msg+", size="+(((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode());
							msg = msg+", finMeth="+(((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode());
							msg = msg+", billedQty="+(invoiceLineCollapsable.getBilledQty());
							msg = msg+" is collapsed to";
							msg = msg+" PRODUCT="+parentProduct.getCode();
							msg = msg+", size="+(commonSizeDef).getCode();
							showDebugMessage(proxyPL, logProcessing, 2, msg);						
						}else{
							String msg = "";
							if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
							else msg = msg+"WASH";
							msg = msg + " "; 
							msg = msg+"invoice line for PRODUCT="+((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode();
							msg = msg+", size="+(((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode());
							msg = msg+", finMeth="+(((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode());
							msg = msg+", billedQty="+(invoiceLineCollapsable.getBilledQty());
							msg = msg+" is collapsed to";
							msg = msg+" PRODUCT="+parentProduct.getCode();
							msg = msg+", size="+(commonSizeDef).getCode();
							showDebugMessage(proxyPL, logProcessing, 2, msg);
						}
					}
					
					// Add the quantities of the collapsed invoice line to the current invoice line
					crtInvoiceLine.setBilledQty(crtInvoiceLine.getBilledQty()+invoiceLineCollapsable.getBilledQty());
					
			        ((InvoiceLineProduct)crtInvoiceLine).setDeliveredQty(((InvoiceLineProduct)crtInvoiceLine).getDeliveredQty()+((InvoiceLineProduct)invoiceLineCollapsable).getDeliveredQty());
			        ((InvoiceLineProduct)crtInvoiceLine).setAbusedQuantity(((InvoiceLineProduct)crtInvoiceLine).getAbusedQuantity()+((InvoiceLineProduct)invoiceLineCollapsable).getAbusedQuantity());
			        ((InvoiceLineProduct)crtInvoiceLine).setInventoryQty(((InvoiceLineProduct)crtInvoiceLine).getInventoryQty()+((InvoiceLineProduct)invoiceLineCollapsable).getInventoryQty());
					
					// Add the additions, cost center invoice lines and cost center report lines
					crtInvoiceLine.setAllInvoiceLineAdditions(
						getCollapsedInvoiceLineAdditions(crtInvoiceLine.getAllInvoiceLineAdditions(), invoiceLineCollapsable.getAllInvoiceLineAdditions()));
					
					crtInvoiceLine.setAllCostCenterInvoiceLines(
						getCollapsedCostCenterInvoiceLines(crtInvoiceLine.getAllCostCenterInvoiceLines(), invoiceLineCollapsable.getAllCostCenterInvoiceLines()));
					
					crtInvoiceLine.setAllCostCenterReportLines(	
						getCollapsedCostCenterReportLines(crtInvoiceLine.getAllCostCenterReportLines(), invoiceLineCollapsable.getAllCostCenterReportLines()));
				}
			}
			
			// With nothing merged, the line is kept exactly as it came in, and its amount is not
			// recalculated.
			if (!oneMoreCollapsableLineFound){ 
				collapsedInvLines.add(crtInvoiceLine);
				continue;
			}

			if (((InvoiceLineProduct) crtInvoiceLine).getProduct()!=null){
				if (((InvoiceLineProduct) crtInvoiceLine).getProduct().isModel()){
					
					ProductListPerCustomer parentPLPC = null;
					try{
						parentPLPC = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), 
								parentProduct.getID(), ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getID(), ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
					}catch (Exception e){
						parentPLPC = null;
					}
					
					// The invoice line was for a MODEL: switch it to the parent product
					((InvoiceLineProduct) crtInvoiceLine).setProduct(parentProduct);
					// The customer-specific code and description from the parent's price list
					// entry win only when they are non-null and non-empty; otherwise the parent
					// product's own values are used.
					crtInvoiceLine.setCode((parentPLPC!=null) && (parentPLPC.getCustomCode()!=null) && (!parentPLPC.getCustomCode().equals(""))?parentPLPC.getCustomCode():parentProduct.getCode());
					crtInvoiceLine.setDescription((parentPLPC!=null) && (parentPLPC.getCustomDescription()!=null) && (!parentPLPC.getCustomDescription().equals(""))?parentPLPC.getCustomDescription():parentProduct.getStrDescription());
	
					// The adjustment permission now follows the parent product, not the model.
					crtInvoiceLine.setAdjustmentPermitted(parentProduct.isPermitInvoiceAdjust());
	
					// Without a parent price list entry, the soil count method of the model is
					// kept.
					if (parentPLPC != null){
						// Set also the soil count method of the parent product
						((InvoiceLineProduct) crtInvoiceLine).setSoilCountMethod(parentPLPC.getSoilCountMethod());
					}
				}
				
				// Modify the amount of this invoice line with the new billedQty
				double amount = 0;
				// The amount must be calculated only if the price is not missed
				if (crtInvoiceLine.getPrice()!=-999.0){
					double coeff = 1;
					coeff = getCoefficientCalculation(invoiceHeader, 1);
					
					// Amount is price × coefficient × billed quantity less the discount percent,
					// rounded to the currency's invoice decimals. Example: price 2.5, coeff 1, qty
					// 10, discount 20 gives 2.5*10*80/100 = 20.00.
					amount = ABSUtil.round(crtInvoiceLine.getPrice()*coeff*crtInvoiceLine.getBilledQty()*(100-crtInvoiceLine.getDiscountPercentage())/100, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

					// in case of price per change, amount should be multiplied by the quantity of pieces changed
					// Example: price per [1pc]/[1 chg]= X
					// 10 pcs were changed, that means the amount is [X*10], but the invoice quantity = 1 
					if (((InvoiceLineProduct)crtInvoiceLine).getBillingMethod() == 1 && 
							setPricePerChange && 
							((InvoiceLineProduct) crtInvoiceLine).getInvoiceQtyColumn()!=0){
						
						// Applied after rounding, so the rounded per-change amount is scaled.
						// Example: 20.00 with 3 in the quantity column gives 60.00.
						amount = amount * ((InvoiceLineProduct) crtInvoiceLine).getInvoiceQtyColumn();
					}

				}
				crtInvoiceLine.setAmount(amount);
				
				// Only replaced when a common size was found, so the line otherwise keeps its
				// original size.
				if (commonSizeDef != null)
					((InvoiceLineProduct)crtInvoiceLine).setSizeDefinition(commonSizeDef);
				
				String msg = "Collapsed invoice line: PRODUCT="+((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode() + 
					", SIZEDEF="+((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode()+
					", BILLEDQTY="+((InvoiceLineProduct)crtInvoiceLine).getBilledQty()+
					", AMOUNT="+((InvoiceLineProduct)crtInvoiceLine).getAmount();
				showDebugMessage(proxyPL, logProcessing, 4, msg);
				
				collapsedInvLines.add(crtInvoiceLine);
			}
		}
		
		invoiceHeader.setInvoiceLines(collapsedInvLines);
	}
	
	/**
	 * Get Common Size Definition between two invoice lines
	 */
	protected SizeDefinition getCommonSizeDefinition(Transaction trans, InvoiceLineProduct invoiceLine1, InvoiceLineProduct invoiceLine2, boolean existsPLPCForSpSize2){
		// Lines with the same size always merge under that size.
		if (invoiceLine1.getSizeDefinition().equals(invoiceLine2.getSizeDefinition())) return invoiceLine1.getSizeDefinition();
		// Lines of different sizes merge only when both products have a special-size price list
		// entry; this checks the second line, the lookup below checks the first.
		if (!existsPLPCForSpSize2) return null;
		
		ProductListPerCustomer plpcForSpecialSize1 = null;
		try{
			plpcForSpecialSize1 = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceLine1.getInvoiceHeader().getInvoiceDate(), 
					invoiceLine1.getInvoiceHeader().getCustomer().getID(), 
					invoiceLine1.getProduct().getID(), 
					pdProductListPerCustomer.getSpecialSizeID(), 
					invoiceLine1.getFinishingMethod().getID());
		}catch (Exception e){
			plpcForSpecialSize1 = null;				
		}
		if (plpcForSpecialSize1 == null){
			return null;
		}else{
			// Both lines are then billed under the shared special size definition.
			return specialSizeDefinition;
		}
	}
	
	/**
	 * Calculate minimum invoiced till date
	 */
	protected Date calculateMinInvoicedTillDate(ArrayList custActivities){
		// Returns the earliest cut-off date over all activities, or null when the list is null or
		// empty.
		Date minDate = null;
		if (custActivities!=null){
			Iterator it = custActivities.iterator();
			if (it.hasNext()){
				CustomerActivities custActivity = (CustomerActivities) it.next();
				minDate = custActivity.getCutOffDate();
			}
			while (it.hasNext()){
				CustomerActivities custActivity = (CustomerActivities) it.next();
				// A later activity replaces minDate only when its cut-off date is strictly
				// earlier.
				if (ABSUtil.compareSQLDates(minDate, custActivity.getCutOffDate())>0){
					minDate = custActivity.getCutOffDate();
				}
			}
		}
		return minDate;
	}

	/**
	 * Calculate deliveries from startDate to endDate, on customer delivery scheme days
	 * @return ArrayList with dates containing delivery dates
	 */
	protected ArrayList calculateDeliveries(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, Customer customer, Date startDate, Date endDate) throws ServerArchipelException{
		// load the customer delivery schemes
		ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(trans, customer.getID());
		
		int noOfDeliveryDays = 0;
		
		// null, not an empty list, tells the caller that the customer has no delivery scheme at
		// all.
		if (deliverySchemes == null || deliverySchemes.size()==0) return null;

		// load customer NonBusinessDays in interval
		ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(trans, customer.getID(),startDate, endDate);
		
		// sort nonDeliveryDays
		Collections.sort(nonDeliveryDays);
		
		Date date = startDate;
		
		int dow1 = ABSUtil.getABSDayOfWeek(date);
		int dow2 = ABSUtil.getABSDayOfWeek(date);
		
		// browse the interval: a date is a delivery date if it is not a non-business day
		// and its day of week is a day of an active delivery scheme
		
		ArrayList deliveryDates = new ArrayList();
		
		// Both ends are inclusive: a start date equal to the end date is still checked.
		while(ABSUtil.compareSQLDates(date, endDate)<=0){
			// non-business day
			boolean bOk = true;
			if (nonDeliveryDays != null && nonDeliveryDays.size()!= 0){
				Date firstNDD = (Date) nonDeliveryDays.get(0);
				// Only an exact match with the earliest remaining closed day excludes the date.
				if (ABSUtil.compareSQLDates(date, firstNDD)==0){
					showDebugMessage(proxyPL, logProcessing, 5, "Non Business Day: "+date);
					nonDeliveryDays.remove(0);
					bOk = false;
				}
			}
			if (bOk){
				boolean found = false;
				// The search stops at the first active scheme containing the weekday, so a date is
				// added only once even when schemes overlap.
				for (Iterator it=deliverySchemes.iterator(); it.hasNext() && !found;){
					CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
					// active delivery scheme?
					if (DeliverySchemeProcedures.isDeliverySchemeActive(cdsw, date)){
						if (cdsw.getAllDays() != null){
							for (Iterator itDays = cdsw.getAllDays().iterator(); itDays.hasNext() && !found;){
								Day day = (Day) itDays.next();
								// Day IDs are compared with ABSUtil's day-of-week numbering, not
								// Java's calendar constants.
								if (ABSUtil.getABSDayOfWeek(date)==day.getID()){
									found = true;
									deliveryDates.add(date);
								}
							}
						}
					}
				}
			}
			date = ABSUtil.getDatePlusDays(date, 1);
		}
		return deliveryDates;
	}
	
	/**
	 * Write to log for missing prices
	 */
	protected void writeLogMissingPrices(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws IOException{
		// Add in the log file MissingPriceFile
		if (invoiceLine.getPrice()==-999.0){
			String remark = "";
			if (invoiceLine.getRemark() != null){
				// An existing remark is used as it stands; size, finishing method and change count
				// are added only when there is none.
				remark = invoiceLine.getRemark();
			}else if (invoiceLine instanceof InvoiceLineProduct){
				InvoiceLineProduct ilp = (InvoiceLineProduct) invoiceLine;
				if (ilp.getSizeDefinition() != null){
					remark = remark + " "+ res.getString("msgSize") + ilp.getSizeDefinition().getCode();
				}
				if (ilp.getFinishingMethod() != null){
					remark = remark + " " + res.getString("msgFinMeth") + ilp.getFinishingMethod().getCode();
				}
				// changes per invoice line
				if (invoiceLine.getInvoiceLineType().getID()==1L){
					if (ilp.getInvoiceQtyColumn()!=0){
						remark = remark + " "+ res.getString("msgChanges") + ilp.getInvoiceQtyColumn();	
					}
				}
			}
					
			String type = invoiceLine.getInvoiceLineType().getFactoryDescription();
			// Semicolon-separated fields: customer number, line type, line number, code,
			// description, billed quantity, remark.
			addToLog(logMissingPrices, 
					invoiceHeader.getCustomer().getNumber()+";"+
					type+";"+
					invoiceLine.getLineNumber()+";"+ 
					invoiceLine.getCode()+";"+ 
					invoiceLine.getDescription()+";"+
					invoiceLine.getBilledQty()+";"+ 
					remark					
					,3);
			
			// Counts missing-price lines across all invoices handled by this generator instance.
			noOfMissingPrices = noOfMissingPrices + 1;

			// For document types 4 and 5 a missing price is set to 0
			if (invoiceHeader.getDocumentType()==4 || invoiceHeader.getDocumentType()==5){ 
				invoiceLine.setPrice(0);
			}
		}
	}

	/**
	 * Process invoice lines per delivered piece charged
	 * calculates the lines in invoice lines activities
	 * cost center report lines and cost center invoice lines
	 */
	protected void processPerDelPieceChargedInvLines(ArrayList invoiceLines, ArrayList ccReportLines, ArrayList ccInvoiceLines, 
		ArrayList invLineActivities, BusinessUnit processBU_forInvoiceLine){
		// Nothing is added to the output lists for a null or empty input.
		if (invoiceLines == null || invoiceLines.size()==0) return;

		for (Iterator it=invoiceLines.iterator(); it.hasNext();){
			InvoiceLine invoiceLine = (InvoiceLine) it.next();

			ArrayList invoiceLineActivities = invoiceLine.getAllInvoiceLineActivities();
			// invoice line activities
			if (invoiceLineActivities != null && invoiceLineActivities.size()!=0){
				for (Iterator itLines=invoiceLineActivities.iterator(); itLines.hasNext();){
					InvoiceLineActivity ccr = (InvoiceLineActivity) itLines.next();
					// calculate invoice line activities per processing business unit
					insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, ccr.getProcessingBusinessUnit(), null, ccr.getYear(), ccr.getWeek(), ccr.getBilledQty(), 0.0);
				}	
			}

			ArrayList ccRLines = invoiceLine.getAllCostCenterReportLines();
			// cost center report lines
			if (ccRLines != null && ccRLines.size()!=0){
				for (Iterator itCCRLines=ccRLines.iterator(); itCCRLines.hasNext();){
					CostCenterReport ccr = (CostCenterReport) itCCRLines.next();
					// calculate ccreport lines
					insertOrUpdateCostCenterReport(ccReportLines,
							ccr.getCostCenter(),
							ccr.getYear(),
							ccr.getWeek(),
							ccr.getQuantity());
					// without own activities, the activities are taken from the cost center report lines
					if (invoiceLineActivities == null || invoiceLineActivities.size()==0){
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, invoiceLine.getProcessingBusinessUnit(), 
								null, 
								ccr.getYear(), 
								ccr.getWeek(), 
								ccr.getQuantity(), 
								0.0);
					}
				}	
			}
			
			ArrayList ccILines = invoiceLine.getAllCostCenterInvoiceLines();
			// cost center invoice lines
			if (ccILines != null && ccILines.size()!=0){
				for (Iterator itCCILines=ccILines.iterator(); itCCILines.hasNext();){
					CostCenterInvoiceLine cci = (CostCenterInvoiceLine) itCCILines.next();
					// Cost center invoice lines are aggregated by cost center only, without year
					// or week.
					insertOrUpdateCostCenterInvoice(ccInvoiceLines, cci.getCostCenter(), cci.getQuantity());
				}
			}
		}
	}

}
