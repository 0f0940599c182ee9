package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Builds invoice lines for rent billed in advance. It also corrects earlier in-advance invoices
 * against what the standard delivery lines say should have been charged.
 */
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic
{
	// Rent in Advance corrections
	protected InvoiceHeader previousIH; // Rent In Advance Corrections (if
																		// applic.)
	protected ArrayList previousIHsInAdvanceToCorrect;

	protected void createInvoiceLineConsecutiveWeeks(Transaction trans,
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			double price, double discount, ProductListPerCustomer plpc,
			String deliverySchemeCode, int invoiceLineType, int subType)
			throws ServerArchipelException
	{
		// A null or empty list produces no invoice lines, and the method does nothing.
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0)
		{
			return;
		}

		int previousYear = 0;
		int previousWeek = 0;
		ArrayList costCenterReportLinesCW = new ArrayList();
		ArrayList costCenterInvoiceLinesCW = new ArrayList();
		ArrayList additionInvoiceLinesCW = new ArrayList();

		Iterator it = costCenterReportLines.iterator();
		while (it.hasNext())
		{
			CostCenterReport costReportInfo = (CostCenterReport) it.next();
			int year = costReportInfo.getYear();
			int week = costReportInfo.getWeek();

			// The previous year and week start at 0, so the first report line is treated as a
			// break and opens the first run. This relies on year 0, week 0 never counting as
			// consecutive with a real week.
			if (!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year,
					week))
			{ // first pass or gap in the weeks
				// Close the run that has just ended before starting a new one. Each unbroken run
				// of weeks becomes exactly one invoice line.
				if (costCenterReportLinesCW.size() > 0)
				{
					createInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader,
							costCenterReportLinesCW, costCenterInvoiceLinesCW,
							additionInvoiceLinesCW,
							price, discount, plpc, deliverySchemeCode,
							invoiceLineType, subType);
				}
				// start a new array of consecutive weeks
				costCenterReportLinesCW = new ArrayList();
				costCenterInvoiceLinesCW = new ArrayList();
				additionInvoiceLinesCW = new ArrayList();

			}
			// add to arrays
			costCenterReportLinesCW.add(costReportInfo);
			// The three lists for a run are built together, so the invoice line gets report lines,
			// cost center totals and additions that cover the same weeks.
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCW,
					costReportInfo.getCostCenter(), costReportInfo.getQuantity(),
					costReportInfo.getAmount());
			insertOrUpdateInvoiceLineAddition(additionInvoiceLinesCW, null, year,
					week, costReportInfo.getQuantity(), 1);
			previousYear = year;
			previousWeek = week;
		}
		// The last run is never closed inside the loop, so it is flushed here. Without this step
		// the final run of weeks would not be invoiced.
		if (costCenterReportLinesCW.size() > 0)
		{
			createInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader,
					costCenterReportLinesCW, costCenterInvoiceLinesCW,
					additionInvoiceLinesCW,
					price, discount, plpc, deliverySchemeCode, invoiceLineType, subType);
		}
	} // createInvoiceLineConsecutiveWeeks

	/**
	 * Creates the product invoice line for one combination of product, size
	 * definition and finishing method from the given cost center report lines,
	 * cost center invoice lines and invoice line additions.
	 * 
	 * @throws ServerArchipelException
	 */
	protected InvoiceLine createInvoiceLine(Transaction trans,
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
			ArrayList additionInvoiceLines,
			double price, double discount, ProductListPerCustomer plpc,
			String deliverySchemeCode, int invoiceLineType, int subType)
			throws ServerArchipelException
	{
		// Returns null for an empty run, so callers must not assume a line exists.
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0)
		{
			return null;
		}
		// calculate the total quantity of all the cost center report lines;
		// the amount is only calculated when the price is not -999

		double quantity = processCostCenterReport(costCenterReportLines, price,
				discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor());
		double notRoundedAmount = 0;
		// A price of -999 marks a dummy line that carries quantity only. The amount is left at 0
		// instead of being calculated with that price.
		if (price != -999.0)
		{
			notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines,
					price, discount,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc
							.getFinishingMethod().getPriceFactor());
		}

		InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing,
				invoiceLineTypes[invoiceLineType], invoiceHeader, plpc.getProduct(),
				plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(),
				plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount,
				quantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "",
				plpc);
		// Dummy rent lines carry the delivery frequency in the remark, because they have no real
		// price to show.
		if (plpc.isRentPriceFrequency() && price == -999.0)
		{ // write number of weeks (frequency)
			int frequency = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(trans, deliverySchemeCode);
			invLine.setRemark(res.getString(" proxyPL_Message4") + ":" + " " + frequency);
		}
		invLine.setInvoiceLineSubType(subType);
		((InvoiceLineProduct) invLine).setDeliverySchemeCode(deliverySchemeCode);

		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invLine.setAllInvoiceLineAdditions(additionInvoiceLines);

		return invLine;

	}

	/**
	 * Charges the difference between what the standard delivery lines call for and what earlier
	 * in-advance invoices already billed in the correction period.
	 */
	protected void createRENTInAdvanceCorrectionInvoiceLinesFromSDL(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLines, ArrayList correctionInvoiceLines,
			boolean justAdditions, Hashtable allActiveRENTPriceListsPerDate,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections)
			throws ServerArchipelException
	{
		// 1. Calculate what should be charged to this customer, from the
		// standard delivery lines

		ArrayList invLinesThatShouldHaveBeenInvoiced = getDummyRENTInAdvanceInvoiceLinesFromSDL(
				proxyPL, logProcessing, trans, invoiceHeader, plpc,
				standardDeliveryLines);

		// 2. Calculate what has been invoiced already
		ArrayList correctedInvoiceLines = invLinesThatShouldHaveBeenInvoiced;

		// if there is no previous Invoice Header, this is the first (or only) invoice in 
		// this contract in this company 
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null)
		{ 
			// Subtract the already invoiced lines from the dummy lines
			if (hasModuleCorrectionsInvoicesInAdvance) {
			}
			ArrayList invLinesThatHaveBeenInvoiced = getAlreadyInvoicedLines(trans, plpc, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, standardDeliveryLines);

			correctedInvoiceLines = subtractInvoiceQuantities(justAdditions,
					invLinesThatShouldHaveBeenInvoiced, invLinesThatHaveBeenInvoiced, standardDeliveryLines);
		}

		// 3. Create the Invoice Lines in the new Invoice Header and save them
		// to the db
		// - create only if there are invoice lines
		if (correctedInvoiceLines != null && correctedInvoiceLines.size() > 0) {
			compressAndCreateInvoiceLines(proxyPL, logProcessing, trans,
					invoiceHeader, plpc, correctedInvoiceLines,
					allActiveRENTPriceListsPerDate);
		}
	}

	/**
	 * Returns one dummy line per product, size, finishing, delivery scheme, cost center and week.
	 * The price on each is -999, and the fixed rent quantity of every delivery line that matches
	 * the same key is summed into it.
	 */
	protected ArrayList getDummyRENTInAdvanceInvoiceLinesFromSDL(
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList standardDeliveryLines)
			throws ServerArchipelException
	{
		// create a dummy invoice line for each sdl that would be on current
		// invoice
		// price = -999

		ArrayList invLines = new ArrayList();
		Iterator itSDL;
		Iterator itYW;

		showDebugMessage(proxyPL, logProcessing, 5,
				"Calculate what should have been invoiced between "
						+ invoiceHeader.getStartDate() + " and "
						+ invoiceHeader.getEndDate());

		itSDL = standardDeliveryLines.iterator();

		while (itSDL.hasNext())
		{
			StandardDeliveryLine sdl = (StandardDeliveryLine) itSDL.next();

			showDebugMessage(proxyPL, logProcessing, 4, "StdDelLineID=" + sdl.getID() + ", delScheme="
					+ (sdl.getDeliveryScheme()!=null ? sdl.getDeliveryScheme().getCode() : "null")
					+ (sdl.getDeliveryScheme()!=null ? ", frequency="+sdl.getDeliveryScheme().getFrequency() : "")
					+ ", costCenterID= "
					+ sdl.getProductListPerDistrPoint().getDistributionPoint()
							.getCostCenter().getID()
					+ ", fixedRentQty=" + sdl.getFixedRentQuantity()
					+ ", delivery weeks/year (YYYYWW)="
					+ sdl.getAllDeliveryWeeksPerYear());

			itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			int deliveryYearWeek;
			int year;
			int week;
			while (itYW.hasNext())
			{
				deliveryYearWeek = ((Integer) itYW.next()).intValue();
				// A value of YYYYWW splits into year and week; for example 202407 gives year 2024
				// and week 7. The week value is assumed to stay below 100.
				year = deliveryYearWeek / 100;
				week = deliveryYearWeek - 100 * year;

				// Lines without a delivery scheme are skipped. Each week is checked for activity
				// using the last date of that week.
				if (sdl.getDeliveryScheme() != null && 
						shouldBillRentFromSDL(sdl, ABSUtil.getLastWeekDate(year,
						week), false))
				{ // activity check
					InvoiceLineProduct line = new InvoiceLineProduct();
					line.setProduct(plpc.getProduct());
					line.setSizeDefinition(plpc.getSizeDefinition());
					line.setFinishingMethod(plpc.getFinishingMethod());
					line
							.setDeliverySchemeCode((sdl.getDeliveryScheme() != null) ? sdl
									.getDeliveryScheme().getCode()
									: null);
					line
							.setDeliverySchemeFrequency((sdl.getDeliveryScheme() != null) ? sdl.getDeliveryScheme().getFrequency() : 0);

					// Create a costcenterreport only
					CostCenterReport ccr = new CostCenterReport();
					ccr.setCostCenter(sdl.getProductListPerDistrPoint()
							.getDistributionPoint().getCostCenter());
					ccr.setYear(year);
					ccr.setWeek(week);
					ccr.setQuantity(sdl.getFixedRentQuantity());

					line.setAllCostCenterReportLines(new ArrayList());
					line.getAllCostCenterReportLines().add(ccr);

					line.setPrice(-999.0);

					InvoiceLine ilpAlreadyInArray = getInvoiceLineFromArray(line,
							invLines);
					// For a duplicate key, the quantity is added to the single report line of the
					// existing entry instead of adding a second line.
					if (ilpAlreadyInArray != null)
					{
						CostCenterReport ccrAlreadyInArray = (CostCenterReport) ilpAlreadyInArray
								.getAllCostCenterReportLines().get(0);
						// Increase quantity and set it back
						ccrAlreadyInArray.setQuantity(ccrAlreadyInArray
								.getQuantity()
								+ sdl.getFixedRentQuantity());

						ilpAlreadyInArray
								.setAllCostCenterReportLines(new ArrayList());
						ilpAlreadyInArray.getAllCostCenterReportLines().add(
								ccrAlreadyInArray);
					}
					else
					{
						invLines.add(line);
					}
				}
			}
		}

		return invLines;
	}

	/**
	 * Each line is assumed to hold exactly one cost center report, at index 0. Delivery scheme
	 * codes match when both are null or both are equal. A line with no report line at all would
	 * fail on get(0).
	 */
	protected InvoiceLineProduct getInvoiceLineFromArray(
			InvoiceLineProduct ilp, ArrayList invLines)
	{
		CostCenterReport ccr = (CostCenterReport) ilp
				.getAllCostCenterReportLines().get(0);
		Iterator it = invLines.iterator();
		while (it.hasNext())
		{
			InvoiceLineProduct ilpx = (InvoiceLineProduct) it.next();
			CostCenterReport ccrx = (CostCenterReport) ilpx
					.getAllCostCenterReportLines().get(0);
			if (ilpx.getProduct().equals(ilp.getProduct())
					&& ilpx.getSizeDefinition().equals(ilp.getSizeDefinition())
					&& ilpx.getFinishingMethod().equals(
							ilp.getFinishingMethod())
					&& (ilpx.getDeliverySchemeCode() == null
							&& ilp.getDeliverySchemeCode() == null || (ilpx.getDeliverySchemeCode() != null
									&& ilp.getDeliverySchemeCode() != null && ilpx
									.getDeliverySchemeCode().equals(
											ilp.getDeliverySchemeCode())))
					&& ccr.getCostCenter().equals(ccrx.getCostCenter())
					&& ccr.getYear() == ccrx.getYear()
					&& ccr.getWeek() == ccrx.getWeek())
			{
				return ilpx;
			}
		}
		return null;
	}

	/**
	 * Collects one copy per matching cost center report from earlier headers, for subtypes 7 and 8
	 * and the same product, size and finishing. Each copy holds a single report line, so it lines
	 * up with the one-week dummy lines.
	 */
	protected ArrayList getAlreadyInvoicedLines(Transaction trans,
			ProductListPerCustomer plpc, int startYearCorrections, int startWeekCorrections, 
			int endYearCorrections, int endWeekCorrections, ArrayList standardDeliveryLines) throws ServerArchipelException 
	{
		// get the lines of the invoice (the lines for the requested product if in plpc, sub type 7 or 8)
		// the CCR lines have to respect the following conditions:
		// - year, week of the CCR lines must be between the start and end of the corrections period
		// - year, week of the CCR lines must not be before the date active of the plpc
		//   (do not bill for periods before it was active)
		// - if dateUntilCorrection not null then year, week has to be before it
		ArrayList invLines = new ArrayList();

		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0) 
		{
			Iterator itH = previousIHsInAdvanceToCorrect.iterator();
			while (itH.hasNext())
			{
				InvoiceHeader ih = (InvoiceHeader) itH.next();
				// Headers without invoice lines are skipped rather than treated as an error.
				if (ih.getInvoiceLines() == null)
				{ // some corrections are on their own, without any regular invoices
					continue;
				}

				Iterator itL = ih.getInvoiceLines().iterator();
				InvoiceLine crtIl;
				while (itL.hasNext())
				{
					crtIl = (InvoiceLine) itL.next();
					if (((crtIl.getInvoiceLineSubType() == 7) || (crtIl
							.getInvoiceLineSubType() == 8))
							&& crtIl instanceof InvoiceLineProduct && 
							((InvoiceLineProduct) crtIl).getProduct().equals(plpc.getProduct()) && 
							((InvoiceLineProduct) crtIl).getSizeDefinition().equals(plpc.getSizeDefinition()) && 
							((InvoiceLineProduct) crtIl).getFinishingMethod().equals(plpc.getFinishingMethod()))
					{
						// get list of CCR for this invoice line
						ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(trans, crtIl.getID());
						crtIl.setAllCostCenterReportLines(allccrLines);

						Iterator itCC = crtIl.getAllCostCenterReportLines().iterator();
						CostCenterReport ccr;
						while (itCC.hasNext())
						{
							ccr = (CostCenterReport) itCC.next();

							// Both ends of the correction period are inclusive. Weeks before the
							// week the product became active are excluded. When a correction limit
							// date is set, only weeks strictly before that date's week are kept.
							if ((ABSUtil.compareYearWeeks(
									// year, week of the CCR line must be between the start and end
									// of the corrections period
								startYearCorrections, startWeekCorrections, ccr.getYear(), ccr.getWeek()) <= 0
								) && (ABSUtil.compareYearWeeks(ccr.getYear(), ccr
									.getWeek(), endYearCorrections, endWeekCorrections) <= 0
								// must not be before the date active of the plpc
								) && (ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(),
									ABSUtil.getYearNumber(plpc.getDateActive()), ABSUtil.getWeekNumber(plpc.getDateActive())) >= 0
								// if dateUntilCorrection not null, year, week of ccr has to 
								// be before it
								) && (plpc.getDateUtilCorrection() != null && 
									ABSUtil.compareYearWeeks(ABSUtil.getYearNumber(plpc.getDateUtilCorrection()), 
											ABSUtil.getWeekNumber(plpc.getDateUtilCorrection()), ccr.getYear(),	ccr.getWeek()) > 0
								|| plpc.getDateUtilCorrection() == null))
							{
								// Do not change current list while using iterator, make a copy
								InvoiceLineProduct line = (InvoiceLineProduct) crtIl.makeCopy();
								line.setAllCostCenterReportLines(new ArrayList());
								line.getAllCostCenterReportLines().add(ccr);

								invLines.add(line);
							}
						} // iteration through CCR of the invoice line
					} // if 
				} // iteration through invoice lines
			} // iteration through invoice headers
		} // if invoice headers found
		return invLines;
	}

	protected ArrayList subtractInvoiceQuantities(boolean justAdditions,
			ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced, ArrayList
			standardDeliveryLines)
	{
		// Delegates with the extra flag set to false.
		return subtractInvoiceQuantities(justAdditions, invLinesToBeInvoiced, invLinesAlreadyInvoiced, false, standardDeliveryLines);
	}

}
