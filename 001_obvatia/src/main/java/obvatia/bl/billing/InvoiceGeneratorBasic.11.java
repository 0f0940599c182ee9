package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {
	protected int noOfMissingPrices = 0;
	
	/**
	 * Key made of three longs, compared by value, for use in hash-based collections.
	 */
	protected static class KeyFrom3Longs{
		long long1;
		long long2;
		long long3;
		public KeyFrom3Longs(long long1, long long2, long long3){
			this.long1 = long1;
			this.long2 = long2;
			this.long3 = long3;
		}
		/**
		 * A null argument casts to null and is caught by the null check; any other type lands in
		 * the ClassCastException branch, so both give false.
		 */
		public boolean equals(Object obj){
			try {
				KeyFrom3Longs key = (KeyFrom3Longs) obj;
				if (key == null)
					return false;
				return key.long1 == long1 && key.long2 == long2 && key.long3 == long3;
			} catch (ClassCastException cce){
				return false;
			}
		}
		public int hashCode(){
			// Equal keys always build the same decimal string, so equal keys hash alike. Different
			// keys may share a hash: (1, 23, 4) and (12, 3, 4) both give "1234".
			return ( "" + long1 + long2 + long3).hashCode();
		}
	}
	
	/**
	 * Gets all created dummy PLPC lines from the sizedefinition with changes per week
	 * @param proxyPL
	 * @param logProcessing
	 * @param trans
	 * @param invoiceHeader
	 * @param plpc
	 * @param changesPerWeek
	 * @param sizeDefinitions
	 * @param priceLists
	 * @param discountLists
	 * @return List (ArrayList) of dummyPlpc (dummyPlpc with correct sizedefinition)
	 * @throws ServerArchipelException
	 */
	protected ArrayList getDummyPLPCLinesFromSDefCW(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
			int changesPerWeek, ArrayList sizeDefinitions, ArrayList priceLists, ArrayList discountLists) throws ServerArchipelException {
		ArrayList dummyPLPCs = new ArrayList();
		Iterator it = sizeDefinitions.iterator();
		while (it.hasNext()){
			SizeDefinition sDef = (SizeDefinition) it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			GenericPrice gp = pdPrices.findChangesPerWeekPrice(trans, 2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()
					, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(),false,this.setPricePerChange);
			GenericDiscount gd = pdPrices.findDiscount(trans, 2, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			
			// A copy is kept when the price or discount found belongs to a different PLPC
			// (customer price or discount) or a different size definition (general price or
			// discount).
			boolean bDifferent = false;
			if (gp != null){
				if (gp instanceof CustomerRentPrice){
					CustomerRentPrice price = (CustomerRentPrice) gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gp instanceof GeneralRentPrice){
					GeneralRentPrice price = (GeneralRentPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID(); 
				}
			}
			// The discount is checked only when the price did not already mark the copy as
			// different.
			if (!bDifferent && gd != null){
				if (gd instanceof CustomerRentDiscount){
					CustomerRentDiscount price = (CustomerRentDiscount) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gd instanceof GeneralRentDiscount){
					GeneralRentDiscount price = (GeneralRentDiscount) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID(); 
				}
			}			
			if (bDifferent){
				// The price can be null here when only the discount was different; it is stored as
				// found.
				dummyPLPC.setCurrentPrice(2,gp);
				dummyPLPC.setCurrentDiscount(2,gd);
				loadSizeDefinitionFromList(trans,dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
				dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}
	protected void writeLogMissingPricesInvoiceJob(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws IOException {
		String size = "";
		String fm = "";
		String product = "";
		// -999 marks a line for which no price was found.
		if (invoiceLine.getPrice() == -999){
			if (invoiceLine instanceof InvoiceLineProduct){
				InvoiceLineProduct ilp = (InvoiceLineProduct) invoiceLine;
				if (ilp.getSizeDefinition() != null)
					size = ilp.getSizeDefinition().getCode();
				if (ilp.getFinishingMethod() != null)
					fm = ilp.getFinishingMethod().getCode();
				if (ilp.getProduct() != null)
					product = ilp.getProduct().getCode();
			}
			String type = invoiceLine.getInvoiceLineType().getFactoryDescription();
			// Log record, split by semicolons: line number, line type, debtor, customer, product,
			// size, finishing method. The last three stay empty for lines that are not product
			// lines.
			addToLog(logMissingPrices, invoiceLine.getLineNumber() + ";" + type + ";" + invoiceHeader.getDebtor().getNumber() +
					";" + invoiceHeader.getCustomer().getNumber() + ";" + product + ";" + size + ";" + fm + ";", 3);
			noOfMissingPrices++;
			// For document types 4 and 5 the missing price becomes 0, but only after it has been
			// logged and counted.
			if (invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5)
				invoiceLine.setPrice(0);
		}
	}
	/**
	 * Same lookup as getRentPriceInFuture, but it returns the price object with its price already
	 * converted, or null when no price is found.
	 */
	protected GenericPrice getRentPriceFuture(Transaction trans, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException {
		if (priceLists == null)
			return null;
		double price = -999;
		int savBillingMethod = plpc.getBillingMethod();
		// Billing method 0 is looked up as 3. The change stays on plpc after the method returns.
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		GenericPrice gPrice = null;
		// Frequency-based rent, or merchandise type 2 billed by changes per week, uses the
		// changes-per-week table. For frequency rent the count is the frequency; otherwise it is
		// the number of washes.
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())) {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(trans, plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse): 2, 
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), 
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		} else {
			gPrice = pdPrices.findFuturePrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		// A contract coefficient of 0 counts as 1, so the price is never multiplied by zero.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null){
			price = gPrice.getPrice();
			// Frequency 115 always converts with 4.33. Frequency 112 uses the coefficient of a
			// customer rent price when there is one, and the contract coefficient otherwise. Any
			// other frequency keeps the price as found.
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			// The converted value is written back into gPrice, so the object the caller gets, also
			// stored on plpc, holds the converted price.
			gPrice.setPrice(price);
		}
		return gPrice;
	}
	protected double getRentPriceInFuture(Transaction trans, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException {
		// Returns -999 when no price lists are given or no price is found, the same marker that
		// writeLogMissingPricesInvoiceJob looks for.
		if (priceLists == null)
			return -999;
		double price = -999;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		GenericPrice gPrice = null;
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())) {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(trans, plpc.isRentPriceFrequency() ? plpc.getRentType(this.hasUnderUse): 2, 
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), 
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		} else {
			gPrice = pdPrices.findFuturePrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null){
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		return price;
	}
	protected boolean belongToPLPCCollection(ArrayList allPlpcs, Customer customer, Product product, SizeDefinition size, FinishingMethod finMeth) {
		if (allPlpcs != null && allPlpcs.size() > 0){
			Iterator itPLPCs = allPlpcs.iterator();
			while (itPLPCs.hasNext()){
				ProductListPerCustomer plpc = (ProductListPerCustomer) itPLPCs.next();
				// The match uses equals on all four entities. Any PLPC with a null customer,
				// product, size or finishing method throws a NullPointerException here.
				if (plpc.getCustomer().equals(customer) && plpc.getProduct().equals(product) && plpc.getSizeDefinition().equals(size) && 
						plpc.getFinishingMethod().equals(finMeth)){
					return true;
				}
			}
			return false;
		} else 
			return false;
	}

	/**
	 * Passes repeat until none of them swaps. An entry moves ahead of a later one when its week is
	 * lower and its year is not higher, so a higher week in the same or a later year ends up
	 * first.
	 */
	private void reorder(ArrayList cc) {
		boolean isnotdoneyet = true;
		int size = cc.size();
		while (isnotdoneyet == true){
			isnotdoneyet = false;
			for (int i = 0; i < size-1; i++){
				for (int j = (i+1); j < size; j++){
					CostCenterReport costReportInfo = ((CostCenterReport) cc.get(i));
					int year = costReportInfo.getYear();
					int week = costReportInfo.getWeek();
					
					CostCenterReport costReportInfoForComparation = ((CostCenterReport) cc.get(j));
					int yearForComparation = costReportInfoForComparation.getYear();
					int weekForComparation = costReportInfoForComparation.getWeek();
					if ((week < weekForComparation) && (year <= yearForComparation)){
						cc.set(i, costReportInfoForComparation);
						cc.set(j, costReportInfo);
						isnotdoneyet = true;
					}
				}
			}
			
		}
		
	}
	/**
	 * Same ordering as reorder, applied to invoice line activities.
	 */
	private void reorderILA(ArrayList ilA_s) {
		boolean isnotdoneyet = true;
		int size = ilA_s.size();
		while (isnotdoneyet == true){
			isnotdoneyet = false;
			for (int i = 0; i < size-1; i++){
				for (int j = (i+1); j < size; j++){
					InvoiceLineActivity ilA = ((InvoiceLineActivity) ilA_s.get(i));
					int year = ilA.getYear();
					int week = ilA.getWeek();
					
					InvoiceLineActivity ilA_ForComparation = ((InvoiceLineActivity) ilA_s.get(j));
					int yearForComparation = ilA_ForComparation.getYear();
					int weekForComparation = ilA_ForComparation.getWeek();
					if ((week < weekForComparation) && (year <= yearForComparation)){
						ilA_s.set(i, ilA_ForComparation);
						ilA_s.set(j, ilA);
						isnotdoneyet = true;
					}
				}
			}
			
		}
		
	}
	protected ArrayList extractCostCenterReport(ArrayList ar, long costCenterID) {
		// Returns null for a null or empty input, and an empty list when the input has entries but
		// none match the cost center.
		if (ar != null && ar.size() > 0){
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()){
				CostCenterReport costReportInfo = ((CostCenterReport) it.next());
				if (costReportInfo.getCostCenter().getID() == costCenterID)
					result.add(costReportInfo);
			}
			return result;
		}
		return null;		
	}
	protected ArrayList extractCostCenterInvoice(ArrayList ar, long costCenterID) {
		if (ar != null && ar.size() > 0){
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()){
				CostCenterInvoiceLine costCenterInvoiceLine = ((CostCenterInvoiceLine) it.next());
				if (costCenterInvoiceLine.getCostCenter().getID() == costCenterID)
					result.add(costCenterInvoiceLine);
			}
			return result;
		}
		return null;		
	}
	protected ArrayList extractILA_basedOnCostCenter(ArrayList ar, long costCenterID) {
		if (ar != null && ar.size() > 0){
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()){
				InvoiceLineActivity iLA = ((InvoiceLineActivity) it.next());
				// Activities without a cost center are skipped, never matched.
				if (iLA.getCostCenter() != null){
					if (iLA.getCostCenter().getID() == costCenterID){
						result.add(iLA);
					}
				}
			}
			return result;
		}
		return null;		
	}
	protected double getRentPriceAtDate(Transaction trans, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException {
		// Unlike the two future lookups, this one uses the start date of the next period and
		// passes no end date, and it does not store the price found on plpc.
		if (priceLists == null)
			return -999;
		double price = -999;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		GenericPrice gPrice = null;
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())) {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(trans, plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse): 2, 
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), 
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodStartDate(), priceLists, null);
		} else {
			gPrice = pdPrices.findFuturePrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate(), false, null);
		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null){
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		return price;
	}
	protected InvoiceLineExcessAmount createExcessAmountInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			String code, String description,	long processBU_ID, ClientBillingInfo cbi, double cappedAmount, long customerID) {
		InvoiceLineExcessAmount invoiceLine = new InvoiceLineExcessAmount();
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType,
		invoiceHeader, code, description, 0, 0, 0, 0, true, 1, "");
		invoiceLine.setInvoiceTo(cbi.getInvoiceAppendExcessAmounts());
		// An invoiceTo value of 0 bills the customer itself; any other value bills the insurance
		// company of the billing info.
		invoiceLine.setInvoiceCustomer(new Customer(cbi.getInvoiceAppendExcessAmounts() == 0 ? customerID : cbi.getInsuranceCompany().getID()));
		invoiceLine.setInsurancePolicyNumber(cbi.getInsurancePolicyNumber());
		// -999 means no customer invoice line is linked yet.
		invoiceLine.setCustomerInvoiceLineID(-999L);
		invoiceLine.setInvoicedToCustomer(false);
		invoiceLine.setCappedAmount(cappedAmount);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;
	}
	protected void createInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, InvoiceLine invLine) {
		// Activities are linked to the line only when there are at least two of them; a single or
		// missing activity leaves the line unchanged.
		if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 2){
			Iterator it = invoiceLineActivitiesPerProcBU.iterator();
			InvoiceLineActivity ilA = null;
			double sumAmount = 0;
			while (it.hasNext()){
				ilA = (InvoiceLineActivity) it.next();
				sumAmount += ilA.getAmount();
				ilA.setInvoiceLine(invLine);
			}
			if (ilA != null){
				//voeg rounding differences toe aan laatste regel
				ilA.setAmount(ilA.getAmount() + (invLine.getAmount() - sumAmount));
			}
			invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
		}
	}
	/**
	 * Sums the quantities of all reports for that week and year; returns 0 when none match.
	 */
	protected double processCostCenterReportPerWeek(ArrayList costCenterLines, int week, int year){
		double quantity= 0;
		Iterator it = costCenterLines.iterator();
		while (it.hasNext()){
			CostCenterReport costReportInfo = ((CostCenterReport) it.next());
			if (costReportInfo.getWeek() == week && costReportInfo.getYear() == year){
				
					quantity += costReportInfo.getQuantity();
				
			}
		}
		return (quantity);
	}
}
