package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Invoice generator that subtracts free-of-charge quantities from cost-center report lines,
 * cost-center invoice lines and invoice line activities, per month, per four-week range or per
 * week.
 */
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {

	/**
	 * Removes the monthly free of charge quantity from the invoice line activities
	 * of the cost center of the delivery line.
	 *
	 * @param proxyPL
	 *            the progress listener
	 * @param logProcessing
	 *            the log file
	 * @param invoicelineActivitiesPerProcBU_PerPrice
	 *            the invoice line activities per key
	 * @param sdl
	 *            the standard delivery line
	 * @param startDate
	 *            the start date
	 * @param endDate
	 *            the end date
	 */
	protected void removeQuantityPerMonthlyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,
			StandardDeliveryLine sdl, Date startDate, Date endDate) {
		// getYWS supplies the dates of the invoice period. Each date contributes its month's free
		// quantity: either the per-date adjustments or the line's fixed quantity.
		ArrayList yws = getYWS(startDate, endDate);
		int qtyToRemove = 0;
		int qtyToRemoveCalculated = 0;
		Iterator itx = null;
		for (Iterator it = yws.iterator(); it.hasNext();) {
			Date date = (Date) it.next();
			int year = ABSUtil.getYearNumber(date);
			int week = ABSUtil.getWeekNumber(date);
			// A late-December date in week 1 counts as week 1 of the next year, so lines of that
			// year up to week 1 are eligible for removal.
			if (week == 1 && ABSUtil.getMonthNumber(date) == 12) {
				// cas de la derniere semaine d'un mois mais qui appartient à l'année suivante
				year = year + 1;
			}
			qtyToRemoveCalculated = (freeOfChargeInCplPerDate)
					? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date)
					: sdl.getQtyFreeOfCharge();
			// The total accumulates across months, so an amount not absorbed in one month is added
			// to the next month's free quantity within the same invoice period.
			qtyToRemove += qtyToRemoveCalculated;
			if (freeOfChargeInCplPerDate && qtyToRemove >= 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities: For month : " + ABSUtil.getMonthNumber(date) + " , year : " + year + " , date : " + date + " ,quantity free of charge = "
								+ qtyToRemoveCalculated);
			itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
				// Lines are reordered only while there is something left to remove, which sets
				// which lines give up quantity first.
				if (qtyToRemove > 0)
					reorderILA(invoicelineActivitiesPerProcBU);
				Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
				while (itLines.hasNext() && qtyToRemove > 0) {
					InvoiceLineActivity iLA = (InvoiceLineActivity) itLines.next();
					boolean sdlOK = false;
					sdlOK = (sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(iLA.getCostCenter()));
					if (sdlOK) {
						// Billed quantity is rounded to a whole number first, so the int
						// subtraction below never leaves a fractional remainder on the line.
						iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0));
						// Only lines in the same week or earlier are reduced, so a month's free
						// quantity is never taken from later deliveries.
						if ((iLA.getYear() < year) || ((iLA.getYear() == year) && (iLA.getWeek() <= week))) // on ne soustrait que si les
																											// lignes sont dans les semaines précédentes
						{
							// Consumes free quantity from lines in reorderILA order: a line larger
							// than the remaining amount absorbs it all, otherwise it drops to zero
							// and the rest moves on. Example: 10 to remove over lines of 4 and 8
							// leaves 0 and 2.
							if (iLA.getBilledQty() >= qtyToRemove) {
								iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
								qtyToRemove = 0;
							} else {
								qtyToRemove -= (int) iLA.getBilledQty();
								iLA.setBilledQty(0);
							}
						}
					}
				}
				// Reports leftover free quantity after each price key, so this message can appear
				// more than once per month.
				if (qtyToRemove > 0)
					showDebugMessage(proxyPL, logProcessing, 4,
							"For InvoiceLineActivities: Quantity : " + qtyToRemove + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
			}
		}
	}

	/**
	 * Collects the weeks that end four-week ranges for the delivery line's cost center, then
	 * removes that range's free quantity from report lines and keeps the matching invoice line in
	 * step. Unabsorbed quantity carries over to the next range.
	 */
	protected void removeQuantityPer4WeeklyAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,
			Hashtable costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl, int year, int week) {
		ArrayList yws = new ArrayList();
		Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
			Iterator it = costCenterReportLines.iterator();
			// The given week is always added first, so the range that contains it is processed
			// even when no report line falls on a range end.
			AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(year, week);
			if (!yws.contains(yw))
				yws.add(yw);
			while (it.hasNext()) {
				CostCenterReport costReportInfo = (CostCenterReport) it.next();
				yw = new AbstractInvoiceGenerator.YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				if (costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()) && !yws.contains(yw)) {
					// Within the same year, a week is a range end when it is a multiple of 4 weeks
					// before the given week. Example: week 20 with line week 12 gives 8, remainder
					// 0. Across a year boundary, the weeks left in the line's year are added to
					// the count.
					if (costReportInfo.getYear() == year && ABSUtil.calculateRest(week - costReportInfo.getWeek(), 4) == 0)
						yws.add(yw);
					else if (costReportInfo.getYear() != year
							&& ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(costReportInfo.getYear()) - costReportInfo.getWeek()), 4) == 0)
						yws.add(yw);
				}
			}
		}
		int qtyToRemove = 0;
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			qtyToRemove += (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 4) : sdl.getQtyFreeOfCharge();
			if (freeOfChargeInCplPerDate && qtyToRemove >= 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For week : " + yw.week + " , year : " + yw.year + " ,quantity free of charge = " + qtyToRemove);
			itx = costCenterReportLinesPerPrice.keySet().iterator();
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				if (qtyToRemove > 0)
					reorder(costCenterReportLines);
				Iterator itLines = costCenterReportLines.iterator();
				while (itLines.hasNext() && qtyToRemove > 0) {
					CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
					boolean sdlOK = false;
					sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if (sdlOK) {
						costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
						CostCenterInvoiceLine ccil = null;
						Iterator it1 = costCenterInvoiceLines.iterator();
						// Finds the invoice line by cost center ID. Both the report line and this
						// invoice line are reduced by the same amount, which keeps their totals
						// equal.
						while (it1.hasNext() && ccil == null) {
							CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
							if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
								ccil = ccil1;
						}
						if ((costReportInfo.getYear() < yw.year) || ((costReportInfo.getYear() == yw.year) && (costReportInfo.getWeek() <= yw.week))) {
							if (costReportInfo.getQuantity() >= qtyToRemove) {
								costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
								ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
								qtyToRemove = 0;
							} else {
								qtyToRemove -= (int) costReportInfo.getQuantity();
								ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
								costReportInfo.setQuantity(0);
							}
						}
					}
				}
			}
			if (qtyToRemove > 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
		}
	}

	/**
	 * Same four-week range logic for invoice line activities. Here activities with no cost center
	 * also count as belonging to the delivery line's cost center.
	 */
	protected void removeQuantityPer4WeeklyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,
			StandardDeliveryLine sdl, int year, int week) {
		ArrayList yws = new ArrayList();
		Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
			Iterator it = invoicelineActivitiesPerProcBU.iterator();
			AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(year, week);
			if (!yws.contains(yw))
				yws.add(yw);
			while (it.hasNext()) {
				InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
				yw = new AbstractInvoiceGenerator.YearWeek(ilA.getYear(), ilA.getWeek());
				if ((ilA.getCostCenter() == null || ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter())) && !yws.contains(yw)) {
					if (ilA.getYear() == year && ABSUtil.calculateRest(week - ilA.getWeek(), 4) == 0)
						yws.add(yw);
					else if (ilA.getYear() != year
							&& ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(ilA.getYear()) - ilA.getWeek()), 4) == 0)
						yws.add(yw);
				}
			}
		}
		int qtyToRemove = 0;
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			qtyToRemove += (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 4) : sdl.getQtyFreeOfCharge();
			if (freeOfChargeInCplPerDate && qtyToRemove >= 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities: For week : " + yw.week + " , year : " + yw.year + " ,quantity free of charge = " + qtyToRemove);
			itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
				if (qtyToRemove > 0)
					reorderILA(invoicelineActivitiesPerProcBU);
				Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
				while (itLines.hasNext() && qtyToRemove > 0) {
					InvoiceLineActivity iLA = (InvoiceLineActivity) itLines.next();
					// A null cost center matches, the same rule used when the range weeks were
					// collected above.
					boolean sdlOK = iLA.getCostCenter() == null ? true : iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if (sdlOK) {
						iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0));
						// Year and week are compared independently here, unlike the monthly
						// method, so a line from an earlier year with a higher week number is not
						// reduced.
						if ((iLA.getYear() <= yw.year) && ((iLA.getWeek() <= yw.week))) // On soustraie uniquement si derniere ligne de la range est
																										// inclue dans la range
						{
							if (iLA.getBilledQty() >= qtyToRemove) {
								iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
								qtyToRemove = 0;
							} else {
								qtyToRemove -= (int) iLA.getBilledQty();
								iLA.setBilledQty(0);
							}
						}
					}
				}
			}
			if (qtyToRemove > 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities :Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
		}
	}

	/**
	 * Per-week removal. Each week found for the cost center gets its own free quantity and never
	 * carries over: whatever a week cannot absorb is dropped, not added to the next week.
	 */
	protected void removeQuantityPerWeekAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,
			Hashtable costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl) {
		ArrayList yws = new ArrayList();
		Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			// Lookups here use the key's price, while the removal loop uses the whole key, so the
			// two must both resolve to the same lists.
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key.getPrice());
			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key.getPrice());
			// Prices with no report lines are skipped while collecting weeks.
			if (costCenterReportLines == null)
				continue;
			Iterator it = costCenterReportLines.iterator();
			while (it.hasNext()) {
				CostCenterReport costReportInfo = (CostCenterReport) it.next();
				AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				if (costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()) && !yws.contains(yw))
					yws.add(yw);
			}
		}
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			int qtyToRemove = (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 1) : sdl.getQtyFreeOfCharge();
			if (freeOfChargeInCplPerDate)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For week : " + yw.week + " , year : " + yw.year + " , quantity free of charge = " + qtyToRemove);
			itx = costCenterReportLinesPerPrice.keySet().iterator();
			// The per-week amount is copied so it is used up across all price keys of that week
			// alone.
			int qtyToRemove_forCC = qtyToRemove;
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				if (qtyToRemove_forCC > 0)
					reorder(costCenterReportLines);
				Iterator itLines = costCenterReportLines.iterator();
				while (itLines.hasNext() && qtyToRemove_forCC > 0) {
					CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
					boolean sdlOK = false;
					sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if (sdlOK) {
						costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
						CostCenterInvoiceLine ccil = null;
						Iterator it1 = costCenterInvoiceLines.iterator();
						while (it1.hasNext() && ccil == null) {
							CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
							if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
								ccil = ccil1;
						}
						if ((costReportInfo.getYear() <= yw.year) && ((costReportInfo.getWeek() <= yw.week))) {
							if (costReportInfo.getQuantity() >= qtyToRemove_forCC) {
								costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove_forCC);
								ccil.setQuantity(ccil.getQuantity() - qtyToRemove_forCC);
								qtyToRemove_forCC = 0;
							} else {
								qtyToRemove_forCC -= (int) costReportInfo.getQuantity();
								ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
								costReportInfo.setQuantity(0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Per-week removal from invoice line activities. Each week's free quantity is independent and
	 * any remainder is discarded.
	 */
	protected void removeQuantityPerWeekAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,
			StandardDeliveryLine sdl) {
		ArrayList yws = new ArrayList();
		Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
			Iterator it = invoicelineActivitiesPerProcBU.iterator();
			while (it.hasNext()) {
				InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
				AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(ilA.getYear(), ilA.getWeek());
				// Equality is called on the delivery line's cost center, so an activity with a
				// null cost center is simply not matched here.
				if (sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(ilA.getCostCenter()) && !yws.contains(yw))
					yws.add(yw);
			}
		}
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			int qtyToRemove = (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 1) : sdl.getQtyFreeOfCharge();
			if (freeOfChargeInCplPerDate)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities: For week : " + yw.week + " , year : " + yw.year + " , quantity free of charge = " + qtyToRemove);
			// This null check comes after the map has already been iterated above, so it only
			// guards the second pass.
			if (invoicelineActivitiesPerProcBU_PerPrice != null) {
				itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
				while (itx.hasNext()) {
					KeyStructure key = (KeyStructure) itx.next();
					ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
					if (qtyToRemove > 0)
						reorderILA(invoicelineActivitiesPerProcBU);
					Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
					while (itLines.hasNext() && qtyToRemove > 0) {
						InvoiceLineActivity ilA = (InvoiceLineActivity) itLines.next();
						boolean sdlOK = false;
						sdlOK = ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
						if (sdlOK) {
							ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0));
							if ((ilA.getYear() <= yw.year) && ((ilA.getWeek() <= yw.week))) {
								if (ilA.getBilledQty() >= qtyToRemove) {
									ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
									qtyToRemove = 0;
								} else {
									qtyToRemove -= (int) ilA.getBilledQty();
									ilA.setBilledQty(0);
								}
							}
						}
					}
				}
			}
		}
	}

}
