package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {

	/**
	 * Delivered quantity is left untouched in this variant.
	 */
	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines,CostCenter costCenter, double quantity, double amount) {
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, quantity, false);
	}

	/**
	 * Lines are matched by cost center ID. The first match is increased, otherwise a new line is
	 * appended, so the list holds at most one line per cost center as long as only this method
	 * adds to it. The delivered quantity is truncated to int.
	 */
	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines,CostCenter costCenter, double quantity, double amount, double deliveredQty, boolean updateDelQty) {
		CostCenterInvoiceLine costReportInfo;
		boolean update = false;
		Iterator it = costCenterInvoiceLines.iterator();

		while (it.hasNext() && !update) {
			costReportInfo = (CostCenterInvoiceLine) it.next();
			if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
				update = true;
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				costReportInfo.setAmount(costReportInfo.getAmount() + amount);
				if (updateDelQty) {
					costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int)deliveredQty);
				}
			}
		}
		if (!update) {
			costReportInfo = new CostCenterInvoiceLine();
			costReportInfo.setCostCenter(costCenter);
			costReportInfo.setQuantity(quantity);
			costReportInfo.setAmount(amount);
			if (updateDelQty) {
				costReportInfo.setDeliveredQuantity((int)deliveredQty);
			}
			costCenterInvoiceLines.add(costReportInfo);
		}
	}

	/**
	 * Expects Integer sequence keys mapped to Long quantities. Any other types fail with a
	 * ClassCastException.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions,WearerEmployment wEmp, int year,int week,HashMap qtysPerSEQ) {
		Integer sequence;
		Long quantity;
		Iterator it = qtysPerSEQ.keySet().iterator();
		while (it.hasNext()) {
			sequence = (Integer) it.next();
			quantity = (Long) qtysPerSEQ.get(sequence);
			insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity.doubleValue(), sequence.intValue());
		}
	}

	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence) {
		insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity, sequence, false);
	}

	/**
	 * A line is keyed by wearer employment ID (null matches null), year, week and sequence. When
	 * removeZeroQtyLine is set, a line whose summed quantity reaches exactly 0 is removed. An
	 * unmatched input is still added even if its quantity is 0.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence, boolean removeZeroQtyLine) {
		InvoiceLineAddition ila;
		boolean update = false;
		for (Iterator it = invoiceLineAdditions.iterator(); it.hasNext() && !update; ) {
			ila = (InvoiceLineAddition) it.next();
			if (((ila.getWearerEmployment() == null && wEmp == null)|| (ila.getWearerEmployment() != null && wEmp != null && ila.getWearerEmployment().getID() == wEmp.getID())) && (ila.getYear() == year && ila.getWeek() == week) && ila.getSequenceNumber() == sequence) {
				update = true;
				ila.setQuantity(ila.getQuantity() + quantity);
				if (removeZeroQtyLine && ila.getQuantity() == 0) {
					it.remove();
				}
			}
		}
		if (!update) {
			ila = new InvoiceLineAddition();
			ila.setYear(year);
			ila.setWeek(week);
			ila.setWearerEmployment(wEmp);
			ila.setQuantity(quantity);
			ila.setSequenceNumber(sequence);
			invoiceLineAdditions.add(ila);
		}
	}

	protected void removeQuantityPerWeek(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity) {

		KeyStructure key;
		ArrayList yws = new ArrayList();

		// Collects the distinct year/weeks present in any report line, in first-seen order.
		// YearWeek equality decides duplicates.
		for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext(); ) {
			key = (KeyStructure) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			for (Iterator it = costCenterReportLines.iterator(); it.hasNext(); ) {
				CostCenterReport costReportInfo = (CostCenterReport) it.next();
				YearWeek yw = new YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				if (!yws.contains(yw)) {
					yws.add(yw);
				}
			}
		}

		Iterator itYWs = yws.iterator();

		extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, invoicelineActivitiesPerProcBU_PerPrice, quantity, itYWs);

	}

	protected void removeQuantityPer4Weekly(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int quantity, int year, int week) {
		Double dPrice;
		ArrayList yws = new ArrayList();

		for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext(); ) {
			dPrice = (Double) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
			Iterator it = costCenterReportLines.iterator();
			CostCenterReport costReportInfo;
			// The target week is always included, even when no report line falls in it.
			YearWeek yw = new YearWeek(year, week);
			if (!yws.contains(yw)) {
				yws.add(yw);
			}
			while (it.hasNext()) {
				costReportInfo = (CostCenterReport) it.next();
				yw = new YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				if (!yws.contains(yw)) {
					// A week qualifies when its distance from the target week is a multiple of 4.
					// For example, with target week 20, weeks 16, 12 and 8 qualify and week 18
					// does not.
					if (costReportInfo.getYear() == year && (ABSUtil.calculateRest(week - costReportInfo.getWeek(), 4) == 0)) {
						yws.add(yw);
					} else if (costReportInfo.getYear() != year && (ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(costReportInfo.getYear()) - costReportInfo.getWeek()),4) == 0)) {
						yws.add(yw);
					}
				}
			}
		}

		Iterator itYWs = yws.iterator();

		extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, null, quantity, itYWs);
	}

	protected void removeQuantityPerMonthly(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int quantity, Date startDate, Date endDate) {

		ArrayList yws = new ArrayList();

		Iterator itx = null;

		int monthStart = ABSUtil.getMonthNumber(startDate);
		int monthEnd = ABSUtil.getMonthNumber(endDate);
		int yearStart = ABSUtil.getYearNumber(startDate);
		int yearEnd = ABSUtil.getYearNumber(endDate);

		Date dateIterator = startDate;

		if (yearStart == yearEnd) {
			for (int i = 0; i <= (monthEnd - monthStart); i++) {
				YearWeek yw;
				// Each month is represented by the year/week of its last day. Stepping one day
				// past that lands on the 1st of the next month.
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yw = new YearWeek(ABSUtil.getYearWeekNumber(dateIterator)[0], ABSUtil.getYearWeekNumber(dateIterator)[1]);
				yws.add(yw);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}

		} else {
			// The month count spans years. For example, Nov of one year to Feb two years later
			// gives 2 + (12 - 11) + 12 = 15, so the loop iterates 16 times.
			for (int i = 0; i <= (monthEnd + (12 - monthStart) + 12 * (yearEnd - yearStart - 1)); i++) {
				YearWeek yw;
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yw = new YearWeek(ABSUtil.getYearWeekNumber(dateIterator)[0], ABSUtil.getYearWeekNumber(dateIterator)[1]);
				yws.add(yw);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}
		}
		Iterator itYWs = yws.iterator();

		extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, null, quantity, itYWs);
	}

	private void extractQuantities(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity, Iterator itYWs) {
		int qtyToRemove;
		KeyStructure key;
		while (itYWs.hasNext()) {
			YearWeek yw = (YearWeek) itYWs.next();
			qtyToRemove = quantity;
			for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
				key = (KeyStructure) itx.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				CostCenterInvoiceLine ccil1;
				// The loop stops as soon as the quantity is used up. Later lines for the same week
				// keep their full amounts.
				for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
					CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
					// Quantities are rounded to whole units before subtracting. This keeps the int
					// cast in the shortfall branch from losing a fraction that the cost center
					// line would still count.
					costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
					CostCenterInvoiceLine ccil = null;
					for (Iterator it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null; ) {
						ccil1 = (CostCenterInvoiceLine) it1.next();
						if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) {
							ccil = ccil1;
						}
					}
					// Only lines of the current year/week are reduced. The cost center lookup
					// above runs for every line anyway, and ccil is expected to exist for each
					// report line's cost center.
					if (costReportInfo.getYear() == yw.year && costReportInfo.getWeek() == yw.week) {
						if (costReportInfo.getQuantity() >= qtyToRemove) {
							costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
							ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
							qtyToRemove = 0;
						} else {
							qtyToRemove -= (int)costReportInfo.getQuantity();
							ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
							costReportInfo.setQuantity((double)0);
						}
					}

				}
			}
			if (invoicelineActivitiesPerProcBU_PerPrice == null) {
				continue;
			}
			Iterator ity = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			// Activities get their own full quantity per week, independent of how much the cost
			// center lines absorbed.
			qtyToRemove = quantity;
			for (; ity.hasNext();) {
				key = (KeyStructure) ity.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
				InvoiceLineActivity ilA;
				for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
					ilA = (InvoiceLineActivity) itLines.next();
					ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0));
					if (ilA.getYear() == yw.year && ilA.getWeek() == yw.week) {
						if (ilA.getBilledQty() >= qtyToRemove) {
							ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
							qtyToRemove = 0;
						} else {
							qtyToRemove -= (int)ilA.getBilledQty();
							ilA.setBilledQty((double)0);
						}
					}
				}
			}
		}
	}

	protected void removeQuantityPerInvoice(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity) {

		KeyStructure key;
		// Up to quantity is removed once for the whole invoice, taking from lines in key and list
		// order until it is used up.
		int qtyToRemove = quantity;
		Iterator itx;
		for (itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
			key = (KeyStructure) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
			for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
				CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
				costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
				CostCenterInvoiceLine ccil = null;
				CostCenterInvoiceLine ccil1;
				for (Iterator it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;) {
					ccil1 = (CostCenterInvoiceLine) it1.next();
					if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) {
						ccil = ccil1;
					}
				}
				if (costReportInfo.getQuantity() >= qtyToRemove) {
					costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
					ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
					qtyToRemove = 0;
				} else {
					qtyToRemove -= (int)costReportInfo.getQuantity();
					ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
					costReportInfo.setQuantity((double)0);
				}
			}
		}
		// Activities are reduced by the full quantity again, separately from the cost center
		// lines.
		qtyToRemove = quantity;
		InvoiceLineActivity ilA;
		if (invoicelineActivitiesPerProcBU_PerPrice == null) {
			return;
		}
		for (itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
			key = (KeyStructure) itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
			for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0; ) {
				ilA = (InvoiceLineActivity) itLines.next();
				ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0));
				if (ilA.getBilledQty() >= qtyToRemove) {
					ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
					qtyToRemove = 0;
				} else {
					qtyToRemove -= (int)ilA.getBilledQty();
					ilA.setBilledQty((double)0);
				}
			}
		}

	}

	private ArrayList getYWS(Date startDate, Date endDate) {
		ArrayList yws = new ArrayList();
		int monthStart = ABSUtil.getMonthNumber(startDate);
		int monthEnd = ABSUtil.getMonthNumber(endDate);
		int yearStart = ABSUtil.getYearNumber(startDate);
		int yearEnd = ABSUtil.getYearNumber(endDate);
		Date dateIterator = startDate;
		if (yearStart == yearEnd) {
			for (int i = 0; i <= (monthEnd - monthStart); i++) {
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yws.add(dateIterator);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}
		} else {
			// Unlike removeQuantityPerMonthly, the cross-year count omits the extra 12 per
			// intervening year. It therefore covers end month plus (12 - start month) + 1 months.
			for (int i = 0; i <= (monthEnd + (12 - monthStart)); i++) {
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yws.add(dateIterator);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}
		}
		return yws;
	}

	protected void removeQuantityPerMonthlyAndCostCenter(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			Hashtable costCenterReportLinesPerPrice,
			Hashtable costCenterInvoiceLinesPerPrice,
			StandardDeliveryLine sdl,
			Date startDate, Date endDate) {
		KeyStructure key;
		int year;
		int qtyToRemove = 0;
		int qtyToRemoveCalculated = 0;
		ArrayList yws = getYWS(startDate,endDate);
		boolean sdlOK = true;
		for(Iterator itx = null, it = yws.iterator(); it.hasNext();){
			Date date = (Date)it.next();
			year = ABSUtil.getYearNumber(date);
			int week = ABSUtil.getWeekNumber(date);
			// Week 1 dated in December belongs to the next week-numbering year. For example, a
			// month ending on Dec 30 that falls in week 1 is keyed to the following year, so
			// report lines of that year's early weeks compare correctly.
			if (week == 1 && ABSUtil.getMonthNumber(date) == 12){
				year += 1;
			}

			qtyToRemoveCalculated = freeOfChargeInCplPerDate ?
					sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date):
						sdl.getQtyFreeOfCharge();

					// The free-of-charge quantity accumulates across months. Whatever could not be
					// taken from one month's lines carries into the next month of the period
					// rather than being dropped.
					qtyToRemove += qtyToRemoveCalculated;
					if (freeOfChargeInCplPerDate && qtyToRemove >=0) {
						showDebugMessage(proxyPL, logProcessing,4,
								"For month : "+ABSUtil.getMonthNumber(date)+" , year : "+year+" , date : "+date+" ,quantity free of charge = "+qtyToRemoveCalculated);
					}
					for(itx = costCenterReportLinesPerPrice.keySet().iterator();itx.hasNext();){
						key = (KeyStructure) itx.next();
						ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
						ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
						// Lines are reordered only when something is left to subtract, so their
						// order decides which weeks are reduced first.
						if(qtyToRemove > 0){
							reorder(costCenterReportLines);
						}

						for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
							CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
							// Only lines whose cost center equals the delivery line's distribution
							// point cost center are reduced. Other cost centers keep their
							// quantities even while an amount is still left to remove.
							sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

							if(!sdlOK){
								continue;
							}

							costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
							CostCenterInvoiceLine ccil = null;
							for (Iterator it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null; ) {
								CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
								if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) {
									ccil = ccil1;
								}
							}
							// Every week up to and including the month-end week qualifies, so
							// earlier unreduced weeks can absorb this month's quantity.
							if (costReportInfo.getYear() < year ||
									(costReportInfo.getYear() == year && costReportInfo.getWeek() <= week)) {
								if (costReportInfo.getQuantity() >= qtyToRemove) {
									costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
									ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
									qtyToRemove = 0;
								} else {
									qtyToRemove -= (int) costReportInfo.getQuantity();
									ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
									costReportInfo.setQuantity((double) 0);
								}
							}
						}
						if(qtyToRemove > 0){
							showDebugMessage(proxyPL, logProcessing,4,"Quantity : "+qtyToRemove+" is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
						}
					}
		}
	}
}
