package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance{

	/**
	 * Turns each sales note or credit note work order line into one product invoice line. Emblems
	 * on those lines are gathered across all lines and billed in one pass after the loop. With
	 * forSalesOrder set, the line's garment sales history IDs are recorded as invoiced. Otherwise
	 * its work order is recorded.
	 */
	protected void createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList salesAndCreditNotesLines, ArrayList salesAndCreditNotesInvoiced, boolean forSalesOrder, ArrayList gshForSalesOrderLinesInvoiced, ArrayList gshForSalesOrderLineEmblemsInvoiced) throws ServerArchipelException {
		// Null or empty input only logs and returns, so the caller's "invoiced" lists stay
		// untouched.
		if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() == 0){
			showDebugMessage(proxyPL,logProcessing, 2, "No sales line from Sales/Credit Notes found to be created ");
			return;
		}

		// The activity lines per processing business unit are collected only when this plant
		// setting is exactly 1 or week statistics are on.
		boolean checkInternalBusinessUnit =  AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;

		showDebugMessage(proxyPL,logProcessing, 2, "PROCESS SALES AND CREDIT NOTES ");

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList(); //contains InvoiceLineActivity

		Hashtable costCenterReportLinesPerProductSizePrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerProductSizePrice = new Hashtable();

		Hashtable invoiceLineActivitiesPerProductSizePrice = new Hashtable();	 	//contains ArrayList of InvoiceLineActivity

		double billQty = 0;
		double amount = 0;
		long invoiceLineSubType = 0;
		Date salesDate = null;
		int prevWorkOrderNumber = -1;

		
		for (Iterator it = salesAndCreditNotesLines.iterator(); it.hasNext();){
			// Fresh lists on every pass, because each invoice line takes ownership of its own cost
			// center lists below.
			costCenterReportLines = new ArrayList();
			costCenterInvoiceLines = new ArrayList();
			WorkOrderLine wol = (WorkOrderLine)it.next();

			salesDate = wol.getWorkOrder().getCompletionDate();

			loadProductFromList(trans, wol.getProduct());
			loadSizeDefinitionFromList(trans, wol.getSizeDefinition());
			loadFinishingMethodFromList(trans, wol.getFinishingMethod());

			// origin 6 = sales note, origin 7 = credit note
			String supplMsg = "";
			// Every line is expected to have origin 6 or 7. Any other origin keeps the subtype and
			// quantity from the previous line.
			if (wol.getWorkOrder().getOrigin() == 6){
				invoiceLineSubType = 17;
				supplMsg = " SALES NOTE=";
				billQty = wol.getQuantityFilled();
			}
			else if (wol.getWorkOrder().getOrigin() == 7){
				invoiceLineSubType = 18;
				supplMsg = " CREDIT NOTE=";
				// Credit note quantity is negative, so the amount reduces the invoice, unless
				// hasTrade is set, where it stays positive.
				if (hasTrade){
					billQty = wol.getQuantityReturned();
				}
				else{
					billQty = -wol.getQuantityReturned();
				}
			}

			// The header is logged once per work order, which assumes lines of the same work order
			// arrive next to each other.
			if (prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()){
				showDebugMessage(proxyPL,logProcessing, 3, "PROCESS " + supplMsg+ wol.getWorkOrder().getWorkOrderNumber() + ", Sales Date="+salesDate);
			}

			ProductListPerCustomer plpc = null;				
			try{
				updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
				fillPGDescription(trans, invoiceHeader.getCustomer(), wol.getProduct().getProductGroup());
				// Any failure in the description or customer product lookup is swallowed. plpc
				// then stays null, so the price factor falls back to 1 and no custom code or
				// description is used.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
			}
			catch(Exception e){
			}			
			// The price factor is forced to 1 after the lookup, so the work order's finishing
			// method never scales the note price.
			wol.getFinishingMethod().setPriceFactor(1);

			//Sales and credit notes are billed at the net sales price (discount applied); -999 marks a missing price
			prevWorkOrderNumber = (int)wol.getWorkOrder().getWorkOrderNumber();
	
			double netSalesPrice = -999;
			if (wol.getWorkOrder().getOrigin() == 6 || wol.getWorkOrder().getOrigin() == 7){
				// Example: sales price 12.50 with discount 20 gives 12.50 * 0.80 = 10.00, rounded
				// to the currency's price decimals.
				netSalesPrice = ABSUtil.round(wol.getSalesPrice() * ((100.0 - wol.getDiscount())/100.0), invoiceHeader.getCurrency().getDecimals());                                 
			}

			showDebugMessage(proxyPL,logProcessing, 4, "Product="+wol.getProduct().getCode()+", SizeDef="+wol.getSizeDefinition().getCode()+", FinMeth="+wol.getFinishingMethod().getCode() +", BilledQty="+billQty +", SalesPrice="+(wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice));

			if (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7){
				amount = billQty * wol.getSalesPrice();
			}
			else{
				amount = billQty * netSalesPrice;
			}
			// The amount is rounded to invoice amount decimals before it feeds the cost center
			// lists, so both lists and the line carry the same rounded value.
			amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());            

			insertOrUpdateCostCenterReport(costCenterReportLines, wol.getWorkOrder().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), billQty, amount);
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, wol.getWorkOrder().getDistributionPoint().getCostCenter(), billQty, amount);

			if (checkInternalBusinessUnit || hasWeekStatistics){
				insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, wol.getWorkOrder().getBusinessUnit(),null, ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), billQty, amount);
			}

			// billQty is replaced by the total that processCostCenterReport returns. It runs with
			// two extra decimals beyond the invoice amount precision.
			billQty = processCostCenterReport(costCenterReportLines, (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice), 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc != null? plpc.getFinishingMethod().getPriceFactor():1);

			double notRoundedAmount = 0;								
			// When the price is the -999 marker, notRoundedAmount stays 0 rather than being
			// computed from the marker.
			if ((wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice) != -999){
				//Calculate not rounded amount
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice), 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc != null? plpc.getFinishingMethod().getPriceFactor():1);
			}

			// The integer quantity is a truncating cast, for example 2.7 becomes 2 and -2.7
			// becomes -2.
			InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5],
					invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(), 
					(plpc != null? plpc.getCustomCode(): null), (plpc != null? plpc.getCustomDescription(): null), 
					0, 0, (wol.getWorkOrder().getOrigin() != 6 && wol.getWorkOrder().getOrigin() != 7? wol.getSalesPrice():netSalesPrice), 0, 
					billQty, (int) billQty, 0, notRoundedAmount, wol.getWorkOrder().getBusinessUnit().getID(), 0, "", plpc);									
			// The line amount is set to the rounded billQty * price computed above, whatever
			// createProductInvoiceLine derived.
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

			// Activities are attached only when more than one business unit is involved.
			boolean is_hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
			if (is_hasMoreBU){
				createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
			}
			invLine.setInvoiceLineSubType(invoiceLineSubType);
			
			if (!forSalesOrder){
				//Mark it as invoiced
				if (!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder())){
					salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
				}				
			}
			else{
				//Mark all the Garment Sales History as invoiced
				ArrayList<Long> arGarmentSalesHistory = wol.getGarmentSalesHistoryIDs();
				for (Iterator<Long> iterator = arGarmentSalesHistory.iterator(); iterator.hasNext();) {
					long gshID = ((Long)iterator.next()).longValue();
					// The sales history lists are de-duplicated by ID value, so a history ID
					// shared by several lines is recorded once.
					if (!gshForSalesOrderLinesInvoiced.contains(gshID)){
						gshForSalesOrderLinesInvoiced.add(gshID);
					}					
				}
			}

			costCenterReportLines = null;
			costCenterInvoiceLines = null;
			invoiceLineActivitiesPerProcBU = null;

			// Emblems are billed only when settingEmblemsOnSalesNote is 1. They use the parent
			// line's discount, not one of their own.
			if (settingEmblemsOnSalesNote == 1 && wol.getAllEmblems() != null && wol.getAllEmblems().size() > 0){
				Iterator itEmblems = wol.getAllEmblems().iterator();
				double netSalesPriceEmblem = -999;
				while (itEmblems.hasNext()){
					WorkOrderLineEmblem wole = (WorkOrderLineEmblem)itEmblems.next();
					netSalesPriceEmblem = ABSUtil.round(wole.getSalesPrice() * ((100.0 - wol.getDiscount())/100.0), invoiceHeader.getCurrency().getDecimals());                                 				
					// Emblems without a product or size are not billed, but their sales history is
					// still marked invoiced below.
					if (wole.getProduct() != null && wole.getSizeDefinition() != null){
						insertOrUpdateCostCenterReportHT(costCenterReportLinesPerProductSizePrice, wol.getWorkOrder().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), wole.getQtyIssued(), wole.getQtyIssued() * netSalesPriceEmblem, netSalesPriceEmblem, wole.getProduct().getID(), wole.getSizeDefinition().getID());
						insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerProductSizePrice, wol.getWorkOrder().getDistributionPoint().getCostCenter(), wole.getQtyIssued(), netSalesPriceEmblem, wole.getQtyIssued(), wole.getProduct().getID(), wole.getSizeDefinition().getID());

						if (checkInternalBusinessUnit || hasWeekStatistics){
							insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(invoiceLineActivitiesPerProductSizePrice, wol.getWorkOrder().getBusinessUnit(), (invoiceHeader.getCustomer().getSplitInvoices() == 2? wol.getWorkOrder().getDistributionPoint().getCostCenter():null), ABSUtil.getYearNumberOfWeek(salesDate), ABSUtil.getWeekNumber(salesDate), wole.getQtyIssued(), wole.getQtyIssued() * netSalesPriceEmblem, netSalesPriceEmblem, wole.getProduct().getID(), wole.getSizeDefinition().getID());
						}
					}
					if (forSalesOrder){
						//Mark all the Garment Sales History as invoiced
						ArrayList<Long> arGarmentSalesHistory = wole.getGarmentSalesHistoryIDs();
						for (Iterator<Long> iterator = arGarmentSalesHistory.iterator(); iterator.hasNext();) {
							long gshID = ((Long)iterator.next()).longValue();
							if (!gshForSalesOrderLineEmblemsInvoiced.contains(gshID)){
								gshForSalesOrderLineEmblemsInvoiced.add(gshID);
							}					
						}
					}                                     
				}                       
			}
		}

		// The emblem lines take the subtype of the last processed work order line. Both tables are
		// cleared afterwards, so a repeated call cannot bill them twice.
		if (settingEmblemsOnSalesNote == 1 && costCenterReportLinesPerProductSizePrice.size() > 0 && costCenterInvoiceLinesPerProductSizePrice.size() > 0){
			//WORKORDERLINEEMBLEMS
			createSALESInvoiceLineForWOLE(proxyPL, logProcessing, trans, invoiceHeader, costCenterReportLinesPerProductSizePrice, costCenterInvoiceLinesPerProductSizePrice, invoiceLineSubType, invoiceLineActivitiesPerProductSizePrice);

			costCenterReportLinesPerProductSizePrice.clear();
			costCenterInvoiceLinesPerProductSizePrice.clear();		
		}
	}

	/**
	 * Orders distribution points by their cost center ID. Points sharing a cost center compare
	 * equal and end up next to each other after sorting.
	 */
	private static class MyDistributionPointComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			DistributionPoint dip1 = (DistributionPoint)o1;
			DistributionPoint dip2 = (DistributionPoint)o2;
			if (dip1.getCostCenter().getID() == dip2.getCostCenter().getID()){
				return 0;
			}
			return dip1.getCostCenter().getID() < dip2.getCostCenter().getID() ? -1 : 1;
		}
	}
	
	/**
	 * Builds product invoice lines for each price key. When the customer splits invoices per cost
	 * center (split mode 2) and has more than one active distribution point, one line is built per
	 * cost center. Otherwise one line is built per price.
	 */
	protected void createSALESInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, Product product, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, String remark, long invoiceLineSubType, boolean oneGSHFoundWithoutAPrice, long processBU_ID, ArrayList invoiceLineActivitiesPerProcBU) throws ServerArchipelException{
		ArrayList processedCostCenter = new ArrayList();
		Iterator it;
		updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
		fillPGDescription(trans, invoiceHeader.getCustomer(), product.getProductGroup());
		ArrayList distributionPoints = null;
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2){
			distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(), -1, -1, -1, -1, -1, -1, -1, -1);
		}
		
		for (it=costCenterReportLinesPerPrice.keySet().iterator(); it.hasNext();){
			Double dPrice = (Double)it.next();
			ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
			ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);
			// Splitting needs at least two distribution points. With one or none, the whole price
			// group becomes a single line.
			if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints!=null && distributionPoints.size() > 1){
				// Sorting puts equal cost centers next to each other, so prevCostCenter_ID can
				// skip repeats of the cost center just handled.
				Collections.sort(distributionPoints, new MyDistributionPointComparator());	
				Iterator itCC = distributionPoints.iterator();
				long prevCostCenter_ID = -1;
				while (itCC.hasNext()){
					CostCenter costCenter = ((DistributionPoint)itCC.next()).getCostCenter();
					// processedCostCenter is shared across all price keys, so each cost center is
					// handled at most once in the whole call.
					if (!processedCostCenter.contains(costCenter)){
						ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
						ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
						if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0){
							double billQuantity = processCostCenterReport(costCenterReportLinesSplit, 0, 0, 0, false, 0);
							// A cost center whose quantities net to zero produces no invoice line.
							if (billQuantity != 0 && prevCostCenter_ID != costCenter.getID()){
								double amount = getTotalAmountCostCenterReport(costCenterReportLinesSplit);
								double price = 0;
								// A single history entry without a price marks the whole line with
								// the -999 price.
								if (oneGSHFoundWithoutAPrice){
									price = -999;
								}
								InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5],
										invoiceHeader, product, null, null, null, null,
										0, 0, price, 0, 
										billQuantity, (int) billQuantity, 0, amount, processBU_ID);
								if (!remark.equals("")){
									// The first character of remark is dropped before it is
									// appended to the localized prefix.
									invLine.setRemark(res.getString(" invLine_Remark1") + remark.substring(1));
								}
								invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
								invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
								invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
								invLine.setInvoiceLineSubType(invoiceLineSubType);
								
								boolean is_hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
								if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 1){
									InvoiceLineActivity ilA = null;
									double sumAmount = 0;
									for(Iterator itA = invoiceLineActivitiesPerProcBU.iterator(); itA.hasNext();){
										ilA = (InvoiceLineActivity)itA.next();
										// With only one business unit involved, the activity of
										// the invoice's own business unit is removed, and no
										// amount is assigned to it.
										if (!is_hasMoreBU && invoiceHeader.getInvoiceBusinessUnit() != null && ilA.getProcessingBusinessUnit().getID() == invoiceHeader.getInvoiceBusinessUnit().getID()){
											itA.remove();
											continue;
										}
										ilA.setAmount(ABSUtil.round(ilA.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
										sumAmount += ilA.getAmount();
										ilA.setInvoiceLine(invLine);
									}
									// The rounding remainder goes to the last kept activity, so
									// the activities sum to the line amount. Example: line 10.00
									// with three activities of 3.33 gives the last one 3.34. If
									// the last activity in the list was removed, ilA still points
									// to it.
									if (ilA != null){
										ilA.setAmount(ABSUtil.round(ilA.getAmount() + (invLine.getAmount() - sumAmount), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									}
									invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
								}
							}
						}
						processedCostCenter.add(costCenter);
					}
					prevCostCenter_ID = costCenter.getID();
				}
			}
			else{ //no split per cost center
				// Without a split, the quantity is the plain total of the report lines for this
				// price.
				double billQuantity = getTotalQuantityCostCenterReport(costCenterReportLines);
				if (billQuantity != 0){
					double amount = getTotalAmountCostCenterReport(costCenterReportLines);
					double price = 0;
					if (oneGSHFoundWithoutAPrice){
						price = -999;
					}										
					ProductListPerCustomer plpc = null;				
					try{
						// This lookup only supplies the custom code and description. A failure
						// simply leaves them null.
						plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(trans, invoiceHeader.getCustomer().getID(), product.getID(), -1);
					}
					catch(Exception e){
						plpc = null;
					}
					
					InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5],
											invoiceHeader, product, null, null, 
											(plpc != null? plpc.getCustomCode(): null), (plpc != null? plpc.getCustomDescription(): null),
											0, 0, price, 0, 
											billQuantity, (int) billQuantity, 0, amount, processBU_ID);
					if (!remark.equals("")){
						invLine.setRemark(res.getString(" invLine_Remark1") + remark.substring(1));
					}
					invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					invLine.setInvoiceLineSubType(invoiceLineSubType);
					
					boolean is_hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 1){
						InvoiceLineActivity ilA = null;
						double sumAmount = 0;
						for(Iterator itA = invoiceLineActivitiesPerProcBU.iterator(); itA.hasNext();){
							ilA = (InvoiceLineActivity)itA.next();
							// Same rule as in the split branch: with a single business unit, the
							// invoice's own unit gets no activity.
							if (!is_hasMoreBU && invoiceHeader.getInvoiceBusinessUnit() != null && ilA.getProcessingBusinessUnit().getID() == invoiceHeader.getInvoiceBusinessUnit().getID()){
								itA.remove();
								continue;
							}
							ilA.setAmount(ABSUtil.round(ilA.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
							sumAmount += ilA.getAmount();
							ilA.setInvoiceLine(invLine);						
						}
						// The last activity absorbs the rounding difference between the line
						// amount and the rounded activity amounts.
						if (ilA != null){
							ilA.setAmount(ABSUtil.round(ilA.getAmount() + (invLine.getAmount() - sumAmount), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						}
						invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);						
					}
				}								
			}			
			costCenterReportLines = null;
			costCenterInvoiceLines = null;
		}		
	}
}
