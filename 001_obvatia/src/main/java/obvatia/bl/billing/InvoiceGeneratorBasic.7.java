package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {
	
	/**
	 * Inserts or updates a {@link InvoiceLineActivity}, for the given processing business unit
	 * @param procBU {@link BusinessUnit} 
	 * @param costCenter {@link CostCenter} 
	 * @param year year
	 * @param week week
	 * @param quantity quantity
	 * @param amount amount
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, 
		BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, double amount) {
		// A list created here is never returned or stored, so a new entry added to it is lost;
		// callers must pass a non-null list for the insert to take effect.
		if (invoiceLineActivitiesPerProcBU == null) {
			invoiceLineActivitiesPerProcBU = new ArrayList<InvoiceLineActivity>();
		}
		// For each ILA
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {		
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			// A null cost center matches any entry with the same unit, year and week; a null
			// processing unit never matches, so each call with one adds a new entry.
			if (ilA.getProcessingBusinessUnit() != null && procBU != null &&
				ilA.getProcessingBusinessUnit().getID() == procBU.getID() &&
				ilA.getYear() == year &&
				ilA.getWeek() == week && 
				(costCenter == null || 
					(ilA.getCostCenter() != null && 
					 ilA.getCostCenter().getID() == costCenter.getID()))
					) {
				// 	found processing business unit -> update quantities and amounts
				ilA.setBilledQty(ilA.getBilledQty() + quantity);
				ilA.setAmount(ilA.getAmount() + amount);
				// Only the first matching entry is updated, which keeps one entry per key as long
				// as every insert goes through this method.
				return;
			}
		}
		// if business unit is not found -> create new entry
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter);
		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity);
		ilA.setAmount(amount);
		invoiceLineActivitiesPerProcBU.add(ilA);
	}
	
	/**
	 * Processes the list of invoice line activities per processing business unit: round the quantity and/or
	 * compute the amount
	 * @param invoiceLineActivitiesPerProcBU invoice line activities
	 * @param price price
	 * @param discount discount
	 * @param decimals needed decimal precision
	 * @param priceFactor price factor
	 * @return total quantity
	 */
	protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, 
		double price,	double discount, int decimals, int priceFactor) {
		if (invoiceLineActivitiesPerProcBU == null) {
			return 0;
		}
		// The short form always recomputes amounts from quantity, with no header and line type 1
		// for the coefficient.
		return processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, decimals, true, priceFactor, false, null, 1);
	}
	
	/**
	 * Processes the list of invoice line activities per processing business unit: round the quantity and/or
	 * compute the amount
	 * @param invoiceLineActivitiesPerProcBU invoice line activities
	 * @param price price
	 * @param discount discount
	 * @param decimals needed decimal precision
	 * @param updateAmounts update the amount
	 * @param priceFactor price factor
	 * @param useOldAmount use old amount
	 * @return total quantity
	 */
	protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, 
		double price,	double discount, int decimals, boolean updateAmounts, int priceFactor, boolean useOldAmount, InvoiceHeader invoiceHeader, int invoiceLineType) {
		double quantity = 0;
		double amount = 0;
		// A non-positive factor becomes 1 so the price division never divides by zero or flips the
		// sign.
		if (priceFactor <= 0) {
			priceFactor = 1;
		}
		// For each processing BU
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
			// round the quantity and/or actualize the amount
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			// get the corrected (rounded) qty
			ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), decimals));
			// -999.0 marks a missing price
			if (updateAmounts &&
			    price != -999.0) {
			    double coeff = 1;
				// The coefficient is fetched once per line even though it depends only on the
				// header and line type, so it is the same for every entry in the list.
				coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
				// Amount is coeff * price / priceFactor * base * (100 - discount) / 100, rounded
				// to the line precision; e.g. price 12, factor 10, qty 5, discount 20 gives 12 /
				// 10 * 5 * 80 / 100 = 4.8. With useOldAmount the stored amount is the base instead
				// of the quantity.
				amount = ABSUtil.round(coeff * price
					/priceFactor
					* (useOldAmount ? ilA.getAmount() : ilA.getBilledQty())
					* (100 - discount)
					/ 100, decimals);
				ilA.setAmount(amount);
			}
			// The total includes every line, even those whose amount was left unchanged because
			// the price was missing.
			quantity += ilA.getBilledQty();
		}
		return quantity;
	}
	
	/**
	 * Merges invoice line activities for moved lines (price per size and wearers classes)
	 * @param invoicelineActivitiesPerProcBU_PerPricePerSize invoice line activities per price per size
	 * @return invoice line activities merged per price and budget code
	 */
	protected Hashtable mergeInvoiceLineActivitiesLines(Hashtable invoicelineActivitiesPerProcBU_PerPricePerSize) {
		if (invoicelineActivitiesPerProcBU_PerPricePerSize == null) {
			// A null input gives null; an empty table also gives null, because no accumulator is
			// ever set.
			return null;
		}
		Hashtable invoicelineActivitiesPerProcBU_PerPriceCummulated = null;
		// get invoice lines hashtables per price and budget code
		for (Iterator it = invoicelineActivitiesPerProcBU_PerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			// The first table seen is used as the accumulator and changed in place, so the
			// caller's input table is changed by the merge. Hashtable order is not defined, so
			// which table that is may vary.
			if (invoicelineActivitiesPerProcBU_PerPriceCummulated == null) {
				invoicelineActivitiesPerProcBU_PerPriceCummulated = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
			}
			else {
				Hashtable invoicelineActivitiesPerProcBUPerPriceS = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
				// get invoice lines for each price and budget code
				for (Iterator itPrice = invoicelineActivitiesPerProcBUPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itBU = ((ArrayList) invoicelineActivitiesPerProcBUPerPriceS.get(key)).iterator(); itBU.hasNext();) {
						InvoiceLineActivity ilA = (InvoiceLineActivity) itBU.next();
						// Every later table is folded into the accumulator keyed by price and
						// budget, so lines that differ only by size end up together.
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPriceCummulated, 
							ilA.getProcessingBusinessUnit(), 
							ilA.getYear(), ilA.getWeek(), 
							ilA.getBilledQty(), ilA.getAmount(), key.getPrice().doubleValue(), key.getBudget(), ilA.getCostCenter());
					}
				}
			}
		}
		return invoicelineActivitiesPerProcBU_PerPriceCummulated;
	}
	
	/**
	 * Gets all the distribution points for the linen items identified for a certain product line from product list (product line from product list per customer used only for data comparison)
	 * @param plpc product line from product list per customer
	 * @param sqLines linen items, wearer movements or SQ movements
	 * @return all distribution points possible
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines) {
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				// A size code "*" on the product list line matches any size; product and finishing
				// method must still be equal.
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) &&
						   (((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
						    (plpc.getSizeDefinition().getCode().equals("*")))
						   &&
						   ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else if (po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
					(plpc.getSizeDefinition().getCode().equals("*")))
					&&
					((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else {
				// Any element that is neither an item nor a mat aborts the whole lookup with null,
				// not just a skipped element. A null element also lands here.
				return null;
			}
			if (recordOK) {
				// The list keeps each distribution point once, in first-seen order.
				if (!allDIPs.contains(dip)) {
					allDIPs.add(dip);
				}
			}
		}
		return allDIPs;
	}
	
	/**
	 * Gets all the distribution points/wearer employments for the linen items identified for a certain product line from product list (product line from product list per customer used only for data comparison)
	 * @param plpc product line from product
	 * @param sqLines linen items, wearer movements or SQ movements
	 * @return all distribution points/wearer employments possible
	 */
	protected Hashtable getAllWearersEmpPerDistP(ProductListPerCustomer plpc, ArrayList sqLines) {
		Hashtable allDIPWEs = new Hashtable();
		DistributionPoint dip = null;
		WearerEmployment we = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			// Null elements are skipped here, unlike in getAllDistributionPoints, where they abort
			// with null.
			if (po == null) {
				continue;
			}
			boolean recordOK = false;
			we = null;
			if (po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				// Mats carry no wearer employment, so their distribution points get an empty list.
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) &&
						   (((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
						    (plpc.getSizeDefinition().getCode().equals("*")))
						   &&
						   ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else if (po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
					(plpc.getSizeDefinition().getCode().equals("*")))
					&&
					((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else {
				return null;
			}
			// Each distribution point gets its list on first match only; later matches reuse that
			// list and add distinct wearer employments.
			ArrayList wePerDp = new ArrayList();
			if (recordOK) {
				if (!allDIPWEs.containsKey(dip)) {
					allDIPWEs.put(dip, wePerDp);
				}
			}
			if (recordOK && we != null) {
				// update wearer employments per DIP
				if (!((ArrayList) allDIPWEs.get(dip)).contains(we)) {
					((ArrayList) allDIPWEs.get(dip)).add(we);
				}
			}				
		}
		return allDIPWEs;
	}

	/**
	 * Gets all the wearer employments for the linen items identified for a certain product line from product
	 * @param plpc product line from product
	 * @param sqLines linen items, wearer movements or SQ movements
	 * @return all wearer employments possible
	 */
	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines) {
		WearerEmployment we = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		ArrayList allWearerEmployments = new ArrayList();
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po == null) {
				continue;
			}
			else if (po instanceof SQItemInCirculation) {
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) &&
						   (((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
						    (plpc.getSizeDefinition().getCode().equals("*")))
						   &&
						   ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else {
				// Only items are accepted here; a mat or set aborts with null.
				return null;
			}
			if (recordOK) {
				if (we != null && !allWearerEmployments.contains(we)) {
					allWearerEmployments.add(we);
				}
			}
		}
		return allWearerEmployments;
	}


	/**
	 * Gets all distribution points for a certain product line from product list 
	 * @param plpc product
	 * @param sqLines set movements
	 * @param changesPerWeek number of provision changes per week
	 * @return all distribution points possible
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po instanceof SQSetInCirculation) {
				dip = ((SQSetInCirculation) po).getDistributionPoint();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
				   	(plpc.getSizeDefinition().getCode().equals("*")))
				   	&&
				   ((SQSetInCirculation) po).getChangesPerWeek() == changesPerWeek;
			}
			else {
				return null;
			}
			if (recordOK) {
				if (!allDIPs.contains(dip)) {
					allDIPs.add(dip);
				}					
			}
		}
		return allDIPs;
	}
	
	
	/**
	 * Gets all wearer employments
	 * @param plpc product from product list
	 * @param sqLines set movements
	 * @param changesPerWeek number of provision changes per week
	 * @return all wearer employments
	 */
	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		WearerEmployment we = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		ArrayList allWearerEmployments = new ArrayList();
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po == null) {
				continue;
			}
			else if (po instanceof SQSetInCirculation) {
				we = ((SQSetInCirculation) po).getWearerEmployment();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
				   	(plpc.getSizeDefinition().getCode().equals("*")))
				   	&&
				   ((SQSetInCirculation) po).getChangesPerWeek() == changesPerWeek;
			}
			else {
				return null;
			}
			if (recordOK) {
				if (we != null && !allWearerEmployments.contains(we)) {
					allWearerEmployments.add(we);
				}
			}
		}
		return allWearerEmployments;
	}
	
	/**
	 * Gets the price at the end of the week for the given week
	 * @param date date
	 * @param pricesPerDate prices per date for the invoice line product or billing method
	 * @return price
	 */
	protected double getPriceAtWeekend(Date date, Hashtable pricesPerDate) {
		// get last day of the week
		Date lastDayOfWeek = ABSUtil.getDateLastDayOfWeek(date);
		// For this company the week ends one day earlier, so the price is looked up on the day
		// before the usual last day.
		if (forCompanyLLG) {
			lastDayOfWeek = ABSUtil.getDatePlusDays(lastDayOfWeek, -1);
		}
		// get the price at the end of the week; if it does not exist -> error (-999.0)
		Double dPrice = (Double) pricesPerDate.get(lastDayOfWeek);
		// -999.0 is the missing-price marker that processInvoiceLineActivitiesPerProc checks
		// before computing amounts.
		return (dPrice != null ? dPrice.doubleValue() : -999.0);
	}
	
	/**
	 * Matches the special charges of two invoice lines
	 * @param invoiceLine1	invoice line 1
	 * @param invoiceLine2 invoice line 2
	 * @return true if the two lines have the same special charges
	 */
	protected boolean matchSpecialCharges(InvoiceLine invoiceLine1, InvoiceLine invoiceLine2) {
		if (invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() == null) {
			return true;
		}
		else if (invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() != null ||
				 invoiceLine1.getAllSpecialCharges() != null && invoiceLine2.getAllSpecialCharges() == null) {
			return false;
		}
		else if (invoiceLine1.getAllSpecialCharges().size() != invoiceLine2.getAllSpecialCharges().size()) {
			return false;
		}
		else {
			// Equal size plus containsAll is treated as equality; with duplicate charges two
			// different lists of the same size can still match.
			return invoiceLine1.getAllSpecialCharges().containsAll(invoiceLine2.getAllSpecialCharges());
		}
	}
	
	/**
	 * Checks to see if the invoice line can be collapsable
	 * @param invoiceLine invoice line
	 * @return true if the invoice line can be collapsed
	 */
	protected boolean isCollapsableInvoiceLine(InvoiceLine invoiceLine) {
		if (invoiceLine == null ||
			invoiceLine.getInvoiceLineType() == null) {
			 	return false;
		}
		// Only line types 1 and 2, product lines without details, can be collapsed.
		if (invoiceLine.getInvoiceLineType().getType() != 1 &&
			invoiceLine.getInvoiceLineType().getType() != 2) {
			return false;
		}
		if (!(invoiceLine instanceof InvoiceLineProduct)) {
			return false;
		}
		if (invoiceLine.getAllInvoiceLineDetails() != null &&
			invoiceLine.getAllInvoiceLineDetails().size() > 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks for collapsable lines
	 * @param invoiceLineCollapsable existing collapsable invoice line
	 * @param crtInvoiceLine current invoice line
	 * @return true if the two lines can be collapsed
	 */
	protected boolean areLinesCollapsable(InvoiceLineProduct invoiceLineCollapsable, InvoiceLineProduct crtInvoiceLine) {
		boolean canBeCollapsed =
			invoiceLineCollapsable.getInvoiceLineType().equals(crtInvoiceLine.getInvoiceLineType()) &&
			invoiceLineCollapsable.getInvoiceLineSubType() == crtInvoiceLine.getInvoiceLineSubType() &&
			invoiceLineCollapsable.getBillingMethod() == crtInvoiceLine.getBillingMethod() &&
			invoiceLineCollapsable.getFinishingMethod().equals(crtInvoiceLine.getFinishingMethod()) &&
			invoiceLineCollapsable.getPrice() == crtInvoiceLine.getPrice() &&
			invoiceLineCollapsable.getDiscountPercentage() == crtInvoiceLine.getDiscountPercentage() &&
			((invoiceLineCollapsable.getTaxGroup() == null && crtInvoiceLine.getTaxGroup() == null) || 
			 (	invoiceLineCollapsable.getTaxGroup() != null && 
				crtInvoiceLine.getTaxGroup() != null &&
				invoiceLineCollapsable.getTaxGroup().getCode().equals(crtInvoiceLine.getTaxGroup().getCode()) 
			)) &&
			matchSpecialCharges(invoiceLineCollapsable, crtInvoiceLine);
		// if invoice line is set type and price per change is set -> check the quantity (the same change must have occurred)
		if (invoiceLineCollapsable.getBillingMethod() == 1 &&
			setPricePerChange && 
			invoiceLineCollapsable.getInvoiceQtyColumn() != crtInvoiceLine.getInvoiceQtyColumn()) {
			canBeCollapsed = false;
		}
		// the stopped products invoice lines are grouped only if the billed qty has the same sign, that is the multiplication is not negative
		if (invoiceLineCollapsable.getInvoiceLineSubType() == 8 &&
			invoiceLineCollapsable.getBilledQty()*crtInvoiceLine.getBilledQty() < 0) {
			canBeCollapsed = false;
		}
		return canBeCollapsed; 
	}
	
	/**
	 * Collapses two collections of cost center invoice lines
	 * @param costCenterInvoiceLines1 first collection
	 * @param costCenterInvoiceLines2 second collection
	 * @return the collapsed collection
	 */
	protected ArrayList getCollapsedCostCenterInvoiceLines(ArrayList costCenterInvoiceLines1, ArrayList costCenterInvoiceLines2) {
		// get the cost centers that are in common for both collections and collapse them 
		ArrayList collapsedCostCenterInvoiceLines = new ArrayList();
		for (Iterator it1 = costCenterInvoiceLines1.iterator(); it1.hasNext(); ) {
			CostCenterInvoiceLine cci1 = (CostCenterInvoiceLine) it1.next();
			boolean ccFound = false;
			// Each first-list line takes at most one match, so duplicates of a cost center in the
			// second list stay as separate lines.
			for (Iterator it2 = costCenterInvoiceLines2.iterator(); !ccFound && it2.hasNext(); ) {
				CostCenterInvoiceLine cci2 = (CostCenterInvoiceLine) it2.next();
				// Matching lines from the second list are summed into the first-list object and
				// removed from the second list, so both inputs are changed by this call.
				if (cci1.getCostCenter().equals(cci2.getCostCenter())) {
					cci1.setAmount(cci1.getAmount() + cci2.getAmount());
					cci1.setQuantity(cci1.getQuantity() + cci2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterInvoiceLines.add(cci1);
		}
		// add the remaining lines from the second collection
		collapsedCostCenterInvoiceLines.addAll(costCenterInvoiceLines2);
		return collapsedCostCenterInvoiceLines;
	}
	
	/**
	 * Collapses two collections of cost center report lines
	 * @param costCenterReportLines1 first collection
	 * @param costCenterReportLines2 second collection
	 * @return the collapsed collection
	 */
	protected ArrayList getCollapsedCostCenterReportLines(ArrayList costCenterReportLines1, ArrayList costCenterReportLines2) {
		// get the cost centers that are in common for both collections (per year and week combination) and collapse them
		ArrayList collapsedCostCenterReportLines = new ArrayList();
		for (Iterator it1 = costCenterReportLines1.iterator(); it1.hasNext(); ) {
			CostCenterReport ccr1 = (CostCenterReport) it1.next();
			boolean ccFound = false;
			for (Iterator it2 = costCenterReportLines2.iterator(); !ccFound && it2.hasNext(); ) {
				CostCenterReport ccr2 = (CostCenterReport) it2.next();
				// Report lines match only when cost center, year and week are all equal.
				if (ccr1.getCostCenter().equals(ccr2.getCostCenter()) &&
				    ccr1.getYear() == ccr2.getYear() &&
				    ccr1.getWeek() == ccr2.getWeek()
				    ) {
					ccr1.setAmount(ccr1.getAmount() + ccr2.getAmount());
					ccr1.setQuantity(ccr1.getQuantity() + ccr2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterReportLines.add(ccr1);
		}
		// add the remaining lines from the second collection
		collapsedCostCenterReportLines.addAll(costCenterReportLines2);
		return collapsedCostCenterReportLines;
	}
	
	/**
	 * Collapses two collections of invoice line additions
	 * @param invoiceLineAdditions1 first collection
	 * @param invoiceLineAdditions2 second collection
	 * @return the collapsed collection
	 */
	protected ArrayList getCollapsedInvoiceLineAdditions(ArrayList invoiceLineAdditions1, ArrayList invoiceLineAdditions2) {
		// Null inputs are treated as empty lists, so the result is never null.
		if (invoiceLineAdditions1 == null) {
			invoiceLineAdditions1 = new ArrayList();
		}
		if (invoiceLineAdditions2 == null) {
			invoiceLineAdditions2 = new ArrayList();
		}
		// get the invoice line additions (per year and week) that are in common for both collections and collapse them
		ArrayList collapsedInvoiceLineAdditions = new ArrayList();
		for (Iterator it1 = invoiceLineAdditions1.iterator(); it1.hasNext(); ) {
			InvoiceLineAddition ila1 = (InvoiceLineAddition) it1.next();
			boolean ilaFound = false;
			for (Iterator it2 = invoiceLineAdditions2.iterator(); !ilaFound && it2.hasNext(); ) {
				InvoiceLineAddition ila2 = (InvoiceLineAddition) it2.next();
				if (ila1.getYear() == ila2.getYear() &&
				    ila1.getWeek() == ila2.getWeek() &&
				    ((ila1.getWearerEmployment() == null && ila2.getWearerEmployment() == null) ||
				     (ila1.getWearerEmployment() != null && ila2.getWearerEmployment() != null &&
				      ila1.getWearerEmployment().equals(ila2.getWearerEmployment())))) {
					// Only quantity is summed; other fields of the second addition are dropped.
					ila1.setQuantity(ila1.getQuantity() + ila2.getQuantity());
					it2.remove();
					ilaFound = true;
				}
			}
			collapsedInvoiceLineAdditions.add(ila1);
		}
		// add the remaining lines from the second collection
		collapsedInvoiceLineAdditions.addAll(invoiceLineAdditions2);
		return collapsedInvoiceLineAdditions;
	}
	
	/**
	 * Merges the cost center report lines for moved distribution points
	 * @param costCenterReportLinesPerPricePerSize cost center report lines hashtable
	 * @return the cost center report lines per fixed prices
	 */
	protected Hashtable mergeCostCenterReportLines(Hashtable costCenterReportLinesPerPricePerSize) {
		Hashtable costCenterReportLinesPerPriceCummulated = null;
		// Process hashtables per price
		for (Iterator it = costCenterReportLinesPerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if (costCenterReportLinesPerPriceCummulated == null) {
				// As with the invoice lines, the first table becomes the accumulator and is
				// changed in place.
				costCenterReportLinesPerPriceCummulated = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
			}
			else {
				Hashtable costCenterReportLinesPerPriceS = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
				// get the cost centers that are in common for all hashtables (per week and year combination) and collapse them
				for (Iterator itPrice = costCenterReportLinesPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itCostCenterReport = ((ArrayList) costCenterReportLinesPerPriceS.get(key)).iterator(); itCostCenterReport.hasNext();) {
						CostCenterReport costCenterReport = (CostCenterReport) itCostCenterReport.next();
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPriceCummulated, 
							costCenterReport.getCostCenter(), costCenterReport.getYear(), costCenterReport.getWeek(), 
							costCenterReport.getQuantity(), costCenterReport.getAmount(), key.getPrice().doubleValue(), key.getBudget());
					}
				}
			}
		}
		return costCenterReportLinesPerPriceCummulated;
	}
}
