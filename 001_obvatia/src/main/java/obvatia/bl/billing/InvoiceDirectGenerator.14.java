package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RagReason;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {
	
	// For logging of processing
	private ScheduledProcessLogFile logProcessing = null;
	
	private int directInvoiceHandlingCharges;

	/** Set when residual value lines are skipped because of the direct invoice handling charges */
	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
	
	/**
	 * Generate for each product and size type
	 * the corresponding invoice line
	 * @param proxyPL - the progress listener
	 * @param trans - the transaction
	 * @param customer - the customer
	 * @param invoiceHeader - the invoice header
	 * @param remainingValueLines - list of remaining values
	 * @param specialCharges - list of special charges
	 * @param custSpecChargeAmounts - the special charge amounts of the customer
	 * @param lastLineNumber - the last used invoice line number
	 * @return the last used invoice line number
	 * @throws ServerArchipelException
	 */
	private int createRemainingValueInvoiceLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, 
			ArrayList remainingValueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		
		// An empty or null list adds no lines and hands back the line number unchanged.
		if (remainingValueLines == null || remainingValueLines.size() == 0) {
			return lastLineNumber;
		}
		
		// Load price lists for the replacement_invoice
		ArrayList replacePriceLists = pdPrices.getAllActivePriceLists(trans, customer, 3, invoiceHeader.getInvoiceDate(), true);
		
		showDebugMessage(proxyPL, logProcessing, 2, "Number of Remaining values lines " + remainingValueLines.size());
		
		double price = 0.0;
		double billQty = 0.0;
		double amount = 0.0;
		String remark = "";
		OutOfCirculationHistory och = null;
		// The first record seeds the "last" group keys, so the first iteration never counts as a
		// type change and no empty line is emitted before anything is summed.
		OutOfCirculationHistory firstOch = (OutOfCirculationHistory) remainingValueLines.get(0);
		
		double billQtyWE = 0.0;
		double amountWE = 0.0;

		WearerEmployment lastWEmp = firstOch.getWearerEmployment();
		OutOfCirculationHistory lastOCH = firstOch;
		Product lastProduct = firstOch.getProduct();
		SizeDefinition lastSize = firstOch.getSizeDefinition();
		ReasonCode lastReasonCode = firstOch.getReasonCode();
		RagReason lastRagReason = firstOch.getRagReason();

		GenericPrice currentPrice = null;

		String code = res.getString("REMAIN");
		String description = getInvLineDescription(invoiceLineTypes[10], invoiceHeader.getCustomer().getLanguage());
	
		ProductListPerCustomer plpc = (hasImageCare || hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(trans,
				invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;

		BusinessUnit processBU = firstOch.getProcessBusinessUnit();
		
		Iterator it = remainingValueLines.iterator();
		while (it.hasNext()) {
			 och = (OutOfCirculationHistory)it.next();
			
			// Find prices before adapting the status
			if (och.getStatus() != 5) {
				// Only when a remaining value is defined
				if (och.getResidualValue() != -999.0) {
					// check if billable
	       			if (plpc == null) {
	       				// The fallback lookup only runs while plpc is still null; once set, it is
	       				// reused for later records until a type change reloads it.
	       				plpc =
	       					pdProductListPerCustomer.getFirstActiveProductListPerCustomer(trans,
	       						customer.getID(),
	       						och.getProduct().getID(),
	       						-1,
	       						och.getSizeDefinition().getID(),
	       						-1L,
	       						invoiceHeader.getInvoiceDate());
	       				if (plpc == null) {
	       					// Bill remaining value on standard price number
	       					plpc = new ProductListPerCustomer();
	       					// Without a product list entry, a temporary one is built so the price
	       					// lookup can still use the standard price for this product and size.
	       					plpc.setBillingMethod(1);
	       					plpc.setCustomerID(customer.getID());
	       					plpc.setProduct(och.getProduct());
	       					plpc.setSizeDefinition(och.getSizeDefinition());
	       					plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));	    						
	       					}
	       				}
					// Find the correct price
					currentPrice = pdPrices.findPrice(trans, 3, replacePriceLists, plpc, invoiceHeader.getInvoiceDate());
					// As long as the type is unchanged, set residual value and amount
					if (!ochTypeChanged(och, lastWEmp, lastProduct,
							lastSize, processBU)) {
						// Take the residual value from the price when not set
						if (och.getResidualValue() == -999.0 || och.getResidualValue() == 0.0) {
							// -999.0 is the marker for "no residual value"; it stays in place when
							// no price is found, which later puts the product and size into the
							// remark.
							och.setResidualValue(currentPrice == null ? -999.0 : currentPrice.getPrice());	
						}
						// Set the amount when not set yet
						if (!(och.getAmount() > 0.0)) {
							// Example: residual value 12.50, quantity 4, charge percentage 50
							// gives 12.50 * 4 * 50 / 100 = 25.00, rounded to the currency's
							// invoice decimals.
							och.setAmount(currentPrice == null ? 0.0 :
								ABSUtil.round(och.getResidualValue() * och.getQuantity() * och.getToBeChargePercentage() / 100.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						}
					}
					// loadActiveDeliveryDays below reads the finishing method ID, so a finishing
					// method must be present first.
					if (plpc.getFinishingMethod() == null) {
       					plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
					}
					 plpc.setDeliveryDays(pdProductListPerCustomer.loadActiveDeliveryDays(trans.getConnection(), plpc.getID(),
						  invoiceHeader.getInvoiceDate(), plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
						  // A record whose product list is not billed on the invoice date is
						  // dropped from the list (and so never gets a status) when delivery days
						  // exist, or when the customer bills neither garments nor linen on that
						  // date.
						  if (plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) && 
							 (plpc.getDeliveryDays().size() != 0 || !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))) {
								 it.remove();
								 continue;
							  }
				}

					// If percentage is zero, don't bill it
					if (och.getToBeChargePercentage() == 0.0) {
						// Status 3 marks a record not billed because its charge percentage is
						// zero; status 4 marks one not billed because the customer does not charge
						// residual values. Both fall outside the status 0/5 branch below.
						och.setStatus(3);
					}
					else if  (!invoiceHeader.getCustomer().isChargeResidualValue()) {
						och.setStatus(4);
					}
			}
			else {
				// Set the amount
				och.setAmount(ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));				
			}
			
	       	// Only status 0 and status 5 records add to the totals; status 5 records get their
	       	// amount as residual value times quantity without the percentage.
	       	if (och.getStatus() == 0 || och.getStatus() == 5) {		       		
	    		// Remember products and sizes without a price
	    		if (och.getChargeType() == 1 && currentPrice == null && och.getResidualValue() == -999.0 && och.getWearerEmployment() == null) {
	    			// The price marker -999.0 is kept for the rest of the run once any record
	    			// lacks a price, so every later line is created with it.
	    			price = -999.0;
	    			loadProductFromList(trans, och.getProduct());
	    			loadSizeDefinitionFromList(trans, och.getSizeDefinition());
	    			remark += ("," + "(" + och.getProduct().getCode() + "," + och.getSizeDefinition().getCode() + ")");
	    		}
				
				boolean ochTypeChanged = ochTypeChanged(och, lastWEmp, lastProduct,	lastSize, processBU);
				// The skip flag is recomputed for each record, so only the state of the current
				// product list decides whether the pending group is closed.
				skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
				
				if (deliveryDaysUS && directInvoiceHandlingCharges == 2 &&
					plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " +
							invoiceHeader.getCustomer().getNumber() + ": " + 
							"Product list per customer has no billing day: " +
							"Product " + plpc.getProduct().getCode() +
							", Size " + plpc.getSizeDefinition().getCode());
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
				
				// Image care values 4 to 7 produce no invoice line; the previous record gets
				// status 1 and all running totals are discarded.
				if (hasImageCare && plpc != null && (plpc.getImageCare() == 4 || plpc.getImageCare() == 5 || 
						plpc.getImageCare() == 6 || plpc.getImageCare() == 7)) {
					// No invoice line for image care: mark the previous record and reset the totals
					lastOCH.setStatus(1);
					lastOCH = och;
					billQty = 0.0;
					amount = 0.0;
					billQtyWE = 0.0;
					amountWE = 0.0;
					// After a type change inside image care handling, the group keys move on and
					// the current record is summed only if its new product list is not image care
					// 4 to 7.
					if (ochTypeChanged) {
						lastWEmp = och.getWearerEmployment();
						lastProduct = och.getProduct();
						lastSize = och.getSizeDefinition();
						lastReasonCode = och.getReasonCode();
						lastRagReason = och.getRagReason();
						plpc = (hasImageCare || hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(trans,
								invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
						if (!hasImageCare || plpc == null || plpc.getImageCare() != 4 && plpc.getImageCare() != 5
								&& plpc.getImageCare() != 6 && plpc.getImageCare() != 7) {
							if (och.getWearerEmployment() != null) {
								amountWE += och.getAmount();
								billQtyWE += och.getQuantity();
							}
							else {
								amount += och.getAmount();
								billQty += och.getQuantity();
							}
						}
					}
				}
				else {
					if (!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
	
						if (ochTypeChanged) {
							// For easy care insurance 4 to 7, effective on or before the invoice
							// date, with image care 4 to 7 and a reason or rag reason that does
							// not charge residual under insurance, the line is still written but
							// with zero amount or quantity.
							boolean chargeZeroAmountForEasyCare = (hasEasyCare && (customer.getGarmentInsurance() == 4 || customer.getGarmentInsurance() == 6 || customer.getGarmentInsurance() == 7 || customer.getGarmentInsurance() == 5))
									&& ABSUtil.compareSQLDates(
											customer.getInsuranceStartDate(),
											invoiceHeader.getInvoiceDate()) <= 0
									&& plpc != null 
									&& (plpc.getImageCare() == 4 || plpc.getImageCare() == 6 || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
									&& (lastReasonCode.getChargeResidualInsurance() == 0 ||
											lastRagReason.getChargeResidualInsurance() == 0);
							
							// Wearer-related totals take precedence; non-wearer totals of the same
							// group are only invoiced when no wearer line was created.
							if (billQtyWE > 0.0 && lastWEmp != null) { // Wearer related invoice line
								if (chargeZeroAmountForEasyCare)
									amountWE = 0.0;
								// Create the invoice line
								createRemainValueProductInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader, 
										lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price, specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
								// createRemainValueProductInvoiceLine receives the old number, and
								// the counter is raised afterwards; the non-wearer path below sets
								// the number only after raising it.
								lastLineNumber ++;
								// Reset the parameters
								billQtyWE = 0.0;
								amountWE = 0.0;
							}
							else if (billQty != 0 || chargeZeroAmountForEasyCare) { // Non wearer related invoice line
								if (chargeZeroAmountForEasyCare)
									billQty = 0.0;
								// Create the invoice line
								createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[10], invoiceHeader, 
										null, null, null, code, description, (plpc != null ? plpc.getBillingMethod() : 0), 0, price, 0.0,
										(int) billQty, (int) billQty, 0, true, null, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);
								lastLineNumber ++;
								// Reset the parameters
								billQty = 0.0;
								amount = 0.0;
							}
							// Re-initialize the parameters
							lastWEmp = och.getWearerEmployment();
		       				lastProduct = och.getProduct();
		       				lastSize = och.getSizeDefinition();
		       				processBU = och.getProcessBusinessUnit();
		       				lastOCH = och;
		       				lastReasonCode = och.getReasonCode();
		       				lastRagReason = och.getRagReason();
							// The product list is reloaded for the new group so the next billing
							// and image care checks use the new product and size.
							plpc = (hasImageCare || hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(trans,
									invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
						}
					}
					// The current record is added after any group close, so it opens the totals of
					// its own group.
					if (och.getWearerEmployment() != null) {
						amountWE += och.getAmount();
						billQtyWE += och.getQuantity();
					}
					else {
						amount += och.getAmount();
						billQty += och.getQuantity();
					}
				}

			}
			showDebugMessage(proxyPL, logProcessing, 6, och.getID() + "wEmp=" + (och.getWearerEmployment() == null ? 0L : och.getWearerEmployment().getID()) +
					", product=" + (och.getProduct() == null ? 0L : och.getProduct().getID()) + ", size=" + (och.getSizeDefinition() == null ? 0L : och.getSizeDefinition().getID()) +
					", RESVAL=" + (och.getResidualValue() == -999.0 ? 0.0 : och.getResidualValue()) +
					", QTY=" + och.getQuantity() + ", PERC=" + och.getToBeChargePercentage() + ", STATUS=" + och.getStatus());
       	}
		
		// Final check on residual value line
		if (deliveryDaysUS && directInvoiceHandlingCharges == 2 &&
			plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " +
					invoiceHeader.getCustomer().getNumber() + ": " + 
					"Product list per customer has no billing day: " +
					"Product " + plpc.getProduct().getCode() +
					", Size " + plpc.getSizeDefinition().getCode());
			skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
		}
		
		
		// The last group produces no line when it is skipped or image care 4 to 7; only its last
		// record is marked with status 1.
		if (skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES ||
			(hasImageCare && plpc != null &&  (plpc.getImageCare() == 4 || plpc.getImageCare() == 5 || 
					plpc.getImageCare() == 6 || plpc.getImageCare() == 7))) {
			lastOCH.setStatus(1);
			return lastLineNumber;
		}
		

		boolean chargeZeroAmountForEasyCare = (hasEasyCare && (customer.getGarmentInsurance() == 4 || customer.getGarmentInsurance() == 6 || customer.getGarmentInsurance() == 7 || customer.getGarmentInsurance() == 5))
				&& ABSUtil.compareSQLDates(
						customer.getInsuranceStartDate(),
						invoiceHeader.getInvoiceDate()) <= 0
				&& plpc != null 
				&& (plpc.getImageCare() == 4 || plpc.getImageCare() == 6 || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
				&& (lastReasonCode.getChargeResidualInsurance() == 0 ||
						lastRagReason.getChargeResidualInsurance() == 0);

		// Add the last remaining value invoice line
		if (billQtyWE > 0.0 && lastWEmp != null) { // Wearer related invoice line

			if (chargeZeroAmountForEasyCare)
				amountWE = 0.0;
			
			createRemainValueProductInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader, 
					lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price, specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
			lastLineNumber ++;
		}
		else if (billQty != 0 || chargeZeroAmountForEasyCare) { // No wearer related invoice line
			
			if (chargeZeroAmountForEasyCare)
				billQty = 0;
			
			// Create the invoice line
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[10], invoiceHeader, 
					null, null, null, code, description, (plpc != null ? plpc.getBillingMethod() : 0), 0, price, 0.0,
					(int) billQty, (int) billQty, 0, true, null, (TurnoverGroup) null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);
			if (!remark.equals(""))	{
				// The leading comma is cut off, giving e.g. "(Product, Size)=(A1,M),(B2,L)", and
				// the text is cut to 300 characters.
				invLine.setRemark("(Product, Size)=" + remark.substring(1));
				// Limit the remark to 300 characters
				if (invLine.getRemark().length() > 300)
					invLine.setRemark(invLine.getRemark().substring(0, 300));
			}
			
			// The amount summed from the records replaces the one set while creating the line,
			// rounded to the currency's invoice decimals.
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			invLine.setPrice(price);
			lastLineNumber ++;
			// The number is raised before being set, so this line gets the number following the
			// last one used.
			invLine.setLineNumber(lastLineNumber);
			invoiceHeader.getInvoiceLines().add(invLine);
			addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			
		}
		return lastLineNumber;
	}

}
