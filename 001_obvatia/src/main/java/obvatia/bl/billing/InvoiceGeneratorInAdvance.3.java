package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Invoicing in advance: already-invoiced weekly quantities are netted against what is to be
 * invoiced now, and the remaining lines are grouped per delivery scheme into consecutive-week
 * invoice lines.
 */
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

	/**
	 * Returns correction lines plus every unmatched to-be-invoiced line. Each invoice line is
	 * assumed to carry exactly one cost center report line (index 0). Both input lists are
	 * consumed: matched to-be-invoiced lines are removed, and every already-invoiced line is
	 * removed.
	 */
	protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced, boolean fromCorrections, ArrayList standardDeliveryLines) {
		ArrayList invLinesCorrected = new ArrayList();
		Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
		while (itAlreadyInvoiced.hasNext()) {
			InvoiceLineProduct iLPAlreadyInvoiced = (InvoiceLineProduct) itAlreadyInvoiced.next();
			CostCenterReport ccRAlreadyInvoiced = (CostCenterReport) iLPAlreadyInvoiced.getAllCostCenterReportLines().get(0);
			boolean foundInToBeInvoiced = false;
			int indexForDeleting=-1, index = 0;
			Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator();

			while (!foundInToBeInvoiced && itToBeInvoiced.hasNext()) {
				InvoiceLineProduct iLPToBeInvoiced = (InvoiceLineProduct) itToBeInvoiced.next();
				CostCenterReport ccRToBeInvoiced = (CostCenterReport) iLPToBeInvoiced.getAllCostCenterReportLines().get(0);
				// Match on product, size, finishing method, cost center, year and week. Delivery
				// scheme codes must be both null or equal, except that billing method 3 matches
				// any scheme code.
				if (iLPToBeInvoiced.getProduct()
						.equals(iLPAlreadyInvoiced.getProduct()) &&
					iLPToBeInvoiced.getSizeDefinition()
						.equals(iLPAlreadyInvoiced.getSizeDefinition()) &&
					iLPToBeInvoiced.getFinishingMethod()
						.equals(iLPAlreadyInvoiced.getFinishingMethod())
							&&

					((iLPToBeInvoiced.getDeliverySchemeCode()==null && iLPAlreadyInvoiced.getDeliverySchemeCode()==null) ||

					(iLPToBeInvoiced.getDeliverySchemeCode()!=null && iLPAlreadyInvoiced.getDeliverySchemeCode()!=null && iLPToBeInvoiced.getDeliverySchemeCode().equals(iLPAlreadyInvoiced.getDeliverySchemeCode()))

					|| (iLPToBeInvoiced.getBillingMethod() == 3)) &&

					ccRAlreadyInvoiced.getCostCenter().equals(ccRToBeInvoiced.getCostCenter()) &&
					ccRAlreadyInvoiced.getYear() == ccRToBeInvoiced.getYear() &&
					ccRAlreadyInvoiced.getWeek() == ccRToBeInvoiced.getWeek()) {

					foundInToBeInvoiced = true;
					double newQty = 0;
					if (fromCorrections) {
						// For corrections the quantities add up; otherwise the difference is
						// invoiced, e.g. 10 to invoice minus 4 already invoiced gives 6.
						newQty = ccRToBeInvoiced.getQuantity() + ccRAlreadyInvoiced.getQuantity();
					}
					else {
						newQty = ccRToBeInvoiced.getQuantity() - ccRAlreadyInvoiced.getQuantity();
					}
					// With justAdditions only increases are invoiced, so a credit such as 3 - 5 =
					// -2 becomes 0.
					if (justAdditions && newQty < 0) {
						newQty = 0;
					}
					// A zero difference yields no line, but the matched line is still dropped from
					// the to-be-invoiced list below.
					if (newQty != 0) {
						ccRToBeInvoiced.setQuantity(newQty);
						iLPToBeInvoiced.setPrice(iLPAlreadyInvoiced.getPrice());
						iLPToBeInvoiced.setDiscountPercentage(iLPAlreadyInvoiced.getDiscountPercentage());
						// The line keeps only this one report line and takes the price and
						// discount of the already invoiced line.
						iLPToBeInvoiced.setAllCostCenterReportLines(new ArrayList());
						iLPToBeInvoiced.getAllCostCenterReportLines().add(ccRToBeInvoiced);
						invLinesCorrected.add(iLPToBeInvoiced);
					}
					itToBeInvoiced.remove();
				}
				else if(iLPToBeInvoiced.getProduct()
						.equals(iLPAlreadyInvoiced.getProduct()) &&
					iLPToBeInvoiced.getSizeDefinition()
						.equals(iLPAlreadyInvoiced.getSizeDefinition()) &&
					iLPToBeInvoiced.getFinishingMethod()
						.equals(iLPAlreadyInvoiced.getFinishingMethod()) &&
					ccRAlreadyInvoiced.getCostCenter().equals(ccRToBeInvoiced.getCostCenter()) &&
					ccRAlreadyInvoiced.getYear() == ccRToBeInvoiced.getYear() &&
					ccRAlreadyInvoiced.getWeek() == ccRToBeInvoiced.getWeek()){
					// Remembers the last position that matches on everything except the delivery
					// scheme. It is only used when the already invoiced line is skipped below.
					indexForDeleting = index;
				}
				index++;
			}
			if (!foundInToBeInvoiced) {
				boolean lineShouldNotBeCorrected = false;

				// A standard delivery line active in that week, with the same frequency but
				// another scheme code and a fixed rent quantity equal to the invoiced quantity,
				// suggests that only the scheme changed. In that case no credit is made.
				if (standardDeliveryLines != null && standardDeliveryLines.size() > 0) {
					Iterator it = standardDeliveryLines.iterator();
					while (!lineShouldNotBeCorrected && it.hasNext() &&
									iLPAlreadyInvoiced.getAllCostCenterReportLines() != null && iLPAlreadyInvoiced.getAllCostCenterReportLines().get(0) != null) {

						StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
						if (sdl.getDeliveryScheme() != null &&
							sdl.isActive(ABSUtil.getLastWeekDate( ((CostCenterReport)iLPAlreadyInvoiced.getAllCostCenterReportLines()
																	.get(0)).getYear(),
																((CostCenterReport)iLPAlreadyInvoiced.getAllCostCenterReportLines()
																	.get(0)).getWeek()) )

							&& sdl.getDeliveryScheme().getFrequency() == iLPAlreadyInvoiced.getDeliverySchemeFrequency()

							&& !sdl.getDeliveryScheme().getCode().equals(iLPAlreadyInvoiced.getDeliverySchemeCode())
							&& sdl.getFixedRentQuantity() == ((CostCenterReport)iLPAlreadyInvoiced.getAllCostCenterReportLines()
																.get(0)).getQuantity())
							lineShouldNotBeCorrected = true;
					}
				}
				if (lineShouldNotBeCorrected) {
					itAlreadyInvoiced.remove();
					// The positional removal relies on the to-be-invoiced list being unchanged
					// since the index was recorded for this already invoiced line.
					if (invLinesToBeInvoiced.size() > 0 && indexForDeleting >= 0)
						invLinesToBeInvoiced.remove(indexForDeleting);
					continue;
				}

				// An invoiced line with no counterpart is credited in full, e.g. 4 becomes -4.
				// Under justAdditions this is suppressed.
				double newQty = 0 - ccRAlreadyInvoiced.getQuantity();
				if (justAdditions && newQty < 0) {
					newQty = 0;
				}
				if (newQty != 0) {
					ccRAlreadyInvoiced.setQuantity(newQty);
					iLPAlreadyInvoiced.setAllCostCenterReportLines(new ArrayList());
					iLPAlreadyInvoiced.getAllCostCenterReportLines().add(ccRAlreadyInvoiced);
					invLinesCorrected.add(iLPAlreadyInvoiced);
				}
			}
			itAlreadyInvoiced.remove();
		}
		// Lines that never matched an already invoiced line are invoiced as they are.
		invLinesCorrected.addAll(invLinesToBeInvoiced);
        return invLinesCorrected;
	}

	protected void compressAndCreateInvoiceLines(ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing, Transaction trans,
		InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLines,
		Hashtable allActiveRENTPriceListsPerDate) throws ServerArchipelException {
		// Sorting groups lines by delivery scheme and then by week, so each scheme code forms one
		// contiguous run.
		Collections.sort(invoiceLines, new MyInvoiceLineDSC_WEEKSComparator());
		String previousDeliverySchemeCode = null;
		int previousFrequency = 0;
		ArrayList costCenterReportLines = new ArrayList();
		double price=0, discount=0;
		Iterator it = invoiceLines.iterator();
		while (it.hasNext()) {
			InvoiceLineProduct ilp = (InvoiceLineProduct)it.next();
			CostCenterReport ccr = (CostCenterReport)ilp.getAllCostCenterReportLines().get(0);
			// A new group starts when the scheme code changes to a non-null value. A change to
			// null continues the current group.
			if (costCenterReportLines.size() > 0 &&
				((previousDeliverySchemeCode == null && ilp.getDeliverySchemeCode() != null) ||
				 (previousDeliverySchemeCode != null && ilp.getDeliverySchemeCode() != null && !previousDeliverySchemeCode.equals(ilp.getDeliverySchemeCode()))))

				{
					//price
					if (price==-999){
						if (plpc.isRentPriceFrequency()){
							//for price depending on frequency
							GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(trans, plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate() );
							price = gPrice == null ? -999 : gPrice.getPrice();
						}
						else{
							Hashtable allActiveRENTPricesPerDate = new Hashtable();
							if (allActiveRENTPriceListsPerDate != null) {
								buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(),
									plpc, invoiceHeader, 2,
									allActiveRENTPriceListsPerDate,
									allActiveRENTPricesPerDate);
							}

							//price is fixed
							price = plpc.getCurrentPriceValue(2);
							allActiveRENTPricesPerDate.clear();
							allActiveRENTPricesPerDate = null;
						}

						// With net prices on the invoice, the discount is folded into the price
						// and then cleared.
						if (isNETPRICEONINVOICE && price != -999) {
							price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
							discount = 0;
						}
					}

					createInvoiceLineConsecutiveWeeks(trans, proxyPL, logProcessing,
						invoiceHeader,
						costCenterReportLines, price, discount,
						plpc,
						previousDeliverySchemeCode, 1, 8);

					costCenterReportLines = new ArrayList();
				}
			// The price and discount of the last line read apply to the whole pending group.
			price = ilp.getPrice();
			discount = ilp.getDiscountPercentage();

			// Zero quantities are not accumulated, so a group may end up empty and be skipped.
			if (ccr.getQuantity() != 0)
				insertOrUpdateCostCenterReport(costCenterReportLines, ccr.getCostCenter(), ccr.getYear(),
					ccr.getWeek(), ccr.getQuantity(), true);

			previousDeliverySchemeCode = ilp.getDeliverySchemeCode();
			previousFrequency = ilp.getDeliverySchemeFrequency();
		}
		// Flushes the last group, which the loop never closes.
		if (costCenterReportLines.size() > 0) {
			//price
			if (price==-999){
				if (plpc.isRentPriceFrequency()){
					//for price depending on frequency
					GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(trans, plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate() );
					price = gPrice == null ? -999 : gPrice.getPrice();
				}
				else{
					Hashtable allActiveRENTPricesPerDate = new Hashtable();
					if (allActiveRENTPriceListsPerDate != null) {
						buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(),
							plpc, invoiceHeader, 2,
							allActiveRENTPriceListsPerDate,
							allActiveRENTPricesPerDate);
					}

					//price is fixed
					price = plpc.getCurrentPriceValue(2);
					allActiveRENTPricesPerDate.clear();
					allActiveRENTPricesPerDate = null;
				}
				if (isNETPRICEONINVOICE && price != -999) {
					price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount = 0;
				}
			}

			createInvoiceLineConsecutiveWeeks(trans, proxyPL, logProcessing,
				invoiceHeader,
				costCenterReportLines, price, discount,
				plpc,
				previousDeliverySchemeCode, 1, 8);
		}
	}

	  protected static class MyInvoiceLineDSC_WEEKSComparator implements Comparator {
		/**
		 * Lines with a blank or null scheme code sort first, and scheme codes are then compared
		 * lexically. Within a scheme, lines are ordered by year*100+week (e.g. 2023, week 5 →
		 * 202305), and within the same week by cost center ID.
		 */
		public int compare(Object o1, Object o2) {
			InvoiceLineProduct d1 = (InvoiceLineProduct)o1, d2= (InvoiceLineProduct)o2;
			if ((d1.getDeliverySchemeCode() 	!= null && 	!d1.getDeliverySchemeCode().trim().equals(""))
			&& (d2.getDeliverySchemeCode() == null || d2.getDeliverySchemeCode().trim().equals("")))
				return 1;

			if ((d2.getDeliverySchemeCode() != null && 	!d2.getDeliverySchemeCode().trim().equals(""))
			&& (d1.getDeliverySchemeCode() == null || d1.getDeliverySchemeCode().trim().equals("")))
				return -1;

			if ( (d1.getDeliverySchemeCode() != null && d2.getDeliverySchemeCode() != null) &&
				!d1.getDeliverySchemeCode().equals(d2.getDeliverySchemeCode()))
			{
				return d1.getDeliverySchemeCode().compareTo(d2.getDeliverySchemeCode());
			}

			CostCenterReport ccr1 = (CostCenterReport)d1.getAllCostCenterReportLines().get(0),
				ccr2 = (CostCenterReport)d2.getAllCostCenterReportLines().get(0);
			if (ccr1.getYear() == ccr2.getYear() && ccr1.getWeek() == ccr2.getWeek()) {
				return Long.compare(ccr1.getCostCenter().getID(), ccr2.getCostCenter().getID());
			}
			else {
				return Integer.compare(100 * ccr1.getYear() + ccr1.getWeek(), 100 * ccr2.getYear() + ccr2.getWeek());
			}
		}
	}
}
