package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
	/** Temporary ID counter, assigned to each generated invoice line. */
	protected long crtTemporarDummyID = 1;

	protected void createWASHorSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList deliveryNotes, ArrayList cdnLines, ArrayList processedCDNLines, boolean checkDeliveryDate, boolean checkFreeOfCharge,
			Hashtable allActiveWASHPricesPerDate, Hashtable allActiveSALESPricesPerDate, ArrayList onSiteInventoryForUpdate) throws ServerArchipelException
	{
		boolean invoiceLineBasedOnSoil=false, invoiceLineCreated=false;
		int deliveredQty=0, qtySoiled=0;
		// Merchandise type 3 and COG charge option 4 both exclude washing; in those cases the
		// product goes through the sales path.
		boolean wash = plpc.getProduct().getTypeOfMerchandise()!=3 && plpc.getChargeWashesOnlyForCOG()!=4;
		// The trailing type-of-merchandise check is already implied by wash.
		boolean createWashNoDelivery = wash && ((hasModuleOutScanNoDelivery && plpc.getBillingMethod() == 3) || (isCustomerEUT && (plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4))) &&
				plpc.getProduct().getTypeOfMerchandise() != 3;
		boolean allowSales = wash && plpc.getBillingMethod() == 4 && plpc.getAllowSales() == 1;
		ArrayList distinctCostCenters = new ArrayList();

		if (invoiceHeader.getCustomer().getSplitInvoices()==2 ||
				freeOfChargeInCplPerDate)
		{}
		else
			showDebugMessage(proxyPL, logProcessing, 3, "QTY FREE OF CHARGE ="+plpc.getQtyFreeOfCharge());

		// Each return below leaves the method before any lines are built when the needed invoice
		// line type (2 for wash, 5 for sales) is not defined.
		if (wash || hasHeavySoil || hasFreeCleanChange)
		{
			if (!isInvoiceLineTypeDefined(2))
				return;
		}

		if (!wash || allowSales)
		{
			if (!isInvoiceLineTypeDefined(5))
				return;
		}

		int chargeOnlyCog = plpc.getChargeWashesOnlyForCOG();
		// Without delivery, a COG line is made only for COG charge options 1 or 3, and a LOG line
		// for any option except 3; otherwise the product's COG/LOG settings decide, and non-wash
		// products always get the LOG path.
		boolean createWashCOGLine = createWashNoDelivery ? chargeOnlyCog == 3
				|| chargeOnlyCog == 1 :
				(wash && plpc.isCOGEnabled(ssCogEnabled));
		boolean createWashLOGLine = createWashNoDelivery ? chargeOnlyCog != 3 : ((wash && plpc.isLOGEnabled()) || !wash);

		// With heavy soil, no LOG line unless the product is to be invoiced
		if (hasHeavySoil && !plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek)
				&& plpc.getBillingMethod()> 0 && plpc.getBillingMethod()!= 4)
			createWashLOGLine = false;
		
		GenericWashPrice gwp=null;
		GenericWashPrice gwpCOG = null;

		if (wash)
			showDebugMessage(proxyPL, logProcessing, 3, "createWashCOGLine="+createWashCOGLine+", createWashLOGLine="+createWashLOGLine);

		Hashtable costCenterReportLinesPerPricePerSize = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPricePerSize = new Hashtable();
		Hashtable costCenterReportLinesPerPriceCOG = null;
		Hashtable costCenterInvoiceLinesPerPriceCOG = null;
		Hashtable costCenterReportLinesPerPriceHeavySoil = null;
		Hashtable costCenterInvoiceLinesPerPriceHeavySoil = null;
		//Sales
		Hashtable costCenterReportLinesPerPriceSold = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPriceSold = new Hashtable();
		//Free clean change
		Hashtable costCenterReportLinesPerPriceFreeCleanChange = null;
		Hashtable costCenterInvoiceLinesPerPriceFreeCleanChange = null;

		// Invoice line activities per processing BU
		Hashtable invoicelineActivitiesPerProcBU_COG = null;
		Hashtable invoicelineActivitiesPerProcBU_HeavySoil = null;
		Hashtable invoicelineActivitiesPerProcBU_Sold = new Hashtable();
		Hashtable invoicelineActivitiesPerProcBU_PerSDL = new Hashtable();
		Hashtable invoicelineActivitiesPerProcBU_FreeCleanChange = new Hashtable();

		if (hasHeavySoil)
		{
			costCenterReportLinesPerPriceHeavySoil = new Hashtable();
			costCenterInvoiceLinesPerPriceHeavySoil = new Hashtable();
			invoicelineActivitiesPerProcBU_HeavySoil = new Hashtable();
		}
		if (hasFreeCleanChange)
		{
			costCenterReportLinesPerPriceFreeCleanChange = new Hashtable();
			costCenterInvoiceLinesPerPriceFreeCleanChange = new Hashtable();
			invoicelineActivitiesPerProcBU_FreeCleanChange = new Hashtable();
		}
		// COG tables are always created, unlike the heavy-soil and free-clean-change tables, which
		// stay null unless their feature is active.
		costCenterReportLinesPerPriceCOG = new Hashtable();
		costCenterInvoiceLinesPerPriceCOG = new Hashtable();
		invoicelineActivitiesPerProcBU_COG = new Hashtable();

		// Price usage 1 selects price type 4 for both lookups; otherwise COG uses type 2 and the
		// regular wash price type 1. Lookups happen only with price determination method 0, so gwp
		// and gwpCOG stay null otherwise.
		if (invoicePriceDeterminationMethod == 0)
			gwpCOG = pdPrices.findWashPrice(trans, plpc.getPriceUsage()==1 ? 4 : 2 , invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getEndDate(), true, plpc.getID());

		if (plpc.isCOGEnabled(ssCogEnabled) && invoicePriceDeterminationMethod == 0)
			gwp = pdPrices.findWashPrice(trans, plpc.getPriceUsage()==1 ? 4 : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getEndDate(), false, plpc.getID());

		//Handle wash based on soil invoicing
		if (wash && plpc.isInvWashBasedOnSoil() && plpc.getBillingMethod()==3 && !createWashNoDelivery && recOnSiteInventory)
		{
			double price = 0;

			ArrayList onSiteInventory = plpc.getOnSiteInventoryAdjustmentLines();
			if (onSiteInventory != null && onSiteInventory.size()>0)
			{
				CostCenter ccPrevious=null, cc;
				Date dateReceiving=null;
				SizeDefinition sizeDefBasis=null;
				DistributionPoint distributionPointBasis=null;
				Iterator onSiteInventoryIt = onSiteInventory.iterator();
				while (onSiteInventoryIt.hasNext())
				{
					OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment) onSiteInventoryIt.next();
					cc = onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter();
					// A new group starts on the first record, when the cost center changes on the
					// same inventory date, or when the distribution point changes; otherwise the
					// quantity is added to the current group. The first clause keeps
					// distributionPointBasis from being dereferenced while still null.
					if (ccPrevious==null || (ccPrevious.getID() != cc.getID() && ABSUtil.compareSQLDates(onSite.getInventoryDate(), dateReceiving) == 0) || !distributionPointBasis.equals(onSite.getProductListPerDistribPoint().getDistributionPoint()))
					{
						if (ccPrevious != null)
						{//Create invoice lines for soil based wash
							// Flushes the group that just ended before the fields are overwritten
							// for the new one; the last group is flushed after the loop.
							createWashBasedOnSoil(proxyPL, logProcessing, ccPrevious, plpc, distributionPointBasis, qtySoiled, deliveredQty, sizeDefBasis, costCenterReportLinesPerPricePerSize, costCenterInvoiceLinesPerPricePerSize, dateReceiving, price, distinctCostCenters);
						}

						qtySoiled = onSite.getQuantity();
						distributionPointBasis = onSite.getProductListPerDistribPoint().getDistributionPoint();
						sizeDefBasis = plpc.getSizeDefinition();
						// The price is looked up again only when the inventory date changes, so
						// consecutive groups on one date reuse the previous price.
						if (ABSUtil.compareSQLDates(onSite.getInventoryDate(), dateReceiving) != 0)
						{//Get the price for the given dateReceiving
							// Prices are keyed by the last day of the week, so any inventory date
							// within a week resolves to the same price entry.
							Date endOfWeek = ABSUtil.getDateLastDayOfWeek(onSite.getInventoryDate());
							Double dPrice = (Double) allActiveWASHPricesPerDate.get(endOfWeek);
							// -999 marks "no price found"; the per-line method skips amount
							// calculation for this value and leaves the amount at 0.
							price = dPrice != null ? dPrice.doubleValue() : -999;
						}
						dateReceiving = onSite.getInventoryDate();
						// The returned delivered quantity is kept for the next flush; deliveredQty
						// is passed in as well, so this value can depend on the previous result.
						deliveredQty = calculateAmount(proxyPL, logProcessing, trans, deliveryNotes, deliveredQty, distinctCostCenters, plpc);
						ccPrevious = cc;

						if (!distinctCostCenters.contains(ccPrevious))
							distinctCostCenters.add(ccPrevious);
					}
					else
						qtySoiled += onSite.getQuantity();

					//Keep the processed on-site inventory items for later update
					onSiteInventoryForUpdate.add(onSite);
				}

				if (ccPrevious != null)
				{//Create invoice lines for soil based wash
					// Only the final flush decides invoiceLineBasedOnSoil; results of earlier
					// flushes inside the loop are discarded.
					invoiceLineBasedOnSoil = createWashBasedOnSoil(proxyPL, logProcessing, ccPrevious, plpc, distributionPointBasis, qtySoiled, deliveredQty, sizeDefBasis, costCenterReportLinesPerPricePerSize, costCenterInvoiceLinesPerPricePerSize, dateReceiving, price, distinctCostCenters);
					invoiceLineCreated = true;
				}


			}
			else
			{
				// The return value is ignored here, so deliveredQty stays 0 when there are no
				// on-site inventory adjustments.
				calculateAmount(proxyPL, logProcessing, trans, deliveryNotes, deliveredQty, distinctCostCenters, plpc);
			}
		}

		// Always runs, even after soil-based lines were collected; invoiceLineCreated and
		// invoiceLineBasedOnSoil tell it what already exists. The boolean false selects normal
		// processing rather than wash without delivery.
		createWASHorWASHNODELIVERYInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, checkDeliveryDate, checkFreeOfCharge,
				allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, invoiceLineCreated, distinctCostCenters, false, createWashCOGLine,
				createWashLOGLine, wash, invoiceLineBasedOnSoil, gwp, gwpCOG, costCenterReportLinesPerPricePerSize,
				costCenterInvoiceLinesPerPricePerSize, costCenterReportLinesPerPriceCOG, costCenterInvoiceLinesPerPriceCOG, costCenterReportLinesPerPriceHeavySoil,
				costCenterInvoiceLinesPerPriceHeavySoil, onSiteInventoryForUpdate, invoicelineActivitiesPerProcBU_COG,
				invoicelineActivitiesPerProcBU_HeavySoil, invoicelineActivitiesPerProcBU_PerSDL,
				costCenterReportLinesPerPriceSold, costCenterInvoiceLinesPerPriceSold, invoicelineActivitiesPerProcBU_Sold,
				costCenterReportLinesPerPriceFreeCleanChange, costCenterInvoiceLinesPerPriceFreeCleanChange, invoicelineActivitiesPerProcBU_FreeCleanChange);

		if (createWashNoDelivery)
		{
			// Second pass with true, sharing the same tables, so no-delivery lines accumulate
			// alongside the lines from the first pass.
			createWASHorWASHNODELIVERYInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, checkDeliveryDate, checkFreeOfCharge,
					allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, invoiceLineCreated, distinctCostCenters, true, createWashCOGLine,
					createWashLOGLine, wash, invoiceLineBasedOnSoil, gwp, gwpCOG, costCenterReportLinesPerPricePerSize,
					costCenterInvoiceLinesPerPricePerSize, costCenterReportLinesPerPriceCOG, costCenterInvoiceLinesPerPriceCOG, costCenterReportLinesPerPriceHeavySoil,
					costCenterInvoiceLinesPerPriceHeavySoil, onSiteInventoryForUpdate, invoicelineActivitiesPerProcBU_COG,
					invoicelineActivitiesPerProcBU_HeavySoil, invoicelineActivitiesPerProcBU_PerSDL,
					costCenterReportLinesPerPriceSold, costCenterInvoiceLinesPerPriceSold, invoicelineActivitiesPerProcBU_Sold,
					costCenterReportLinesPerPriceFreeCleanChange, costCenterInvoiceLinesPerPriceFreeCleanChange, invoicelineActivitiesPerProcBU_FreeCleanChange);

		}
	}

	protected void createWASHorSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ArrayList costCenterInvoiceLines, ArrayList costCenterReportLines, InvoiceHeader invoiceHeader, double price, double discount1, ProductListPerCustomer plpc, boolean invoiceLineBasedOnSoil, boolean createWashNoDelivery, boolean wash,
			int qtySoiled, int deliveredQty, double sprice, Double cdnSalesPrice, ArrayList processedCDNLines, ArrayList cProcessedCDNLines, ArrayList invoicelineActivitiesPerProcBU, String budget) throws ServerArchipelException
	{
		// Two extra decimals are used for the report quantity than for the invoice amount.
		double quantity = processCostCenterReport(costCenterReportLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());
		double deliveredFromCostCenterinvoiceline = getDeliveredAmountCostCenterInvoiceLine(costCenterInvoiceLines);

		InvoiceLine invLine;
		double notRoundedAmount = 0;
		// Document types 4 and 5 force a line even when the quantity is zero, as the zeroLines
		// setting does.
		boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;

		if (quantity!=0 || zeroLinesOrRevenue)
		{//Create invoice line
			if (price != -999.00)
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());

			invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[wash ? 2 : 5], invoiceHeader,
						plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
						plpc.getSoilCountMethod(), price, discount1, quantity, createWashNoDelivery ? 0 : ((invoiceLineBasedOnSoil ? deliveredQty : (int)deliveredFromCostCenterinvoiceline)),  0, notRoundedAmount, plpc.getProcessBU_ID(), qtySoiled, budget,
						plpc);

			if (createWashNoDelivery)
				invLine.setInvoiceLineSubType(41L);

			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			// Each generated line gets a unique, increasing temporary ID from this instance's
			// counter.
			invLine.setTemporarDummyID(crtTemporarDummyID++);
			// Subtype 39 (soil based) is set after 41, so it wins if both flags are true.
			if (invoiceLineBasedOnSoil)
				invLine.setInvoiceLineSubType(39L);

			//Update the temporar CDN lines
			if (price == sprice && cProcessedCDNLines.size()>0)
			{
				Iterator it1 = cProcessedCDNLines.iterator();
				while (it1.hasNext())
				{
					ClientDeliveryNoteLine cdnLine = (ClientDeliveryNoteLine) it1.next();
					cdnLine.setInvoiceLine(invLine);
					cdnLine.setPrice(cdnSalesPrice);
				}
				processedCDNLines.addAll(cProcessedCDNLines);
			}
			
			boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);
			// The line takes the processing BU of the first activity; per-BU activity records are
			// created only when more than one BU is present.
			if (invoicelineActivitiesPerProcBU != null && invoicelineActivitiesPerProcBU.size()>=1)
			{
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
				if (hasMoreBU)
					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);
				
				invLine.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU.get(0)).getProcessingBusinessUnit());
			}
		}
	}


	private boolean createWashBasedOnSoil(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, CostCenter ccPrevious,
			ProductListPerCustomer plpc, DistributionPoint distributionPointBasis, int qtySoiled, int deliveredQty, SizeDefinition sizeDefBasis,
			Hashtable costCenterReportLinesPerPricePerSize, Hashtable costCenterInvoiceLinesPerPricePerSize, Date dateReceiving, double price, ArrayList distinctCostCenters)
	{
		try
		{
			showDebugMessage(proxyPL, logProcessing, 3, "Invoicing wash based on soil for" +
						" , Product="+plpc.getProduct().getCode()+
						", SizeDef="+plpc.getSizeDefinition().getCode()+
						", FinishingMethod="+plpc.getFinishingMethod().getCode()+
						", DistrPointID="+distributionPointBasis.getID()+
						", CostCenterID="+ccPrevious.getID()+
						", QTY="+qtySoiled+
						", DeliveredAmount="+deliveredQty+
						", dateReceiving="+dateReceiving);


			// Lines are kept per size definition and distribution point
			Hashtable costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice;
			// Report and invoice tables are keyed by size definition plus distribution point, so
			// groups with equal keys merge into one entry.
			ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
			costCenterReportLinesPerPrice = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
			if (costCenterReportLinesPerPrice==null)
				costCenterReportLinesPerPrice = new Hashtable();

			costCenterInvoiceLinesPerPrice = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
			if (costCenterInvoiceLinesPerPrice==null)
				costCenterInvoiceLinesPerPrice = new Hashtable();



			insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice, ccPrevious, dateReceiving, qtySoiled, price, "");
			insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, ccPrevious, qtySoiled,
					price, deliveredQty>0 ? (double)deliveredQty : qtySoiled, true, false, 0, "");
			costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL, costCenterReportLinesPerPrice);
			costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL, costCenterInvoiceLinesPerPrice);
			if (!distinctCostCenters.contains(ccPrevious))
				distinctCostCenters.add(ccPrevious);
		}
		catch(Exception e)
		{
			// Errors are only logged; false tells the caller no soil-based line was made, and the
			// tables may be partly updated.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
		return plpc.isInvWashBasedOnSoil();
	}
}
