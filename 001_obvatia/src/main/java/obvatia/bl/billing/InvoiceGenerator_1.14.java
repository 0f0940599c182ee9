package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Builds the transport-cost and general-discount invoice lines for sales orders, on top of the
 * in-advance invoice generator.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

	private IPDCustomerProductTogDef pdCustomerProductTogDef;
	private IPDTurnoverGroup pdTurnoverGroup;

	/**
	 * Adds one transport-cost line per packing note returned for the given sales lines and period,
	 * unless the order is worth more than its delivery term allows.
	 */
	protected void createSALESOrderPostageTransportCostInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList salesAndCreditNotesLines, Date startDate, Date endDate)
	throws ServerArchipelException {

		this.showDebugMessage(proxyPL, logProcessing, 2, "Create SALES ORDER TRANSPORT COST LINE ");

		// Null or empty input adds no lines and makes no database call.
		if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() == 0) {
			this.showDebugMessage(proxyPL, logProcessing, 2, "No postage/transport costs found to be charged ");
			return;
		}

		double mTransportCost = 0D;
		double mChargeTransportCost = 0D;
		double mWeight = 0D;
		double mUnitPrice = 0D;

		double mNetSalesOrderAmount = 0D;
		DeliveryTerm mDeliveryTerm = null;
		double mMaxNetOrderValue = 0D;

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList workOrdersID = new ArrayList();
		ArrayList workOrders = new ArrayList();
		ArrayList packingNotes = new ArrayList();
		PackingNote pn;
		WorkOrder wo;

		WorkOrderLine wol;
		Iterator it = salesAndCreditNotesLines.iterator();
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			// Collect each work order once, both as an ID for the packing note query and as an
			// object that getWO can resolve packing notes against.
			if (!workOrdersID.contains(wol.getWorkOrder().getID())) workOrdersID.add(new Long(wol.getWorkOrder().getID()));
			if (!workOrders.contains(wol.getWorkOrder())) workOrders.add(wol.getWorkOrder());
		}

		packingNotes = this.pdPackingNote.getPackingNotesForTransportCost(trans, workOrdersID, startDate, endDate);
		it = packingNotes.iterator();
		while (it.hasNext()) {
			pn = (PackingNote) it.next();
			wo = pn.getSalesNote();
			// Swap the packing note's sales note for the instance collected above, so the order's
			// own fields are read from the invoiced lines.
			wo = getWO(workOrders, wo.getID());

			mWeight = this.garmentService.getSalesOrderLinesWeight(trans, wo.getID());
			// A stored transport cost of -999 marks the order as having no cost of its own, so it
			// is fetched from the sales order instead.
			if (wo.getTransportCosts() != -999D) 
				mTransportCost = wo.getTransportCosts();
			else
				mTransportCost = this.garmentService.getSalesOrderTransportCosts(trans, wo.getID(), -1);

			mUnitPrice = this.garmentService.getSalesOrderDeliveryTermUnitPrice(trans, wo.getID(), mWeight, new Date(System.currentTimeMillis()));

			double salesOrderLinesTotalAmount = this.garmentService.getSalesOrderLinesTotalAmount(trans, wo.getID());
			double salesOrderLinesTotalDiscount = this.garmentService.getSalesOrderLinesTotalDiscount(trans, wo.getID());
			double salesOrderLinesEmblemTotalAmount = this.garmentService.getSalesOrderLinesEmblemTotalAmount(trans, wo.getID());
			double salesOrderLinesEmblemTotalDiscount = this.garmentService.getSalesOrderLinesEmblemTotalDiscount(trans, wo.getID(), -1);
			// Net order value, for example: lines 200 minus discount 20, plus emblems 50 minus
			// emblem discount 10, gives 220. A 10% order discount takes off 22, leaving 198.
			// Adding transport 15 gives 213.
			double subTotal1 = salesOrderLinesTotalAmount - salesOrderLinesTotalDiscount + salesOrderLinesEmblemTotalAmount
			- salesOrderLinesEmblemTotalDiscount;
			double mGeneralOrderDiscount = subTotal1 * wo.getDiscountPercentage() / 100D;
			double subTotal2 = subTotal1 - mGeneralOrderDiscount;

			mNetSalesOrderAmount = subTotal2 + mTransportCost;

			// A delivery term with ID 0 counts as absent, so it is neither loaded nor used for the
			// limit.
			if (wo.getDeliveryTerms() != null && wo.getDeliveryTerms().getID() != 0) {
				mDeliveryTerm = wo.getDeliveryTerms();
				this.pdDeliveryTerm.load(trans, mDeliveryTerm);
				mMaxNetOrderValue = mDeliveryTerm.getMaxNetOrderValue();
			}

			// Transport is free only when the net value is strictly above the limit. With a limit
			// of 250 and a net value of 213, the 15 is charged. At exactly 250 it is still
			// charged.
			if (mNetSalesOrderAmount > mMaxNetOrderValue) {
				mChargeTransportCost = 0D;
			} else {
				mChargeTransportCost = mTransportCost;
			}

			this.showDebugMessage(proxyPL, logProcessing, 2, "Process PackingNote= " + pn.getNoteNumber() + ", SalesNote= " + wo.getWorkOrderNumber());
			this.showDebugMessage(proxyPL, logProcessing, 4, "DeliveryTerm= " + (mDeliveryTerm != null ? mDeliveryTerm.getCode() : "") + ", MaxNetOrderValue= "
					+ mMaxNetOrderValue + ", OrderWeight= " + mWeight + ", PrintDate= " + wo.getRequestDate() + ", UnitPrice= " + mUnitPrice
					+ ", NetSalesOrderAmount= " + mNetSalesOrderAmount + ", CalculatedTransportCosts= " + mChargeTransportCost);

			if (mNetSalesOrderAmount > mMaxNetOrderValue) {
				this.showDebugMessage(proxyPL, logProcessing, 2, "No postage/transport costs may be charged because the total order value exceeds the maximum amount as defined for the delivery term");
			}

			// A zero or negative transport cost adds no invoice line and no cost center entries.
			if (mChargeTransportCost > 0) {
				InvoiceLine invLine = this.createVariousInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[16], invoiceHeader, mDeliveryTerm != null ? mDeliveryTerm.getCode()
						: "", mDeliveryTerm != null && mDeliveryTerm.getDescription(this.session.getCurrentLanguage()) != null ? mDeliveryTerm.getDescription(this.session.getCurrentLanguage()).getDescription() : "", mWeight, 0D, 0D, obvatia.util.ABSUtil.round(mChargeTransportCost,
								invoiceHeader.getCurrency().getInvoiceAmountDecimals()), mUnitPrice, invoiceHeader.getInvoiceBusinessUnit().getID(), "");

				this.insertOrUpdateCostCenterReport(costCenterReportLines, wo.getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()), ABSUtil.getWeekNumber(pn.getDeliveryDate()),
						mWeight, mChargeTransportCost);
				this.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, wo.getDistributionPoint().getCostCenter(), mWeight, mChargeTransportCost);

				// Subtype 2 must be set before the tax lookup below, because the lookup key "16*2"
				// is line type 16 with subtype 2.
				invLine.setInvoiceLineSubType(2L);
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				invLine.setRemark("Sales Order# " + wo.getWorkOrderNumber() + ", first delivery via Delivery Note# " + pn.getNoteNumber());

				TaxGroup taxGroup = null;
				TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID());
				Hashtable taxGroupPerInvoiceLineSubtype = this.pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID());

				// look up a tax group for this invoice line type and subtype
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					String key = "16*2";
					taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
				}
				// When no tax group is set for the type and subtype, fall back to the group for
				// line type 16.
				if (taxGroup == null)
					taxGroup = taxGroups[16];
				invLine.setTaxGroup(taxGroup);

			}

		} //while (it.hasNext()) {

	}

	/**
	 * Adds negative discount lines for sales orders that have a general discount percentage, using
	 * the packing note lines delivered in the period.
	 */
	protected void createSALESOrderDiscountInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList salesAndCreditNotesLines, Date startDate, Date endDate, ArrayList deliveryNotesIDs)
	throws ServerArchipelException {

		this.showDebugMessage(proxyPL, logProcessing, 2, "Create GENERAL SALES ORDER DISCOUNT LINE ");
		if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() == 0) {
			this.showDebugMessage(proxyPL, logProcessing, 2, "No general sales order discount found to be granted ");
			return;
		}

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();

		boolean buChanged = false;
		boolean productChanged = false;
		boolean percentageChanged = false;
		boolean costCenterChanged = false;
		boolean deliveryDayChanged = false;

		long prevBU_id = -1;
		long prevProd_id = -1;
		long prevCostCenter_id = -1;
		double prevPercentage = 0;
		double discount = 0D;
		int prevWeek = 0;
		int prevYear = 0;
		String descr = null;

		ArrayList workOrders = new ArrayList();
		ArrayList packingNoteLines = new ArrayList();

		PackingNoteLine pnl;
		WorkOrderLine wol;
		long woID;

		// collect the sales orders that have a general discount percentage
		// add sales notes to array that is used in query for packing note lines
		Iterator it = salesAndCreditNotesLines.iterator();
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			woID = wol.getWorkOrder().getID();
			// Orders without a positive discount percentage are left out, so they never reach the
			// packing note line query.
			if (!workOrders.contains(woID) && wol.getWorkOrder().getDiscountPercentage() > 0)
				workOrders.add(new Long(woID));
		}

		// retrieve packing note lines for sales orders that contain a discount
		if (workOrders != null && workOrders.size() > 0)
			packingNoteLines = this.pdPackingNoteLine.getPackingNoteLinesForSalesOrderDiscount(trans, workOrders, startDate, endDate, deliveryNotesIDs);

		// No qualifying orders, or no delivered lines for them, means no discount lines.
		if (packingNoteLines == null || packingNoteLines.size() == 0) {
			this.showDebugMessage(proxyPL, logProcessing, 2, "No general sales order discount found to be generated");
			return;
		}

		// calculate and display generated discount amounts per discount/promotion percentage and product
		it = packingNoteLines.iterator();
		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();
			// The product must be loaded before its code and descriptions are read below.
			this.loadProductFromList(trans, pnl.getProduct());

			buChanged = pnl.getPackingNote().getProcessBU().getID() == prevBU_id;
			productChanged = pnl.getProduct().getID() == prevProd_id;
			percentageChanged = pnl.getTaxPercentage() == prevPercentage;
			costCenterChanged = pnl.getPackingNote().getDistributionPoint().getCostCenter().getID() == prevCostCenter_id;
			// Week and year are compared together, so the same week number in another year counts
			// as a different delivery period.
			deliveryDayChanged = (ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate()) != prevWeek ? true : (prevYear != ABSUtil.getYearNumber(pnl.getPackingNote().getDeliveryDate()) ? true : false));

			// Discount is the line amount times its percentage, for example 120 at 5% gives 6. It
			// is rounded to the currency decimals here, and booked as -6 at invoice amount
			// decimals.
			discount = obvatia.util.ABSUtil.round(pnl.getAmount() * (pnl.getTaxPercentage() / 100), invoiceHeader.getCurrency().getDecimals());

			if (buChanged || productChanged || percentageChanged || costCenterChanged || deliveryDayChanged) {
				// Each new line starts with fresh cost center lists, so entries are not shared
				// with earlier lines.
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();

				this.showDebugMessage(proxyPL, logProcessing, 2, "Process Discount Percentage=" + pnl.getTaxPercentage() + ", Product=" + pnl.getProduct().getCode() + ", Amount=" + pnl.getAmount()
						+ ", Discount=" + discount);

				// create an invoice line only when the discount amount is greater than 0
				if (discount > 0D) {
					// Use the customer's language first and the plant language second. If neither
					// has a description, descr stays null.
					descr = null;
					DescriptionObject dObj = pnl.getProduct().getDescription(invoiceHeader.getCustomer().getLanguage());
					if (dObj == null)
						dObj = pnl.getProduct().getDescription(this.plantLanguage);

					if (dObj != null) {
						descr = dObj.getDescription();
					}

					InvoiceLine invLine = this.createVariousInvoiceLine(proxyPL, logProcessing, this.invoiceLineTypes[5], invoiceHeader, pnl.getProduct().getCode(), descr, 0D,
							pnl.getAmount(), pnl.getTaxPercentage(), obvatia.util.ABSUtil.round(-discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), pnl.getPackingNote()
									.getProcessBU().getID());
					// A turnover group defined for subtype 5 takes precedence over the default
					// group for line type 5.
					TurnoverGroup tg = this.pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(trans, 5L, 5);
					if (tg != null)
						invLine.setTurnoverGroup(tg);
					else
						invLine.setTurnoverGroup(turnoverGroups[5]);

					invLine.setAmountPerCustomerTurnoverGroupAndBU(
							this.pdCustomerProductTogDef.getCustomerProductTogForInvoiceLine(trans, invoiceHeader.getCustomer().getID(), pnl.getProduct().getID(), invLine.getInvoiceLineType()
									.getID(), invLine.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals(), invLine.getInvoiceLineSubType(), invLine
									.getAllInvoiceLineActivities(), invLine));
					// When no customer-specific split is returned, book the whole amount on a
					// single key of the form "turnoverGroupID||buID". The processing business unit
					// is used if present, otherwise the session's business unit.
					if (invLine.getAmountPerCustomerTurnoverGroupAndBU() == null && invLine.getTurnoverGroup() != null) {
						long buID = -1;
						if (invLine.getProcessingBusinessUnit() != null)
							buID = invLine.getProcessingBusinessUnit().getID();
						else
							buID = this.session.getCurrentBusinessUnit().getID();
						
						HashMap map = new HashMap(1);
						map.put(invLine.getTurnoverGroup().getID() + "||" + buID, new Double(invLine.getAmount()));
						invLine.setAmountPerCustomerTurnoverGroupAndBU(map);
					}

					if (costCenterChanged || deliveryDayChanged)
						this.insertOrUpdateCostCenterReport(costCenterReportLines, pnl.getPackingNote().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(pnl.getPackingNote().getDeliveryDate()),
								ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate()), 0D, obvatia.util.ABSUtil.round(-discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

					if (costCenterChanged || deliveryDayChanged)
						this.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, pnl.getPackingNote().getDistributionPoint().getCostCenter(), 0D, obvatia.util.ABSUtil.round(-discount, invoiceHeader
								.getCurrency().getInvoiceAmountDecimals()));

					// Subtype 5 is set before the tax lookup so that the "5*5" key and the
					// customer-specific tax type match this line.
					invLine.setInvoiceLineSubType(5L);

					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

					TaxGroup taxGroup = null;
					// see if a specific tax group applies
					int taxxType = getTaxTypeForCustomerSpecificTax(invLine.getInvoiceLineType().getID(), invLine.getInvoiceLineSubType());
					// A product- and customer-specific tax group wins. Only without one does the
					// generic type/subtype lookup apply.
					taxGroup = getApplicableTaxGroup(2, trans, pnl.getProduct().getID(), this.taxableCountry.getID(), invoiceHeader.getCustomer().getID(), taxxType, null);
					if (taxGroup == null) {
						TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID());
						Hashtable taxGroupPerInvoiceLineSubtype = this.pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID());

						// look up a tax group for this invoice line type and subtype
						if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
							String key = "5*5";
							taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
						}
						if (taxGroup == null)
							taxGroup = taxGroups[5];
					}
					invLine.setTaxGroup(taxGroup);

				} //if (discount > 0D) {
			} //if (buChanged || productChanged || percentageChanged || costCenterChanged || deliveryDayChanged) {

			// Remember this line's grouping values, so the next line can be compared against them.
			prevBU_id = pnl.getPackingNote().getProcessBU().getID();
			prevProd_id = pnl.getProduct().getID();
			prevPercentage = pnl.getTaxPercentage();
			prevCostCenter_id = pnl.getPackingNote().getDistributionPoint().getCostCenter().getID();
			prevWeek = ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate());
			prevYear = ABSUtil.getYearNumber(pnl.getPackingNote().getDeliveryDate());

		} //while (it.hasNext()) {
	 }

	/**
	 * create invoice lines from invoiceable sales orders.
	 *
	 */
	@SuppressWarnings("unchecked")
	protected void createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList salesAndCreditNotesLines, ArrayList salesAndCreditNotesInvoiced) throws ServerArchipelException {
		// Same as the full overload, with the flag set to false and no further arguments.
		this.createSALESInvoiceLinesFromWO(proxyPL, logProcessing, trans, invoiceHeader, salesAndCreditNotesLines,
				salesAndCreditNotesInvoiced, false, null, null);		
	}
} //public class InvoiceGenerator_1 {
