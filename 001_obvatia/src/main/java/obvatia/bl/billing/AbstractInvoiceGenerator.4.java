package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.product.PackContents;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.product.IPDProductGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class AbstractInvoiceGenerator extends MethodObject
{

	protected Session session;
	protected StockRoomService stockRoomService;
	protected Country taxableCountry;
	protected IPDCustomerActivities pdCustomerActivities;
	protected IPDProductGroup pdProductGroup;
	protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	protected IPDTaxGroup pdTaxGroup;
	protected IPricesPDHelper pdPrices;

	//Stock transactions when doing sales notes
	protected IPDWorkOrder pdWorkOrder;

	protected IPDWorkOrderLine pdWorkOrderLine;

	protected IPDStockQuantity pdStockQuantity;

	protected IPDStockRoomLocation pdStockRoomLocation;

	protected IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;
	protected IPDStockTransaction pdStockTransaction;
	protected DeliverySchemeProcedures deliverySchemeProcedures;
	protected InvoiceLineType[] invoiceLineTypes;

	protected String taxDefinition;

	protected boolean hasUnderUse;

	protected boolean ssCogEnabled = false;
	protected boolean ssChargeWashChangesWeek = false;
	boolean hasInvoicePerActivity;

	private boolean recordPassiveTruckStock;
	private long soldFromTruckStockID;
	private long soldFromStockID;

	protected int invoiceInactiveCPLProducts;

	protected void createStockTransactionsForSalesNotes(Transaction trans, ArrayList workOrders, Date invoiceDate) throws ServerArchipelException
	{
		if (workOrders == null)
			return;
		Iterator it = workOrders.iterator();
		while (it.hasNext())
		{
			WorkOrder wo = (WorkOrder)it.next();
			// Only driver sales, or sales notes from a truck load with origin 6 and no mounting
			// order, get stock transactions here; a note with a mounting order already has its own
			// and is left untouched.
			if (wo.isDriverSales() || (wo.getOrigin() == 6 && //if SN has MO, it must have transactions, no change
								wo.getMountingOrder() == null && //verify SN, if driver - always has transactions, if from truck load, can have them if filled by driver on mobile
								pdWorkOrder.isSalesNoteFromTruckLoad(trans, wo.getID())))
			{
				StockRoomLocation truckLocation = null;

				if (wo.getRouteControl()!=null&&recordPassiveTruckStock)
					truckLocation = pdStockRoomLocation.getStockRoomLocationForRouteControl(trans, wo.getRouteControl().getID());

				Iterator itLines = wo.getAllWorkOrderLines().iterator();
				while (itLines.hasNext())
				{
					WorkOrderLine wol = (WorkOrderLine)itLines.next();
					StockReservationPerGrade srpg = null;
					ArrayList srpgIDs = new ArrayList();
					if (wo.getProcessingStockRoom() != null)
					{
						// Picked notes whose product delivers from the pick list may draw on
						// several reservations per grade, so each entry of srpgIDs pairs a
						// reservation ID with the quantity taken from it.
						if (wo.isWorkOrderPicked() && wol.getProduct().getDeliverFromOnPickListRSCSN() == 1)//it is possible that one SRC has to be split to multiple SRPGs
							srpgIDs = pdWorkOrderLine.getSRGForPickedSN(trans, wol.getID());
						else
						{
							srpg = stockRoomService.findStockReservationPerGrade(trans, wo.getProcessingStockRoom().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(),
									wol.getRequestedGrade().getID(), false);
							long srpgId;
							// When the reservation no longer exists, one is created again so the
							// sale can still be booked against stock.
							if (srpg == null)//reservation is removed
							{
								long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(trans, wo.getProcessingStockRoom().getID(), wol.getProduct().getID(),
												wol.getSizeDefinition().getID(), 0L, false ,true);
								srpgId = stockRoomService.createOrGetStockReservationPerGrade(trans, sdpiID, wol.getRequestedGrade().getID(), true);
							}
							else
								srpgId = srpg.getID();
							// Same two-element shape as the picked case: element 0 is the
							// reservation ID as Long, element 1 the filled quantity as Integer;
							// the loop below casts on this order.
							ArrayList srpgAR = new ArrayList(2);
							srpgAR.add(Long.valueOf(srpgId));
							srpgAR.add(Integer.valueOf(wol.getQuantityFilled()));
							srpgIDs.add(srpgAR);
						}
					}
					else
						continue;
					for (int j = 0; j < srpgIDs.size(); j++)
					{
						ArrayList srpgAR = (ArrayList)srpgIDs.get(j);
						long srpgID = (Long)srpgAR.get(0);
						int qty = ((Integer)srpgAR.get(1)).intValue();
						// Passive truck stock is lowered only when a truck location was found for
						// the route control; otherwise only the stock transaction is written.
						if (recordPassiveTruckStock && truckLocation != null)
							pdStockQuantity.decreaseQtyUniqueOrNotUnique(trans, srpgID, truckLocation.getID(), qty, wol.isCodeUniquely());
						// The quantity is negated because a sale takes stock out; a truck sale is
						// booked with the truck-stock reason and the truck location, any other
						// with the plain stock reason and location -1.
						long stockTransID = stockRoomService.createOrStoreStockTransaction(trans, srpgID,
							wol.getReasonCode().getID(), -qty, wol.isCodeUniquely(), 
							(wo.isDriverSales() || truckLocation != null) ? soldFromTruckStockID : soldFromStockID, false, invoiceDate, 
							ABSUtil.getTimestampForDateWithSystemTime(invoiceDate), 
							truckLocation == null ? -1L : truckLocation.getID(), -1L);

						pdStockTransaction.updateStockTransaction(trans, stockTransID, 
								(wo.isDriverSales() || truckLocation != null) ? soldFromTruckStockID : soldFromStockID,
								srpgID, wo.getWorkOrderNumber(), 6);

						WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
						wost.setStockTransaction(new StockTransaction(stockTransID));
						wost.setWorkOrderLine(wol);
						// The link stores the line's full filled quantity even when a picked line
						// is split over several reservations, so each split row carries the whole
						// line amount.
						wost.setQuantity(wol.getQuantityFilled());
						pdWorkOrderStockTransaction.create(trans, wost);
					}
				}
			}
		}
	}

	protected void relinkWorkOrderLines(ArrayList salesAndCreditNotesInvoiced, ArrayList salesAndCreditNotesLines)
	{//none of work order lines belonging to same work order can be invoiced differently
		if (salesAndCreditNotesInvoiced == null || salesAndCreditNotesLines == null)
			return;
		Iterator itLines = salesAndCreditNotesLines.iterator();
		while (itLines.hasNext())
		{
			WorkOrderLine wol = (WorkOrderLine)itLines.next();
			int idx = salesAndCreditNotesInvoiced.indexOf(wol.getWorkOrder());
			if (idx >= 0)
			{
				WorkOrder wo = (WorkOrder)salesAndCreditNotesInvoiced.get(idx);
				if (wo.getAllWorkOrderLines() == null)
					wo.setAllWorkOrderLines(new ArrayList());
				wo.getAllWorkOrderLines().add(wol);
			}
		}
	}

	protected TaxGroup[] getTaxGroupPerInvoiceLineType(Transaction trans, ArrayList[] allowedTaxGroups, long customerID) throws ServerArchipelException
	{
		return getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, customerID, -1L);
	}

	protected TaxGroup[] getTaxGroupPerInvoiceLineType(Transaction trans, ArrayList[] allowedTaxGroups, long customerID, long customerCountryID) throws ServerArchipelException
	{
		return getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, customerID, customerCountryID, false);
	}
	protected TaxGroup[] getTaxGroupPerInvoiceLineType(Transaction trans, ArrayList[] allowedTaxGroups, long customerID, long customerCountryID, boolean onlyCustomerTax) throws ServerArchipelException
	{
		// Index 0 is unused; slots 1 to 32 hold one tax group per invoice line type, null where
		// the type is undefined or not taxable.
		TaxGroup[] taxGroups = new TaxGroup[33];
		if (taxDefinition.equals("US"))
		{
			// With the US tax definition a related group is taken by country and kept only if
			// listed as allowed for that line type; a null allowedTaxGroups leaves every slot
			// null.
			for (int i = 1; i <= 32; i++)
			{
				if (isInvoiceLineTypeDefined(i) && invoiceLineTypes[i].getTaxType()!=0 && allowedTaxGroups!=null)
				{
					taxGroups[i] = pdTaxGroup.getRelatedTaxGroup(4, trans, invoiceLineTypes[i].getID(),
							customerCountryID!=-1L?customerCountryID:taxableCountry.getID());
					if (allowedTaxGroups[(int)invoiceLineTypes[i].getID()] == null ||
							!allowedTaxGroups[(int)invoiceLineTypes[i].getID()].contains(taxGroups[i]))
						taxGroups[i] = null;
				}
				else
					taxGroups[i] = null;
			}
		}
		else
		{
			for (int i = 1; i <= 32; i++)
			{
				if (isInvoiceLineTypeDefined(i))
					taxGroups[i] = getApplicableTaxGroup(4, trans, invoiceLineTypes[i].getID(),
							taxableCountry!=null?taxableCountry.getID():-1L, customerID, 0, 
									null, onlyCustomerTax);
				else
					taxGroups[i] = null;
			}
		}
		return taxGroups;
	}

	// rent is not billed if one of the following conditions is met:
	// 1. line is inactive and inactive products are not invoiced
	// 2. delivery scheme is missing or inactive (when checkDeliveryScheme = true)
	// 3. week appears in temporary rent stop week list or year-week list
	// 4. date appears in temporary rent stop date list
	// 5. week is not part of the season (when checkSeason = true)
	protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme)
	{
		return shouldBillRentFromSDL(sdl, date, checkDeliveryScheme, false);
	}

	protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme, boolean checkSeason)
	{
		// Inactive lines are still billed when invoiceInactiveCPLProducts is non-zero.
		if (!sdl.isActive(date) && invoiceInactiveCPLProducts == 0)
			return false;
		if (checkDeliveryScheme)
		{
			if (sdl.getDeliveryScheme() == null)
				return false;
			if (!DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date))
				return false;
		}

		TemporaryDeliveryStop tdsWeek = sdl.getWeekStop(date);
		if (tdsWeek!=null && tdsWeek.isTempRentStopWeek())
			return false;

		TemporaryDeliveryStop tdsYearWeek = sdl.getYearWeekStop(date);
		if (tdsYearWeek!=null && tdsYearWeek.isTempRentStopYearWeek())
			return false;

		TemporaryDeliveryStop tdsDateStop = sdl.getDateStop(date);
		if (tdsDateStop!=null && tdsDateStop.isTempStopRentForDate())
			return false;

		// A line without a season is not checked here even when checkSeason is true; a season with
		// no weeks blocks billing.
		if (checkSeason && sdl.getSeason()!=null)
		{
			if (sdl.getSeason().getAllWeeks() == null || sdl.getSeason().getAllWeeks().size() == 0)
				return false;
			// Only the week number is compared, so the same week of any year matches.
			int week =  ABSUtil.getWeekNumber(date);
			Iterator it = sdl.getSeason().getAllWeeks().iterator();
			SeasonWeek sw = null;
			while (it.hasNext())
			{
				sw = (SeasonWeek)it.next();
				if (sw.getWeekNumber() ==  week)
					return true;
			}
			return false;
		}
		return true;
	}
	
	public boolean hasUnderUseModule()
	{
		boolean hasUnderuse = false;
		try
		{
			// Any failure while checking the module is logged and treated as not having it.
			hasUnderuse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), 
					"UNDERUSE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return hasUnderuse; 
	}

	protected void prepareDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ArrayList plpcLines, ArrayList deliveryNotes, boolean skipLines) throws ServerArchipelException
	{
		if (plpcLines == null || plpcLines.size() == 0 || deliveryNotes == null || deliveryNotes.size() == 0)
			return;
		Iterator it = plpcLines.iterator();
		hasUnderUse = hasUnderUseModule();
		while (it.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();

			// A line is prepared only if it invoices under one of these three billing modes;
			// otherwise, when skipLines is set, its delivered lines are removed so they are not
			// billed either.
			if (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) &&
					!plpc.shouldInvoice(5, 0) &&
					!plpc.shouldInvoice(1, -1))
			{
				if (skipLines)
				{
					showDebugMessage(proxyPL, logProcessing, 2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " +
							plpc.getFinishingMethod().getCode());
					removeMatchingLines(plpc, deliveryNotes, true);
				}
				continue;
			}
			// Only pack charge modes 2 and 3 explode packs into their contents; other modes leave
			// the notes as they are.
			if (plpc.getChargeWashesPack() != 2 &&
					plpc.getChargeWashesPack() != 3)
				continue;
			showDebugMessage(proxyPL, logProcessing, 2, "PREPARE " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " +
				plpc.getFinishingMethod().getCode());
			Iterator itDN = deliveryNotes.iterator();
			while (itDN.hasNext())
			{
				PackingNote packingNote = (PackingNote)itDN.next();
				// Free-of-charge notes and notes delivered while the line was inactive are not
				// expanded.
				if (packingNote.getFreeOfChargeReason() != null || !plpc.isActive(packingNote.getDeliveryDate()) || packingNote.getAllPackingNoteLines() == null)
					continue;
				Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
				ArrayList linesToAdd = new ArrayList();
				while (itLines.hasNext())
				{
					PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
					// Every line seen is flagged 'X', including ones skipped below.
					pnLine.setDbFlag('X');

					if (!pnLine.getProduct().isPack() || pnLine.getProduct().getAllPackContents() == null)
						continue;

					// A size code of "*" matches any size of the pack.
					if (plpc.getProduct().getID()!=pnLine.getProduct().getID() ||
							(plpc.getSizeDefinition().getID()!=pnLine.getSizeDefinition().getID() && !plpc.getSizeDefinition().getCode().equals("*")) ||
							plpc.getFinishingMethod().getID()!=pnLine.getFinishingMethod().getID())
						continue;

					Iterator itPack = pnLine.getProduct().getAllPackContents().iterator();
					while (itPack.hasNext())
					{

						PackContents pc = (PackContents)itPack.next();
						PackingNoteLine pnl = new PackingNoteLine();
						pnl.setPnlIdForPACK(pnLine.getID());
						pnl.setProduct(pc.getProduct());
						pnl.setSizeDefinition(pc.getSizeDefinition());
						pnl.setFinishingMethod(pc.getFinishingMethod());
						// Each content line gets the content amount times packs delivered, e.g. 3
						// items per pack with 4 packs delivered gives 12.
						pnl.setDeliveredAmount(pc.getAmount()*pnLine.getDeliveredAmount());
						linesToAdd.add(pnl);
					}
					// Mode 2 replaces the pack line by its contents; mode 3 keeps the pack line
					// and adds the contents beside it.
					if (plpc.getChargeWashesPack() == 2)
						itLines.remove();

				}
				if (linesToAdd == null || linesToAdd.size() == 0)
					continue;
				// New lines are appended after iteration ends, since adding during it would break
				// the iterator.
				packingNote.getAllPackingNoteLines().addAll(linesToAdd);
			}
		}
	}


	protected void removeMatchingLines(ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean exactMatch)
	{
		Iterator it = deliveryNotes.iterator();
		while (it.hasNext())
		{
			PackingNote packingNote = (PackingNote)it.next();
			if (packingNote.getAllPackingNoteLines() == null)
				continue;
			Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
			while (itLines.hasNext())
			{
				PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
				// A substitute size or product on the delivered line also counts as a match.
				boolean sizeMatch = (plpc.getSizeDefinition().getID()==pnLine.getSizeDefinition().getID() ||
									plpc.getSizeDefinition().getID()==pnLine.getSubstituteSizeID());
				if (!exactMatch)
				{
					// The "*" wildcard size only matches when exactMatch is false.
					sizeMatch = sizeMatch || "*".equals(plpc.getSizeDefinition().getCode());
				}

				if ((plpc.getProduct().getID()!=pnLine.getProduct().getID() && plpc.getProduct().getID()!=pnLine.getSubstituteProductID()) ||
						!sizeMatch ||
						plpc.getFinishingMethod().getID()!=pnLine.getFinishingMethod().getID())
					continue;
				itLines.remove();
			}
		}
	}

	protected ProductListPerCustomer getDummyPLPCfromCDN(Transaction trans, ArrayList cDeliveryNoteLines, Customer customer, Date date, ArrayList priceLists, ArrayList discountLists, int typeOfMerchandise, ArrayList customerActivities) throws ServerArchipelException
	{
		if (cDeliveryNoteLines == null)
			return null;
		Iterator it = cDeliveryNoteLines.iterator();
	    while (it.hasNext())
		{
	    	ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			plpc.setCustomerID(customer.getID());
			// Billing method 4 is set only while prices are looked up and is reset to 0
			// afterwards.
			plpc.setBillingMethod(4);
			plpc.setProduct(cdnl.getProduct());
			plpc.setSizeDefinition(cdnl.getSizeDefinition());
			plpc.setFinishingMethod(cdnl.getFinishingMethod());
			plpc.setDateActive(cdnl.getClientDeliveryNote().getDeliveryDate());
			plpc.setDateInactive(date);

			loadProductFromList(trans, cdnl.getProduct());
			loadSizeDefinitionFromList(trans, cdnl.getSizeDefinition());
			loadFinishingMethodFromList(trans, cdnl.getFinishingMethod());

			// Lines of another merchandise type are skipped but kept in the list.
			if (plpc.getProduct().getTypeOfMerchandise() != typeOfMerchandise)
				continue;

			if (plpc.getProduct().getTypeOfMerchandise() == 3)
			{
				// Lines whose invoice line type is not defined are removed from the caller's list,
				// so they are not offered again.
				if (!isInvoiceLineTypeDefined(5))
				{
					it.remove();
					continue;
				}

				plpc.setCurrentPrice(4, pdPrices.findPrice(trans,
						4, priceLists, plpc, date));

			}
			else
			{
				if (!isInvoiceLineTypeDefined(26))
				{
					it.remove();
					continue;
				}

				plpc.setCurrentPrice(1, pdPrices.findPrice(trans,
						1, priceLists, plpc, date));
				plpc.setCurrentDiscount(1, pdPrices.findDiscount(trans,
						1, discountLists, plpc, date));

			}

			plpc.setBillingMethod(0);

			updateStrDescription(plpc.getProduct(), customer.getLanguage());
			updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
			updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

			boolean found = false;
			try
			{
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				pgpc.setCustomer(customer);
				pgpc.setProductGroup(plpc.getProduct().getProductGroup());
				pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
				// The process business unit comes from the note's invoice unit when set, otherwise
				// from the customer's activities.
				if (cdnl.getClientDeliveryNote().getInvoiceBU()!=null)
					plpc.setProcessBU_ID(cdnl.getClientDeliveryNote().getInvoiceBU().getID());
				else
					plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), plpc.getProduct().getID()));
				// A customer-specific group code and description override the standard group; when
				// no row exists the standard group is loaded instead.
				if (pgpc.getCustomCode() != null)
				{
					plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
					plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
					found = true;
				}
			}
			catch (NoDataFoundException nfe){}
			if (!found)
			{
				getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
				updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
			}

			if (hasInvoicePerActivity && customerActivities != null)
			{
				pdProductGroup.loadInfo(trans, plpc.getProduct().getProductGroup());
				long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
				Iterator cua = customerActivities.iterator();
				boolean activityToBeInvoiced = false;

				while (cua.hasNext())
				{
					if (activityID == ((CustomerActivities)cua.next()).getActivity().getID()){
						activityToBeInvoiced = true;
						break;
					}
				}

				// A line whose activity is not invoiced is removed from the list and returned with
				// customer ID -1 so the caller can tell it apart.
				if (!activityToBeInvoiced)
				{
					plpc.setCustomerID(-1L);
					it.remove();
				}

				// Only the first line that reaches this point is returned; the caller calls again
				// for the next, relying on removals to make progress.
				return plpc;
			}
			else
				return plpc;
	    }
		// Null means no usable line remains.
		return null;
	}

	protected ProductListPerCustomer getDummyPLPC(Transaction trans, ArrayList deliveryNotes, Customer customer, Date date,
			ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, boolean directInvoiceAllServices) throws ServerArchipelException
	{
		return getDummyPLPC(trans, deliveryNotes, customer, date, wPriceLists, wDiscountLists, sPriceLists, directInvoiceAllServices, null);
	}

}
